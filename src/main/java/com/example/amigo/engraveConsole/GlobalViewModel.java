/*
 * Holds the app-wide observable state that screens share: BLE connection status, scan progress,
 * found devices, signal strength, the display text and key menus, and settings such as language
 * and colour scheme. Each value sits in a private MutableLiveData, exposed through a read-only
 * LiveData getter and written through a matching setter. Setters that call postValue may be used
 * from background threads and deliver later on the main thread, where several quick posts can
 * collapse into the last one. The other setters call setValue, so they must run on the main thread
 * and notify observers at once.
 */
package com.example.amigo.engraveConsole;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.example.amigo.engraveConsole.classes.InfoMessage;
import com.example.amigo.engraveConsole.classes.KeyMenuEntry;
import com.example.amigo.engraveConsole.classes.SnackMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalViewModel extends ViewModel {
    /**
     * Codes written to the status LiveData; the constructor starts it at BLE_DISCONNECTED.
     */
    public static final int BLE_CONNECTED = 0;
    public static final int BLE_DISCONNECTED = 1;
    public static final int BLE_SCANNING = 2;
    public static final int BLE_ATTEMPT_CONNECT =3;

    private MutableLiveData<ArrayList<BleDeviceEntry>> mBleDeviceList = new MutableLiveData<>();
    private MutableLiveData<Integer> mBleStatus = new MutableLiveData<>();
    private MutableLiveData<Integer> mBleScanSlider = new MutableLiveData<>();
    private MutableLiveData<Integer> mRssi = new MutableLiveData<>();
    private MutableLiveData<String> mDeviceAddress = new MutableLiveData<>();
    private MutableLiveData<SnackMessage> mSnackMessage = new MutableLiveData<>();
    private MutableLiveData<Boolean> mKeepScreenOn = new MutableLiveData<>();
    private MutableLiveData<InfoMessage> mInfoMessage = new MutableLiveData<>();
    private MutableLiveData<byte[]> mDisplayText = new MutableLiveData<>();
    /**
     * Two-level map from Integer keys to KeyMenuEntry, stored and handed out as one object.
     */
    private MutableLiveData<HashMap<Integer, HashMap<Integer, KeyMenuEntry>>> mKeyMenuRoot = new MutableLiveData<>();
    private MutableLiveData<Integer> mLanguage = new MutableLiveData<>();
    private MutableLiveData<Integer> mDisplayColorScheme = new MutableLiveData<>();
    private MutableLiveData<Boolean> mAskForExit = new MutableLiveData<>();
    private MutableLiveData<Integer> mBleModuleVer = new MutableLiveData<>();
    private MutableLiveData <Integer> mBleEvent = new MutableLiveData<>();

    /**
     * Seeds five values so their observers get a callback as soon as they start observing. The
     * other LiveData stay unset, and their observers hear nothing until a setter runs.
     */
    public GlobalViewModel() {
        mBleScanSlider.setValue(100);
        mBleStatus.setValue(BLE_DISCONNECTED);
        mBleDeviceList.setValue(new ArrayList<BleDeviceEntry>());
        mRssi.setValue(0);
        mBleModuleVer.setValue(0);
    }

    /**
     * postValue allows calls from outside the main thread. If several statuses are posted before
     * the main thread runs, observers may see only the last one.
     */
    public void setBleStatus(Integer val) {
        this.mBleStatus.postValue(val);
    }

    public LiveData<Integer> getBleStatus() {
        return mBleStatus;
    }

    public void setBleScanSlider(Integer val) {
        this.mBleScanSlider.postValue(val);
    }

    public LiveData<Integer> getBleScanSlider() {
        return mBleScanSlider;
    }

    /**
     * The list object itself is posted, so a caller that keeps changing it also changes what
     * observers later read.
     */
    public void setBleDeviceList(ArrayList<BleDeviceEntry> val) {
        this.mBleDeviceList.postValue(val);
    }

    public LiveData<ArrayList<BleDeviceEntry>> getBleDeviceList() {
        return mBleDeviceList;
    }

    public void setRssi(Integer rssi) {
        mRssi.postValue(rssi);
    }

    public LiveData<Integer> getRssi() {
        return mRssi;
    }

    public void setDeviceAddress(String s) {
        mDeviceAddress.setValue(s);
    }

    public LiveData<String> getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setSnackMessage(SnackMessage message) {
        mSnackMessage.postValue(message);
    }

    public LiveData<SnackMessage> getSnackMessage() {
        return mSnackMessage;
    }

    public void setKeepScreenOn(Boolean enable) {
        mKeepScreenOn.setValue(enable);
    }

    public LiveData<Boolean> getKeepScreenOn() {
        return mKeepScreenOn;
    }

    public void setInfoMessage(InfoMessage message) {
        mInfoMessage.postValue(message);
    }

    public LiveData<InfoMessage> getInfoMessage() {
        return mInfoMessage;
    }

    /**
     * Every call notifies observers, even when the same array is passed again.
     */
    public void setDisplayText(byte[] text) {
        mDisplayText.setValue(text);
    }

    public LiveData<byte[]> getDisplayText() {
        return mDisplayText;
    }

    public void  setKeyMenuRoot (HashMap<Integer, HashMap<Integer, KeyMenuEntry>> menu) {
        mKeyMenuRoot.setValue(menu);
    }

    public LiveData <HashMap<Integer, HashMap<Integer, KeyMenuEntry>>> getKeyMenuRoot () {
        return mKeyMenuRoot;
    }

    public void setLanguage(Integer val) {
        mLanguage.setValue(val);
    }

    public LiveData<Integer> getLanguage() {
        return mLanguage;
    }

    public void setDisplayColorScheme(Integer val) {
        mDisplayColorScheme.setValue(val);
    }

    public LiveData<Integer> getDisplayColorScheme() {
        return mDisplayColorScheme;
    }

    public void setAskForExit(Boolean enable) {
        mAskForExit.setValue(enable);
    }

    public LiveData<Boolean> getAskForExit() {
        return mAskForExit;
    }

    public void setBleModuleVer(Integer v) {
        mBleModuleVer.setValue(v);
    }

    public LiveData<Integer> getBleModuleVer() {
        return mBleModuleVer;
    }

    /**
     * setValue notifies observers on every call, even with a value equal to the last one, so
     * repeated identical events still arrive.
     */
    public void setBleEvent(Integer v) {
        mBleEvent.setValue(v);
    }

    public LiveData<Integer> getBleEvent() {
        return mBleEvent;
    }

    /**
     * Logs a warning under the BLE01 tag, prefixed with the class name.
     */
    private void debugMessage(String message)
    {
        String TAG = "BLE01";
        Log.w(TAG,"GlobalViewModel: " + message);
    }
}
