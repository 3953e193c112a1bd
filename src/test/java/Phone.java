import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone of the tests: MicroEmulator's headless host with the game's device, in-memory record
 * stores and the app properties of a JAD, running GloftHUNT in the test's class loader (MidletRunner).
 */
final class Phone implements EmulatorContext {
    /**
     * The last URL the game passed to platformRequest.
     */
    static String request;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    static Common emulator;

    // The host without a MIDlet: the device (screen, fonts) and in-memory record stores.
    static void connect() throws Exception {
        // Only the first call builds the host. Later calls in the same loaded Phone class reuse
        // it.
        if (Phone.emulator != null) {
            return;
        }
        final Phone phone = new Phone();
        Phone.emulator = new Common(phone);
        Phone.emulator.setDevice(DeviceImpl.create(phone, Phone.class.getClassLoader(), "device/device.xml", J2SEDevice.class));
        final List<String> params = new ArrayList<String>();
        // "--rms memory" keeps record stores in memory, so nothing is left on disk between runs.
        params.add("--rms");
        params.add("memory");
        Phone.emulator.initParams(params, null, J2SEDevice.class);
    }

    // Starts GloftHUNT with the app properties of a JAD, as the host does.
    static void start(final String jad) throws Exception {
        Phone.connect();
        // loadJadProperties, jad and startMidlet are private in Common. Reflection sets the JAD's
        // properties before the MIDlet starts.
        final Method loadJad = Common.class.getDeclaredMethod("loadJadProperties", String.class);
        loadJad.setAccessible(true);
        final Field jadField = Common.class.getDeclaredField("jad");
        jadField.setAccessible(true);
        jadField.set(Phone.emulator, loadJad.invoke(null, new File(jad).toURI().toString()));
        final Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(Phone.emulator, GloftHUNT.class, null);
    }

    // Starts the game and answers the first-boot sound question and the title, as far as the main menu.
    static boolean startToMainMenu(final String jad) throws Exception {
        Phone.start(jad);
        // State 5 is first the sound question. After the title (state 4), it is the main menu.
        return Phone.waitState(5, 150) && Phone.pressUntil(-5, 4, 10) && Phone.pressUntil(-5, 5, 10);
    }

    // From the main menu: PLAY, "Tutorial first?" NO, the region map, the mission select and the
    // briefing, into the first career mission's map.
    static boolean playFirstMission() throws InterruptedException {
        Phone.press(-5);
        Phone.press(-2);
        // The last step allows 100 presses, because the mission loads before its map (state 13)
        // appears.
        return Phone.pressUntil(-5, 6, 10) && Phone.pressUntil(-5, 9, 10) && Phone.pressUntil(-5, 10, 10) && Phone.pressUntil(-5, 13, 100);
    }

    // Waits up to the given number of frames (100 ms each) for the game to reach a state.
    static boolean waitState(final int state, final int frames) throws InterruptedException {
        // A frame here is 100 ms, so 150 frames is 15 s.
        for (int i = 0; i < frames && GameState.state != state; ++i) {
            Thread.sleep(100);
        }
        return GameState.state == state;
    }

    // Presses a key again and again, as a player does while a screen is still sliding in, until
    // the game reaches a state.
    static boolean pressUntil(final int keyCode, final int state, final int tries) throws InterruptedException {
        // Each press takes 500 ms, so tries times 0.5 s bounds the wait.
        for (int i = 0; i < tries && GameState.state != state; ++i) {
            Phone.press(keyCode);
        }
        return GameState.state == state;
    }

    // Holds a key down for some time.
    static void hold(final int keyCode, final int millis) throws InterruptedException {
        // The current displayable is the game's canvas.
        final GameState game = (GameState) Display.getDisplay(GloftHUNT.instance).getCurrent();
        game.keyPressed(keyCode);
        Thread.sleep(millis);
        game.keyReleased(keyCode);
        // Gives the game a frame to see the release.
        Thread.sleep(100);
    }

