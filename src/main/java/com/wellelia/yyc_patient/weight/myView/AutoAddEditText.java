/*
 * Shows typed text grouped in blocks of four characters separated by spaces, regrouping it
 * whenever a draw finds the text changed. getOrgText returns the text without the spaces.
 */
package com.wellelia.yyc_patient.weight.myView;

import android.content.Context;
import android.graphics.Canvas;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

public class AutoAddEditText extends EditText {
    /*分隔用的字符串*/
    private String strAutoAdd = " ";
    private int intDividerLength = 4;
    private String strOrg = "";
    private int intMaxLength = 14;

    public AutoAddEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 14-character cap counts the inserted spaces: 12 characters format to "1234 5678
        // 9012", exactly 14.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(intMaxLength)});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String strOrigin = getText().toString();
        // setText causes another draw. Comparing against the last formatted text stops that draw
        // from formatting again and looping.
        if (!strOrg.equals(strOrigin)) {
            // Old separators are stripped first so that edits anywhere regroup from scratch. "1234
            // 56789" becomes "123456789" and then "1234 5678 9".
            strOrigin = strOrigin.replace(strAutoAdd, "");
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < strOrigin.length(); i++) {
                if (i % intDividerLength == 0 && i != 0) {
                    stringBuilder.append(strAutoAdd);
                }
                stringBuilder.append(strOrigin.charAt(i));
            }
            setText(stringBuilder);
            strOrg = getText().toString();
            // Puts the cursor at the end of the new text, never past the 14-character cap.
            setSelection(stringBuilder.length() <= 14 ? stringBuilder.length() : 14);
        }
        super.onDraw(canvas);
    }

    public String getOrgText() {
        return getText().toString().replace(strAutoAdd, "");
    }
}
