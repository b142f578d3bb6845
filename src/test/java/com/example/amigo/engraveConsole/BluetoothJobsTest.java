/*
 * Drives the whole app from its menus, views and fragments against a simulated machine built from
 * Robolectric Bluetooth shadows. ConsoleApp starts the app, and Machine advertises, accepts the
 * GATT connection, sends DATA notifications and records ACTION writes. Time only moves through
 * idle and idleFor on the main looper, so scan and connect timeouts are reached by idling for
 * their length. Assertions check the view model, the stored settings, views, snackbar text,
 * dialogs, notifications and the last bytes written to the machine.
 */
package com.example.amigo.engraveConsole;

import static com.example.amigo.engraveConsole.ConsoleApp.ADDRESS;
import static com.example.amigo.engraveConsole.ConsoleApp.idle;
import static com.example.amigo.engraveConsole.ConsoleApp.idleFor;
import static com.example.amigo.engraveConsole.ConsoleApp.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.amigo.engraveConsole.ui.BleListerFragment;
import com.example.amigo.engraveConsole.ui.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/**
 * Finding, attaching, connecting and disconnecting, the display, keys, key menus and the module
 * version, from the app's own screens to the machine stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    private ConsoleApp app;

    @Before
    public void start() {
        // Each test gets a newly built service and activity, so a link or scan from one test
        // cannot leak into the next.
        app = new ConsoleApp();
    }

    private int notifications() {
        // Counts notifications posted by the app: one while connected, none after the link ends.
        return shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void findDevicesListsEngraveAndChewFonOncePerAddressUntilTimeout() {
        app.menu(R.id.action_settings);
        // The attached-device row on the settings screen opens the device list and its listing
        // scan.
        app.view(R.id.LayoutAttachedDevice).performClick();
        idle();
        assertTrue(app.fragment() instanceof BleListerFragment);
        assertEquals(View.GONE, app.view(R.id.textViewDeviceNotFound).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.progressBleScan).getVisibility());

        new Machine("00:00:00:00:00:01", "Engrave-1", true).advertise(-50);
        new Machine("00:00:00:00:00:02", "ChewFon 2", true).advertise(-70);
        // Filtered out by name, so it never becomes a row.
        new Machine("00:00:00:00:00:03", "Other", true).advertise(-40);
        // The same address again replaces its row rather than adding one: two rows remain, and row
        // 0 shows the newer -65 dBm.
        new Machine("00:00:00:00:00:01", "Engrave-1", true).advertise(-65);
        idle();
        assertEquals(2, app.list().getAdapter().getCount());
        assertEquals("00:00:00:00:00:01", row(app.list(), 0, "address"));
        assertEquals("-65 dBm", row(app.list(), 0, "rssi"));
        assertEquals("00:00:00:00:00:02", row(app.list(), 1, "address"));

        // 10000 ms equals SCAN_TIMEOUT, after which no scan callback is left and the progress bar
        // is hidden.
        idleFor(10000);
        assertTrue(shadowOf(Machine.adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.GONE, app.view(R.id.progressBleScan).getVisibility());
    }

    @Test
    public void attachStoresTheTappedDeviceAndShowsItInSettings() {
        app.menu(R.id.action_settings);
        app.view(R.id.LayoutAttachedDevice).performClick();
        idle();
        new Machine(ADDRESS, "Engrave-1", true).advertise(-50);
        idle();
        // The tap reaches MainActivity.bleListResult, which both stores and publishes the address.
        shadowOf(app.list()).performItemClick(0);
        idle();

        assertEquals(ADDRESS, app.model.getDeviceAddress().getValue());
        assertEquals(ADDRESS, app.activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("device_address", null));
        assertEquals("Address: " + ADDRESS, ((TextView) app.view(R.id.textViewAttachedDevice)).getText().toString());
    }

    @Test
    public void connectReachesStatusZeroSendsLanguageNotifiesAndShowsRssi() {
        Machine machine = app.connect("Engrave-1", true);

        assertEquals(GlobalViewModel.BLE_CONNECTED, (int) app.model.getBleStatus().getValue());
        // Notifications on DATA are switched on by writing its CCCD descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, machine.data.getDescriptor(BluetoothLeService.CCCD_UUID).getValue());
        // Action 2 carrying the default language 0 is written once the link is ready.
        assertArrayEquals(new byte[]{2, 0}, machine.lastWrite());
        assertEquals("Disconnect", app.optionsMenu().findItem(R.id.action_connect).getTitle().toString());
        NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, notifications());
        // The notification's channel must exist for it to be shown on newer Android versions.
        assertNotNull(manager.getNotificationChannel(shadowOf(manager).getAllNotifications().get(0).getChannelId()));

        machine.shadowGatt().setRssi(-61);
        // Within a second the service has read the RSSI, and the activity shows it in the
        // subtitle.
        idleFor(1000);
        assertEquals("-61 dBm", app.activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void connectWithNoAttachedDeviceOpensTheDeviceList() {
        // No address is stored by default, so Connect opens the list with tag "connect" and one
        // listing scan.
        app.menu(R.id.action_connect);

        assertEquals("connect", app.fragment().getArguments().getString("tag"));
        assertEquals(1, shadowOf(Machine.adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void deviceNotFoundOpensTheWarningListAndConnectsThePickedDevice() {
        // Attaches an address nothing advertises, so the connect scan times out after 10000 ms and
        // the not-found event reopens the list as "connect_warn".
        app.activity.bleListResult("connect", "00:00:00:00:00:09");
        app.menu(R.id.action_connect);
        idleFor(10000);

        assertEquals("connect_warn", app.fragment().getArguments().getString("tag"));
        assertEquals("Bluetooth devices", app.activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, app.view(R.id.textViewDeviceNotFound).getVisibility());
        Machine machine = new Machine(ADDRESS, "Engrave-1", true);
        machine.advertise(-50);
        idle();
        shadowOf(app.list()).performItemClick(0);
        idle();
        // After the pick, connect() starts a new connect scan, and this second advertisement
        // answers it; a non-null gatt shows a connection was attempted.
        machine.advertise(-50);
        idle();

        assertEquals(ADDRESS, app.model.getDeviceAddress().getValue());
        assertNotNull(machine.gatt());
    }

    @Test
    public void deviceWithoutEngraveServiceGivesTheErrorSnack() {
        // Without the ENGRAVE service the link is closed, and the snack text shown is the one
        // checked below.
        Machine machine = app.connect("Engrave-X", false);

        assertTrue(app.shows("Ошибка: Неопознанное устройство!"));
        assertTrue(machine.shadowGatt().isClosed());
        assertEquals(GlobalViewModel.BLE_DISCONNECTED, (int) app.model.getBleStatus().getValue());
    }

    @Test
    public void failedServiceDiscoveryClosesTheLinkWithTheErrorSnack() {
        Machine machine = new Machine(ADDRESS, "Engrave-1", true);
        app.activity.bleListResult("connect", ADDRESS);
        app.menu(R.id.action_connect);
        machine.advertise(-50);
        idle();
        machine.shadowGatt().notifyConnection(ADDRESS);
        // A failing discovery status is handed straight to the app's GATT callback.
        machine.shadowGatt().getGattCallback().onServicesDiscovered(machine.gatt(), 129);
        idle();

        // The error code is shown, and nothing follows the colon for this status.
        assertTrue(app.shows("Connection error 129:  "));
        assertTrue(machine.shadowGatt().isClosed());
        assertEquals(GlobalViewModel.BLE_DISCONNECTED, (int) app.model.getBleStatus().getValue());
    }

    @Test
    public void gattErrorsGiveTheSnackAnd133TheInfoDialog() {
        Machine machine = app.connect("Engrave-1", true);
        BluetoothGatt gatt = machine.gatt();
        // Status 8 gives the snack and removes the connection notification.
        machine.shadowGatt().getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(app.shows("Connection error 8:  connection broken"));
        assertEquals(0, notifications());

        machine = app.connect("Engrave-1", true);
        // Status 133 shows the info dialog with the error_133_text string instead.
        machine.shadowGatt().getGattCallback().onConnectionStateChange(machine.gatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getString(R.string.error_133_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void disconnectRestoresTheDisconnectedConsole() {
        Machine machine = app.connect("Engrave-1", true);
        // Display, key menu, module version and text are filled first, so the assertions below
        // prove disconnect resets each of them.
        machine.notifyData(2, 0, 3, 40, 1, 'A', 0);
        machine.notifyData(4, 0x10);
        machine.notifyData(1, 0, 'R', 'u', 'n');
        idle();

        app.menu(R.id.action_connect);
        assertTrue(machine.shadowGatt().isClosed());
        assertEquals(0, notifications());
        assertEquals(-1, app.model.getDisplayText().getValue()[0]);
        assertTrue(app.model.getKeyMenuRoot().getValue().isEmpty());
        assertEquals(0, (int) app.model.getBleModuleVer().getValue());
        assertEquals("Connect", app.optionsMenu().findItem(R.id.action_connect).getTitle().toString());
    }

    @Test
    public void cancellingTheConnectScanLeavesNothingToPopUp() {
        app.activity.bleListResult("connect", ADDRESS);
        app.menu(R.id.action_connect);
        // The second press reads Disconnect and stops the connect scan. Idling 15000 ms, past
        // CONNECT_TIMEOUT, shows no late not-found event or list follows.
        app.menu(R.id.action_connect);
        idleFor(15000);

        assertTrue(app.fragment() instanceof MainFragment);
        assertTrue(shadowOf(Machine.adapter()).getLeScanCallbacks().isEmpty());
        assertNull(app.model.getBleEvent().getValue());
    }

    @Test
    public void machineDisplayTextIsDrawnAndItsModeKept() {
        Machine machine = app.connect("Engrave-1", true);
        machine.notifyData(1, 2, 'X', 0xBC);
        idle();

        // Notification 1, 2, 'X', 0xBC is stored without its leading 1, starting from the mode
        // byte 2.
        assertArrayEquals(new byte[]{2, 'X', (byte) 0xBC}, app.model.getDisplayText().getValue());
        assertNotNull(((ImageView) app.view(R.id.imageDisplay)).getDrawable());
    }

    @Test
    public void keyPressVibratesAndWritesItsCodeThenZero() {
        Machine machine = app.connect("Engrave-1", true);
        ImageView key = app.view(R.id.imageButton3);

        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Press writes {1, 4} for this key, vibrates and swaps in the pressed background; release
        // writes {1, 0}.
        assertArrayEquals(new byte[]{1, 4}, machine.lastWrite());
        assertTrue(shadowOf((Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(R.drawable.button_background_press, shadowOf(key.getBackground()).getCreatedFromResId());

        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertArrayEquals(new byte[]{1, 0}, machine.lastWrite());
    }

    @Test
    public void keyMenuTapWritesItsMenuCodeAndItemWritesStartCodePlusIndex() {
        Machine machine = app.connect("Engrave-1", true);
        machine.notifyData(1, 5, 'M');
        // Key menu data for mode 5, with start code 40 and the two items "A" and "B".
        machine.notifyData(2, 5, 3, 40, 2, 'A', 0, 'B', 0);
        idle();
        ImageView key = app.view(R.id.imageButton2);

        key.performClick();
        assertArrayEquals(new byte[]{1, 19}, machine.lastWrite());

        key.performLongClick();
        idle();
        PopupWindow popup = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = popup.getContentView().findViewById(R.id.listViewPopUpWindow);
        assertEquals("B", items.getAdapter().getItem(1));
        shadowOf(items).performItemClick(1);
        // The item at index 1 writes the start code plus the index: 40 + 1 = 41.
        assertArrayEquals(new byte[]{1, 41}, machine.lastWrite());
        // The popup closes on its own within 300 ms of the pick.
        idleFor(300);
        assertFalse(popup.isShowing());

        app.menu(R.id.action_settings);
        app.activity.onBackPressed();
        idle();
        ((ImageView) app.view(R.id.imageButton2)).performClick();
        assertArrayEquals(new byte[]{1, 19}, machine.lastWrite());
    }

    @Test
    public void moduleVersionShowsInSettingsWithUpgradeHintAndErrors() {
        Machine machine = app.connect("Engrave-1", true);
        app.menu(R.id.action_settings);
        TextView version = app.view(R.id.textViewBLEModuleVer);
        TextView upgrade = app.view(R.id.textViewBLEUpgrade);

        machine.notifyData(4, 0x10);
        idle();
        assertEquals("Version: 1.0", version.getText().toString());
        assertEquals(View.GONE, upgrade.getVisibility());

        // As with 0x10 showing "1.0", the byte is shown as its two hex digits, so 0x12 shows "1.2"
        // along with the upgrade hint and the snack.
        machine.notifyData(4, 0x12);
        idle();
        assertEquals("Version: 1.2", version.getText().toString());
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertTrue(app.shows("Please update the Bluetooth module to version 1.0"));

        machine.notifyData(4, 0x90);
        idle();
        assertTrue(app.shows("System error of the machine's Bluetooth module!"));
        // Snackbar.LENGTH_INDEFINITE is -2, so this error snack stays until dismissed.
        assertEquals(-2, app.model.getSnackMessage().getValue().length);
    }
}
