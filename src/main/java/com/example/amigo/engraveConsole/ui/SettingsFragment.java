/*
 * Builds the settings screen: it inflates the layout, binds its controls and keeps them in step
 * with values published by the shared GlobalViewModel, while passing user actions back to
 * MainActivity. Observers on the view model update the attached-device text, language label, both
 * switches, the color preview and the BLE module version line. The switches report changes through
 * onCheckedChanged. A Display draws demo text into an ImageView preview and is redrawn whenever
 * the color scheme changes and once after the first layout pass. Every observer and listener uses
 * fields assigned in onCreateView, so they depend on that method having run.
 */
package com.example.amigo.engraveConsole.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.amigo.engraveConsole.Display;
import com.example.amigo.engraveConsole.GlobalViewModel;
import com.example.amigo.engraveConsole.MainActivity;
import com.example.amigo.engraveConsole.R;
import com.example.amigo.engraveConsole.dialogs.RadiobuttonDialogFragment;

import java.nio.charset.Charset;

public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Versions keep the major number in the high nibble and the minor number in the low nibble, so
     * 0x10 reads as 1.0.
     */
    public static final int REQUIRED_BLE_MODULE_VER = 0x10;
    private GlobalViewModel globalViewModel;

    private Switch switchKeepScreenOn;
    private Switch switchAskForExit;
    private LinearLayout layoutAttachedDevice;
    private TextView textViewAttachedDevice;    //Attached device address
    private LinearLayout layoutLanguage;
    private TextView textViewLanguage;
    private LinearLayout layoutDisplayColor;
    private ImageView imageDisplay;
    private LinearLayout layoutResetSettings;
    private TextView textViewBLEModuleVer;
    private TextView textViewBLEUpgrade;
    private Display display;
    
    /**
     * Holds the last scheme the view model delivered and starts at 0 until then; every
     * Display.Refresh call in this class passes it.
     */
    private int displayColorScheme = 0;
    
    /**
     * Cached by the device observer; an empty string means no device is attached.
     */
    String deviceAddress = "";
    /**
     * Used to preselect the entry in the language dialog; 0 and 1 match the labels in
     * updateTextLanguage.
     */
    int appLanguage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        debugMessage("On CreateView");
//      Get view models
        globalViewModel = ViewModelProviders.of(getActivity()).get(GlobalViewModel.class);
//      Inflate fragment layout
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

//      findViewById
        switchKeepScreenOn = root.findViewById(R.id.switchKeepScreenOn);
        switchKeepScreenOn.setOnCheckedChangeListener(this);
        
        switchAskForExit = root.findViewById(R.id.switchAskForExit);
        switchAskForExit.setOnCheckedChangeListener(this);

        layoutAttachedDevice = root.findViewById(R.id.LayoutAttachedDevice);
        textViewAttachedDevice = root.findViewById(R.id.textViewAttachedDevice);
        layoutLanguage = root.findViewById(R.id.LayoutLanguage);
        textViewLanguage = root.findViewById(R.id.textViewLanguage);
        
        layoutDisplayColor = root.findViewById(R.id.layoutSetDisplayColor);

        imageDisplay = root.findViewById(R.id.imageSettingsDisplay);
        layoutResetSettings = root.findViewById(R.id.LayoutResetDefaults);
        textViewBLEModuleVer = root.findViewById(R.id.textViewBLEModuleVer);
        textViewBLEUpgrade = root.findViewById(R.id.textViewBLEUpgrade);
//       Initialize display
        display = new Display(new Bitmap[0],
                imageDisplay,
                getResources().getDisplayMetrics().scaledDensity,
                15,
                1);
        //Display demo text
        byte[] demoText = getString(R.string.display_text_example).getBytes(Charset.forName("Windows-1251"));
        // This is the only call that passes the Windows-1251 encoded demo bytes; the later
        // refreshes in this class pass null.
        display.Refresh(displayColorScheme, demoText);

