/*
 * Starts MicroEmulator once per JVM for the tests. It supplies an emulator context with no
 * display, resources from the test classpath and no platform requests, and reads /app.jad for
 * application properties when that resource exists. It keeps record stores in memory and makes the
 * launcher the current MIDlet. resetRecordStores clears those stores between tests through the
 * same emulator.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts MicroEmulator's MIDP implementation in the test JVM, without a display. */
public final class MicroEmuTestSupport {
    private static Common emulator;

    private MicroEmuTestSupport() {
    }

    public static synchronized Common init() {
        // Repeated calls return the first emulator; the method is synchronized so two threads
        // cannot both build one.
        if (emulator != null) {
            return emulator;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the test classpath, so "/x.png" resolves against the test
            // resources.
            public InputStream getResourceAsStream(String name) { return MicroEmuTestSupport.class.getResourceAsStream(name); }
            // Platform requests always return false.
            public boolean platformRequest(String url) { return false; }
        };
        // Common's constructor registers it with MIDletBridge; its jad (consulted first by
        // getAppProperty) is filled from the test resource /app.jad.
        Common common = new Common(context) {
            {
                // If /app.jad is missing, the jad stays as Common leaves it; a read error fails
                // the setup.
                InputStream in = MicroEmuTestSupport.class.getResourceAsStream("/app.jad");
                if (in != null) {
                    try {
                        jad.read(in);
                        in.close();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        // "--rms memory" keeps record stores in memory, so nothing is written to disk between
        // runs.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        common.initParams(params,
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // Image.createImage("/x.png") needs a current MIDlet.
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
        // The field is set only after setup succeeds, so a failed setup is retried on the next
        // call.
        emulator = common;
        return common;
    }

    /** Record stores live in one in-memory store per JVM: call this in @BeforeEach. */
    public static void resetRecordStores() {
        // Goes through init(), so this works even before any other call, then deletes every store.
        init().getRecordStoreManager().deleteStores();
    }
}
