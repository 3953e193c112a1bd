import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class CheatTest {
    // Keys * 1 3 9 7.
    private static void enterCheat() throws InterruptedException {
        for (final int key : new int[] { 42, 49, 51, 57, 55 }) {
            Phone.press(key);
        }
    }

    // The cheat in the main menu unlocks the extras (and the regions); in the mission select of
    // the second region it opens that region's missions. Extras > Challenge then plays a round:
    // its clock (1800 ticks) is set to a second before its end, and the round ends in its
    // result, the target score missed.
    @Test
    public void cheatUnlocksTheChallengeWhoseRoundEnds() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        CheatTest.enterCheat();
        Phone.choose(2);
        assertSame(GameState.modeMenu, GameState.currentMenu);
        // A clear 0x10000 bit on items 2 and 3 is what the cheat leaves in the mode menu.
        assertEquals(0, GameState.modeMenu[2] & 0x10000);
        assertEquals(0, GameState.modeMenu[3] & 0x10000);
        Phone.press(-7);
        Phone.choose(4);
        Phone.choose(25);
        assertTrue(Phone.waitState(6, 20));
        Phone.press(-4);
        assertTrue(Phone.pressUntil(-5, 9, 10));
        assertEquals(1, GameState.region);
        assertEquals(1, GameState.missionStatus[5]);
        CheatTest.enterCheat();
        // After the cheat in this mission select, every mission of the second region, 5..9, has
        // status 0.
        for (int mission = 5; mission < 10; ++mission) {
            assertEquals(0, GameState.missionStatus[mission]);
        }
        assertTrue(Phone.pressUntil(-7, 6, 10));
        assertTrue(Phone.pressUntil(-7, 5, 10));
        Phone.choose(2);
        Phone.choose(336);
        assertTrue(Phone.waitState(12, 300));
        assertEquals(22, GameState.missionType);
        assertTrue(Phone.pressUntil(-5, 11, 10));
        // The round's own huntTimeLimit is used rather than a fixed number, so the test follows
        // whatever limit the round set.
        GameState.huntTicks = GameState.huntTimeLimit - 10;
        assertTrue(Phone.waitState(25, 300));
        // The result screen's right soft key shows text 42.
        assertEquals(GameState.text(42), GameState.rightSoftLabel);
    }
}
