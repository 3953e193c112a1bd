import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class HuntTest {
    // From the main menu to the first career hunt: the map view, zooming in where animals are
    // (and back to the map while none is in sight), aiming at one with the arrows and shooting it,
    // the weapon in hand back at its place (10,144) once the recoil is over, then the end of the
    // mission. The hunt's message ring keeps one of its 20 slots free: a 20th message is dropped.
    @Test
    public void huntsAndShootsAnAnimal() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        // Empties the ring first. Twenty pushes from head 0 then end with tail 19, which shows the
        // 20th was dropped and did not overwrite the head.
        GameState.popupHead = GameState.popupTail = 0;
        for (int i = 0; i < 20; ++i) {
            GameScreen.enqueueMessage("$10", 64, 80, -2, 15, false);
        }
        assertEquals(19, GameState.popupTail);
        assertTrue(Phone.playFirstMission());
        assertTrue(Phone.shoot(2));
        // Gives the recoil time to finish before the weapon's position is checked.
        Thread.sleep(1500);
        assertEquals(11, GameState.state);
        assertEquals(144, GameState.player.posY);
        // The mission ends as a script ends it when its goal is lost; the end prompt's "no" leads
        // back through the loader to the mission select.
        GameScreen.scheduleExit(false, 200, 5);
        // Waits up to 5 s for missionType to become -1 before answering the end prompt.
        for (int i = 0; i < 50 && GameState.missionType != -1; ++i) {
            Thread.sleep(100);
        }
        assertTrue(Phone.pressUntil(-7, 9, 30));
    }
}
