/*
 * Launches the app as the launcher would and checks the disconnected start state: the display text
 * and image, the English Esc and Enter keys, that the service and activity share one view model,
 * and the Connect and Settings menu entries. The whole window is then drawn into a bitmap and
 * saved as target/screen.png.
 */
package com.example.amigo.engraveConsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.Charset;

/**
 * The start command (README): the app starts as the launcher starts it, its log goes to
 * the console with -Drobolectric.logging=stdout, and the screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startShowsTheDisconnectedConsole() throws Exception {
        ConsoleApp app = new ConsoleApp();

        // The expected text is the three strings joined and encoded as Windows-1251, with its
        // first byte then replaced by -1 (0xFF) to match the model.
        byte[] text = (app.activity.getString(R.string.engrave_console_version) + app.activity.getString(R.string.app_version)
                + app.activity.getString(R.string.press_connect_for_begin)).getBytes(Charset.forName("Windows-1251"));
        text[0] = -1;
        assertArrayEquals(text, app.model.getDisplayText().getValue());
        ImageView display = app.view(R.id.imageDisplay);
        assertNotNull(display.getDrawable());

        ImageView esc = app.view(R.id.imageButton0);
        ImageView enter = app.view(R.id.imageButton15);
        assertEquals(R.drawable.button_esc_eng, shadowOf(esc.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.button_enter_eng, shadowOf(enter.getDrawable()).getCreatedFromResId());

        // The service holds the application context, not the activity.
        assertSame(app.activity.getApplicationContext(), app.service.context);
        assertSame(app.model, getServiceModel(app));
        Menu menu = app.optionsMenu();
        assertEquals("Connect", menu.findItem(R.id.action_connect).getTitle().toString());
        assertNotNull(menu.findItem(R.id.action_settings));

        View screen = app.activity.getWindow().getDecorView();
        // The bitmap matches the window's size; the NATIVE graphics mode makes the draw produce
        // real pixels, and FileOutputStream needs the target directory to exist.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static GlobalViewModel getServiceModel(ConsoleApp app) throws Exception {
        // The service keeps its view model in a private field, so reflection reads it to check it
        // is the activity's own instance.
        java.lang.reflect.Field field = BluetoothLeService.class.getDeclaredField("globalViewModel");
        field.setAccessible(true);
        return (GlobalViewModel) field.get(app.service);
    }
}
