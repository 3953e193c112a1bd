import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(MidletRunner.class)
public class MenuTest {
    // Pages with the left soft key until the first page comes back; the number of pages seen (a
    // press the game misses while it is slow shows the same page again).
    private static int pageThrough() throws InterruptedException {
        final Set<String> pages = new HashSet<String>();
        final String first = GameState.pageText;
        // The first page is already current at the start, so at least two pages must be seen
        // before its return counts. The loop is capped at 30 presses.
        for (int i = 0; i < 30 && (pages.size() < 2 || !first.equals(GameState.pageText)); ++i) {
            pages.add(GameState.pageText);
            Phone.press(-6);
        }
        return pages.size();
    }

    // Waits a few frames for the music to start.
    private static boolean musicPlays() throws InterruptedException {
        // Waits up to 2 s.
        for (int i = 0; i < 20 && !GameEngine.isMusicPlaying(); ++i) {
            Thread.sleep(100);
        }
        return GameEngine.isMusicPlaying();
    }

    // Sound YES at the start: the main menu plays its music through the phone's player; Options >
    // Sound turns it off and on again. Reset progress: NO keeps what was unlocked (set here as the
    // cheat leaves it), YES clears it. Help and About page through all their pages and go back to
    // the main menu. EXIT YES saves the progress and ends the game: the loop stops and the phone
    // is told the MIDlet is destroyed.
    @Test
    public void soundOptionsPagesAndExit() throws Exception {
        Phone.start("GloftHUNT.jad");
        assertTrue(Phone.waitState(5, 150));
        // Up selects YES on the first-boot sound question. startToMainMenu only confirms the
        // default.
        Phone.press(-1);
        assertTrue(Phone.pressUntil(-5, 4, 10));
        assertTrue(Phone.pressUntil(-5, 5, 10));
        assertTrue(MenuTest.musicPlays());
        GameState.bonusUnlocks = 3;
        GameState.regionUnlocks = 7;
        Phone.choose(9);
        assertSame(GameState.optionsMenu, GameState.currentMenu);
        Phone.choose(46);
        assertFalse(GameState.soundEnabled);
        assertFalse(GameEngine.isMusicPlaying());
        Phone.choose(46);
        assertTrue(GameState.soundEnabled);
        assertTrue(MenuTest.musicPlays());
        Phone.choose(39);
        // Item 39 is Reset progress; 25 answers NO and 24 answers YES, the same YES the EXIT
        // prompt takes.
        Phone.choose(25);
        assertSame(GameState.optionsMenu, GameState.currentMenu);
        assertEquals(3, GameState.bonusUnlocks);
        assertEquals(7, GameState.regionUnlocks);
        Phone.choose(39);
        Phone.choose(24);
        assertSame(GameState.optionsMenu, GameState.currentMenu);
        assertEquals(0, GameState.bonusUnlocks);
        // Cleared progress still leaves regionUnlocks at 1.
        assertEquals(1, GameState.regionUnlocks);
        Phone.press(-7);
        assertSame(GameState.mainMenu, GameState.currentMenu);
        Phone.choose(10);
        assertTrue(Phone.waitState(19, 20));
        // Both Help and About have seven pages.
        assertEquals(7, MenuTest.pageThrough());
        assertTrue(Phone.pressUntil(-7, 5, 5));
        assertSame(GameState.mainMenu, GameState.currentMenu);
        Phone.choose(11);
        assertTrue(Phone.waitState(18, 20));
        assertEquals(7, MenuTest.pageThrough());
        assertTrue(Phone.pressUntil(-7, 5, 5));
        assertSame(GameState.mainMenu, GameState.currentMenu);
        // Set just before EXIT, so reading it back after the reload proves that EXIT saved it.
        GameState.totalScore = 1234;
        Phone.choose(12);
        Phone.choose(24);
        // State 0 follows EXIT YES.
        assertTrue(Phone.waitState(0, 20));
        // The MIDlet is destroyed: the phone goes back to its launcher.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == GloftHUNT.instance; ++i) {
            Thread.sleep(100);
        }
        assertNotSame(GloftHUNT.instance, MIDletBridge.getCurrentMIDlet());
        // resetProgress clears memory first, so 1234 can only come back from the record store.
        GameEngine.resetProgress();
        GameEngine.loadProgress();
        assertEquals(1234, GameState.totalScore);
    }
}
