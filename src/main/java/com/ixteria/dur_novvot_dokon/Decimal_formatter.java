/*
 * Puts a space before each group of three integer digits, counted back from the decimal separator.
 * The static method does the work, and the watcher reapplies it to its own field after every edit.
 */
package com.ixteria.dur_novvot_dokon;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups the integer part of a number in threes with spaces, e.g. "1234567.5" gives
 * "1 234 567.5". As a TextWatcher it keeps its field grouped while the user types.
 */
public class Decimal_formatter implements TextWatcher {
    private final EditText editText;

    public Decimal_formatter(EditText editText) {
        this.editText = editText;
    }

    public static String getDecimalFormattedString(String value) {
        if (value == null) return "";
        String s = value.replace(" ", "");
        // The dot is looked for first; a comma counts as the separator only when there is no dot.
        int nuqta = s.indexOf('.');
        if (nuqta < 0) nuqta = s.indexOf(',');
        String butun = nuqta < 0 ? s : s.substring(0, nuqta);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < butun.length(); i++) {
            // A space goes where the number of digits still to the right is a multiple of three,
            // but never right after a non-digit, so "-123456" gives "-123 456" and not "- 123
            // 456".
            if (i > 0 && (butun.length() - i) % 3 == 0 && Character.isDigit(butun.charAt(i - 1))) sb.append(' ');
            sb.append(butun.charAt(i));
        }
        return sb + (nuqta < 0 ? "" : s.substring(nuqta));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener is taken off first because setText would otherwise call afterTextChanged
        // again without end.
        editText.removeTextChangedListener(this);
        editText.setText(getDecimalFormattedString(s.toString()));
        // Grouping changes the length, so the cursor is put back at the end of the text.
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(this);
    }
}
