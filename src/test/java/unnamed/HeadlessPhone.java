package unnamed;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import standin.StandInServer;

/** Test helper: MicroEmulator's record stores in memory and its default device, without a MIDlet. */
final class HeadlessPhone {

    /** Empty record stores. */
    static void freshRms() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(HeadlessPhone.class.getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? rms : null));
    }

    /** The default device, so that images can be made and text measured. */
    static void device() throws Exception {
        if (DeviceFactory.getDevice() != null) return;
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return HeadlessPhone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, HeadlessPhone.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** A frame as the dispatcher hands it to the packet handlers. */
    static DelimitedBuffer frame(String text) {
        DelimitedBuffer buffer = new DelimitedBuffer();
        buffer.setData(text.getBytes());
        return buffer;
    }

    /** The stand-in server of stubs/, in this JVM on free ports, with its seed accounts and rooms. */
    static StandInServer server() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"), null);
        server.start(0, 0);
        return server;
    }
}
