/*
 * Restores the stored settings into the shared GlobalViewModel at start, then turns that model's
 * LiveData into screen changes: scan progress bar, RSSI subtitle, connect/disconnect menu title,
 * snackbars, info dialogs and the keep-screen-on flag. It starts and binds BluetoothLeService, and
 * routes menu presses and the fragments' public callbacks to that service. Each public setter
 * writes SharedPreferences first and then the view model, so the next onCreate restores the same
 * values. Every call into the service is skipped while bleService is null, that is, before binding
 * or when Bluetooth LE is unavailable.
 */
package com.example.amigo.engraveConsole;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.amigo.engraveConsole.classes.InfoMessage;
import com.example.amigo.engraveConsole.classes.SnackMessage;
import com.example.amigo.engraveConsole.ui.BleListerFragment;
import com.example.amigo.engraveConsole.ui.DisplayColorFragment;
import com.example.amigo.engraveConsole.ui.MainFragment;
import com.example.amigo.engraveConsole.ui.SettingsFragment;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Hosts the console and the other screens, binds BluetoothLeService, and owns the settings:
 * it stores them, restores them at start and applies them.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Times in milliseconds: the listing scan with its progress tick, and the connect scan.
     */
    private static final int SCAN_TIMEOUT = 10000;
    private static final int SCAN_TICK = 500;
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Keys in the private "settings" preferences file; onCreate reads each one, and the public
     * setters below write them.
     */
    private static final String KEY_DEVICE_ADDRESS = "device_address";
    private static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
    private static final String KEY_ASK_FOR_EXIT = "ask_for_exit";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_DISPLAY_COLOR = "display_color";

    private GlobalViewModel globalViewModel;
    private SharedPreferences settings;
    /**
     * Null until the service is bound and has a Bluetooth adapter.
     */
    private BluetoothLeService bleService = null;
    /**
     * Copy of the last status seen on getBleStatus. onPrepareOptionsMenu, the connect/disconnect
     * choice and the RSSI observer all read it. It starts as disconnected, so the menu reads
     * Connect before the first observation.
     */
    private int bleStatus = GlobalViewModel.BLE_DISCONNECTED;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BluetoothLeService service = ((BluetoothLeService.leBinder) binder).getService();
            // Runs before the availability check, so the service gets the activity reference even
            // when LE is missing.
            service.createViewModel(new WeakReference<>(MainActivity.this));
            // On this branch bleService stays null, so connect, disconnect, sendAction and the
            // language push all do nothing; the error snack stays until dismissed.
            if (!service.bleAvailability()) {
                globalViewModel.setSnackMessage(new SnackMessage(getString(R.string.ble_not_available),
                        SnackMessage.SNACK_ERROR, SnackMessage.SNACK_INDEFINITE, 0));
                return;
            }
            service.context = getApplicationContext();
            // onCreate set the language from preferences before binding, so the service starts
            // with the restored choice.
            service.appLanguage = globalViewModel.getLanguage().getValue();
            bleService = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        globalViewModel = ViewModelProviders.of(this).get(GlobalViewModel.class);
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults match setSettingsDefault: an empty address means no device is attached, and
        // connect() then opens the device list instead of scanning.
        globalViewModel.setDeviceAddress(settings.getString(KEY_DEVICE_ADDRESS, ""));
        globalViewModel.setKeepScreenOn(settings.getBoolean(KEY_KEEP_SCREEN_ON, false));
        globalViewModel.setAskForExit(settings.getBoolean(KEY_ASK_FOR_EXIT, true));
        globalViewModel.setLanguage(settings.getInt(KEY_LANGUAGE, 0));
        globalViewModel.setDisplayColorScheme(settings.getInt(KEY_DISPLAY_COLOR, 0));

        // Only on first creation; after a rotation the FragmentManager restores the shown screen
        // and its back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new MainFragment()).commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Each screen's title is the name of its back stack entry.
                FragmentManager manager = getSupportFragmentManager();
                int count = manager.getBackStackEntryCount();
                // The name comes from addToBackStack in showFragment. An entry added with a null
                // name leaves the current title in place.
                String title = count == 0 ? getString(R.string.app_name) : manager.getBackStackEntryAt(count - 1).getName();
                if (title != null) getSupportActionBar().setTitle(title);
            }
        });

        observeViewModel();

        // Started as well as bound, so unbinding on a rotation does not end the service; onDestroy
        // stops it only when finishing.
        Intent intent = new Intent(this, BluetoothLeService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // LE scans need the location permission at the manifest's target.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    private void observeViewModel() {
        final ProgressBar progressBleScan = findViewById(R.id.progressBleScan);

        globalViewModel.getBleScanSlider().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer progress) {
                progressBleScan.setProgress(progress);
                // For example, 50 keeps the bar visible, and any value of 100 or more hides it.
                progressBleScan.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        globalViewModel.getBleStatus().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                bleStatus = status;
                // The subtitle carries the RSSI only while connected; invalidateOptionsMenu makes
                // onPrepareOptionsMenu retitle the connect item.
                if (status != GlobalViewModel.BLE_CONNECTED) getSupportActionBar().setSubtitle(null);
                invalidateOptionsMenu();
            }
        });

        globalViewModel.getRssi().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer rssi) {
                // Checks the bleStatus field, so readings that arrive while not connected leave
                // the subtitle empty.
                if (bleStatus == GlobalViewModel.BLE_CONNECTED) getSupportActionBar().setSubtitle(rssi + " dBm");
            }
        });

        globalViewModel.getBleEvent().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer event) {
                if (event != BluetoothLeService.BLE_EVENT_DEVICE_NOT_FOUND) return;
                // Consumed, so that a new activity's observer does not get it again.
                globalViewModel.setBleEvent(0);
                // Opens the list with the not-found text and a fresh listing scan; picking a
                // device there reconnects through bleListResult.
                openBleListFragment("connect_warn");
            }
        });

        globalViewModel.getKeepScreenOn().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean keepScreenOn) {
                if (keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        globalViewModel.getSnackMessage().observe(this, new Observer<SnackMessage>() {
            @Override
            public void onChanged(SnackMessage message) {
                // message.length is the Snackbar duration, so SNACK_INDEFINITE keeps the snack up,
                // and message.color tints its background.
                Snackbar.make(findViewById(R.id.container), message.text, message.length)
                        .setBackgroundTint(message.color).show();
            }
        });

        globalViewModel.getInfoMessage().observe(this, new Observer<InfoMessage>() {
            @Override
            public void onChanged(InfoMessage message) {
                new AlertDialog.Builder(MainActivity.this, R.style.CustomAlertDialogTheme)
                        .setTitle(message.title)
                        .setMessage(message.message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item reads Connect only when fully disconnected; while a scan or connect attempt
        // runs it reads Disconnect, and pressing it cancels.
        menu.findItem(R.id.action_connect).setTitle(bleStatus == GlobalViewModel.BLE_DISCONNECTED ? R.string.connect : R.string.disconnect);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            showFragment(new SettingsFragment(), getString(R.string.settings));
            return true;
        }
        if (item.getItemId() == R.id.action_connect) {
            if (bleStatus == GlobalViewModel.BLE_DISCONNECTED) connect();
            else disconnect();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void connect() {
        if (bleService == null) return;
        String address = globalViewModel.getDeviceAddress().getValue();
        // With no attached address the list opens with tag "connect", and a pick there is only
        // stored. Otherwise a connect scan runs for CONNECT_TIMEOUT; if it ends without the
        // device, the not-found event reopens the list as "connect_warn".
        if (address.equals("")) openBleListFragment("connect");
        else bleService.connectLeScan(getApplicationContext(), CONNECT_TIMEOUT, address);
    }

    private void disconnect() {
        if (bleService == null) return;
        // Order matters: a live GATT link is closed first, then a pending connect scan is stopped,
        // and only otherwise the listing scan.
        if (bleService.getConnectStatus()) bleService.disconnectGatt();
        else if (bleStatus == GlobalViewModel.BLE_ATTEMPT_CONNECT) bleService.stopConnectScan();
        else bleService.stopLeScan();
    }

    private void showFragment(Fragment fragment, String title) {
        // The back stack name doubles as the action bar title through the listener set in
        // onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(title)
                .commit();
    }

    /**
     * Opens the device list and starts a listing scan; "connect_warn" also shows the not-found
     * text, and a device picked there is connected at once.
     */
    public void openBleListFragment(String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        bundle.putString("title", getString(R.string.devices));
        BleListerFragment fragment = new BleListerFragment();
        fragment.setArguments(bundle);
        showFragment(fragment, getString(R.string.devices));
        // The list screen opens even when unbound; only the scan is skipped.
        if (bleService != null) bleService.startLeScan(SCAN_TIMEOUT, SCAN_TICK);
    }

    public void bleListResult(String tag, String address) {
        debugMessage("Device list result " + tag + ": " + address);
        // The address is saved before the null check, so a pick persists even without a bound
        // service.
        settings.edit().putString(KEY_DEVICE_ADDRESS, address).apply();
        globalViewModel.setDeviceAddress(address);
        if (bleService == null) return;
        // The listing scan is no longer needed once a device is picked; connect() then scans for
        // the new address.
        bleService.stopLeScan();
        if (tag.equals("connect_warn")) connect();
    }

    public void openDisplayColorFragment() {
        showFragment(new DisplayColorFragment(), getString(R.string.display_color));
    }

    /**
     * Dropped without notice while no service is bound.
     */
    public void sendAction(int action, int param) {
        if (bleService != null) bleService.sendCharACTION(action, param);
    }

    public void setKeepScreenOn(boolean enable) {
        settings.edit().putBoolean(KEY_KEEP_SCREEN_ON, enable).apply();
        globalViewModel.setKeepScreenOn(enable);
    }

    public void setAskForExit(boolean enable) {
        settings.edit().putBoolean(KEY_ASK_FOR_EXIT, enable).apply();
        globalViewModel.setAskForExit(enable);
    }

    public void setDisplayColorScheme(int scheme) {
        settings.edit().putInt(KEY_DISPLAY_COLOR, scheme).apply();
        globalViewModel.setDisplayColorScheme(scheme);
    }

    public void radiobuttonResult(String tag, int idx) {
        debugMessage("Radiobutton result " + tag + ": " + idx);
        // The tag is only logged; idx is always stored as the language. Action 2 with idx pushes
        // the choice to the machine at once. The tests see the same {2, language} write after
        // connecting.
        settings.edit().putInt(KEY_LANGUAGE, idx).apply();
        globalViewModel.setLanguage(idx);
        if (bleService == null) return;
        bleService.appLanguage = idx;
        bleService.sendCharACTION(2, idx);
    }

    /**
     * Resets to the same values onCreate uses when nothing is stored, and leaves the attached
     * device address as it is.
     */
    public void setSettingsDefault() {
        setKeepScreenOn(false);
        setAskForExit(true);
        radiobuttonResult("language", 0);
        setDisplayColorScheme(0);
    }

    /**
     * Only logs the chosen file.
     */
    public void fileDialogueResult(String tag, File file) {
        debugMessage("File dialogue result " + tag + ": " + file);
    }

    @Override
    public void onBackPressed() {
        // Asks only on the root screen and only when the setting is on; otherwise back pops a
        // screen or closes as usual.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && globalViewModel.getAskForExit().getValue()) {
            new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                    .setTitle(R.string.ask_exit)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds on every destroy, including rotation; the new instance binds again in its
        // onCreate.
        unbindService(serviceConnection);
        // Closing the console ends the link; a rotation keeps it.
        if (isFinishing()) stopService(new Intent(this, BluetoothLeService.class));
    }

    private void debugMessage(String message) {
        // Every debug line goes out at warning level under the tag "BLE01".
        Log.w("BLE01", "MainActivity: " + message);
    }
}
