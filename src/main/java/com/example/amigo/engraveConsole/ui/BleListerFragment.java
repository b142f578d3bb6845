/*
 * Lists Bluetooth LE devices from the shared GlobalViewModel and hands the address of a tapped
 * device back to MainActivity, under the tag the list was opened with. Each BleDeviceEntry becomes
 * a LeListEntry map whose keys LIST_FROM binds, position by position, to the row views in LIST_TO.
 * The list is rebuilt in place whenever the observed device list changes. A tap reports the
 * address and then leaves through the back action.
 */
package com.example.amigo.engraveConsole.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.amigo.engraveConsole.BleDeviceEntry;
import com.example.amigo.engraveConsole.GlobalViewModel;
import com.example.amigo.engraveConsole.MainActivity;
import com.example.amigo.engraveConsole.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BleListerFragment extends ListFragment {
    private static final String IDT_LIST_ADDRESS = "address";
    private static final String IDT_LIST_ICON_BLE = "icon_ble";
    private static final String IDT_LIST_NAME = "name";
    private static final String IDT_LIST_RSSI = "rssi";
    private static final String IDT_LIST_ICON_RSSI = "icon_rssi";

    /**
     * LIST_FROM and LIST_TO pair by index, so both must keep the same order and length; for
     * example, the third key, address, fills device_address.
     */
    private static final String[] LIST_FROM = new String[] {IDT_LIST_ICON_BLE, IDT_LIST_NAME, IDT_LIST_ADDRESS, IDT_LIST_RSSI, IDT_LIST_ICON_RSSI};
    private static final int[] LIST_TO = new int[] { R.id.devlist_img_ble, R.id.device_name, R.id.device_address, R.id.device_rssi, R.id.img_rssi};

    private GlobalViewModel globalViewModel;
    /**
     * The adapter holds this same list object, so createList clears and refills it instead of
     * replacing it.
     */
    private ArrayList<LeListEntry> leListEntries = new ArrayList<>();
    private String tag;
    private SimpleAdapter simpleAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        debugMessage("On CreateView");
        globalViewModel = ViewModelProviders.of(getActivity()).get(GlobalViewModel.class);

        View root = inflater.inflate(R.layout.fragment_blelister, container, false);

        // The arguments must carry a tag and a title; the tag is compared below without a null
        // check.
        Bundle bundle = getArguments();
        tag = bundle.getString("tag");

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(bundle.getString("title"));

        // The "not found" text shows only for the "connect_warn" tag.
        int visibility = View.VISIBLE;
        if(!tag.equals("connect_warn")) visibility = View.GONE;
        root.findViewById(R.id.textViewDeviceNotFound).setVisibility(visibility);

        simpleAdapter = new SimpleAdapter(getActivity(), leListEntries, R.layout.devicelist_item, LIST_FROM, LIST_TO);

        setListAdapter(simpleAdapter);

        simpleAdapter.notifyDataSetChanged();

        // Tying the observer to the view lifecycle stops updates once the view is destroyed.
        // LiveData also delivers its current list, if one is set, at subscription, so the rows
        // fill at once.
        globalViewModel.getBleDeviceList().observe(getViewLifecycleOwner(), new Observer<ArrayList<BleDeviceEntry>>() {
            @Override
            public void onChanged(@Nullable ArrayList<BleDeviceEntry> deviceList) {
                createList(deviceList);
            }
        });

        return root;
    }

    /**
     * Each device becomes one row: its icon code is mapped to a drawable, and its RSSI becomes
     * both text and a bar icon.
     */
    private void createList(ArrayList<BleDeviceEntry> deviceList) {
        leListEntries.clear();
        for (int i=0; i < deviceList.size(); i++) {
            leListEntries.add(new LeListEntry(iconToDrawable(deviceList.get(i).icon), deviceList.get(i).name,
                                            deviceList.get(i).address, deviceList.get(i).rssi));
        }
        // Needed because the list was changed in place and the adapter is not told otherwise.
        simpleAdapter.notifyDataSetChanged();
    }

    @DrawableRes
    private int iconToDrawable(int icon) {
        // An unknown icon code returns 0, which names no drawable.
        switch (icon) {
            case BleDeviceEntry.ICON_CONNECT:
                return R.drawable.bluetooth_label_green_256;
            case BleDeviceEntry.ICON_ALIEN:
                return R.drawable.bluetooth_label_light_cyan_256;
            case BleDeviceEntry.ICON_FREE:
                return R.drawable.bluetooth_label_blue_256;
            default:
                return 0;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        debugMessage("Click pos: "+position);
        ((MainActivity)getActivity()).bleListResult(tag, (String) leListEntries.get(position).get(IDT_LIST_ADDRESS));
        // Leaves the list by the back action once the address has been reported.
        getActivity().onBackPressed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void debugMessage(String message) {
        Log.w("BLE01", "BleListerFragment: " + message);
    }

    /**
     * One row as a map keyed by the IDT_LIST_ names. RSSI is stored twice: as text such as "-72
     * dBm" and as a signal bar icon.
     */
    public class LeListEntry extends HashMap<String, Object> {
        public LeListEntry(int bleIcon, String name, String address, int rssi) {
            super();
            super.put(IDT_LIST_ICON_BLE, bleIcon);
            super.put(IDT_LIST_NAME, name);
            super.put(IDT_LIST_ADDRESS, address);
            super.put(IDT_LIST_RSSI, Integer.toString(rssi) + " dBm");
            super.put(IDT_LIST_ICON_RSSI, rssiToIcon(rssi));
        }

        @DrawableRes
        private int rssiToIcon(int rssi) {
            int img = R.drawable.signal_strength_bar_0;
            if(rssi > -90) img = R.drawable.signal_strength_bar_1;
            if(rssi > -85) img = R.drawable.signal_strength_bar_2;
            if(rssi > -80) img = R.drawable.signal_strength_bar_3;
            if(rssi > -70) img = R.drawable.signal_strength_bar_4;
            if(rssi > -60) img = R.drawable.signal_strength_bar_5;
            return img;
        }
    }
}
