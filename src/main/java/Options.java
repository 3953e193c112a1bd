/*
 * Shows a message followed by the link read from the app property, and on a confirm key hands that
 * link to GameState before going back to state 5. load must run first so that linkUrl is set, and
 * openLink sets the message that paint shows.
 */
import javax.microedition.lcdui.Graphics;

public final class Options {
    // The link's address: the app property "Link-URL" (JAD or jar manifest). None set: no link.
    public static boolean linkEnabled;
    private static String linkUrl;
    private static String message;

    public static void load() {
        Options.linkUrl = GloftHUNT.instance.getAppProperty("Link-URL");
        Options.linkEnabled = (Options.linkUrl != null && Options.linkUrl.length() > 0);
    }

    public static void openLink(final String text) {
        Options.message = text;
    }

    public static void paint(final Graphics graphics) {
        GameEngine.drawBackground(graphics);
        final String text = Options.message + "\n\n" + Options.linkUrl;
        GameState.smallFont.setPalette(0);
        GameState.smallFont.wrapText(text, 120);
        // Anchor 3 is HCENTER | VCENTER, so the block of wrapped lines is centred on (64, 80), and
        // each line is centred by itself.
        GameState.smallFont.drawWrappedText(text, null, 64, 80, 0, -1, 3);
        GameEngine.drawSoftKeys(50, 51);
    }

    public static void update(final int keysPressed) {
        // Either key in 0x14000 queues the link and then leaves the same way as 0x8000. Any other
        // key keeps the screen.
        if ((keysPressed & 0x14000) != 0x0) {
            GameState.pendingUrl = Options.linkUrl;
        }
        else if ((keysPressed & 0x8000) == 0x0) {
            return;
        }
        GameState.smallFont.lineSpacing = GameState.smallFontSpacing - 1;
        GameState.setState(5);
    }
}
