/*
 * Holds a title and a message text as a simple pair of public fields.
 */
package com.example.amigo.engraveConsole.classes;

public class InfoMessage {
    public CharSequence title;
    public String message;

    public InfoMessage(CharSequence title, String message) {
        this.title = title;
        this.message = message;
    }
}
