package com.peldevik.overseas.sdk.login.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * A plain on/off switch: it toggles on click and shows android:textOn / android:textOff
 * ("ON" / "OFF" when not set) for its checked state.
 */
public class SwitchButton extends CompoundButton {

    private static final int[] TEXT_ATTRS = {android.R.attr.textOn, android.R.attr.textOff};

    private CharSequence textOn;
    private CharSequence textOff;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
        textOn = a.getText(0);
        textOff = a.getText(1);
        a.recycle();
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER_VERTICAL);
        updateText();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateText();
    }

    private void updateText() {
        // Also called from the superclass constructor, before the texts are read.
        boolean checked = isChecked();
        CharSequence text = checked ? textOn : textOff;
        setText(text != null ? text : (checked ? "ON" : "OFF"));
        setTextColor(checked ? 0xff2e7d32 : Color.GRAY);
    }

}
