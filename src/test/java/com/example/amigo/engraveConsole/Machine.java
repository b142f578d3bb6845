package com.example.amigo.engraveConsole;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The tests' stand-in for the engraving machine: it advertises a name, offers the ENGRAVE service
 * (DATA with its CCCD descriptor, ACTION) or another one, and sends DATA notifications, all
 * through Robolectric's Bluetooth shadows.
 */
class Machine {
    final BluetoothDevice device;
    final BluetoothGattService gattService;
    final BluetoothGattCharacteristic data;
    /** Every value the phone put on ACTION to write it, in order. */
    final List<byte[]> actions = new ArrayList<>();

    Machine(String address, String name, boolean engrave) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        gattService = new BluetoothGattService(engrave ? BluetoothLeService.ENGRAVE_SERVICE : UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(BluetoothLeService.DATA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(data);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.ACTION_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                actions.add(value);
                return super.setValue(value);
            }
        });
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** One advertisement, heard by every LE scan that runs. */
    void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    ShadowBluetoothGatt shadowGatt() {
        return shadowOf(gatt());
    }

    /** Answers the phone's GATT connect; service discovery follows from the app. */
    void acceptConnection() {
        shadowGatt().addDiscoverableService(gattService);
        shadowGatt().notifyConnection(device.getAddress());
    }

    void notifyData(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        data.setValue(value);
        shadowGatt().getGattCallback().onCharacteristicChanged(gatt(), data);
    }

    /** While held, the phone's ACTION writes wait for answerWrite; else each is answered at once. */
    void holdWrites(boolean hold) {
        shadowGatt().setWriteCharacteristicResult(hold ? 1 : 0);
    }

    /** Answers the ACTION write in flight with this status. */
    void answerWrite(int status) {
        shadowGatt().getGattCallback().onCharacteristicWrite(gatt(),
                gattService.getCharacteristic(BluetoothLeService.ACTION_CHARACTERISTIC), status);
    }

    byte[] lastWrite() {
        return shadowGatt().getLatestWrittenBytes();
    }
}
