/*
 * Pairs an ImageView with a key type, basic or menu, and a start code that defaults to zero.
 */
package com.example.amigo.engraveConsole.classes;

import android.widget.ImageView;

public class KeyEntry {
    public static final int KEY_BASIC = 0;
    public static final int KEY_MENU = 1;

    public ImageView image;
    public int type;
    public int startCode = 0;

    public KeyEntry(ImageView image, int type) {
        this.image = image;
        this.type = type;
    }
}
