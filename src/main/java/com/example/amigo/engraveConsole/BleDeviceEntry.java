/*
 * Plain mutable record of one scanned BLE device: an icon code taken from the three constants, its
 * name, its address and its signal strength.
 */
package com.example.amigo.engraveConsole;

public class  BleDeviceEntry {
    public static final int ICON_CONNECT = 0;
    public static final int ICON_ALIEN = 1;
    public static final int ICON_FREE = 2;

    public int icon;
    public String name;
    public String address;
    public int rssi;

    BleDeviceEntry (int icon, String name, String address, int rssi)
    {
        this.icon=icon;
        this.name=name;
        this.address=address;
        this.rssi = rssi;
    }
}
