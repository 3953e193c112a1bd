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

    static GameState start(final String jad) throws Exception {
        final Phone phone = new Phone();
        final Common emulator = new Common(phone);
        emulator.setDevice(DeviceImpl.create(phone, Phone.class.getClassLoader(), "device/device.xml", J2SEDevice.class));
        final List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, null, J2SEDevice.class);
        final Method loadJad = Common.class.getDeclaredMethod("loadJadProperties", String.class);
        loadJad.setAccessible(true);
        final Field jadField = Common.class.getDeclaredField("jad");
        jadField.setAccessible(true);
        jadField.set(emulator, loadJad.invoke(null, new java.io.File(jad).toURI().toString()));
        final Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(emulator, GloftHUNT.class, null);
        return (GameState) Display.getDisplay(GloftHUNT.instance).getCurrent();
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
