/*
 * Lets the user pick one of fourteen display color schemes, each shown as a row with a radio
 * button and a preview image drawn by Display. The rows are built in code, one per entry of
 * colorSchemeSet, and kept in itemsArray in the same order, so the row index and the scheme index
 * line up. The radio buttons sit in separate layouts rather than in one RadioGroup, so
 * radioButtonChanged unchecks the others by hand. The current scheme from GlobalViewModel
 * preselects a row, and Apply sends the checked scheme to MainActivity before going back.
 */
package com.example.amigo.engraveConsole.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.example.amigo.engraveConsole.Display;
import com.example.amigo.engraveConsole.GlobalViewModel;
import com.example.amigo.engraveConsole.MainActivity;
import com.example.amigo.engraveConsole.R;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class DisplayColorFragment extends Fragment {
    private GlobalViewModel globalViewModel;
    private ArrayList<ColorEntry> itemsArray = new ArrayList<>();
    /**
     * Index of the last row checked, or -1 until a row is checked.
     */
    private int selectedItem = -1;
    private int itemCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        debugMessage("On CreateView");
        globalViewModel = ViewModelProviders.of(getActivity()).get(GlobalViewModel.class);

        View root = inflater.inflate(R.layout.fragment_display_color, container, false);

        final Context context = getActivity();
        final LinearLayout rootLayout = root.findViewById(R.id.layoutDisplayColor);

        final float density = getResources().getDisplayMetrics().density;
        final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        // The preview text is passed to Display.Refresh as Windows-1251 bytes.
        final byte[] displayTextBytes = getString(R.string.choose_color).getBytes(Charset.forName("Windows-1251"));

        itemCount = colorSchemeSet.length;
        // This fires for both checking and unchecking, and only the checked case is acted on. That
        // keeps the setChecked(false) calls in radioButtonChanged from looping back into it.
        CompoundButton.OnCheckedChangeListener radioOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton radioButton, boolean isChecked) {
                if(isChecked) {
                    for (int i=0; i<itemCount; i++) {
                        if(itemsArray.get(i).radioButton == radioButton) radioButtonChanged(i);
                    }
                }
            }
        };

        // A tap anywhere on a row checks that row's button, which then runs the listener above.
        View.OnClickListener radioLayoutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0; i<itemCount; i++) {
                    if(itemsArray.get(i).layout == view) itemsArray.get(i).radioButton.setChecked(true);
                }
            }
        };

        for (int i=0; i<itemCount; i++) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // 4 dp converted to pixels; for example, a density of 2.0 gives 8 px of padding.
            int margin = (int) (4 * density);
            layout.setPadding(margin, margin, margin, margin);

            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            // A resourceId of 0 means the attribute did not resolve to a resource. setForeground
            // on a LinearLayout needs API 23, so older devices get no touch feedback on the row.
            if(outValue.resourceId != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                layout.setForeground(context.getDrawable(outValue.resourceId));

            RadioButton radioButton = new RadioButton(context);
            LinearLayout.LayoutParams radioButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT );
            radioButtonParams.gravity = Gravity.CENTER_VERTICAL;
            radioButtonParams.setMargins((int) (16 * density), 0, (int)(24 * density), 0);
            radioButton.setLayoutParams(radioButtonParams);

            ImageView imageView = new ImageView(context);
            // A width of 0 with weight 1 lets the preview take all the width the radio button
            // leaves.
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageViewParams.gravity = Gravity.CENTER_VERTICAL;
            imageViewParams.weight = 1;
            imageView.setLayoutParams(imageViewParams);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.drawable.display_96_24);

            layout.addView(radioButton);
            layout.addView(imageView);
            rootLayout.addView(layout);

            layout.setOnClickListener(radioLayoutClickListener);
            radioButton.setOnCheckedChangeListener(radioOnCheckedChangeListener);

            // Each row gets its own Display bound to its ImageView.
            Display display = new Display(new Bitmap[0], imageView, scaledDensity, 12, 2);

            itemsArray.add(new ColorEntry(radioButton, imageView, layout, display));
        }

        // превью рисуются после раскладки, когда известны размеры
        ImageView imageView = itemsArray.get(0).imageView;
        // Watching the first image is enough because one pass lays out every row. Removing the
        // listener first stops later layout passes from redrawing the previews.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                for (int i=0; i<itemCount; i++) {
                    // Row i previews colorSchemeSet[i].
                    itemsArray.get(i).display.Refresh(colorSchemeSet[i], displayTextBytes);
                }
            }
        });

        globalViewModel.getDisplayColorScheme().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer scheme) {
                // The scheme is checked against itemCount and then matched by value, which works
                // because colorSchemeSet holds 0 to itemCount-1 in order. A scheme of 14 or more
                // leaves every row as it is.
                if(scheme < itemCount) {
                    for (int i=0; i<itemCount; i++) {
                        if(colorSchemeSet[i] == scheme) itemsArray.get(i).radioButton.setChecked(true);
                    }
                }
            }
        });

        Button button = root.findViewById(R.id.button_apply);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the checked row's scheme is sent. If no row is checked, nothing is sent,
                // but the fragment still closes.
                for (int i=0; i<itemCount; i++) {
                    if(itemsArray.get(i).radioButton.isChecked()) ((MainActivity)getActivity()).setDisplayColorScheme(colorSchemeSet[i]);
                }
                getActivity().onBackPressed();
            }
        });

        return root;
    }

    /**
     * Scheme codes by row; value i sits at index i.
     */
    private static final int[] colorSchemeSet = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    /**
     * Keeps exactly one row checked; for example, choosing row 3 clears rows 0 to 2 and 4 to 13.
     */
    private void radioButtonChanged(int item) {
        selectedItem = item;
        for (int i=0; i<itemCount; i++) {
            RadioButton radioButton = itemsArray.get(i).radioButton;
            if(i != item) radioButton.setChecked(false);
        }
    }

    private void debugMessage(String message) {
        Log.w("BLE01", "DisplayColorFragment: " + message);
    }

    /**
     * Holds one row's views and its Display, so listeners can find a row by comparing view
     * references.
     */
    public static class ColorEntry {
        public RadioButton radioButton;
        public ImageView imageView;
        public LinearLayout layout;
        public Display display;

        public ColorEntry(RadioButton radioButton, ImageView imageView, LinearLayout layout, Display display) {
            this.radioButton = radioButton;
            this.imageView = imageView;
            this.layout = layout;
            this.display = display;
        }
    }
}
