package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Fila del periodico que se desplaza en horizontal; cada vista añadida queda a la derecha de
 * la anterior.
 */
public class HomeFeatureLayout extends HorizontalScrollView {

	private LinearLayout row = null;

	public HomeFeatureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// A HorizontalScrollView takes one direct child, so the row is that child and goes in
		// through super.
		super.addView(row);
	}

	@Override
	public void addView(View child) {
		row.addView(child);
	}
}
