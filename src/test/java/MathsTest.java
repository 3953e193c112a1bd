import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class MathsTest {
    // The tables the game loads from /su: sine and cosine over the four quarters (512 angles to a
    // turn), angle() as their inverse, and the square-root easing.
    @Test
    public void trigonometryAndEasingAgreeWithTheLoadedTables() throws Exception {
        Phone.start("GloftHUNT.jad");
        assertTrue(Phone.waitState(5, 150));
        assertEquals("0 254 0 -254", GameState.sin(0) + " " + GameState.sin(128) + " " + GameState.sin(256) + " " + GameState.sin(384));
        assertEquals("254 -254", GameState.cos(0) + " " + GameState.cos(256));
        assertTrue(GameState.sin(192) > 0 && GameState.sin(448) < 0 && GameState.cos(100) > 0 && GameState.cos(200) < 0);
        final int[] angles = { 0, 40, 100, 170, 260, 330, 420, 500 };
        for (int i = 0; i < angles.length; ++i) {
            final int angle = GameState.angle(GameState.cos(angles[i]), GameState.sin(angles[i]));
            assertTrue(angles[i] + " -> " + angle, Math.abs(angle - angles[i]) <= 2);
        }
        assertEquals(181, GameState.easeLerp(0, 256, 0, 128, 256), 3);
    }
}
