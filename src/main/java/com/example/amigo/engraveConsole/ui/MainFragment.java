/*
 * Drives a console screen and a 16-key pad from GlobalViewModel LiveData and sends key presses to
 * the device through MainActivity.sendAction(1, code). Display packets set the menu mode from
 * their first byte and redraw through Display.Refresh. Changes to the menu table, the language or
 * the mode rebuild the pad in refreshMenuMode. Basic keys send codes 1-16 on press and 0 on
 * release. Menu keys send 17-32 on a tap. A long press on a menu key opens a popup whose items
 * send startCode plus the item index. The keyboard array, menuMode and mKeyMenuRoot are the state
 * that the observers and touch handlers share.
 */
package com.example.amigo.engraveConsole.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.amigo.engraveConsole.Display;
import com.example.amigo.engraveConsole.GlobalViewModel;
import com.example.amigo.engraveConsole.MainActivity;
import com.example.amigo.engraveConsole.R;
import com.example.amigo.engraveConsole.classes.KeyEntry;
import com.example.amigo.engraveConsole.classes.KeyMenuEntry;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

public class MainFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Button view IDs in pad order. Index c is the key sent as code c+1, and keysEnglish and
     * keysRussian give its image at the same index.
     */
    private static final int []keysBasic = {
            R.id.imageButton0, R.id.imageButton1, R.id.imageButton2, R.id.imageButton3,
            R.id.imageButton4, R.id.imageButton5, R.id.imageButton6, R.id.imageButton7,
            R.id.imageButton8, R.id.imageButton9, R.id.imageButton10, R.id.imageButton11,
            R.id.imageButton12, R.id.imageButton13, R.id.imageButton14, R.id.imageButton15
    };
    private static final int []keysEnglish = {
            R.drawable.button_esc_eng,R.drawable.button_d7,R.drawable.button_x8,R.drawable.button_z9,
            R.drawable.button_clrn_eng,R.drawable.button_y4,R.drawable.button_fs5_eng,R.drawable.button_y6,
            R.drawable.button_z0, R.drawable.button_save1_eng, R.drawable.button_x2, R.drawable.button_z3,
            R.drawable.button_man_eng, R.drawable.button_clr_eng, R.drawable.button_0, R.drawable.button_enter_eng
    };
    private static final int []keysRussian = {
            R.drawable.button_esc_rus,R.drawable.button_d7,R.drawable.button_x8,R.drawable.button_z9,
            R.drawable.button_clrn_rus,R.drawable.button_y4,R.drawable.button_fs5_rus,R.drawable.button_y6,
            R.drawable.button_z0,  R.drawable.button_save1_rus, R.drawable.button_x2,  R.drawable.button_z3,
            R.drawable.button_man_rus,R.drawable.button_clr_rus, R.drawable.button_0, R.drawable.button_enter_rus
    };
    private GlobalViewModel globalViewModel;
    private Display mDisplay;
    private View root;
    private ImageView imageDisplay;
    private Bitmap[] bitmapSymbols;
    private int displayColorScheme = 0;
    /**
     * Holds the first byte of the last display packet; refreshMenuMode runs only when that byte
     * changes.
     */
    private int menuMode = -1; //unknown
    /**
     * Maps a menu mode to key numbers 1-16 and each key's menu entry; it is null until the view
     * model supplies one.
     */
    private HashMap<Integer, HashMap<Integer, KeyMenuEntry>> mKeyMenuRoot = null;
    /**
     * Holds one entry per key at index key number minus 1; initKeyboard replaces every entry.
     */
    private KeyEntry[] keyboard = new KeyEntry[16];
    /**
     * The value 1 selects the Russian key images; any other value selects English.
     */
    int appLanguage = 0; //ENGLISH
    private int bleStatus = GlobalViewModel.BLE_DISCONNECTED;
    Vibrator vibrator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        debugMessage("On CreateView");
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        globalViewModel = ViewModelProviders.of(getActivity()).get(GlobalViewModel.class);

        root = inflater.inflate(R.layout.fragment_main, container, false);
        imageDisplay = root.findViewById(R.id.imageDisplay);
        bleStatus = GlobalViewModel.BLE_DISCONNECTED;

        float scaler = getResources().getDisplayMetrics().scaledDensity;

        bitmapSymbols = new Bitmap[] {BitmapFactory.decodeResource(getResources(),R.drawable.arrow_down),
                BitmapFactory.decodeResource(getResources(),R.drawable.arrow_up),
                BitmapFactory.decodeResource(getResources(),R.drawable.arrow_left),
                BitmapFactory.decodeResource(getResources(),R.drawable.arrow_right)
        };
        mDisplay = new Display(bitmapSymbols,imageDisplay,scaler,16,4);

        // Redraws once after the first layout pass, when imageDisplay has a size; VtoDisplay then
        // unregisters itself so later layouts do not redraw.
        imageDisplay.getViewTreeObserver().addOnGlobalLayoutListener(new VtoDisplay());
        imageDisplay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((MainActivity) getActivity()).openDisplayColorFragment();
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        });

        globalViewModel.getDisplayText().observe(getViewLifecycleOwner(), new Observer<byte[]>() {
            @Override
            public void onChanged(byte[] bytes) {
                // Byte 0 is the menu mode and the rest is screen content. For example, {2, 'A',
                // 'B'} sets mode 2 and then draws {'A', 'B'}. A one-byte packet changes the mode
                // without drawing.
                int keyboardMode = bytes[0];
                if(menuMode!=keyboardMode) {
                    menuMode = keyboardMode;
                    refreshMenuMode();
                }
                if(bytes.length<=1) return;
                mDisplay.Refresh(displayColorScheme,Arrays.copyOfRange(bytes,1,bytes.length));
            }
        });

        globalViewModel.getKeyMenuRoot().observe(getViewLifecycleOwner(), new Observer<HashMap<Integer, HashMap<Integer, KeyMenuEntry>>>() {
            @Override
            public void onChanged(HashMap<Integer, HashMap<Integer, KeyMenuEntry>> keyMenuRoot) {
                mKeyMenuRoot = keyMenuRoot;
                refreshMenuMode();
            }
        });

        globalViewModel.getBleStatus().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                debugMessage("Status changed: "+status);
                if(status == GlobalViewModel.BLE_DISCONNECTED){
                    // Builds the idle text in Windows-1251 and overwrites its first byte with -1
                    // to serve as the mode byte, which replaces the first character of the joined
                    // string. The text then passes through setDisplayText into the display
                    // observer like a device packet.
                    byte [] disConnectMessage = (getString(R.string.engrave_console_version)+getString(R.string.app_version)+getString(R.string.press_connect_for_begin)).getBytes(Charset.forName("Windows-1251"));
                    disConnectMessage[0] = -1;
                    globalViewModel.setDisplayText(disConnectMessage);
                }
                bleStatus = status;
            }
        });

        globalViewModel.getLanguage().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer language) {
                appLanguage = language;
                // Rebuilds the pad so its images follow the new language, while keeping the
                // current mode's menu keys.
                refreshMenuMode();
            }
        });

        globalViewModel.getDisplayColorScheme().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer displayColors) {
                displayColorScheme = displayColors;
                // Passing null instead of content redraws only for the new color scheme.
                mDisplay.Refresh(displayColorScheme,null);
            }
        });

        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts from fresh basic entries, then marks each key listed in the current mode's menu set
     * as KEY_MENU and attaches the long-click handler. For example, a set with keys {3, 20} turns
     * keyboard[2] into a menu key and skips 20, because it is outside 1-16.
     */
    public void refreshMenuMode(){
        initKeyboard();
        // With no menu table, or no entry for this mode, every key stays basic.
        if(mKeyMenuRoot==null) return;
        HashMap<Integer,KeyMenuEntry> menuSet = mKeyMenuRoot.get(menuMode);
        if(menuSet == null) return;
        for(Integer k : menuSet.keySet()){
            if(k<1 || k> 16) continue;
            keyboard[k-1].image.setOnLongClickListener(this);
            keyboard[k-1].type = KeyEntry.KEY_MENU;
        }
    }

    /**
     * Recreates all 16 entries with type 0; refreshMenuMode calls it first and then restores the
     * menu keys, language changes included.
     */
    public void initKeyboard(){
        int[]keyImageSet;
        if(appLanguage==1){
            keyImageSet = keysRussian;
        }
        else{
            keyImageSet = keysEnglish; //By default
        }

        // Both arrays are read with the same index, so keysBasic and each image set must keep 16
        // entries in the same key order.
        for(int c=0;c<16;c++){
            keyboard[c] = new KeyEntry(root.findViewById(keysBasic[c]), KeyEntry.KEY_BASIC);
            keyboard[c].image.setImageResource(keyImageSet[c]);
            keyboard[c].image.setOnTouchListener(this);
            keyboard[c].image.setOnClickListener(this);
        }
    }
    /**
     * Gives a 10 ms buzz per press; VibrationEffect exists only from Android O, so older versions
     * use vibrate(long).
     */
    public void keyVibrate(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(10);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only down, up and cancel are handled, and moves are ignored. A basic key at index 5
        // sends (1, 6) on down and (1, 0) on up or cancel, so the device sees both press and
        // release. Menu keys only change their background here.
        if ((event.getAction() == MotionEvent.ACTION_DOWN ) || (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            for(int c=0;c<16;c++){
                if(keyboard[c].image == view){
                    if(event.getAction() == MotionEvent.ACTION_DOWN ){
                        keyboard[c].image.setBackgroundResource(R.drawable.button_background_press);
                        keyVibrate();
                        if(keyboard[c].type == KeyEntry.KEY_BASIC) ((MainActivity) getActivity()).sendAction(1, c + 1);
                    }
                    else{
                        keyboard[c].image.setBackgroundResource(R.drawable.button_background);
                        if(keyboard[c].type == KeyEntry.KEY_BASIC) ((MainActivity) getActivity()).sendAction(1, 0);
                    }
                }
            }
        }
        // Returning false leaves the event unconsumed, so onClick and onLongClick still fire.
        return false;
    }
    @Override
    public void onClick(View view) {
        debugMessage("Click!");
        for(int c=0;c<16;c++){
            if(keyboard[c].image == view){
                // A tap on menu key index 0 sends 17; codes 17-32 never collide with the basic
                // press codes 1-16.
                if(keyboard[c].type == KeyEntry.KEY_MENU) ((MainActivity) getActivity()).sendAction(1, c + 17);
            }
        }
    }

    /**
     * Lists menuLabels in a popup placed above the anchor key, and choosing item i sends
     * startCode+i.
     */
    private void createPopupMenu(View view, int startCode, String[] menuLabels) {
        Context context = getActivity();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_menu_layout, null);
        final ListView listView = popupView.findViewById(R.id.listViewPopUpWindow);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1,menuLabels);
        listView.setAdapter(arrayAdapter);

        //Measure real width for each menu item
        int maxWidth = 0;
        View listItem = null;
        FrameLayout frameWrapper = new FrameLayout(context);
        final int len = arrayAdapter.getCount();
        final int FIXED_SPECS = View.MeasureSpec.UNSPECIFIED;
        // Measures every label unconstrained, reusing one row view and a throwaway FrameLayout
        // parent, to find the widest row. A widest row of 200 px gives a list width of 210.
        for (int i = 0; i < len; i++) {
            listItem = arrayAdapter.getView(i, listItem, frameWrapper);
            listItem.measure(FIXED_SPECS, FIXED_SPECS);
            int measuredWidth = listItem.getMeasuredWidth();
            if(measuredWidth>maxWidth){
                maxWidth = measuredWidth;
            }
        }
        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = (int) (maxWidth*1.05);

        //Create PopUpWindow
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(40);
        }

        //Calculate right position for PopUpWindow
        int [] location = new int[2];
        view.getLocationInWindow(location);
        int x_pos = location[0];
        int y_pos = location[1];

        final int x, y;
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        x = x_pos;
        // For example, a key at y 900 with 3 labels and a measured popup height of 60 gives y =
        // 900 - 180 = 720.
        y = y_pos - (menuLabels.length*popupView.getMeasuredHeight());  //Show the popup above the key

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                debugMessage("Нажата клавиша меню: " + (startCode+position));
                // Clearing the listener on the first pick stops taps made before the delayed
                // dismiss from sending more codes.
                listView.setOnItemClickListener(null);
                ((MainActivity) getActivity()).sendAction(1, startCode+position);
                // The Handler is created on the thread running this click, and it closes the popup
                // 200 ms after the pick.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.dismiss();
                    }
                }, 200L);
            }
        });

        popupWindow.showAtLocation(view.getRootView(), Gravity.NO_GRAVITY, x, y);
    }

    @Override
    public boolean onLongClick(View view) {
        debugMessage("Long Click!");
        // Returns true on every path, so a long press is consumed and no click follows. This means
        // a menu key opens its popup without also sending its code of 17 or more.
        if(mKeyMenuRoot==null) return true;
        HashMap<Integer,KeyMenuEntry> menuSet = mKeyMenuRoot.get(menuMode);
        if(menuSet == null) return true;
        for(Integer k : menuSet.keySet()){
            if(k<1 || k> 16) continue;
            if(view == keyboard[k-1].image) {
                final KeyMenuEntry kme = menuSet.get(k);
                createPopupMenu(view,kme.startCode,kme.itemNames);
            }
        }
        return true;
    }

    /**
     * Runs only once, because it removes itself before triggering the first redraw after layout.
     */
    private class VtoDisplay implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            imageDisplay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mDisplay.Refresh(displayColorScheme,null);
        }
    }
    private void debugMessage(String message){
        Log.w("BLE01", "MainFragment: "+message);
    }
}
