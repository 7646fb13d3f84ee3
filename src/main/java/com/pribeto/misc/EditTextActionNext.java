/*
 * An EditText that adjusts the keyboard options it reports so that a Next action stays available
 * to the input method.
 */
package com.pribeto.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class EditTextActionNext extends EditText {

    public EditTextActionNext(Context context) {
        super(context);
    }

    public EditTextActionNext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextActionNext(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Isolates the action bits from the other flags in imeOptions.
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (imeActions == EditorInfo.IME_ACTION_NEXT) {
            // clear the existing action
            outAttrs.imeOptions ^= imeActions;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        // Multi-line text fields set this flag, which makes the keyboard show a plain enter key;
        // clearing it lets the configured action key appear instead.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return conn;
    }
}
