package com.nortatra.mrbricolage.helpers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView, inflated from layouts, that shows its text in the app's custom font.
 */
public class MyCustomTextView extends AppCompatTextView {

    public MyCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Helper.setCustomFont(this, context);
    }
}
