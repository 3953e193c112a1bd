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
    static String request;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    static Common emulator;

    // The host without a MIDlet: the device (screen, fonts) and in-memory record stores.
    static void connect() throws Exception {
        if (Phone.emulator != null) {
            return;
        }
        final Phone phone = new Phone();
        Phone.emulator = new Common(phone);
        Phone.emulator.setDevice(DeviceImpl.create(phone, Phone.class.getClassLoader(), "device/device.xml", J2SEDevice.class));
        final List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        Phone.emulator.initParams(params, null, J2SEDevice.class);
    }

    // Starts GloftHUNT with the app properties of a JAD, as the host does.
    static void start(final String jad) throws Exception {
        Phone.connect();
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
        return Phone.waitState(5, 150) && Phone.pressUntil(-5, 4, 10) && Phone.pressUntil(-5, 5, 10);
    }

    // Waits up to the given number of frames (100 ms each) for the game to reach a state.
    static boolean waitState(final int state, final int frames) throws InterruptedException {
        for (int i = 0; i < frames && GameState.state != state; ++i) {
            Thread.sleep(100);
        }
        return GameState.state == state;
    }

    // Presses a key again and again, as a player does while a screen is still sliding in, until
    // the game reaches a state.
    static boolean pressUntil(final int keyCode, final int state, final int tries) throws InterruptedException {
        for (int i = 0; i < tries && GameState.state != state; ++i) {
            Phone.press(keyCode);
        }
        return GameState.state == state;
    }

    // Holds a key down for some time.
    static void hold(final int keyCode, final int millis) throws InterruptedException {
        final GameState game = (GameState) Display.getDisplay(GloftHUNT.instance).getCurrent();
        game.keyPressed(keyCode);
        Thread.sleep(millis);
        game.keyReleased(keyCode);
        Thread.sleep(100);
    }

    // Presses and releases a key as a player does (MIDP key codes: -1..-4 arrows, -5 fire, -6/-7 soft keys).
    static void press(final int keyCode) throws InterruptedException {
        final GameState game = (GameState) Display.getDisplay(GloftHUNT.instance).getCurrent();
        game.keyPressed(keyCode);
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
        return Phone.class.getResourceAsStream(name);
    }

    public boolean platformRequest(final String url) {
        Phone.request = url;
        return false;
    }
}
