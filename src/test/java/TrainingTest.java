import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class TrainingTest {
    // The live (or shot) animal (type 2) or bird (type 3) in sight nearest to the crosshair.
    private static Sprite2 inSight(final int type, final boolean alive) {
        Sprite2 nearest = null;
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            // Only horizontal distance ranks candidates; vars[17] above zero counts as alive, so
            // alive == false matches zero or below.
            if (sprite.type == type && sprite.active && sprite.onScreen && (sprite.vars[17] > 0) == alive && (sprite.flags & 0x4) == 0
                    && (nearest == null || Math.abs(sprite.posX - GameState.crosshair.posX) < Math.abs(nearest.posX - GameState.crosshair.posX))) {
                nearest = sprite;
            }
        }
        return nearest;
    }

    // One step of the arrows toward a point; true once the crosshair is on it.
    private static boolean aim(final int x, final int y) throws InterruptedException {
        final int dx = x - GameState.crosshair.posX;
        final int dy = y - GameState.crosshair.posY;
        // Within two pixels either way counts as on target; horizontal is corrected before
        // vertical, with one 40 ms hold per call.
        if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
            Phone.hold((Math.abs(dx) > 2) ? ((dx > 0) ? -4 : -3) : ((dy > 0) ? -2 : -1), 40);
            return false;
        }
        return true;
    }

    // Aims at an animal's hit box (kind 0 is the vitals) and fires once the crosshair is on it.
    private static void shoot(final Sprite2 animal, final int kind) throws InterruptedException {
        final int box = animal.findHitBox(kind);
        if (box < 0) {
            // Out of sight: the crosshair at the screen's edge turns the view toward it.
            TrainingTest.aim(animal.posX, animal.posY - 4);
            return;
        }
        final short[] body = animal.hitBoxes[box];
        // Midpoints of elements 0 and 2 and of 1 and 3: a box of 10, 20, 30, 40 gives the point
        // 20, 30.
        if (TrainingTest.aim((body[0] + body[2]) / 2, (body[1] + body[3]) / 2)) {
            Phone.press(-5);
        }
    }

    // From the main menu (PLAY, "Tutorial first?" YES) through every step of the training, each
    // passed by the action its dialog asks for, to the last dialog (88) and the region map after it.
    @Test
    public void playsTheTrainingToItsEnd() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        Phone.press(-5);
        assertTrue(Phone.pressUntil(-5, 10, 10));
        int lastDialog = 0;
        // The update clause sleeps 50 ms on every pass, including after the continue below; the
        // loop stops at state 6 or after ten minutes.
        for (final long end = System.currentTimeMillis() + 600000; System.currentTimeMillis() < end && GameState.state != 6; Thread.sleep(50)) {
            final Sprite2 target = GameState.scriptedAnimal;
            if (GameState.state == 10 || GameState.state == 12) {
                // Only the highest dialog id is kept, so the final check needs dialog 88 to have
                // been shown at some point.
                lastDialog = Math.max(lastDialog, GameState.dialogTextId);
                Phone.press(-5);
            }
            else if (GameState.state == 13) {
                // The map: walk to the nearest animal, and move in once told to.
                Sprite2 animal = null;
                for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
                    // Manhattan distance from the player.
                    if (sprite.type == 2 && (animal == null || Math.abs(sprite.posX - GameState.player.posX) + Math.abs(sprite.posY - GameState.player.posY)
                            < Math.abs(animal.posX - GameState.player.posX) + Math.abs(animal.posY - GameState.player.posY))) {
                        animal = sprite;
                    }
                }
                if (GameState.zoomAvailable && GameState.animalNearby) {
                    Phone.press(-5);
                }
                else if (animal != null) {
                    final int dx = animal.posX - GameState.player.posX;
                    final int dy = animal.posY - GameState.player.posY;
                    // The axis with the larger gap is walked first, 150 ms per hold.
                    Phone.hold((Math.abs(dx) > Math.abs(dy)) ? ((dx > 0) ? -4 : -3) : ((dy > 0) ? -2 : -1), 150);
                }
            }
            else if (GameState.state != 11 || GameState.inputDelay > 0) {
                continue;
            }
            else if (GameState.eventState == 8 && target != null && target.onScreen) {
                // The sights on the deer send the dog; off it again, the dog is left to hold it.
                if (GameState.companion.mode == 0) {
                    TrainingTest.aim(target.posX, target.posY - 4);
                }
                else if (GameState.targetInSight) {
                    // Holding -1 for 300 ms moves the sights up off the deer.
                    Phone.hold(-1, 300);
                }
            }
            else if (GameState.eventState == 2 && TrainingTest.inSight(2, false) != null && GameState.companion.mode == 0) {
                // Aim at the shot deer and send the dog with #.
                if (TrainingTest.aim(TrainingTest.inSight(2, false).posX, TrainingTest.inSight(2, false).posY - 4)) {
                    Phone.press(35);
                }
            }
            else if (GameState.eventState == 3 && GameState.weapon != 1) {
                // Pressed again on later passes until weapon is 1.
                Phone.press(42);
            }
            else if (GameState.eventState == 5 && TrainingTest.inSight(3, true) != null) {
                if (TrainingTest.aim(TrainingTest.inSight(3, true).posX, TrainingTest.inSight(3, true).posY - 4)) {
                    Phone.press(-5);
                }
            }
            else if (GameState.eventState == 6 && GameState.zoomAvailable) {
                Phone.press(-7);
            }
            else if (GameState.eventState == 9 && !GameState.binocularsUp) {
                Phone.press(48);
            }
            else if ((GameState.eventState == 10 || GameState.eventState == 12) && GameState.binocularsUp) {
                // Fire lowers the binoculars first.
                Phone.press(-5);
            }
            else if ((GameState.eventState == 1 || GameState.eventState == 10 || GameState.eventState == 12) && TrainingTest.inSight(2, true) != null) {
                TrainingTest.shoot(TrainingTest.inSight(2, true), 0);
            }
            else if ((GameState.eventState == 1 || GameState.eventState == 10) && target != null && target.active && target.vars[17] > 0) {
                TrainingTest.shoot(target, 0);
            }
            else if (GameState.eventState == 11) {
                Phone.press(35);
            }
        }
        assertTrue(lastDialog == 88 && GameState.state == 6);
    }
}
