package app.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import dongle.DanlawDongle;

/**
 * Puts the stand-in dongle in radio range of the app under Robolectric: the phone has BLE and the
 * permissions, the adapter is on, a scan sees the dongle's advertisement, and a GATT connection to
 * it reaches the dongle.
 */
public final class DongleRadio {

    private DongleRadio() {
    }

    public static DanlawDongle inRange(String serial, String address) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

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
}