    // The animal in sight nearest to the crosshair.
    private static Sprite2 animalInSight() {
        Sprite2 nearest = null;
        for (Sprite2 sprite = GameState.entityHead; sprite != null; sprite = sprite.next) {
            // Only the horizontal distance to the crosshair decides which animal is nearest.
            if (sprite.type == 2 && sprite.active && sprite.onScreen && sprite.vars[17] > 0 && (sprite.flags & 0x4) == 0
                    && (nearest == null || Math.abs(sprite.posX - GameState.crosshair.posX) < Math.abs(nearest.posX - GameState.crosshair.posX))) {
                nearest = sprite;
            }
        }
        return nearest;
    }

    // Hunts from the map until a shot hits an animal: zooms in where animals are (and back to the
    // map while none is in sight), aims at a hit box of the nearest one (0 its weak point, 2 its
    // body) with the arrows and fires when the crosshair is on it.
    static boolean shoot(final int hitBox) throws InterruptedException {
        // Any new kill or wound in slot 0 counts, so the loop ends on the first hit or after 600
        // rounds.
        final int hits = GameState.huntKills[0] + GameState.huntWounded[0];
        int unseen = 0;
        for (int i = 0; i < 600 && GameState.huntKills[0] + GameState.huntWounded[0] == hits; ++i) {
            final Sprite2 animal = Phone.animalInSight();
            final int box = (GameState.state != 11 || animal == null) ? -1 : animal.findHitBox(hitBox);
            if (box < 0) {
                // State 11 is the zoomed view and 13 the map. After 30 rounds in the zoomed view
                // with no target, it goes back to the map to zoom in elsewhere.
                if (GameState.state == 11 && ++unseen > 30) {
                    Phone.pressUntil(-7, 13, 20);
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
            // Fires only with the crosshair 2 px inside the left edge, 3 inside the right, 1 below
            // the top and 2 above the bottom. For example, a box spanning 10..20 accepts x 12..17.
            if (x <= body[0] + 1 || x >= body[2] - 2) {
                // -4 moves right and -3 left; below, -2 moves down and -1 up. A 40 ms hold nudges
                // the crosshair by a small step.
                Phone.hold((x <= body[0] + 1) ? -4 : -3, 40);
            }
            else if (y <= body[1] || y >= body[3] - 1) {
                Phone.hold((y <= body[1]) ? -2 : -1, 40);
            }
            else {
                Phone.press(-5);
            }
        }
        return GameState.huntKills[0] + GameState.huntWounded[0] > hits;
    }

    // Moves the menu cursor down to an item and selects it.
    static void choose(final int item) throws InterruptedException {
        // Menu entries keep the item id in their low 16 bits.
        for (int i = 0; i < 10 && (GameState.currentMenu[GameState.menuSelection] & 0xFFFF) != item; ++i) {
            Phone.press(-2);
        }
        Phone.press(-5);
        // Waits for selectDelay to run out, then 200 ms more for the next menu to take keys.
        for (int i = 0; i < 20 && GameState.selectDelay > 0; ++i) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }

    // Presses and releases a key as a player does (MIDP key codes: -1..-4 arrows, -5 fire, -6/-7 soft keys).
    static void press(final int keyCode) throws InterruptedException {
        final GameState game = (GameState) Display.getDisplay(GloftHUNT.instance).getCurrent();
        game.keyPressed(keyCode);
        // Holding for 250 ms lets the game's frame loop see the key down before the release.
        Thread.sleep(250);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    public DisplayComponent getDisplayComponent() {
        return this.displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return this.inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return this.deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return this.fontManager;
    }

    public InputStream getResourceAsStream(final String name) {
        // Resources come from the test class path.
        return Phone.class.getResourceAsStream(name);
    }

    public boolean platformRequest(final String url) {
        Phone.request = url;
        // Returning false tells the MIDlet it need not exit for the request.
        return false;
    }
}
