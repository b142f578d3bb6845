/*
 * Pairs a start code with an array of item names; the array reference is stored as given.
 */
package com.example.amigo.engraveConsole.classes;

public class KeyMenuEntry {
    public int startCode;
    public String[] itemNames;

    public KeyMenuEntry(int startCode, String[] keyMenuItems) {
        this.startCode = startCode;
        this.itemNames = keyMenuItems;
    }
}
