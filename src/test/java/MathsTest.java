import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // 254 stands for 1, and a quarter turn is 128 angles.
        assertEquals("0 254 0 -254", GameState.sin(0) + " " + GameState.sin(128) + " " + GameState.sin(256) + " " + GameState.sin(384));
        assertEquals("254 -254", GameState.cos(0) + " " + GameState.cos(256));
        assertTrue(GameState.sin(192) > 0 && GameState.sin(448) < 0 && GameState.cos(100) > 0 && GameState.cos(200) < 0);
        final int[] angles = { 0, 40, 100, 170, 260, 330, 420, 500 };
        for (int i = 0; i < angles.length; ++i) {
            final int angle = GameState.angle(GameState.cos(angles[i]), GameState.sin(angles[i]));
            // A round trip through the tables may land up to 2 of the 512 angles away.
            assertTrue(angles[i] + " -> " + angle, Math.abs(angle - angles[i]) <= 2);
        }
        // Halfway (128 of 256) along the square-root ease from 0 to 256 gives about 0.707 * 256 =
        // 181, within 3.
        assertEquals(181, GameState.easeLerp(0, 256, 0, 128, 256), 3);
    }

    // A region of a lane's tile map (cells of 11 px, 3x2 sub-cells each): its bottom edge row
    // counts the lower sub-cells when the bottom edge reaches them (y 30 is 8 px into row 2), and
    // not when it stops above them (y 24), whatever the top edge's offset.
    @Test
    public void tileRegionsTakeTheBottomRowFromTheBottomEdge() throws Exception {
        Phone.connect();
        final Sprite2 lane = new Sprite2(0, 0, 0, 0);
        lane.tileWidth = 3;
        lane.tileHeight = 3;
        // Only index 7 (row 2, column 1 of the 3x3 map) holds a tile. The -1 entries leave every
        // other cell empty.
        lane.currentTile = new byte[] { -1, -1, -1, -1, -1, -1, -1, 7, -1 };
        lane.tileMask = new byte[256];
        lane.tileMask[7] = 7;
        // 30 - 2 * 11 = 8 px into row 2. At y 24 the edge is only 2 px in, which stays above the
        // lower sub-cells.
        assertTrue(EntityAi.checkTileRegion(lane, 11, 0, 21, 30, 1));
        assertFalse(EntityAi.checkTileRegion(lane, 11, 0, 21, 24, 1));
    }
}
