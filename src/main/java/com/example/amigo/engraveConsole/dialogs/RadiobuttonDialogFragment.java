/*
 * Shows a dialog that lists string items as radio buttons in one group, with a default
 * preselected, and reports the chosen index to MainActivity when OK is pressed. newInstance stores
 * the tag, title, items and default index in the arguments. onCreateDialog adds one button per
 * item in order, so a button's child index equals its item index. Results are passed on only for
 * tags ending in "language".
 */
package com.example.amigo.engraveConsole.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.example.amigo.engraveConsole.MainActivity;
import com.example.amigo.engraveConsole.R;

public class RadiobuttonDialogFragment extends DialogFragment {
    private AlertDialog dialog;
    private String tag;
    private RadioGroup radioGroup;
    private int itemCount;

    public static RadiobuttonDialogFragment newInstance(String tag, String title, String[] items, int def) {
        RadiobuttonDialogFragment fragment = new RadiobuttonDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        bundle.putString("title", title);
        bundle.putStringArray("items", items);
        bundle.putInt("def", def);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // используем builder для удобного создания диалогов
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogTheme);
        // Получаем layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_radiobutton, null);

        Bundle bundle = getArguments();
        tag = bundle.getString("tag");
        String[] items = bundle.getStringArray("items");
        int def = bundle.getInt("def");

        radioGroup = view.findViewById(R.id.radioGroupDialog);

        itemCount = items.length;
        // The buttons get no explicit ids; RadioGroup generates one for each added child, and
        // check() below relies on those ids.
        for(int i=0; i < itemCount; i++)
        {
            RadioButton radiobutton = new RadioButton(getActivity());
            radiobutton.setText(items[i]);

            radioGroup.addView(radiobutton);
        }

        // def is applied only when it is below the item count; for example, def 3 with three items
        // leaves every button unchecked.
        if(def < itemCount) radioGroup.check(radioGroup.getChildAt(def).getId());

        // Указываем макет для диалога
        builder.setView(view)
                // заголовок
                .setTitle(bundle.getString("title"))
                // кнопка положительного ответа
                .setPositiveButton("\u041e\u041a", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onPositiveButton();
                    }
                })
                ;
        // Создаем AlertDialog
        dialog =  builder.create();
        return dialog;
    }

    private void onPositiveButton() {
        if(tag.endsWith("language")) {
            // With nothing checked, the id is -1, findViewById returns null and indexOfChild gives
            // -1, which is passed on as the index.
            int id = radioGroup.getCheckedRadioButtonId();
            int idx = radioGroup.indexOfChild(radioGroup.findViewById(id));
            dialog.dismiss();
            ((MainActivity) getActivity()).radiobuttonResult(tag, idx);
        }
    }

    private void debugMessage(String message) {
        Log.w("BLE01", "RadiobuttonDialog: " + message);
    }
}
