/*
 * Shows a dialog with one text field for an integer, and keeps its OK button enabled only while
 * the text parses to a number within a given range. newInstance packs the tag, title, hint, bounds
 * and maximum length into the fragment arguments. onCreateDialog reads them back, caps the field
 * length and rechecks validity after every edit. onResume runs the same check once the dialog
 * exists, so the button starts disabled while the field is empty. Cancel only closes the dialog.
 */
package com.example.amigo.engraveConsole.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.example.amigo.engraveConsole.R;

public class NumericDialogFragment extends DialogFragment {
    private EditText editText;

    private String tag;
    private int valMin;
    private int valMax;

    /**
     * Arguments go in a Bundle so the fragment can be recreated with them; maxWide is the
     * character limit for the field, not a numeric bound.
     */
    public static NumericDialogFragment newInstance(String tag, String title, String hint, int min, int max, int maxWide) {

        NumericDialogFragment fragment = new NumericDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        bundle.putString("title", title);
        bundle.putString("hint", hint);
        bundle.putInt("min", min);
        bundle.putInt("max", max);
        bundle.putInt("wide", maxWide);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // используем builder для удобного создания диалогов
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogTheme);
        // Получаем layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_numeric, null);

        editText = view.findViewById(R.id.editTextNumericDialog);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-evaluates the field and toggles OK to match.
                checkDataValid();
            }
        });

        // фокус и клавиатура в поле ввода
        editText.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that focus and the keyboard are requested after the view is attached,
                // not while the dialog is still being built.
                editText.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        Bundle bundle = getArguments();
        valMin = bundle.getInt("min");
        valMax = bundle.getInt("max");
        tag = bundle.getString("tag");
        editText.setHint(bundle.getString("hint"));
        // setFilters replaces any filters the layout set. LengthFilter counts characters, so with
        // wide 3 nothing above 999 can be typed, whatever max says.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(bundle.getInt("wide"));
        editText.setFilters(fArray);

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
                // кнопка отрицательного ответа
                .setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Создаем AlertDialog
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getButton needs a dialog that has been shown, because AlertDialog creates its buttons
        // then, so the first check runs here rather than in onCreateDialog.
        checkDataValid();
    }

    private void onPositiveButton()
    {
        // A negative result means the text is not a number or lies out of range.
        int val = checkDataValid();
        if(val < 0) return;
    }

    /**
     * Returns the parsed value if it lies within valMin to valMax inclusive, otherwise -1, and
     * enables OK only in the first case. For example, with min 1 and max 100, "50" gives 50, while
     * "0" and "abc" give -1.
     */
    private int checkDataValid() {
        int val = -1;

        try
        {
            // Empty text, non-digit text and values beyond the int range all throw
            // NumberFormatException, and all end up as -1.
            val = Integer.parseInt(editText.getText().toString());
        }
        catch (NumberFormatException e)
        {
            val = -1;
        }

        if((val < valMin) || (val > valMax)) val = -1;

        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(val != -1);
        return val;
    }

    private void debugMessage(String message) {
        Log.w("BLE01", "NumberDialog: " + message);
    }
}
