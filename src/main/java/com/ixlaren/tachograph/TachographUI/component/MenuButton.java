/*
 * Image view that only forwards the XML-inflation constructor; CircularMenuButton builds on it.
 */
package com.ixlaren.tachograph.TachographUI.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 菜单按钮
 */
public class MenuButton extends AppCompatImageView {

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
