package app.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowBluetoothGatt;

import app.bluetooth.scan.BleScanner;
import com.evvivan.btaddon.BluetoothManager;
import dongle.DanlawDongle;

/**
 * Puts the stand-in dongle in radio range of the app under Robolectric: the phone has BLE and the
 * permissions, the adapter is on, a scan sees the dongle's advertisement, and a GATT connection to
 * it reaches the dongle.
 * The add-on's process-wide singletons (BluetoothManager, BleScanner) outlive a test's application in
 * the JVM: one made while an earlier test's app ran kept that phone's "no BLE"
 * and its dead context, so setup answered -1. inRange drops them, as a new process on this phone would.
 */
public final class DongleRadio {

    private DongleRadio() {
    }

    public static DanlawDongle inRange(String serial, String address) {
        BluetoothAdapter adapter = on();
        final DanlawDongle dongle = new DanlawDongle(serial, address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(dongle.advertisement());
        shadowOf(dongle.getDevice()).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.addDiscoverableService(dongle.getGattService());
            link.allowCharacteristicNotification(dongle.getReceiveCharacteristic());
            dongle.attach(gatt, link.getGattCallback());
        });
        return dongle;
    }

    /** The phone's Bluetooth is on, with BLE and the app's permissions; no dongle is in range. */
    public static BluetoothAdapter on() {
        Application app = RuntimeEnvironment.getApplication();
        forget(BluetoothManager.class);
        forget(BleScanner.class);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static void forget(Class<?> singleton) {
        try {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
