/*
 * STAND-IN, not part of the app: puts the terminal's vendor services (YsdkServiceStandIn,
 * BluetoothPrinterServiceStandIn, sharing one PrinterStandIn) where the app's own bindService
 * calls find them under Robolectric, and installs their packages so version look-ups see them.
 *
 * Robolectric picks the binder for a bindService call when the call is made, and the Application
 * binds the device service in its onCreate. So install() must run before the Application is
 * created: in a test annotated @LazyApplication(LazyLoad.ON), before the first
 * RuntimeEnvironment.getApplication() / Robolectric.buildActivity. Binds made later (the
 * Bluetooth printer client binds from a posted task) reach them too.
 */
package stubs.device;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;

public final class DeviceStandIns {
    /** System property naming the printout folder; target/printouts by default. */
    public static final String PRINTOUT_DIR_PROPERTY = "standin.printouts";
    static final String YSDK_PACKAGE = "com.dorvafen.ysdk";
    static final String YSDK_ACTION = "com.dorvafen.ysdk.service";
    static final String PRINTER_SERVICE_PACKAGE = "com.dorvafen.bluetoothprinter.service";
    static final String PRINTER_SERVICE_VERSION = "2.1-standin";

    private static PrinterStandIn printer;

    private DeviceStandIns() {
    }

    public static File printoutDir() {
        return new File(System.getProperty(PRINTOUT_DIR_PROPERTY, "target/printouts"));
    }

    /**
     * Registers fresh services for this Robolectric environment and returns their printer. Call it
     * once per test, before the Application is created.
     */
    public static synchronized PrinterStandIn install() {
        PrinterStandIn core = new PrinterStandIn(printoutDir());
        register(new Intent(YSDK_ACTION).setPackage(YSDK_PACKAGE),
                new ComponentName(YSDK_PACKAGE, YSDK_PACKAGE + ".DeviceService"),
                new YsdkServiceStandIn(core));
        register(new Intent(PRINTER_SERVICE_PACKAGE).setPackage(PRINTER_SERVICE_PACKAGE),
                new ComponentName(PRINTER_SERVICE_PACKAGE,
                        PRINTER_SERVICE_PACKAGE + ".BluetoothPrinterService"),
                new BluetoothPrinterServiceStandIn(core));
        installPackage(YSDK_PACKAGE, YsdkServiceStandIn.SERVICE_VERSION);
        installPackage(PRINTER_SERVICE_PACKAGE, PRINTER_SERVICE_VERSION);
        printer = core;
        return core;
    }

    /** The printer of the last install(). */
    public static synchronized PrinterStandIn printer() {
        return printer;
    }

    private static void register(Intent intent, ComponentName component, IBinder binder) {
        // The instrumentation exists before the (lazy) Application; ShadowApplication's public
        // setter would create the Application first, so its package-private target is called.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        ShadowInstrumentation shadow = Shadow.extract(instrumentation);
        try {
            Method setter = ShadowInstrumentation.class.getDeclaredMethod(
                    "setComponentNameAndServiceForBindServiceForIntent",
                    Intent.class, ComponentName.class, IBinder.class);
            setter.setAccessible(true);
            setter.invoke(shadow, intent, component, binder);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot register " + component, error);
        }
    }

    private static void installPackage(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Robolectric keeps installed packages in shared state, so the system context's package
        // manager serves the Application's too, without creating the Application.
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        Context system = thread.getSystemContext();
        ShadowPackageManager packages = Shadow.extract(system.getPackageManager());
        packages.installPackage(info);
    }
}
