import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class FreeHuntTest {
    /**
     * Reads one pixel of the map buffer as ARGB: a 1x1 getRGB with scan length 1 fills the
     * one-element array.
     */
    private static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        GameState.mapBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    // Extras > Free hunt ("Tutorial first?" NO) > the first region > its setup, where the weather
    // is changed to rain: the hunt that starts is rainy. Animals are shot until one is bagged
    // that free hunt keeps a record of (its mask 221 leaves out kinds 1 and 5, and a wounded
    // animal runs off), the clock is set to a second before its end (3000 ticks), and when it
    // runs out the hunt report shows what was bagged and earned; its key adds the money and
    // goes back to the setup.
    @Test
    public void huntsInTheRainUntilTheTimeRunsOut() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        Phone.choose(2);
        Phone.choose(7);
        Phone.choose(25);
        assertTrue(Phone.waitState(23, 20));
        assertTrue(Phone.pressUntil(-5, 24, 10));
        Phone.press(-4);
        Phone.press(-5);
        // The weapon rows show the lock on each weapon not unlocked, whichever is chosen: a new
        // game has the rifle (the first) alone.
        for (int item = 0; item < GameState.selectorVisible[2]; ++item) {
            // Centres the row of weapon icons on x 64. For example, with spacing 20, three visible
            // and gap 4, the row is 56 px wide and item 0 starts at x 36.
            final int x = 64 - (GameState.selectorSpacing[2] * GameState.selectorVisible[2] - GameState.selectorGap[2]) / 2 + item * GameState.selectorSpacing[2];
            assertEquals(item != 0, FreeHuntTest.pixel(x + 5, 87) != FreeHuntTest.pixel(x + 3, 85));
        }
        assertTrue(Phone.pressUntil(-5, 10, 10));
        assertTrue(Phone.waitState(11, 300));
        assertEquals(19, GameState.missionType);
        assertEquals(1, GameState.activeWeather);
        while (GameState.recordScore(18) == 0) {
            assertTrue(Phone.shoot(0));
        }
        // With 2990 of 3000 ticks gone, the clock runs out ten ticks later.
        GameState.huntTicks = 2990;
        assertTrue(Phone.waitState(17, 600));
        // This is read before the key is pressed. The report's key adds it to totalScore, which
        // must then equal it, so the run starts from a totalScore of 0.
        final int earned = GameState.score;
        assertEquals(0, GameState.resultsPage);
        assertTrue(earned > 0 && GameState.recordScore(18) > 0);
        assertTrue(Phone.pressUntil(-5, 24, 10));
        assertEquals(earned, GameState.totalScore);
    }
}