//      Observe liveData from activity
        globalViewModel.getDeviceAddress().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String address) {
                debugMessage("Device: " + address);
                deviceAddress = address;
                // Only a non-empty address counts as attached.
                updateTextAttachedDevice(!deviceAddress.equals(""));
            }
        });

        globalViewModel.getLanguage().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer language) {
                updateTextLanguage(language);
                appLanguage = language;
            }
        });

        globalViewModel.getKeepScreenOn().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean keepScreenOn) {
                debugMessage("KeepScreenOn: " + keepScreenOn);
                // The value is set only when it differs; a real change still fires
                // onCheckedChanged, which passes the value back to MainActivity.
                if (switchKeepScreenOn.isChecked() != keepScreenOn) {
                    switchKeepScreenOn.setChecked(keepScreenOn);
                }

            }
        });
        
        globalViewModel.getAskForExit().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                debugMessage("AskForExit: " + value);
                if (switchAskForExit.isChecked() != value) {
                    switchAskForExit.setChecked(value);
                }
            }
        });

        globalViewModel.getDisplayColorScheme().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer scheme) {
                displayColorScheme = scheme;
                // Redraws the preview so it shows the new scheme right away.
                display.Refresh(displayColorScheme, null);
            }
        });

        globalViewModel.getBleModuleVer().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer version) {
                // Zero is treated as "no version reported", and the upgrade prompt is hidden as
                // well.
                if (version == 0) {
                    textViewBLEModuleVer.setText(R.string.version_not_available);
                    textViewBLEUpgrade.setVisibility(View.GONE);
                } else {
                    // For example, 0x21 (33) shows as 2.1: 33 >> 4 = 2 and 33 & 0x0F = 1.
                    textViewBLEModuleVer.setText(getString(R.string.version)
                            + (version >> 4) + "."
                            + (version & 0x0F));
                    // Any nonzero version other than 0x10 shows the prompt, including higher ones
                    // such as 0x11.
                    if (version != REQUIRED_BLE_MODULE_VER) {
                        textViewBLEUpgrade.setText(getString(R.string.please_upgrade_to_version) + "1.0)");
                        textViewBLEUpgrade.setVisibility(View.VISIBLE);
                    } else {
                        textViewBLEUpgrade.setVisibility(View.GONE);
                    }
                }
            }
        });
        
        // Tapping the device row opens the BLE list with the "connect" argument.
        layoutAttachedDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openBleListFragment("connect");
            }
        });

        layoutLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog carries the tag "language", lists the labels in index order 0 and 1,
                // and checks the entry at appLanguage.
                RadiobuttonDialogFragment dialog = RadiobuttonDialogFragment.newInstance(
                        "language",
                        getString(R.string.select_language),
                        new String[] {"English", "Русский"},
                        appLanguage
                        );
                dialog.show(getFragmentManager(), "");
            }
        });
        layoutDisplayColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).openDisplayColorFragment();
            }
        });
        // This is a one-shot listener: it removes itself first so the body runs once, then redraws
        // the preview after the ImageView's first layout pass.
        imageDisplay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                imageDisplay.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                display.Refresh(displayColorScheme, null);
            }
        });
        // Resetting to defaults is left entirely to MainActivity.
        layoutResetSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).setSettingsDefault();
            }
        });
        return root;
    }
    /**
     * Only adds a log line before the normal pause handling.
     */
    public void onPause() {
        debugMessage("On Pause");
        super.onPause();
    }
    /**
     * Writes at warning level under the tag "BLE01", prefixed with the class name.
     */
    private void debugMessage(String msg)
    {
        Log.w("BLE01", "SettingsFragment: " + msg);
    }
    /**
     * When enabled is true, it shows the address label followed by the cached deviceAddress;
     * otherwise it shows the not-attached message.
     */
    private void updateTextAttachedDevice(boolean enabled)
    {
        if (enabled) {
            textViewAttachedDevice.setText(getString(R.string.address) + deviceAddress);
        } else {
            textViewAttachedDevice.setText(R.string.device_is_not_attached);
        }
    }
    /**
     * Any index other than 0 or 1 is shown as "Unknown".
     */
    private void updateTextLanguage(int language)
    {
        String strLanguage = "Unknown";
        if (language == 0) strLanguage = "English";
        else if (language == 1) strLanguage = "Русский";
        debugMessage("Language: " + strLanguage);
        textViewLanguage.setText(strLanguage);
    }

    /**
     * Both switches share this listener; comparing by reference picks which setting to forward to
     * MainActivity.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == switchKeepScreenOn) {
            ((MainActivity)getActivity()).setKeepScreenOn(isChecked);
        }
        if (buttonView == switchAskForExit) {
            ((MainActivity)getActivity()).setAskForExit(isChecked);
        }
    }
}
