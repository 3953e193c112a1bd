import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class FreeHuntTest {
    // Extras > Free hunt ("Tutorial first?" NO) > the first region > its setup, where the weather
    // is changed to rain: the hunt that starts is rainy. An animal is bagged, the clock is set
    // to a second before its end (3000 ticks), and when it runs out the hunt report shows what
    // was bagged and earned; its key adds the money and goes back to the setup.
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
        assertTrue(Phone.pressUntil(-5, 10, 10));
        assertTrue(Phone.waitState(11, 300));
        assertEquals(19, GameState.missionType);
        assertEquals(1, GameState.windDirection);
        assertTrue(Phone.shoot(0));
        GameState.huntTicks = 2990;
        assertTrue(Phone.waitState(17, 600));
        final int earned = GameState.score;
        assertEquals(0, GameState.zoomLevel);
        assertTrue(earned > 0 && GameState.recordScore(18) > 0);
        assertTrue(Phone.pressUntil(-5, 24, 10));
        assertEquals(earned, GameState.totalScore);
    }
}
