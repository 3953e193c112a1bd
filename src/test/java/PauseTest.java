import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

@RunWith(MidletRunner.class)
public class PauseTest {
    // The phone pauses and resumes the game as MicroEmulator does when its window is minimized and
    // restored: in a career hunt this opens one pause menu, whose Resume goes back to the map,
    // which takes keys again (the arrows walk); twice in a row.
    @Test
    public void resumesTheHuntAfterAPause() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        assertTrue(Phone.playFirstMission());
        final MIDletAccess host = MIDletBridge.getMIDletAccess(GloftHUNT.instance);
        // Each pause pushes one menu onto the stack, and Resume pops it, returning to this depth.
        final int top = GameState.menuStackTop;
        for (int i = 0; i < 2; ++i) {
            // MicroEmulator calls pauseApp and then startApp on minimize and restore.
            host.pauseApp();
            host.startApp();
            assertTrue(Phone.waitState(15, 20));
            assertEquals(top + 1, GameState.menuStackTop);
            assertTrue(Phone.pressUntil(-5, 13, 5));
            assertEquals(top, GameState.menuStackTop);
        }
        final int x = GameState.player.posX;
        // The longer hold to the left keeps the two walks from cancelling out.
        Phone.hold(-4, 1000);
        Phone.hold(-3, 500);
        assertTrue(GameState.player.posX != x);
    }
}
