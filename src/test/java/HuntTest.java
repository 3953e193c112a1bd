import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class HuntTest {
    // The animal in sight nearest to the crosshair.
    private static Sprite2 animalOnScreen() {
        Sprite2 nearest = null;
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 2 && sprite.active && sprite.onScreen && sprite.vars[17] > 0 && (sprite.flags & 0x4) == 0
                    && (nearest == null || Math.abs(sprite.posX - GameState.crosshair.posX) < Math.abs(nearest.posX - GameState.crosshair.posX))) {
                nearest = sprite;
            }
        }
        return nearest;
    }

    // From the main menu to the first career hunt: the map view, zooming in where animals are
    // (and back to the map while none is in sight), aiming at one with the arrows and shooting it,
    // then the end of the mission.
    @Test
    public void huntsAndShootsAnAnimal() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        Phone.press(-5);
        Phone.press(-2);
        assertTrue(Phone.pressUntil(-5, 6, 10));
        assertTrue(Phone.pressUntil(-5, 9, 10));
        assertTrue(Phone.pressUntil(-5, 10, 10));
        assertTrue(Phone.pressUntil(-5, 13, 100));
        final int hits = GameState.weaponRecoil[0] + GameState.weaponRange[0];
        int unseen = 0;
        for (int i = 0; i < 300 && GameState.weaponRecoil[0] + GameState.weaponRange[0] == hits; ++i) {
            final Sprite2 animal = HuntTest.animalOnScreen();
            final int box = (GameState.state != 11 || animal == null) ? -1 : animal.findHitBox(2);
            if (box < 0) {
                // None in sight for a while: back to the map, and in again where animals are.
                if (GameState.state == 11 && ++unseen > 30) {
                    assertTrue(Phone.pressUntil(-7, 13, 20));
                }
                if (GameState.state == 13) {
                    unseen = 0;
                    Phone.pressUntil(-5, 11, 60);
                }
                Thread.sleep(100);
                continue;
            }
            final short[] body = animal.hitBoxes[box];
            final int x = GameState.crosshair.posX;
            final int y = GameState.crosshair.posY;
            if (x <= body[0] + 2 || x >= body[2] - 2) {
                Phone.hold((x < body[0] + 2) ? -4 : -3, 40);
            }
            else if (y <= body[1] + 2 || y >= body[3] - 2) {
                Phone.hold((y < body[1] + 2) ? -2 : -1, 40);
            }
            else {
                Phone.press(-5);
            }
        }
        assertTrue(GameState.weaponRecoil[0] + GameState.weaponRange[0] > hits);
        // The mission ends as a script ends it when its goal is lost; the end prompt's "no" leads
        // back through the loader to the mission select.
        GameScreen.scheduleExit(false, 200, 5);
        for (int i = 0; i < 50 && GameState.missionType != -1; ++i) {
            Thread.sleep(100);
        }
        assertTrue(Phone.pressUntil(-7, 9, 30));
    }
}
