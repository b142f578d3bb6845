package com.example.amigo.engraveConsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import androidx.lifecycle.ViewModelProviders;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

/**
 * Starts the app as Android does: the service is created and bound through its own onBind, and
 * MainActivity comes from the manifest's launch intent.
 */
class ConsoleApp {
    static final String ADDRESS = "00:11:22:33:44:55";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BluetoothLeService service;
    final GlobalViewModel model;

    ConsoleApp() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent bind = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
        controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        activity = controller.setup().get();
        idle();
        model = ViewModelProviders.of(activity).get(GlobalViewModel.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The action bar's items as the activity prepares them now. */
    Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Attaches the machine, presses Connect and plays its answers up to a ready link. */
    Machine connect(String name, boolean engrave) {
        Machine machine = new Machine(ADDRESS, name, engrave);
        activity.bleListResult("connect", ADDRESS);
        menu(R.id.action_connect);
        machine.advertise(-50);
        idle();
        machine.acceptConnection();
        idle();
        return machine;
    }

    /** Shows a screen that no screen of the app opens, as the app shows its others. */
    void show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        idle();
    }

    Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The list of the ListFragment shown now. */
    ListView list() {
        return fragment().getView().findViewById(android.R.id.list);
    }

    static Object row(ListView list, int row, String key) {
        return ((Map<?, ?>) list.getAdapter().getItem(row)).get(key);
    }

    /** Whether a view of the activity's window (a snackbar's text too) shows this text. */
    boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }
}
