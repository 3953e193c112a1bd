import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class HuntTest {
    // From the main menu to the first career hunt: the map view, zooming in where animals are
    // (and back to the map while none is in sight), aiming at one with the arrows and shooting it,
    // then the end of the mission.
    @Test
    public void huntsAndShootsAnAnimal() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        assertTrue(Phone.playFirstMission());
        assertTrue(Phone.shoot(2));
        // The mission ends as a script ends it when its goal is lost; the end prompt's "no" leads
        // back through the loader to the mission select.
        GameScreen.scheduleExit(false, 200, 5);
        for (int i = 0; i < 50 && GameState.missionType != -1; ++i) {
            Thread.sleep(100);
        }
        assertTrue(Phone.pressUntil(-7, 9, 30));
    }
}
