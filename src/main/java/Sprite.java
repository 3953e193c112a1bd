import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite bank entry (Sprite.load) holds the frame boxes and animations, but no pictures:
//
//   u8  paletteCount                  number of palettes (0 is read as 1)
//   u8  frameCount
//       frameCount x { s8 left, s8 top, u8 width, u8 height }   box relative to the anchor, unflipped
//   u8  animCount
//       animCount x { u8 length, length x { u8 frame, u8 duration in ticks } }
//
// A null, empty or cut-short entry gives an empty sprite: no frames, no animations, one palette.
// A frame draws as a box of its size: a dim fill with an outline in the palette's colour, as the
// art would cover what is behind it. The box is solid for the pixel hit test (one part per frame:
// the box itself) and gives the hit boxes of the actor being drawn. Text is drawn and measured
// with the host's small plain system font, in both fonts; the texts' byte 0x7F is the copyright
// sign.
public final class Sprite {
    // Text colours of palettes 0..8: white, red, yellow, orange, light grey, light green, grey,
    // bright yellow, cyan. Any other palette is white. Frame boxes use the same colours.
    private static final int[] PALETTE_COLORS = { 0xFFFFFF, 0xFF4040, 0xFFE040, 0xFF9020, 0xC8C8C8, 0x80FF80, 0x909090, 0xFFFF00, 0x40FFFF };
    /**
     * Both fonts share this face, so every width and height below comes from one font.
     */
    private static final Font FACE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Measured once, when the class loads, by drawing into an image.
     */
    private static final int FACE_TOP = Sprite.capitalTop(Sprite.FACE);
    private static Graphics graphics;
    private static int colorOffset;
    public static byte[] charMap;
    /**
     * One count, then a pair {end, width} for each of 64 lines: 1 + 64 * 2 = 129.
     */
    public static short[] lineCounts = new short[129];
    public static int lastTextX;
    public static int lastTextY;
    public static int textWidth;
    public int palette;
    public int paletteCount;
    public int renderFlags;
    public int lineSpacing;
    public byte[] glyphHeights;
    public Image[][] cachedFrames;
    private byte[] frames;
    private byte[][] animations;
    private int textColor;

    public Sprite() {
        this.frames = new byte[0];
        this.animations = new byte[0][];
        this.paletteCount = 1;
        this.textColor = -1;
        // The line height is the baseline plus one row, less the rows above the capitals. For
        // example, baseline 11 and top 3 give 9.
        this.glyphHeights = new byte[] { (byte) (Sprite.FACE.getBaselinePosition() + 1 - Sprite.FACE_TOP) };
    }

