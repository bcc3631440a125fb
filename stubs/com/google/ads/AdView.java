/*
 * Stand-in for the ad service's banner: a plain grey strip of the banner's size that loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private final AdSize size;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		this.size = size;
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.LTGRAY);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	/**
	 * Empty; the real AdView requests an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}
}
