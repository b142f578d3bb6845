/*
 * Runs Bluetooth LE work for the console as a bound service. It either scans for nearby devices
 * whose names start with a filter prefix and lists them, or scans for one given address and then
 * opens a GATT link to it. On connect it finds the device service and its two characteristics and
 * enables notifications on the data one, with every GATT request chained through the previous
 * request's callback. Data notifications are moved to the main looper and parsed into display
 * text, per-mode key menus and the module version. Everything is published through
 * GlobalViewModel, so createViewModel and bleAvailability must succeed before any scan or connect,
 * because those paths use the view model and adapter without null checks.
 */
package com.example.amigo.engraveConsole;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.example.amigo.engraveConsole.classes.InfoMessage;
import com.example.amigo.engraveConsole.classes.KeyMenuEntry;
import com.example.amigo.engraveConsole.classes.SnackMessage;
import com.example.amigo.engraveConsole.ui.SettingsFragment;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    // Engrave UUIDs:
    static final UUID CCCD_UUID            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * If the connected device has no service with this UUID, the link is closed and an
     * unrecognized-device error snack is shown.
     */
    static final UUID ENGRAVE_SERVICE      = UUID.fromString("10b80400-9b4f-45cd-ae54-e1db2c225562");
    static final UUID DATA_CHARACTERISTIC  = UUID.fromString("10b80401-9b4f-45cd-ae54-e1db2c225562");
    static final UUID ACTION_CHARACTERISTIC= UUID.fromString("10b80402-9b4f-45cd-ae54-e1db2c225562");

    // Error Events:
    public static final int BLE_EVENT_DEVICE_NOT_FOUND = 1;

    /**
     * Prefix match against the advertised name, case-sensitive: "Engrave-12" qualifies, "engrave"
     * and a device with no name do not.
     */
    private static final String[] NAME_FILTER = {"Engrave", "ChewFon"};

    /**
     * Stays null until createViewModel succeeds, and scan, GATT and parse paths all publish
     * through it without checking.
     */
    private GlobalViewModel globalViewModel = null;
    /**
     * One entry per address, cleared at each listing-scan start; the same list instance is handed
     * to the view model on every change.
     */
    private ArrayList<BleDeviceEntry> mBleDeviceList = new ArrayList<>();
    /**
     * Key menus indexed by mode, then by key. They are filled from command 2 notifications and
     * emptied whenever the status becomes 0 or 1.
     */
    private HashMap<Integer, HashMap<Integer, KeyMenuEntry>> mKeyMenuRoot = new HashMap<>();

    /**
     * Last value applied by changeBleStatus, which sets it on the main looper, so it can lag
     * behind a call made just before.
     */
    int bleStatus = GlobalViewModel.BLE_DISCONNECTED;

    /**
     * Outgoing two-byte ACTION writes. The head is the write in flight and is removed when its
     * onCharacteristicWrite arrives. The list is synchronized because GATT callbacks and
     * callers may run on different threads.
     */
    private final List<byte[]> actionQueue = Collections.synchronizedList(new LinkedList<>());
    private final IBinder mBinder = new leBinder();

    // Notifications:
    static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;

    // Scan Call-Backs:
    private BluetoothAdapter.LeScanCallback actualScanCallback;

    /**
     * Listing-scan countdown in milliseconds; the initial value is kept to compute the progress
     * percentage.
     */
    int scanCounter, scanCounterInitial;
    int counterStep;

    /**
     * Created during construction, so it runs on the looper of the thread that builds the service;
     * timeouts, scan ticks and RSSI polling all go through it.
     */
    Handler mHandler = new Handler();

    BluetoothManager mBluetoothManager = null;
    BluetoothAdapter mBluetoothAdapter = null;

    BluetoothDevice mBluetoothDevice = null;
    BluetoothGatt mBluetoothGatt = null;
    BluetoothGattService mBluetoothGattService = null;
    BluetoothGattCharacteristic mCharacteristicACTION = null;
    BluetoothGattCharacteristic mCharacteristicDATA = null;
    BluetoothGattDescriptor mCharDescriptorDATA;

    /**
     * Single-slot write gate used by writeQueuedACTIONCharacteristic; it is reset to false when its
     * write completes and after every service discovery.
     */
    boolean mWriteCharBusy = false;
    byte[] writeCharCache = null;

    /**
     * Shared by both scan modes, so only one scan of either kind can run at a time.
     */
    volatile boolean mScanning = false;

    /**
     * Period in milliseconds between RSSI read requests.
     */
    int rssiRequestPeriod = 1000;
    /**
     * Sent as the parameter of action 2 once every notification descriptor has been written.
     */
    int appLanguage = 0;

    /**
     * deviceAddress is the connect-scan target, and appContext is the context later handed to
     * connectGatt.
     */
    String deviceAddress = null;
    Context appContext = null;
    /**
     * reportSnackError and the module-version warning produce nothing while this is null.
     */
    Context context = null;

    /**
     * Fires when the connect-scan timeout passes without the target showing up. A match in
     * mLeConnectScanCallback removes it first.
     */
    private Runnable scanConnectRunnable = new Runnable() {
        @Override
        public void run() {
            debugMessage("Scan connect runnable action");
            stopLeScan();
            globalViewModel.setBleEvent(BLE_EVENT_DEVICE_NOT_FOUND);
        }
    };

    /**
     * Connect-scan callback. It drops every result whose address string does not exactly equal
     * deviceAddress.
     */
    private LeScanCallback mLeConnectScanCallback = new LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice bleDevice, final int rssi, byte[] scanRecord) {
            String devAddress = bleDevice.getAddress();

            if (!devAddress.equals(deviceAddress)) return;
            debugMessage("Device " + devAddress + " via scan found");

            // The handoff runs on the main looper. The order matters: stopLeScan clears mScanning,
            // and connectLeDevice refuses to run while it is set.
            new Handler(Looper.getMainLooper()).post(new Runnable(){

                @Override
                public void run() {
                    mHandler.removeCallbacks(scanConnectRunnable);
                    stopLeScan();
                    connectLeDevice(appContext, deviceAddress);
                }
            });
        }
    };

    /**
     * Reposts itself for the service's whole lifetime, but requests a read only while a GATT
     * object exists. Results arrive in onReadRemoteRssi.
     */
    private Runnable rssiScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothGatt!=null) mBluetoothGatt.readRemoteRssi();
            mHandler.postDelayed(this, rssiRequestPeriod);
        }
    };

    /**
     * Listing-scan callback. It keeps only named devices that pass NAME_FILTER and refreshes the
     * list on each hit.
     */
    private LeScanCallback mLeScanCallback = new LeScanCallback()  {
        @Override
        public void onLeScan(final BluetoothDevice bleDevice, final int rssi, byte[] scanRecord) {
            String devName = bleDevice.getName();
            String address = bleDevice.getAddress();

            if(devName == null) return;

            boolean nameConforms = false;
            for(int i = 0; i < NAME_FILTER.length; i++){
                // The length check stops substring from throwing on names shorter than the prefix.
                if((devName.length() >= NAME_FILTER[i].length()) && devName.substring(0, NAME_FILTER[i].length()).equals(NAME_FILTER[i])){
                    nameConforms = true;
                    break;
                }
            }

            if(!nameConforms) return;

            // A repeated advertisement replaces the entry in place, updating the RSSI, so each
            // address appears once.
            for(int i=0; i<mBleDeviceList.size(); i++) {
                BleDeviceEntry bleDeviceEntry = mBleDeviceList.get(i);
                if(bleDeviceEntry.address.equals(address)) {
                    mBleDeviceList.set(i, new BleDeviceEntry(BleDeviceEntry.ICON_FREE, devName, address, rssi));
                    globalViewModel.setBleDeviceList(mBleDeviceList);
                    return;
                }
            }

            mBleDeviceList.add(new BleDeviceEntry(BleDeviceEntry.ICON_FREE, devName, address, rssi));
            globalViewModel.setBleDeviceList(mBleDeviceList);

            debugMessage("Device Name: " + devName);
        }
    };

    /**
     * GATT callbacks may arrive off the main thread; anything that touches menus or the list is
     * posted to the main looper.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Descriptors that still need a CCCD write. Only one GATT request may be outstanding, so
        // they are written one at a time, each started from onDescriptorWrite.
        private List<BluetoothGattDescriptor> descriptorQueue = Collections.synchronizedList(new LinkedList<>());

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            debugMessage("Thread onConnectionStateChange: " + Thread.currentThread().getId());

            // A failure status on any transition is reported as a snack, and then the GATT object
            // is fully closed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    debugMessage("Connected to GATT, searching for services");

                    // Both queues are emptied before discovery so that nothing left from an
                    // earlier link gets written.
                    descriptorQueue.clear();
                    actionQueue.clear();
                    mBluetoothGatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    debugMessage("Disconnected from GATT server: " + status);
                    // disconnectGatt closes and nulls the GATT object, so the next connectLeDevice
                    // builds a fresh one.
                    disconnectGatt();
                }
            }
            else {
                debugMessage("GATT connection error: " + status);
                reportSnackError(status);
                disconnectGatt();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status==BluetoothGatt.GATT_SUCCESS) {
                globalViewModel.setRssi(rssi);
            }
        }



        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            debugMessage("Thread onServicesDiscovered: " + Thread.currentThread().getId());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBluetoothGattService = mBluetoothGatt.getService(ENGRAVE_SERVICE);

                if (mBluetoothGattService != null) {
                    mCharacteristicACTION = mBluetoothGattService.getCharacteristic(ACTION_CHARACTERISTIC);
                    if (mCharacteristicACTION == null) debugMessage("Characteristic ACTION not found!");

                    mCharacteristicDATA = mBluetoothGattService.getCharacteristic(DATA_CHARACTERISTIC);
                    if (mCharacteristicDATA != null) {
                        mCharDescriptorDATA = enableNotification(mCharacteristicDATA);
                    }
                    else debugMessage("Characteristic DATA not found!");

                    // Rediscovery restarts the write gate, since no write can still be pending on
                    // a fresh link.
                    mWriteCharBusy = false;

                    // Ready is published before the descriptor writes finish, but the language
                    // action still waits for the queue to drain.
                    changeBleStatus(GlobalViewModel.BLE_CONNECTED);

                    // If DATA is missing the queue is empty, so the language action goes out at
                    // once; sendCharACTION drops it when ACTION is missing too.
                    processDescriptor();
                }
                else {
                    disconnectGatt();
                    debugMessage("Service ENGRAVE not found!");
                    globalViewModel.setSnackMessage(new SnackMessage("Ошибка: Неопознанное устройство!", SnackMessage.SNACK_ERROR, SnackMessage.SNACK_LONG, 0));
                }
            }
            else {
                debugMessage("onServicesDiscovered received: " + status);
                reportSnackError(status);
                disconnectGatt();
            }
        }

        // setCharacteristicNotification only enables local delivery. The peripheral starts
        // notifying only after the queued CCCD write.
        private BluetoothGattDescriptor enableNotification(BluetoothGattCharacteristic characteristic) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);

            descriptorQueue.add(descriptor);
            return descriptor;
        }

        // Pops and writes the head descriptor, and onDescriptorWrite calls this again for the next
        // one. When the queue is empty, it sends action 2 with appLanguage; appLanguage 0 gives
        // the bytes {2, 0}.
        private void processDescriptor() {
            if (descriptorQueue.size() == 0) {
                // All notifications enabled: send the application language
                sendCharACTION(2, appLanguage);
                return;
            }

            BluetoothGattDescriptor descriptor = descriptorQueue.get(0);
            descriptorQueue.remove(0);

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            debugMessage("Thread onDescriptorWrite: " + Thread.currentThread().getId());

            // A failed descriptor write ends the chain, so the language action is never sent for
            // this link.
            if (status==BluetoothGatt.GATT_SUCCESS) processDescriptor();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS){
                debugMessage("Characteristic Readed");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only ACTION writes move on, whatever the status, so a failed write is dropped and
            // the next one still goes out. A write of the single-slot gate frees the gate and
            // sends its cached request; else the finished head is dropped and the next entry is
            // written: with a queue of [A, B], this callback removes A and starts B.
            if (characteristic == mCharacteristicACTION) {
                if (mWriteCharBusy) {
                    mWriteCharBusy = false;
                    if (writeCharCache != null) writeQueuedACTIONCharacteristic(writeCharCache);
                }
                else {
                    boolean next;
                    synchronized (actionQueue) {
                        actionQueue.remove(0);
                        next = actionQueue.size() > 0;
                    }
                    if (next) performActionWrite();
                }
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                debugMessage("Characteristic Written");
            }
            else {
                debugMessage("Characteristic write error!");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic == mCharacteristicDATA) {
                byte[] data;

                // The value is read now and parsed on the main looper, where mKeyMenuRoot and the
                // view model are updated.
                data = characteristic.getValue();

                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        localCharacteristicDATAChange(data);
                    }
                });
            }
        }
    };

    private void debugMessage(String text) {
        Log.w("BLE01","BLE: " + text);
    }

    public BluetoothLeService() {
    }

    /**
     * Hands in-process clients the running service instance directly.
     */
    public class leBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // RSSI polling starts at creation and does not depend on a connection existing.
        mHandler.postDelayed(rssiScanRunnable, rssiRequestPeriod);

        prepareNotifications();

        debugMessage("On Create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debugMessage("On Start Command");

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops any running scan; stopLeScan returns at once when none is active.
        stopLeScan();

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // Both pending runnables are removed so that no timer fires on the destroyed service.
        mHandler.removeCallbacks(rssiScanRunnable);
        mHandler.removeCallbacks(scanConnectRunnable);

        clearNotification();

        debugMessage("On Destroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        debugMessage("onTaskRemoved");
    }

    @Override
    public IBinder onBind(Intent intent) {
        debugMessage("On Bind");

        return mBinder;
    }

    private void prepareNotifications() {
        // Notification channels exist only from API 26 on, so older systems skip straight to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Пульт для Engrave";
            String description = "Отображает состояние соединения со станком";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("EngraveConsole", name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, "EngraveConsole")
                .setSmallIcon(R.drawable.notification_pacman_128)
                .setOngoing(true)
                .setContentTitle("Соединено со станком по Bluetooth")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        notificationManager = NotificationManagerCompat.from(this);
    }

    private void showNotification() {
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void clearNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Can be called from any thread; the work is posted to the main looper. Status 0 (set after
     * discovery) and 1 (set after a stop or disconnect) clear the key menus, and 1 also resets the
     * module version to 0. Statuses 2 (listing scan) and 3 (connecting) are only stored and
     * published.
     */
    public void changeBleStatus(final int status) {
        debugMessage("Thread changeBLEStatus: " + Thread.currentThread().getId());

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (status==GlobalViewModel.BLE_CONNECTED) {
                    showNotification();
                    mKeyMenuRoot.clear();
                    globalViewModel.setKeyMenuRoot(mKeyMenuRoot);
                }
                else
                if (status==GlobalViewModel.BLE_DISCONNECTED) {
                    clearNotification();
                    globalViewModel.setBleModuleVer(0);
                    mKeyMenuRoot.clear();
                    globalViewModel.setKeyMenuRoot(mKeyMenuRoot);
                }

                bleStatus = status;
                globalViewModel.setBleStatus(status);
            }
        });
    }

    /**
     * The view model is scoped to the referenced activity, and only the first successful call
     * assigns it. A cleared reference leaves it unset.
     */
    public void createViewModel(WeakReference<MainActivity> mainReference) {
        FragmentActivity activity  = mainReference.get();

        if (activity==null) {
            debugMessage("Activity not found!");
            return;
        }

        if (globalViewModel==null) {
            globalViewModel = ViewModelProviders.of(activity).get(GlobalViewModel.class);
        }
    }

    // Последовательность событий при попытке соединиться с устройством:
    // Scan -> Connect -> GATT Connect -> GATT Disconnect (if error)

    public boolean connectLeScan(Context context, int timeout, String address) {
        // Returns true without changing the target if any scan is already running, and false if a
        // GATT object already exists.
        if (mScanning) return true;

        if (getConnectStatus()) return false;

        mScanning = true;
        deviceAddress = address;
        appContext = context;

        // Status 3 marks the connect attempt as started, before the device has even been found.
        changeBleStatus(GlobalViewModel.BLE_ATTEMPT_CONNECT);

        actualScanCallback = mLeConnectScanCallback;
        mBluetoothAdapter.startLeScan( mLeConnectScanCallback);

        debugMessage("Connect scan started");

        // timeout is in milliseconds; if the target never appears, scanConnectRunnable stops the
        // scan and raises the not-found event.
        mHandler.postDelayed(scanConnectRunnable, timeout);

        return true;
    }

    public void stopConnectScan() {
        // Stops the connect-scan callback directly and sets the status to 1; the timeout is
        // dropped, so the not-found event does not fire later.
        debugMessage("Stop connect scan");

        mHandler.removeCallbacks(scanConnectRunnable);
        mBluetoothAdapter.stopLeScan(mLeConnectScanCallback);
        mScanning = false;
        changeBleStatus(GlobalViewModel.BLE_DISCONNECTED);
    }

    public boolean startLeScan(int timeout, int tick) {
        // timeout is the total scan time and tick the time between progress ticks, both in ms;
        // tick must be positive or the countdown never reaches zero.
        if (mScanning) return true;

        if (getConnectStatus()) return false;

        mScanning = true;
        changeBleStatus(GlobalViewModel.BLE_SCANNING);

        mBleDeviceList.clear();
        globalViewModel.setBleDeviceList(mBleDeviceList);

        scanCounter = timeout;
        scanCounterInitial = timeout;
        counterStep = tick;

        actualScanCallback = mLeScanCallback;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        debugMessage("Scan started");

        // The first tick runs immediately. With timeout 10000 and tick 500, the first tick
        // leaves 9500 and sets the slider to (10000-9500)*100/10000 = 5. The twentieth tick, about
        // 9.5 s in, reaches 0 and stops the scan.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ends the tick loop once the scan has been stopped from elsewhere.
                if (!mScanning) return;

                scanCounter -= counterStep;
                if (scanCounter<=0) stopLeScan();
                else {
                    globalViewModel.setBleScanSlider((scanCounterInitial-scanCounter)*100/scanCounterInitial);
                    mHandler.postDelayed(this, counterStep);
                }
            }
        });

        return true;
    }

    /**
     * Stops whichever callback was started last and forces the progress slider to 100.
     */
    public void stopLeScan() {
        if (!mScanning) return;

        debugMessage("Stop scan");
        globalViewModel.setBleScanSlider(100);
        scanCounter = 0;

        mBluetoothAdapter.stopLeScan(actualScanCallback);
        mScanning = false;
        changeBleStatus(GlobalViewModel.BLE_DISCONNECTED);
    }

    /**
     * True from the connectGatt call until disconnectGatt, including while the link is still being
     * set up.
     */
    public boolean getConnectStatus() {
        return mBluetoothGatt!=null;
    }

    /**
     * Refuses to run during any scan. The address must pass checkBluetoothAddress, which expects
     * the upper-case colon-separated form.
     */
    public boolean connectLeDevice(Context context, String address) {
        debugMessage("Thread connectLeDevice: " + Thread.currentThread().getId());

        if (mScanning) return false;

        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            debugMessage("Incorrect BluetoothLE address!");
            return false;
        }

        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);

        if (mBluetoothDevice == null) {
            debugMessage("Device with address " + address + " not found!");
            return false;
        }

        // Only one GATT object is ever held. autoConnect false makes this a direct, one-shot
        // connection attempt.
        if (mBluetoothGatt == null) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
            changeBleStatus(GlobalViewModel.BLE_ATTEMPT_CONNECT);
            return true;
        }

        debugMessage("Device is already connected!");
        return false;
    }

    /**
     * Nulling ACTION makes sendCharACTION drop requests until the next service discovery sets it
     * again.
     */
    public void disconnectGatt() {
        debugMessage("Disconnect Gatt");

        mCharacteristicACTION=null;
        if (mBluetoothGatt!=null) {
            mBluetoothGatt.close();
            mBluetoothGatt=null;
        }

        changeBleStatus(GlobalViewModel.BLE_DISCONNECTED);
    }

    public void reportSnackError(int error) {
        String text;

        // Each error gets its own presentation. Error 133 opens an info dialog with an HTML title.
        // Error 8 adds the connection_broken text, and any other code gets an empty detail; error
        // 8 gives "<connection_error>8:  <connection_broken>". Error 1001 comes from the
        // module-version flag and replaces the text with an indefinite system-error snack.
        if (context == null) return;

        if (error == 133) {
            globalViewModel.setInfoMessage(new InfoMessage(Html.fromHtml(context.getString(R.string.error_133_title)), context.getString(R.string.error_133_text)));
            return;
        }

        int duration = SnackMessage.SNACK_VERY_LONG;
        int detailText = R.string.empty;


        if (error==8) detailText=R.string.connection_broken;

        text = context.getString(R.string.connection_error) + error + ":  " + context.getString(detailText);

        // System error reported by the module: indefinite snack
        if (error==1001) {
            duration = SnackMessage.SNACK_INDEFINITE;
            text = context.getString(R.string.system_error);
        }

        globalViewModel.setSnackMessage( new SnackMessage(text, SnackMessage.SNACK_ERROR, duration, 0) );
    }

    /**
     * Lazily fetches the system manager and its adapter, and returns false when either one is
     * unavailable.
     */
    public boolean bleAvailability() {
        if (mBluetoothAdapter == null) {
            // Initializes Bluetooth adapter.
            if (mBluetoothManager==null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    debugMessage("Unable to initialize BluetoothManager");
                    return false;
                }
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                debugMessage("Unable to obtain a BluetoothAdapter");
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the head without removing it, holding the lock only while reading the head.
     * onCharacteristicWrite removes it and calls this again.
     */
    public void performActionWrite() {
        byte[] action;

        synchronized (actionQueue) {
            if (actionQueue.size() == 0) return;
            action = actionQueue.get(0);
        }

        mCharacteristicACTION.setValue(action);
        mBluetoothGatt.writeCharacteristic(mCharacteristicACTION);
    }

    /**
     * Each value is cut to its low 8 bits, so (2, 300) is sent as {2, 44}. A write starts only
     * when the queue was empty; otherwise the callback chain reaches the new entry.
     */
    public void sendCharACTION(int action, int param) {
        if (mCharacteristicACTION==null) return;

        debugMessage("Write ACTION characteristic " + action + ", " + param);

        synchronized (actionQueue) {
            actionQueue.add(new byte[]{(byte) action, (byte) param});
            if (actionQueue.size() > 1) return;
        }

        performActionWrite();
    }


    public void localCharacteristicDATAChange(byte[] data) {
        if (data.length==0) return;

        // data[0] is a signed byte; only commands 1, 2 and 4 are handled, and anything else is
        // ignored.
        int command = data[0];

        // Display text
        if (command==1) {
            // Command 1 passes the raw bytes after the command byte on as display text.
            int textSize = data.length-1;
            if (textSize == 0) return;

            byte[] textBytes = new byte[textSize];
            System.arraycopy(data, 1, textBytes, 0, textSize);

            globalViewModel.setDisplayText(textBytes);
        }

        // Key menu
        if (command==2) {
            // Layout: [2, mode, key, response code, line count, zero-terminated Windows-1251
            // strings]. For example, {2,1,3,0,2,'A',0,'B',0} stores the menu ["A","B"] at mode 1,
            // key 3.
            if (data.length<6) return;

            int menuSize = data[4]&0xff;
            int modeIdx = data[1]&0xff;
            int keyIdx = data[2]&0xff;

            debugMessage("Команда 0x02. Число строк: " + menuSize + ", режим: " + modeIdx + ", код кнопки: " + keyIdx+", код ответа: " + data[3]);

            if (menuSize==0) return;

            String[] menu = new String[menuSize];

            int dataPos = 5;
            int strOffset, strLen;

            for(int i=0; i<menuSize; i++) {
                strOffset = dataPos;
                while (dataPos<data.length&&data[dataPos]!=0) dataPos++;
                strLen = dataPos-strOffset;
                // An empty string stops the parse, and the remaining menu slots stay null.
                if (strLen==0) break;
                menu[i] = new String(data, strOffset, strLen, Charset.forName("Windows-1251"));
                dataPos++;

                debugMessage("Строка " + i + ": " + menu[i]);
            }

            // Only the entry for this key is replaced; the other keys of the same mode keep their
            // menus.
            if (!mKeyMenuRoot.containsKey(modeIdx)) mKeyMenuRoot.put(modeIdx, new HashMap<>());

            mKeyMenuRoot.get(modeIdx).remove(keyIdx);
            mKeyMenuRoot.get(modeIdx).put(keyIdx, new KeyMenuEntry(data[3]&0xff, menu));

            globalViewModel.setKeyMenuRoot(mKeyMenuRoot);
        }

        // Bluetooth-module version
        if (command==4) {
            if (data.length<2) return;

            // The low 7 bits are the version, with the high nibble as major and the low nibble as
            // minor, so 0x12 logs "1.2". A set bit 7 reports error 1001 instead of checking the
            // version.
            int ver = data[1] & 0x7f;

            debugMessage("Bluetooth-module version: " + (ver>>4) + "." + (ver&0xF));
            globalViewModel.setBleModuleVer(ver);

            if ((data[1] & 0x80) != 0) {
                reportSnackError(1001);
                return;
            }

            // Every version other than 16, logged as "1.0", triggers the update warning, newer
            // ones included.
            if (ver != SettingsFragment.REQUIRED_BLE_MODULE_VER) {
                if (context==null) return;
                String text = context.getString(R.string.update_the_bluetooth_module_version) + "1.0";
                globalViewModel.setSnackMessage(new SnackMessage(text, SnackMessage.SNACK_WARNING, SnackMessage.SNACK_LONG, 0));
            }
        }
    }

    /**
     * Status 0 shows a success info dialog. Any other status shows an indefinite error snack, and
     * codes without a case keep the default text.
     */
    private void infoMessage(int status) {
        String infoMsg = "Неизвестная ошибка гаджета!";
        int msgColor = SnackMessage.SNACK_ERROR;

        switch(status) {
            case 0:
                globalViewModel.setInfoMessage(new InfoMessage(null, "Прошивка успешно записана на удаленное устройство."));
                return;
            case 1:
                infoMsg = "Версия прошивки не поддерживается! Попробуйте более раннюю версию."; break;
            case 2:
                infoMsg = "Версия прошивки не поддерживается! Попробуйте более позднюю версию."; break;
            case 3:
                infoMsg = "Неверная контрольной суммы!"; break;
            case 4:
                infoMsg = "Истекло время ожидания!"; break;
            case 6:
                infoMsg = "Flash-память занята!"; break;
            case 7:
                infoMsg = "Ошибка записи во flash-память!"; break;
            case 8:
                infoMsg = "Выход за пределы flash-памяти!"; break;
            case 9:
                infoMsg = "Неправильный номер блока!"; break;
        }

        debugMessage("Сообщения от гаджета: " + infoMsg);
        globalViewModel.setSnackMessage(new SnackMessage(infoMsg, msgColor, SnackMessage.SNACK_INDEFINITE, 0));
    }

    /**
     * Little-endian: bytes[0] is the lowest byte, so {1,0,0,0} gives 1. The top byte is not masked
     * because the shift puts its sign in bit 31 anyway. The array needs at least 4 bytes.
     */
    private int bytesToInt(byte[] bytes) {
        return (bytes[3]) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8 | (bytes[0] & 0xff);
    }

    /**
     * A single-slot gate that sits apart from actionQueue. While it is busy, only the newest
     * request is kept in writeCharCache, and each new one overwrites the previous.
     */
    public void writeQueuedACTIONCharacteristic(byte[] action) {
        if (mWriteCharBusy) {
            writeCharCache = action;
            debugMessage("ACTION Queue Write");
            return;
        }

        writeCharCache = null;
        mWriteCharBusy = true;

        mCharacteristicACTION.setValue(action);
        mBluetoothGatt.writeCharacteristic(mCharacteristicACTION);
    }
}
