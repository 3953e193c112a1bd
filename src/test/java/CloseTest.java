import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(MidletRunner.class)
public class CloseTest {
    // The thread that runs the game's loop.
    private static Thread gameThread() {
        // The game's thread is found as any thread with GameState.run on its stack; null if there
        // is none.
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            for (final StackTraceElement call : thread.getStackTrace()) {
                if (call.getClassName().equals("GameState") && call.getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        return null;
    }

    // The phone closes the game (MicroEmulator's Close MIDlet): progress made since the last save
    // is saved, and the game's loop ends.
    @Test
    public void savesAndEndsWhenThePhoneClosesIt() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        final Thread game = CloseTest.gameThread();
        assertNotNull(game);
        // This value is set without saving, so only the close itself can store it.
        GameState.totalScore = 1234;
        MIDletBridge.getMIDletAccess(GloftHUNT.instance).destroyApp(true);
        // The wait is at most 5 seconds; the loop must have ended by then.
        game.join(5000);
        assertFalse(game.isAlive());
        // Progress is reset first, so the value checked comes from storage, not from memory.
        GameEngine.resetProgress();
        GameEngine.loadProgress();
        assertEquals(1234, GameState.totalScore);
    }
}
