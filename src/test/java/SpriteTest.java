import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class SpriteTest {
    private static final byte[] ENTRY = {
        2,                       // palettes
        2, -4, -8, 8, 8,         // frame 0: box (-4,-8) 8x8
        0, 0, 0, 0,              // frame 1: empty
        1, 2, 0, 3, 1, 5,        // anim 0: frame 0 for 3 ticks, frame 1 for 5
    };

    private static Sprite sprite(final byte[] entry) throws Exception {
        Phone.connect();
        final Sprite sprite = new Sprite();
        sprite.load(entry, 0);
        return sprite;
    }

    @Test
    public void framesAnimationsAndPixelsComeFromTheEntry() throws Exception {
        final Sprite sprite = SpriteTest.sprite(SpriteTest.ENTRY);
        assertEquals(2, sprite.paletteCount);
        final int[] rect = new int[4];
        sprite.getFrameBounds(rect, 0, 50, 60, 0);
        assertEquals("46 52 54 60", rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3]);
        sprite.getFrameBounds(rect, 0, 50, 60, 0x8001);
        assertEquals("46 52 54 60", rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3]);
        sprite.getFrameBounds(rect, 0, 51, 60, 0x1);
        assertEquals(47, rect[0]);
        assertEquals(2, sprite.animationLength(0));
        assertEquals(1, sprite.animationFrame(0, 1));
        assertEquals(8, sprite.getDuration(0));
        assertEquals(1, sprite.getPartCount(0));
        assertEquals(0xFF000000, sprite.getPixel(sprite.getPartImage(0, 0), 7, 7, 0) & 0xFF000000);
        assertEquals(0x00FF00FF, sprite.getPixel(0, 8, 0, 0));
    }

    // Unknown ids and entries that are missing or cut short answer without throwing, and every
    // animation still ends.
    @Test
    public void missingDataStillAnswers() throws Exception {
        final Sprite[] sprites = { SpriteTest.sprite(null), SpriteTest.sprite(new byte[] { 3, 5, 1 }), SpriteTest.sprite(SpriteTest.ENTRY) };
        final Image image = Image.createImage(16, 16);
        Sprite.setGraphics(image.getGraphics());
        for (int i = 0; i < sprites.length; ++i) {
            final Sprite sprite = sprites[i];
            assertEquals(1, sprite.animationLength(7));
            assertEquals(1, sprite.animationLength(-1));
            assertEquals(true, sprite.getDuration(7) > 0);
            assertEquals(true, sprite.getFrameDuration(0, 9) > 0);
            assertEquals(0, sprite.getPartCount(9));
            sprite.drawFrame(-1, 0, 0, 0);
            sprite.drawAnimFrame(0, 30, 0, 0, 0);
            assertEquals(7, sprite.glyphHeights[0] & 0xFF);
        }
        assertEquals(1, sprites[1].paletteCount);
    }

    // Greedy word wrap: lineCounts holds the line count, then each line's end and width; '\n'
    // forces a break and a palette pair "\001 p" has no width but selects p.
    @Test
    public void wrapsAndMeasuresText() throws Exception {
        final Sprite font = SpriteTest.sprite(null);
        font.wrapText("\u0001\u0002AB CD", 1000);
        assertEquals(1, Sprite.lineCounts[0]);
        final int width = Sprite.lineCounts[2];
        font.wrapText("AB CD", 1000);
        assertEquals(width, Sprite.lineCounts[2]);
        font.wrapText("AB CD EF\n\nGH", width);
        assertEquals(4, Sprite.lineCounts[0]);
        assertEquals(5, Sprite.lineCounts[1]);
        assertEquals(8, Sprite.lineCounts[3]);
        assertEquals(9, Sprite.lineCounts[5]);
        assertEquals(0, Sprite.lineCounts[6]);
        font.lineSpacing = 1;
        Sprite.setGraphics(Image.createImage(128, 160).getGraphics());
        font.drawWrappedText("AB CD EF\n\nGH", null, 10, 20, 0, -1, Graphics.TOP | Graphics.LEFT);
        assertEquals(20 + 4 * 7 + 3, Sprite.lastTextY);
        assertEquals(10 + Sprite.lineCounts[8], Sprite.lastTextX);
        font.drawString("\u0001\u0002AB", 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(2, font.palette);
        font.measure("AB".getBytes());
        assertEquals(Sprite.lastTextX, Sprite.textWidth);
    }
}
