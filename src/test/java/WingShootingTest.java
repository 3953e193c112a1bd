import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class WingShootingTest {
    // The bird in sight that can be hit (not falling, not back at its spot unseen), nearest to the crosshair.
    private static Sprite2 birdOnScreen() {
        Sprite2 nearest = null;
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            // Only horizontal distance, measured from centerX, ranks the birds.
            if (sprite.type == 3 && sprite.active && sprite.onScreen && sprite.isMovable() && (sprite.flags & 0x4) == 0
                    && (nearest == null || Math.abs(sprite.centerX - GameState.crosshair.posX) < Math.abs(nearest.centerX - GameState.crosshair.posX))) {
                nearest = sprite;
            }
        }
        return nearest;
    }

    // Career mission 2 from the main menu (its missions opened by the menu's key code * 1 3 9 7):
    // the briefing, the shotgun, birds shot on the ground and on the wing until ten are bagged
    // within the mission's time, then the hunt report.
    @Test
    public void bagsTenBirds() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        for (final int key : new int[] { 42, 49, 51, 57, 55 }) {
            Phone.press(key);
        }
        Phone.press(-5);
        Phone.press(-2);
        assertTrue(Phone.pressUntil(-5, 6, 10));
        assertTrue(Phone.pressUntil(-5, 9, 10));
        // At most five presses of -4, stopping as soon as mission 2 is selected.
        for (int i = 0; i < 5 && GameState.selectedMission != 2; ++i) {
            Phone.press(-4);
        }
        assertTrue(Phone.pressUntil(-5, 10, 10));
        assertTrue(Phone.pressUntil(-5, 11, 100));
        Phone.press(42);
        // No time limit here: the loop runs until missionType leaves 2, and the assertions below
        // decide the result.
        while (GameState.missionType == 2) {
            final Sprite2 bird = WingShootingTest.birdOnScreen();
            // Outside state 11, fire is pressed to move past whatever screen is up.
            if (GameState.state != 11) {
                Phone.press(-5);
                continue;
            }
            if (bird == null) {
                Thread.sleep(100);
                continue;
            }
            // a bird on the wing rises: aim a little above it
            final int aimY = bird.centerY - ((bird.mode == 1) ? 8 : 0);
            final int x = GameState.crosshair.posX;
            final int y = GameState.crosshair.posY;
            // Horizontal is corrected first; fire only once both axes are within 6 pixels. Each
            // hold lasts 30 ms.
            if (Math.abs(x - bird.centerX) > 6) {
                Phone.hold((x < bird.centerX) ? -4 : -3, 30);
            }
            else if (Math.abs(y - aimY) > 6) {
                Phone.hold((y < aimY) ? -2 : -1, 30);
            }
            else {
                Phone.press(-5);
            }
        }
        assertTrue(GameState.huntKills[1] >= 10 && GameState.missionComplete);
        // Fire until state 17, within 100 presses.
        assertTrue(Phone.pressUntil(-5, 17, 100));
    }
}
