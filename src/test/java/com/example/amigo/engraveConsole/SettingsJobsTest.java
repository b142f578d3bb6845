/*
 * Tests the settings screen, the display colour picker, the file picker and the numeric dialog
 * through the real activity built by ConsoleApp. Persistence is checked with restart(), which
 * takes the running activity through pause, stop and destroy and then builds a new ConsoleApp, so
 * values that survive must have been stored rather than held in memory. Small helpers read the
 * window's keep-screen-on flag, the resource a key image came from, a corner pixel of a rendered
 * display and the names in a list.
 */
package com.example.amigo.engraveConsole;

import static com.example.amigo.engraveConsole.ConsoleApp.idle;
import static com.example.amigo.engraveConsole.ConsoleApp.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.amigo.engraveConsole.dialogs.NumericDialogFragment;
import com.example.amigo.engraveConsole.ui.DisplayColorFragment;
import com.example.amigo.engraveConsole.ui.FileDialogFragment;
import com.example.amigo.engraveConsole.ui.MainFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings, display colour, the file picker and the numeric dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConsoleApp app;

    @Before
    public void start() {
        app = new ConsoleApp();
    }

    private void restart() {
        // The lifecycle calls run in their usual order, and each returns the controller so they
        // chain; only then is the new app built to read stored settings.
        app.controller.pause().stop().destroy();
        app = new ConsoleApp();
    }

    private boolean keepsScreenOn() {
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int keyImage(int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so key images
        // are compared by resource id, not by pixels.
        return shadowOf(((ImageView) app.view(id)).getDrawable()).getCreatedFromResId();
    }

    private void chooseLanguage(int index) {
        app.view(R.id.LayoutLanguage).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists one radio button per language; checking index i and confirming with the
        // positive button applies that language.
        RadioGroup group = dialog.findViewById(R.id.radioGroupDialog);
        ((RadioButton) group.getChildAt(index)).setChecked(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int corner(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Pixel (1, 1) lies in the display background, so it shows the colour scheme's background
        // colour.
        return bitmap.getPixel(1, 1);
    }

    @Test
    public void settingsApplyAndSurviveARestart() {
        Machine machine = app.connect("Engrave-1", true);
        app.menu(R.id.action_settings);
        ((Switch) app.view(R.id.switchKeepScreenOn)).performClick();
        ((Switch) app.view(R.id.switchAskForExit)).performClick();
        chooseLanguage(1);

        assertTrue(keepsScreenOn());
        assertEquals("Русский", ((TextView) app.view(R.id.textViewLanguage)).getText().toString());
        // Changing the language while connected sends {2, 1} to the machine, with 1 the chosen
        // language index.
        assertArrayEquals(new byte[]{2, 1}, machine.lastWrite());
        assertEquals(1, app.service.appLanguage);
        app.activity.onBackPressed();
        idle();
        // Back on the console, key 0 now shows the Russian Esc image.
        assertEquals(R.drawable.button_esc_rus, keyImage(R.id.imageButton0));

        // After the restart every setting below must come from storage: screen flag, ask-for-exit,
        // language, key images and the switches.
        restart();
        assertTrue(keepsScreenOn());
        assertFalse(app.model.getAskForExit().getValue());
        assertEquals(1, app.service.appLanguage);
        assertEquals(R.drawable.button_enter_rus, keyImage(R.id.imageButton15));
        app.menu(R.id.action_settings);
        assertTrue(((Switch) app.view(R.id.switchKeepScreenOn)).isChecked());
        assertFalse(((Switch) app.view(R.id.switchAskForExit)).isChecked());
        assertEquals("Address: " + ConsoleApp.ADDRESS, ((TextView) app.view(R.id.textViewAttachedDevice)).getText().toString());
    }

    @Test
    public void backOnTheConsoleAsksFirstOnlyWhileAskForExitIsOn() {
        // Ask-for-exit starts on, so the first back press only opens a dialog and the activity
        // keeps running until it is confirmed.
        app.activity.onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(app.activity.isFinishing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.activity.isFinishing());

        restart();
        app.menu(R.id.action_settings);
        ((Switch) app.view(R.id.switchAskForExit)).performClick();
        // With asking off, back from settings first returns to the console; the next back finishes
        // the activity with no dialog.
        app.activity.onBackPressed();
        idle();
        assertTrue(app.fragment() instanceof MainFragment);
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void resetStoresAndShowsTheDefaults() {
        app.menu(R.id.action_settings);
        ((Switch) app.view(R.id.switchKeepScreenOn)).performClick();
        chooseLanguage(1);
        // The scheme is set directly so the reset can be seen to restore it as well.
        app.activity.setDisplayColorScheme(7);

        // Reset refreshes the visible switches and language text at once: screen flag off,
        // ask-for-exit on, English.
        app.view(R.id.LayoutResetDefaults).performClick();
        idle();
        assertFalse(((Switch) app.view(R.id.switchKeepScreenOn)).isChecked());
        assertTrue(((Switch) app.view(R.id.switchAskForExit)).isChecked());
        assertEquals("English", ((TextView) app.view(R.id.textViewLanguage)).getText().toString());

        restart();
        assertFalse(keepsScreenOn());
        assertEquals(0, (int) app.model.getLanguage().getValue());
        assertEquals(0, (int) app.model.getDisplayColorScheme().getValue());
    }

    @Test
    public void displayColourApplyRedrawsConsoleAndSettingsPreviewAndIsStored() {
        // Expected background pixel for colour row 3.
        int background = 0xFF54A0BA;
        app.menu(R.id.action_settings);
        app.view(R.id.layoutSetDisplayColor).performClick();
        idleFor(100);
        LinearLayout rows = app.view(R.id.layoutDisplayColor);
        // The colour list offers 14 rows; row 3 is picked and applied.
        assertEquals(14, rows.getChildCount());
        rows.getChildAt(3).performClick();
        app.view(R.id.button_apply).performClick();
        idleFor(100);

        // The settings preview is redrawn on apply, and the console display after going back.
        assertEquals(background, corner(app.view(R.id.imageSettingsDisplay)));
        app.activity.onBackPressed();
        idleFor(100);
        assertEquals(background, corner(app.view(R.id.imageDisplay)));

        restart();
        assertEquals(3, (int) app.model.getDisplayColorScheme().getValue());
        // A long click on the console display opens the colour screen directly, and row 3's radio
        // button, the row's first child, shows the stored choice.
        app.view(R.id.imageDisplay).performLongClick();
        idle();
        assertTrue(app.fragment() instanceof DisplayColorFragment);
        assertTrue(((RadioButton) ((LinearLayout) ((LinearLayout) app.view(R.id.layoutDisplayColor)).getChildAt(3)).getChildAt(0)).isChecked());
    }

    private List<Object> names(ListView list) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(ConsoleApp.row(list, i, "name"));
        return names;
    }

    @Test
    public void filePickerListsNavigatesAndHandsTheChosenFileOn() throws Exception {
        File root = folder.getRoot();
        // Folders and files are created out of name order to show that the list sorts them.
        new File(root, "b").mkdir();
        new File(root, "a").mkdir();
        new File(root, "a/inner.nc").createNewFile();
        new File(root, "z.nc").createNewFile();
        new File(root, "y.nc").createNewFile();
        new File(root, "x.txt").createNewFile();
        Bundle bundle = new Bundle();
        bundle.putString("tag", "program");
        bundle.putString("path", root.getPath());
        bundle.putBoolean("seldir", false);
        bundle.putStringArray("filter", new String[]{".nc"});
        bundle.putString("button", "Select");
        bundle.putString("title", "Program");
        FileDialogFragment picker = new FileDialogFragment();
        picker.setArguments(bundle);
        app.show(picker);
        ListView list = picker.getListView();
        Button select = app.view(R.id.buttonFdSelect);

        // The temp folder is not "/", so "../" heads the list; the rest are sorted by name, and
        // x.txt is left out by the ".nc" filter.
        assertEquals(List.of("../", "a", "b", "y.nc", "z.nc"), names(list));
        // In file mode nothing is chosen yet, so Select starts disabled.
        assertFalse(select.isEnabled());
        // Row 1 is folder "a", and clicking it enters that folder.
        shadowOf(list).performItemClick(1);
        assertEquals(List.of("../", "inner.nc"), names(list));
        // Row 1 is now inner.nc; clicking a file enables Select.
        shadowOf(list).performItemClick(1);
        assertTrue(select.isEnabled());
        // Clearing the log makes the result message the first "BLE01" entry.
        ShadowLog.clear();
        select.performClick();
        idle();

        assertTrue(app.fragment() instanceof MainFragment);
        // The picker closes back to the console, and the activity logs the request tag "program"
        // with the chosen file's full path.
        assertEquals("MainActivity: File dialogue result program: " + new File(root, "a/inner.nc").getPath(),
                ShadowLog.getLogsForTag("BLE01").get(0).msg);
    }

    @Test
    public void numericDialogEnablesOkOnlyForAnIntegerInRange() {
        // Range 1 to 100 with 4 as the starting value.
        NumericDialogFragment.newInstance("count", "Count", "1..100", 1, 100, 4).show(app.activity.getSupportFragmentManager(), "count");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editTextNumericDialog);
        Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);

        // Covers empty text, below the minimum, both bounds, above the maximum and a non-integer.
        String[] texts = {"", "0", "1", "100", "101", "1x"};
        boolean[] enabled = {false, false, true, true, false, false};
        for (int i = 0; i < texts.length; i++) {
            // Each setText re-runs the check, so OK's state is read straight away without idling.
            edit.setText(texts[i]);
            assertEquals(texts[i], enabled[i], ok.isEnabled());
        }
    }
}
