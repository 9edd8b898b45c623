/*
 * A TextView that centres its text in both directions; the one-argument constructor goes through
 * the two-argument one, which sets the gravity after the attributes are applied, so any gravity
 * from layout XML is overridden.
 */
package com.zalsano.autolocator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView whose text is centred.
 */
public class CenterTextView extends TextView {

    public CenterTextView(Context context) {
        this(context, null);
    }

    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
