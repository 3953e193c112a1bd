import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class HuntTest {
    private static Sprite2 animalOnScreen() {
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 2 && sprite.active && sprite.onScreen && sprite.vars[17] > 0 && (sprite.flags & 0x4) == 0) {
                return sprite;
            }
        }
        return null;
    }

    // From the main menu to the first career hunt: the map view, zooming in where animals are,
    // then aiming at one with the arrows and shooting it.
    @Test
    public void huntsAndShootsAnAnimal() throws Exception {
        Phone.start("GloftHUNT.jad");
        assertTrue(Phone.waitState(5, 150));
        assertTrue(Phone.pressUntil(-5, 4, 10));
        assertTrue(Phone.pressUntil(-5, 5, 10));
        Phone.press(-5);
        Phone.press(-2);
        assertTrue(Phone.pressUntil(-5, 6, 10));
        assertTrue(Phone.pressUntil(-5, 9, 10));
        assertTrue(Phone.pressUntil(-5, 10, 10));
        assertTrue(Phone.pressUntil(-5, 13, 100));
        assertTrue(Phone.pressUntil(-5, 11, 120));
        Sprite2 animal = null;
        for (int i = 0; i < 100 && (animal = HuntTest.animalOnScreen()) == null; ++i) {
            Thread.sleep(100);
        }
        assertTrue(animal != null);
        final int health = animal.vars[17];
        for (int i = 0; i < 40 && animal.vars[17] == health; ++i) {
            final int box = animal.findHitBox(2);
            final int dx = (animal.hitBoxes[box][0] + animal.hitBoxes[box][2]) / 2 - GameState.crosshair.posX;
            final int dy = (animal.hitBoxes[box][1] + animal.hitBoxes[box][3]) / 2 - GameState.crosshair.posY;
            if (dx > 3 || dx < -3) {
                Phone.hold(dx > 0 ? -4 : -3, 60);
            }
            else if (dy > 3 || dy < -3) {
                Phone.hold(dy > 0 ? -2 : -1, 60);
            }
            else {
                Phone.press(-5);
            }
        }
        assertTrue(animal.vars[17] < health);
    }
}
