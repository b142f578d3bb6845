/*
 * Checks, one rule per test, behaviour that the connection, display and file-picker jobs rest on,
 * by driving the real activity, service and view model of a fresh ConsoleApp. Simulated machines
 * advertise or answer writes, and raw bytes are pushed straight into the service's DATA parser.
 * Results are read back from list rows, view-model values, the machine's recorded ACTION writes or
 * pixels of a rendered bitmap. Tests call idle() between acting and asserting.
 */
package com.example.amigo.engraveConsole;

import static com.example.amigo.engraveConsole.ConsoleApp.idle;
import static com.example.amigo.engraveConsole.ConsoleApp.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.amigo.engraveConsole.classes.KeyMenuEntry;
import com.example.amigo.engraveConsole.ui.FileDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

/** The rules the jobs rest on, each through the app's own code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; only the file picker test
     * uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConsoleApp app;

    @Before
    public void start() {
        // A new ConsoleApp per test keeps connection, list and model state from leaking between
        // tests.
        app = new ConsoleApp();
    }

    @Test
    public void scanListsOnlyNamesStartingWithAPrefixInItsCase() {
        app.activity.openBleListFragment("connect");
        idle();
        // Each rejected name fails one condition: no name at all, shorter than the prefix,
        // different letter case, or the prefix not at the start.
        new Machine("00:00:00:00:00:01", null, true).advertise(-50);
        new Machine("00:00:00:00:00:02", "Eng", true).advertise(-50);
        new Machine("00:00:00:00:00:03", "engrave-3", true).advertise(-50);
        new Machine("00:00:00:00:00:04", "XEngrave", true).advertise(-50);
        new Machine("00:00:00:00:00:05", "Engrave", true).advertise(-50);
        idle();

        // A count of one proves the other four were filtered out, not just listed below.
        assertEquals(1, app.list().getAdapter().getCount());
        assertEquals("Engrave", row(app.list(), 0, "name"));
        assertEquals(R.drawable.bluetooth_label_blue_256, row(app.list(), 0, "icon_ble"));
    }

    @Test
    public void rssiBarsStepUpAboveEachThreshold() {
        // Each adjacent pair straddles a threshold: -90 gives bar 0 but -89 gives bar 1, and -85
        // still gives bar 1 while -84 gives bar 2, so a bar is earned only strictly above -90,
        // -85, -80, -70 and -60.
        int[] rssi = {-90, -89, -85, -84, -80, -79, -70, -69, -60, -59};
        int[] bars = {R.drawable.signal_strength_bar_0, R.drawable.signal_strength_bar_1, R.drawable.signal_strength_bar_1,
                R.drawable.signal_strength_bar_2, R.drawable.signal_strength_bar_2, R.drawable.signal_strength_bar_3,
                R.drawable.signal_strength_bar_3, R.drawable.signal_strength_bar_4, R.drawable.signal_strength_bar_4,
                R.drawable.signal_strength_bar_5};
        app.activity.openBleListFragment("connect");
        idle();
        // The last address byte is the index in hex, so every machine is distinct, and every
        // "Engrave-" name passes the prefix filter.
        for (int i = 0; i < rssi.length; i++) new Machine(String.format("00:00:00:00:01:%02X", i), "Engrave-" + i, true).advertise(rssi[i]);
        idle();

        // Row i is matched with rssi[i], so this relies on rows keeping the order in which the
        // machines advertised.
        for (int i = 0; i < rssi.length; i++) assertEquals("rssi " + rssi[i], bars[i], row(app.list(), i, "icon_rssi"));
    }

    @Test
    public void dataParserIgnoresShortEmptyAndUnknownInput() {
        BluetoothLeService service = app.service;
        // Snapshot of the current text; the bad packets below must leave it byte for byte
        // unchanged.
        byte[] text = app.model.getDisplayText().getValue();
        // Each packet is empty, has a known first byte with too few bytes after it, or has a first
        // byte the assertions show is ignored.
        service.localCharacteristicDATAChange(new byte[0]);
        service.localCharacteristicDATAChange(new byte[]{1});
        service.localCharacteristicDATAChange(new byte[]{2, 1, 3, 0, 2});
        service.localCharacteristicDATAChange(new byte[]{2, 1, 3, 0, 0, 'A'});
        service.localCharacteristicDATAChange(new byte[]{4});
        service.localCharacteristicDATAChange(new byte[]{3, 1, 'A'});
        idle();

        assertArrayEquals(text, app.model.getDisplayText().getValue());
        assertNull(app.model.getKeyMenuRoot().getValue());
        assertEquals(0, (int) app.model.getBleModuleVer().getValue());
        assertNull(app.model.getSnackMessage().getValue());

        // A well-formed packet afterwards shows the parser still works: first byte 1 replaces the
        // display text with the bytes that follow, here just {6}.
        service.localCharacteristicDATAChange(new byte[]{1, 6});
        assertArrayEquals(new byte[]{6}, app.model.getDisplayText().getValue());
    }

    @Test
    public void keyMenuParsesWindows1251ItemsUntilAnEmptyStringAndReplacesOnlyItsKey() {
        // Read by the assertions: mode 1, key code 16, start code 200 (signed in the byte, read
        // back unsigned), 3 item slots, then zero-terminated Windows-1251 names where 0xC0 decodes
        // to "А"; the empty second name ends parsing, so 'C' is skipped and the remaining slots
        // stay null.
        app.service.localCharacteristicDATAChange(new byte[]{2, 1, 16, (byte) 200, 3, (byte) 0xC0, 'b', 0, 0, 'C', 0});
        // Mode 1's map is keyed by key code and is held across the later packets, so the asserts
        // below also show it is updated in place.
        Map<Integer, KeyMenuEntry> mode = app.model.getKeyMenuRoot().getValue().get(1);
        assertEquals(200, mode.get(16).startCode);
        assertArrayEquals(new String[]{"Аb", null, null}, mode.get(16).itemNames);

        app.service.localCharacteristicDATAChange(new byte[]{2, 1, 2, 9, 1, 'D', 0});
        // This packet has no closing zero, yet "E" is still read, so the packet end closes the
        // last name; its new item array of length 1 replaces the old one of 3.
        app.service.localCharacteristicDATAChange(new byte[]{2, 1, 16, 5, 1, 'E'});
        // Key 2, added in between, survives the replacement of key 16.
        assertEquals(9, mode.get(2).startCode);
        assertEquals(5, mode.get(16).startCode);
        assertArrayEquals(new String[]{"E"}, mode.get(16).itemNames);
    }

    @Test
    public void actionWriteStartsOnlyWhenThePreviousOneIsDone() {
        // connect returns the simulated machine; clearing its actions drops writes made while
        // connecting, and held writes stay unanswered until answerWrite.
        Machine machine = app.connect("Engrave-1", true);
        machine.actions.clear();
        machine.holdWrites(true);

        app.activity.sendAction(1, 1);
        // Sent while the first write is unanswered, so it must wait rather than reach the machine.
        app.activity.sendAction(1, 300);
        assertEquals(1, machine.actions.size());
        // Answering the first write releases the waiting one at once.
        machine.answerWrite(1);
        assertEquals(2, machine.actions.size());

        machine.holdWrites(false);
        // With holding off this completes the pending write, so the third action below goes
        // straight through.
        machine.answerWrite(0);
        app.activity.sendAction(1, 3);
        assertEquals(3, machine.actions.size());
        assertArrayEquals(new byte[]{1, 1}, machine.actions.get(0));
        // The value 300 arrives as 44: only its low byte is sent, 300 - 256 = 44.
        assertArrayEquals(new byte[]{1, 44}, machine.actions.get(1));
        assertArrayEquals(new byte[]{1, 3}, machine.lastWrite());
    }

    @Test
    public void queuedActionGateKeepsTheNewestWhileBusyAndWritesItWhenDone() {
        Machine machine = app.connect("Engrave-1", true);
        machine.actions.clear();
        machine.holdWrites(true);

        app.service.writeQueuedACTIONCharacteristic(new byte[]{1, 1});
        // While busy, {1, 2} is replaced by {1, 3}; only the newest waiting value is kept.
        app.service.writeQueuedACTIONCharacteristic(new byte[]{1, 2});
        app.service.writeQueuedACTIONCharacteristic(new byte[]{1, 3});
        assertEquals(1, machine.actions.size());
        machine.holdWrites(false);
        machine.answerWrite(0);
        app.service.writeQueuedACTIONCharacteristic(new byte[]{1, 4});
        app.activity.sendAction(1, 5);

        // Four writes: {1, 1}, then the newest waiting {1, 3}, then {1, 4} and {1, 5} written
        // directly once nothing was pending.
        assertEquals(4, machine.actions.size());
        assertArrayEquals(new byte[]{1, 3}, machine.actions.get(1));
        assertArrayEquals(new byte[]{1, 4}, machine.actions.get(2));
        assertArrayEquals(new byte[]{1, 5}, machine.lastWrite());
    }

    /**
     * A pixel counts as ink when its red channel exceeds 0x80 (128).
     */
    private static boolean ink(Bitmap bitmap, float x, float y) {
        return Color.red(bitmap.getPixel((int) x, (int) y)) > 0x80;
    }

    @Test
    public void displayDrawsCodes188To191AsSymbolsAndOtherCodesAsText() {
        // Symbol i is a 4x1 bitmap with only pixel i white, so each symbol lights a different
        // quarter of its cell and the four can be told apart.
        Bitmap[] symbols = new Bitmap[4];
        for (int i = 0; i < 4; i++) {
            symbols[i] = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
            symbols[i].setPixel(i, 0, Color.WHITE);
        }
        ImageView view = new ImageView(app.activity);
        view.layout(0, 0, 240, 40);
        // Codes 188 to 191 fill cells 0 to 3; 187 and 192, just outside that range, fill cells 4
        // and 5.
        new Display(symbols, view, 1f, 6, 1).Refresh(0, new byte[]{(byte) 188, (byte) 189, (byte) 190, (byte) 191, (byte) 187, (byte) 192});
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();

        // 6 columns of 240 px: margin 8, gap 6, cell 32.33 x 24 px.
        float pitch = 240f / 6 * 0.15f + (240f - 16 - 30) / 6, cell = (240f - 16 - 30) / 6;
        // Worked example for j = 1: x = 8 + 38.33 = 46.33, and the lit quarter's centre is at
        // 46.33 + 32.33 * 1.5 / 4 ≈ 58.5.
        for (int j = 0; j < 4; j++) {
            float x = 8 + pitch * j;
            assertTrue("symbol " + j, ink(bitmap, x + cell * (j + 0.5f) / 4, 20));
            // The quarter two places away must stay dark, so a symbol drawn from the wrong bitmap
            // fails.
            assertFalse("symbol " + j, ink(bitmap, x + cell * ((j + 2) % 4 + 0.5f) / 4, 20));
        }
        for (int j = 4; j < 6; j++) {
            int inked = 0;
            for (float x = 8 + pitch * j; x < 8 + pitch * j + cell; x++) {
                // Scans the whole cell over y 8 to 31; more than 10 inked pixels shows a text
                // glyph was drawn there.
                for (int y = 8; y < 32; y++) if (ink(bitmap, x, y)) inked++;
            }
            assertTrue("text " + j, inked > 10);
        }
    }

    @Test
    public void filePickerAtTheRootHasNoParentRowAndFolderModeSelectsTheFolder() throws Exception {
        new File(folder.getRoot(), "f.nc").createNewFile();
        Bundle bundle = new Bundle();
        bundle.putString("tag", "dir");
        bundle.putString("path", "/");
        // Folder mode, starting at the filesystem root.
        bundle.putBoolean("seldir", true);
        FileDialogFragment picker = new FileDialogFragment();
        picker.setArguments(bundle);
        app.show(picker);
        ListView list = picker.getListView();
        Button select = app.view(R.id.buttonFdSelect);

        // At "/" there is no parent row, and in folder mode the current folder is itself a valid
        // choice, so Select starts enabled.
        assertFalse("../".equals(row(list, 0, "name")));
        assertTrue(select.isEnabled());
        // Dropping the leading slash keeps split from yielding an empty first part; clicking each
        // part in turn walks down from "/" to the temp folder.
        String[] parts = folder.getRoot().getPath().substring(1).split("/");
        for (String part : parts) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (part.equals(row(list, i, "name"))) {
                    shadowOf(list).performItemClick(i);
                    break;
                }
            }
        }
        // Below the root the parent row "../" comes first, followed by the file.
        assertEquals("../", row(list, 0, "name"));
        assertEquals("f.nc", row(list, 1, "name"));
        shadowOf(list).performItemClick(1);
        // Clicking a file in folder mode disables Select.
        assertFalse(select.isEnabled());
    }
}
