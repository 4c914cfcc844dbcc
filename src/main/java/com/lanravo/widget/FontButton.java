/*
 * Plain Button subclass with only the inflation constructor, so it can be declared in layout XML.
 */
package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Button the Lanravo layouts use.
 */
public class FontButton extends Button {

    public FontButton(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }
}
