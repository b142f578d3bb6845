/*
 * Describes one snackbar to show: its text, background color, display length and button code, with
 * named constants for each. Lengths reuse Snackbar's own constants, plus a 5000 value outside
 * them.
 */
package com.example.amigo.engraveConsole.classes;

import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

public class SnackMessage {
    public static final int SNACK_INDEFINITE = Snackbar.LENGTH_INDEFINITE;
    public static final int SNACK_SHORT = Snackbar.LENGTH_SHORT;
    public static final int SNACK_LONG = Snackbar.LENGTH_LONG;
    public static final int SNACK_VERY_LONG = 5000;

    /**
     * Written as a packed ARGB literal with full alpha; the other two colors come from Color.rgb,
     * which also sets alpha to full.
     */
    public static final int SNACK_INFO = 0xFF008545;
    public static final int SNACK_ERROR = Color.rgb(0xFF, 0x40, 0x00);
    public static final int SNACK_WARNING = Color.rgb(0xFF, 0x80, 0x40);

    public static final int SNACK_BUTTON_ERROR_133 = 1;

    public String text;
    public int color;
    public int length;
    public int button;

    public SnackMessage(String text, int color, int length, int button) {
        this.text = text;
        this.color = color;
        this.length = length;
        this.button = button;
    }
}
