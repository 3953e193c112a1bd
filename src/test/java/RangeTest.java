import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class RangeTest {
    // The clay in flight (round 1 throws one at a time).
    private static Sprite2 clay() {
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            // Clay has type 4. Round 1 throws one at a time, so the first one found is the one in
            // flight.
            if (sprite.type == 4) {
                return sprite;
            }
        }
        return null;
    }

    // Clay shooting from the extras: round 1 asks for 5 clays; shot with the arrows and fire, they
    // clear it, and the result screen follows with round 2 next.
    @Test
    public void clearsTheFirstRound() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        // Clay shooting unlocked, as the first bonus score unlocks it.
        GameState.bonusUnlocks = 1;
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-2);
        assertTrue(Phone.pressUntil(-5, 10, 10));
        // Waits up to 30 s for eventState 71 before the round and goal are checked.
        for (int i = 0; i < 300 && GameState.eventState != 71; ++i) {
            Thread.sleep(100);
        }
        assertEquals(1, GameState.rangeRound);
        assertEquals(5, GameState.rangeGoal);
        for (int i = 0; i < 1000 && GameState.state != 16; ++i) {
            final Sprite2 clay = RangeTest.clay();
            if (GameState.dialogPhase == 3) {
                // The round's banner and its end wait for a key.
                Phone.press(-5);
                continue;
            }
            // Once the goal is met, nothing more is aimed. The loop only waits for the result
            // screen (state 16).
            if (clay == null || GameState.state != 11 || GameState.rangeHits >= GameState.rangeGoal) {
                Thread.sleep(100);
                continue;
            }
            // Where the clay is one tick and six ticks on (it moves by vars[11], vars[12] in 8.8
            // and falls by 64 a tick): aim ahead of it, fire as it comes into the shot.
            final int x1 = clay.vars[0] + clay.vars[11] >> 8;
            final int y1 = clay.vars[1] + clay.vars[12] >> 8;
            final int x6 = clay.vars[0] + 6 * clay.vars[11] >> 8;
            // 64 * 15 is the extra drop over six ticks if vars[12] grows by 64 each tick: 0 + 1 +
            // 2 + 3 + 4 + 5 = 15 steps.
            final int y6 = clay.vars[1] + 6 * clay.vars[12] + 64 * 15 >> 8;
            final int x = GameState.crosshair.posX;
            final int y = GameState.crosshair.posY;
            // Fires when next tick's position is within 8 px. Otherwise it steers toward the
            // six-tick position, with 4 px of slack on each axis.
            if (Math.abs(x1 - x) <= 8 && Math.abs(y1 - y) <= 8) {
                Phone.press(-5);
            }
            else if (Math.abs(x6 - x) > 4) {
                Phone.hold((x6 < x) ? -3 : -4, 40);
            }
            else if (Math.abs(y6 - y) > 4) {
                Phone.hold((y6 < y) ? -1 : -2, 40);
            }
            else {
                Thread.sleep(50);
            }
        }
        assertEquals(16, GameState.state);
        assertEquals(2, GameState.rangeRound);
    }
}