    // Rows of the font above its capitals ("H"): text is drawn that much higher, so that a line's
    // box starts at the top of its capitals. lineHeight() is cap height plus one row, the 7-px lines
    // the game's layout counts (its texts are capitals).
    private static int capitalTop(final Font font) {
        // Two spare columns leave room for the glyph at x = 1, so its edge pixels are not clipped.
        final int width = font.charWidth('H') + 2;
        final int height = font.getHeight();
        final Image image = Image.createImage(width, height);
        final Graphics g = image.getGraphics();
        g.setColor(0x0);
        // The background is black, so any lit pixel is ink.
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString("H", 1, 0, Graphics.TOP | Graphics.LEFT);
        final int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) != 0x0) {
                // This is the row of the first lit pixel, scanning from the top.
                return i / width;
            }
        }
        // A glyph that draws nothing gives 0: the text is not shifted.
        return 0;
    }

    public static void setGraphics(final Graphics g) {
        Sprite.graphics = g;
    }

    public static Graphics getGraphics() {
        return Sprite.graphics;
    }

    // Kept for the actors drawn with another colour set (32); the boxes have no colours to shift.
    public static void setColorOffset(final int offset) {
        Sprite.colorOffset = offset;
    }

    public void load(final byte[] data, final int offset) {
        // Reset first, so a null or failing entry leaves an empty sprite, not the tables of the
        // last one.
        this.frames = new byte[0];
        this.animations = new byte[0][];
        this.paletteCount = 1;
        if (data == null) {
            return;
        }
        try {
            int pos = offset;
            final int palettes = data[pos++] & 0xFF;
            // Each frame box takes 4 bytes.
            final byte[] boxes = new byte[(data[pos++] & 0xFF) * 4];
            System.arraycopy(data, pos, boxes, 0, boxes.length);
            pos += boxes.length;
            final byte[][] anims = new byte[data[pos++] & 0xFF][];
            for (int anim = 0; anim < anims.length; ++anim) {
                // Each animation step takes 2 bytes: frame, duration.
                anims[anim] = new byte[(data[pos++] & 0xFF) * 2];
                System.arraycopy(data, pos, anims[anim], 0, anims[anim].length);
                pos += anims[anim].length;
            }
            // The fields are set only once the whole entry has been read, so a cut-short entry
            // never leaves half tables. An index past the data throws a RuntimeException.
            this.paletteCount = Math.max(1, palettes);
            this.frames = boxes;
            this.animations = anims;
        }
        catch (final RuntimeException e) {
            // cut short: stays empty
        }
    }

    // The large font draws with the same host face as the small one: at this size the host's bold
    // face draws Y like T, and striking the plain one twice fills N and M.
    public void prepareFont() {
    }

    public void setPalette(final int palette) {
        this.palette = palette;
    }

    private static int paletteColor(final int palette) {
        if (palette >= 0 && palette < Sprite.PALETTE_COLORS.length) {
            return Sprite.PALETTE_COLORS[palette];
        }
        return 0xFFFFFF;
    }

    // Frames

    private boolean hasFrame(final int frame) {
        // The frame count is the box table's length divided by 4.
        return frame >= 0 && frame < this.frames.length >> 2;
    }

    public int getFrameWidth(final int frame) {
        if (!this.hasFrame(frame)) {
            return 0;
        }
        // Width and height are unsigned, 0..255; left and top (boxLeft, boxTop) are signed,
        // -128..127.
        return this.frames[frame * 4 + 2] & 0xFF;
    }

    public int getFrameHeight(final int frame) {
        if (!this.hasFrame(frame)) {
            return 0;
        }
        return this.frames[frame * 4 + 3] & 0xFF;
    }

    // Left and top of an existing frame's box relative to the anchor; bit 0 of flags mirrors it in
    // x about the anchor, bit 1 in y.
    private int boxLeft(final int frame, final int flags) {
        final int left = this.frames[frame * 4];
        if ((flags & 0x1) != 0x0) {
            // The mirrored box keeps its width on the other side. For example, left -2 and width
            // 10 span -2..8; flipped, they span -8..2.
            return -(left + this.getFrameWidth(frame));
        }
        return left;
    }

    private int boxTop(final int frame, final int flags) {
        final int top = this.frames[frame * 4 + 1];
        if ((flags & 0x2) != 0x0) {
            return -(top + this.getFrameHeight(frame));
        }
        return top;
    }

    public void drawFrame(final int frame, final int x, final int y, final int flags) {
        final Graphics g = Sprite.graphics;
        // A missing or zero-sized frame draws nothing and adds no hit boxes.
        if (g == null || this.getFrameWidth(frame) == 0 || this.getFrameHeight(frame) == 0) {
            return;
        }
        final int left = x + this.boxLeft(frame, flags);
        final int top = y + this.boxTop(frame, flags);
        final int color = Sprite.paletteColor(this.palette);
        final int oldColor = g.getColor();
        // This divides each channel by 8. The mask stops bits spilling into the channel below:
        // 0xFF4040 gives 0x1F0808.
        g.setColor(color >> 3 & 0x1F1F1F);
        g.fillRect(left, top, this.getFrameWidth(frame), this.getFrameHeight(frame));
        g.setColor(color);
        // drawRect covers width + 1 by height + 1 pixels, so the -1 keeps the outline inside the
        // filled box.
        g.drawRect(left, top, this.getFrameWidth(frame) - 1, this.getFrameHeight(frame) - 1);
        g.setColor(oldColor);
        // The actor being drawn takes the box as its hit boxes: its top third is the weak point
        // (id 0), the whole box the body (id 2).
        if (Sprite2.lastSprite != null) {
            // This rounds up: a height of 10 gives a weak point 4 rows tall.
            Sprite2.lastSprite.addHitBox(left, top, this.getFrameWidth(frame), (this.getFrameHeight(frame) + 2) / 3, 0);
            Sprite2.lastSprite.addHitBox(left, top, this.getFrameWidth(frame), this.getFrameHeight(frame), 2);
        }
    }

    // {left, top, right, bottom} of the frame drawn at (x, y), right and bottom exclusive; a frame
    // that does not exist is the empty box at the anchor.
    public void getFrameBounds(final int[] rect, final int frame, final int x, final int y, final int flags) {
        if (!this.hasFrame(frame)) {
            rect[0] = rect[2] = x;
            rect[1] = rect[3] = y;
            return;
        }
        rect[0] = x + this.boxLeft(frame, flags);
        rect[1] = y + this.boxTop(frame, flags);
        rect[2] = rect[0] + this.getFrameWidth(frame);
        rect[3] = rect[1] + this.getFrameHeight(frame);
    }

    // Parts: each frame is one part, its own box, and the part's image is the frame.

    public int getPartCount(final int frame) {
        return this.hasFrame(frame) ? 1 : 0;
    }

    public void getPartBounds(final int[] rect, final int frame, final int part, final int x, final int y, final int flags) {
        // Only part 0 exists; any other part gives the empty box.
        this.getFrameBounds(rect, (part == 0) ? frame : -1, x, y, flags);
    }

    public int getPartImage(final int frame, final int part) {
        return frame;
    }

    public int getPartFlags(final int frame, final int part) {
        return 0;
    }

    // (x, y) from the top left of the box: opaque inside, 0x00FF00FF (no pixel) outside.
    public int getPixel(final int image, final int x, final int y, final int flags) {
        // Here image is a frame index, as getPartImage returns. Flags are ignored because a box is
        // the same when flipped.
        if (x >= 0 && y >= 0 && x < this.getFrameWidth(image) && y < this.getFrameHeight(image)) {
            return 0xFF000000 | Sprite.paletteColor(this.palette);
        }
        // Alpha 0 marks this as no pixel.
        return 0x00FF00FF;
    }

    // Animations: each aframe is {frame, duration} in animations[anim].

    public int getAnimCount() {
        return this.animations.length;
    }

    private boolean hasAnimFrame(final int anim, final int aframe) {
        return anim >= 0 && anim < this.animations.length && aframe >= 0 && aframe < this.animations[anim].length >> 1;
    }

    public int animationLength(final int anim) {
        if (!this.hasAnimFrame(anim, 0)) {
            // A missing or empty animation counts as one step, so loops over it still run once.
            return 1;
        }
        return this.animations[anim].length >> 1;
    }

    public int animationFrame(final int anim, final int aframe) {
        if (!this.hasAnimFrame(anim, aframe)) {
            return 0;
        }
        return this.animations[anim][aframe * 2] & 0xFF;
    }

    public int getFrameDuration(final int anim, final int aframe) {
        if (!this.hasAnimFrame(anim, aframe)) {
            return 1;
        }
        // A stored duration of 0 is read as 1, so every step lasts at least a tick: durations {0,
        // 3} give getDuration 4.
        return Math.max(1, this.animations[anim][aframe * 2 + 1] & 0xFF);
    }

    public int getDuration(final int anim) {
        int duration = 0;
        for (int aframe = this.animationLength(anim) - 1; aframe >= 0; --aframe) {
            duration += this.getFrameDuration(anim, aframe);
        }
        return duration;
    }

    public void drawAnimFrame(final int anim, final int aframe, final int x, final int y, final int flags) {
        if (this.hasAnimFrame(anim, aframe)) {
            this.drawFrame(this.animationFrame(anim, aframe), x, y, flags);
        }
    }

    public void drawAnim(final int anim, final int x, final int y, final int flags) {
        this.drawAnimFrame(anim, 0, x, y, flags);
    }

    public void getAnimFrameBounds(final int[] rect, final int anim, final int aframe, final int x, final int y, final int flags) {
        this.getFrameBounds(rect, this.hasAnimFrame(anim, aframe) ? this.animationFrame(anim, aframe) : -1, x, y, flags);
    }

    public void getAnimBounds(final int[] rect, final int anim, final int x, final int y, final int flags) {
        this.getAnimFrameBounds(rect, anim, 0, x, y, flags);
    }

    // Cache: no picture is ever made, since the boxes draw straight from the frame table. The
    // cache keeps which palettes were asked for, as rows [palette][frame] of empty slots that the
    // callers may clear. Row 0 is always there, as GameScreen clears [0][frame] unchecked.

    public void cacheFrames(final int palette, final int firstFrame, final int lastFrame, final int copyPalette) {
        if (palette < 0) {
            return;
        }
        // Rows grow to cover both paletteCount and the palette asked for. Old rows are copied, so
        // earlier palettes keep their slots.
        final int rows = Math.max(this.paletteCount, palette + 1);
        if (this.cachedFrames == null || this.cachedFrames.length < rows) {
            final Image[][] grown = new Image[rows][];
            if (this.cachedFrames != null) {
                System.arraycopy(this.cachedFrames, 0, grown, 0, this.cachedFrames.length);
            }
            this.cachedFrames = grown;
        }
        if (this.cachedFrames[palette] == null) {
            // Each row has one slot per frame.
            this.cachedFrames[palette] = new Image[this.frames.length >> 2];
        }
        if (this.cachedFrames[0] == null) {
            this.cachedFrames[0] = new Image[this.frames.length >> 2];
        }
    }

    public boolean isCached() {
        return this.cachedFrames != null;
    }

    public void clearCache(final int palette) {
        if (this.cachedFrames == null || palette < 0 || palette >= this.cachedFrames.length) {
            return;
        }
        this.cachedFrames[palette] = null;
        // Clearing the last non-null row drops the whole cache, so isCached turns false.
        for (int p = 0; p < this.cachedFrames.length; ++p) {
            if (this.cachedFrames[p] != null) {
                return;
            }
        }
        this.cachedFrames = null;
    }

    // There is no pixel data to free; the frame and animation tables stay.
    public void freeRawData() {
    }

    // Text

    public int lineHeight() {
        return this.glyphHeights[0] & 0xFF;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(final int rgb) {
        this.textColor = rgb;
    }

    // Advance of one character. The degree sign is a slot for an icon that the caller draws: as wide
    // as makes " \260" 9 pixels.
    private int advance(final char c) {
        if (c == '\u00b0') {
            // For example, a space 3 wide gives this slot 6; it is never narrower than 1.
            return Math.max(1, 9 - this.advance(' '));
        }
        return Sprite.FACE.charWidth(Sprite.glyph(c));
    }

    private static char glyph(final char c) {
        return (c == 0x7F) ? '\u00a9' : c;
    }

    // Width of s[start, end): '\n' and the palette pairs "\001 p" have none.
    private int width(final String s, final int start, final int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            final char c = s.charAt(i);
            if (c == 0x1) {
                // This skips the palette byte of the pair, which has no width.
                ++i;
            }
            else if (c != '\n') {
                width += this.advance(c);
            }
        }
        return width;
    }

    private static int alignX(final int x, final int width, final int anchor) {
        if ((anchor & Graphics.HCENTER) != 0x0) {
            // HCENTER is tested first, so an anchor holding both HCENTER and RIGHT centres.
            return x - width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0x0) {
            return x - width;
        }
        return x;
    }

    private static int alignY(final int y, final int height, final int anchor) {
        if ((anchor & Graphics.VCENTER) != 0x0) {
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            return y - height;
        }
        return y;
    }

    // Draws s[start, end) with its line box at (x, top) in color, or in the palette's colour when
    // color is -1, and returns the pen x after it. A pair "\001 p" selects palette p on the way.
    private int drawLine(final String s, final int start, final int end, int x, final int top, final int color) {
        final Graphics g = Sprite.graphics;
        int oldColor = 0;
        Font oldFont = null;
        if (g != null) {
            oldColor = g.getColor();
            oldFont = g.getFont();
            g.setFont(Sprite.FACE);
        }
        for (int i = start; i < end; ++i) {
            final char c = s.charAt(i);
            if (c == 0x1) {
                if (i + 1 < s.length()) {
                    // The palette is the next character's code. A trailing \001 selects nothing.
                    this.setPalette(s.charAt(i + 1));
                }
                ++i;
                continue;
            }
            // The degree slot is left blank for the caller's icon but still advances the pen.
            if (g != null && c != '\n' && c != '\u00b0') {
                if (color != -1) {
                    g.setColor(color);
                }
                else if (this.textColor != -1) {
                    g.setColor(this.textColor);
                }
                else {
                    g.setColor(Sprite.paletteColor(this.palette));
                }
                g.drawChar(Sprite.glyph(c), x, top - Sprite.FACE_TOP, Graphics.TOP | Graphics.LEFT);
            }
            // This adds 0 for '\n'.
            x += this.width(s, i, i + 1);
        }
        if (g != null) {
            g.setColor(oldColor);
            g.setFont(oldFont);
        }
        return x;
    }

    public void drawString(final String s, final int x, final int y, final int anchor) {
        final int top = Sprite.alignY(y, this.lineHeight(), anchor);
        Sprite.lastTextX = this.drawLine(s, 0, s.length(), Sprite.alignX(x, this.width(s, 0, s.length()), anchor), top, -1);
        Sprite.lastTextY = top + this.lineHeight();
    }

    // drawString over a 1-pixel black outline.
    public void drawOutlinedString(final String s, final int x, final int y, final int anchor) {
        final int left = Sprite.alignX(x, this.width(s, 0, s.length()), anchor);
        final int top = Sprite.alignY(y, this.lineHeight(), anchor);
        final int startPalette = this.palette;
        for (int side = 0; side < 4; ++side) {
            final int dx = (side == 0) ? -1 : ((side == 1) ? 1 : 0);
            final int dy = (side == 2) ? -1 : ((side == 3) ? 1 : 0);
            // These passes use colour 0, so neither textColor nor the palette shows. Pairs in s
            // still switch the palette, so it is reset for the next pass.
            this.drawLine(s, 0, s.length(), left + dx, top + dy, 0x0);
            this.setPalette(startPalette);
        }
        Sprite.lastTextX = this.drawLine(s, 0, s.length(), left, top, -1);
        Sprite.lastTextY = top + this.lineHeight();
    }

    public void measure(final byte[] text) {
        final char[] chars = new char[text.length];
        for (int i = 0; i < text.length; ++i) {
            // Each byte is read as a character 0..255, so 0x7F reaches glyph().
            chars[i] = (char) (text[i] & 0xFF);
        }
        Sprite.textWidth = this.width(new String(chars), 0, chars.length);
    }

    // Where the line after the one that ends at end starts: past one '\n', or past the spaces
    // where the line was wrapped.
    private static int nextLineStart(final String s, int end) {
        if (end < s.length() && s.charAt(end) == '\n') {
            return end + 1;
        }
        while (end < s.length() && s.charAt(end) == ' ') {
            ++end;
        }
        return end;
    }

    // Greedy word wrap into lineCounts: [0] lines, [2i+1] end of line i in s, [2i+2] its width.
    // A word wider than maxWidth is cut; lines past the buffer's 64 are dropped.
    public void wrapText(final String s, final int maxWidth) {
        final int length = s.length();
        int count = 0;
        int start = 0;
        // This stops while another {end, width} pair still fits: at most 64 lines, the last
        // written at index 128.
        while (2 * count + 2 < Sprite.lineCounts.length) {
            int i = start;
            int width = 0;
            int breakAt = -1;
            int breakWidth = 0;
            while (i < length) {
                final char c = s.charAt(i);
                if (c == '\n') {
                    break;
                }
                if (c == 0x1) {
                    i += 2;
                    continue;
                }
                final int advance = this.advance(c);
                if (c == ' ') {
                    // A break goes before the space, with the width up to it.
                    breakAt = i;
                    breakWidth = width;
                }
                else if (width + advance > maxWidth && i > start) {
                    // A space at the very start of the line is no break; the word is cut at the
                    // width limit instead.
                    if (breakAt > start) {
                        i = breakAt;
                        width = breakWidth;
                    }
                    break;
                }
                width += advance;
                ++i;
            }
            // Skipping a pair can step past the end when \001 is the last character.
            i = Math.min(i, length);
            Sprite.lineCounts[2 * count + 1] = (short) i;
            Sprite.lineCounts[2 * count + 2] = (short) width;
            ++count;
            // A '\n' as the last character leaves start at length, which records one more, empty
            // line.
            if (i >= length) {
                break;
            }
            start = Sprite.nextLineStart(s, i);
        }
        Sprite.lineCounts[0] = (short) count;
    }

    // Draws lines firstLine.. (at most lineCount of them, -1 for all) of s as wrapped in lines, or in
    // lineCounts when lines is null. Each line is aligned by itself in x; the block of lines in y.
    public void drawWrappedText(final String s, final short[] lines, final int x, final int y, final int firstLine, final int lineCount, final int anchor) {
        final short[] wrap = (lines != null) ? lines : Sprite.lineCounts;
        int last = wrap[0];
        // The count is clamped so that no more lines are drawn than were wrapped.
        if (lineCount >= 0 && firstLine + lineCount < last) {
            last = firstLine + lineCount;
        }
        final int pitch = this.lineHeight() + this.lineSpacing;
        int top = y;
        if (last > firstLine) {
            // The block height is lines * pitch less the spacing after the last line. For example,
            // 3 lines of height 7 with spacing 2 give 25.
            top = Sprite.alignY(y, (last - firstLine) * pitch - this.lineSpacing, anchor);
        }
        Sprite.lastTextX = x;
        Sprite.lastTextY = top;
        int start = 0;
        for (int line = 0; line < last; ++line) {
            // The end is clamped to s and to never before start, which guards a wrap table made
            // for another string.
            final int end = Math.max(start, Math.min(wrap[2 * line + 1], s.length()));
            if (line >= firstLine) {
                final int lineTop = top + (line - firstLine) * pitch;
                Sprite.lastTextX = this.drawLine(s, start, end, Sprite.alignX(x, wrap[2 * line + 2], anchor), lineTop, -1);
                Sprite.lastTextY = lineTop + this.lineHeight();
            }
            start = Sprite.nextLineStart(s, end);
        }
    }
}
