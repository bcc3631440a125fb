/*
 * A dialog that stores its icon, title, message, up to three buttons, button orientation and
 * custom content view in fields, so its setters work both before and after onCreate. Each setter
 * saves its value and applies it at once only if the views already exist, while onCreate inflates
 * the layout, looks up the views and applies every stored value. A button click calls the stored
 * listener with the matching DialogInterface button constant and then dismisses the dialog.
 * tintView is a separate static helper that applies a color filter to a view's drawable.
 */
package com.valtavo.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.fmrm.R;

public class iPhoneDialog extends Dialog {
	
	public final static int HORIZONTAL = LinearLayout.HORIZONTAL;
	public final static int VERTICAL = LinearLayout.VERTICAL;
	
	/**
	 * These two arrays are parallel: index 0, 1 and 2 pair a button view id with its
	 * DialogInterface constant, and butText, butListener and tvButtons use the same indices.
	 */
	private static final int[] butId = { R.id.dialog_boton_positivo, R.id.dialog_boton_negativo, R.id.dialog_boton_neutral };
	private static final int[] butType = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
	
	Context context = null;
	
	private int mIcono = 0;
	private CharSequence mTitle = null;
	private CharSequence mMessage = null;
	private CharSequence[] butText = new CharSequence[3];
	private DialogInterface.OnClickListener[] butListener = new DialogInterface.OnClickListener[3];
	
	private int butOrientation = HORIZONTAL;
	
	private ImageView ivIcon = null;
	private TextView tvTitle = null;
	private TextView tvMessage = null;
	private TextView[] tvButtons = new TextView[3];
	
	private LinearLayout llBotones = null;
	private LinearLayout llContent = null;
	
	private View customView = null;

	
	public iPhoneDialog(Context context) {
		super(context, R.style.iPhoneDialog);
		this.context = context;
	}
	
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.iphonedialog);
		
		llContent = (LinearLayout) findViewById(R.id.dialog_content);
		_setView();
		
		ivIcon = (ImageView) findViewById(R.id.dialog_icon);
		_setIcon();
		
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		_setTitle();
		
		tvMessage = (TextView) findViewById(R.id.dialog_text);
		if (mMessage == null) {
			tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(mMessage);
		}

		llBotones = (LinearLayout) findViewById(R.id.dialog_botones);
		if (llBotones != null) {
			setButtonOrientation(butOrientation);
		}
		
		int i;
		for (i =0; i < butId.length; i++) {
			tvButtons[i] = (TextView) findViewById(butId[i]);
			// A button with no text is hidden here; a later setButton changes its text but not its
			// visibility, so it stays GONE.
			if (butText[i] == null) {
				tvButtons[i].setVisibility(View.GONE);
			} else {
				tvButtons[i].setVisibility(View.VISIBLE);
				tvButtons[i].setText(butText[i]);
				final int ii = i;
				tvButtons[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener is read from the array when the click happens, not when the
						// click handler is attached.
						if (butListener[ii] != null) {
							butListener[ii].onClick(iPhoneDialog.this, butType[ii]);
						}
						dismiss();
					}
				});
			}
		}
		
	}
	
	/**
	 * Any custom view added earlier is removed, and passing null leaves only the content's first
	 * child.
	 */
	public void setView(View view) {
		customView = view;
		_setView();
	}
	
	public void setView(int layout) {
		LayoutInflater inflate = LayoutInflater.from(context);
		// The layout's root is returned unattached, with llContent's layout params once it exists;
		// _setView adds it.
		customView = inflate.inflate(layout, llContent, false);
		_setView();
	}
	
	/**
	 * Before onCreate, ivIcon is null, so the resource is only stored and onCreate applies it.
	 */
	public void setIcon(int resource) {
		mIcono = resource;
		if (ivIcon != null) {
			_setIcon();
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		_setTitle();
	}
	
	public void setMessage(int messageResource) {
		setMessage(context.getString(messageResource));
	}
	
	public void setMessage(CharSequence message) {
		mMessage = message;
		// Only the text is updated, so if the message was null at creation the view stays GONE.
		if (tvMessage != null) {
			tvMessage.setText(mMessage);
		}
	}
	
	public void setButton(int whichButton, int textResource, DialogInterface.OnClickListener listener) {
		setButton(whichButton, context.getString(textResource), listener);
	}
	
	public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
		// DialogInterface uses -1, -2 and -3 for positive, negative and neutral, so -2 gives abs 2
		// minus 1 = index 1 (negative); 1 to 3 also work, and any other value is ignored.
		int but = Math.abs(whichButton) - 1;
		if (but < 0 || but >= butId.length) {
			return;
		}
		butText[but] = text;
		butListener[but] = listener;
		if (tvButtons[but] != null) {
			tvButtons[but].setText(text);
			final int index = but;
			tvButtons[but].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (butListener[index] != null) {
						butListener[index].onClick(iPhoneDialog.this, butType[index]);
					}
					dismiss();
				}
			});
		}
	}

	public void setButtonOrientation(int orientation) {
		butOrientation = orientation;
		if (llBotones != null) {
			llBotones.setOrientation(butOrientation);
		}
	}
	
	public View findViewByIdFromCustom(int res) {
		// Returns null while no custom view has been set.
		return customView == null ? null : customView.findViewById(res);
	}
	
	private void _setIcon() {
		if (ivIcon != null) {
			if (mIcono == 0) {
				ivIcon.setImageBitmap(null);
				ivIcon.setVisibility(View.GONE);
			} else {
				ivIcon.setImageResource(mIcono);
				ivIcon.setVisibility(View.VISIBLE);
			}
		}
		// The title is refreshed because its gravity depends on whether an icon is shown.
		_setTitle();
	}
	
	private void _setTitle() {
		if (tvTitle != null) {
			if (mTitle == null) {
				tvTitle.setVisibility(View.GONE);
			} else {
				tvTitle.setVisibility(View.VISIBLE);
				tvTitle.setText(mTitle);
				// With no icon the title is centered; with an icon it is left-aligned and
				// vertically centered.
				tvTitle.setGravity(mIcono == 0 ? Gravity.CENTER : Gravity.CENTER_VERTICAL|Gravity.LEFT);
			}
		}
	}

	private void _setView() {
		if (llContent == null) {
			return;
		}
		// keep the first child and replace everything after it with the custom view
		while (llContent.getChildCount() > 1) {
			llContent.removeViewAt(1);
		}
		if (customView != null) {
			llContent.addView(customView);
		}
	}
	
	public static void tintView(View v, int tint) {
		// SRC_ATOP tints only the drawable's non-transparent pixels and keeps their alpha.
		final PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
		if (v != null) {
			if (v instanceof ImageView) {
				Drawable d = ((ImageView)v).getDrawable();
				if (d != null) {
					// mutate gives this drawable its own state, so the filter does not spread to
					// other views that share the same resource.
					d.mutate().setColorFilter(tint, mode);
				}
			} else {
				Drawable d = v.getBackground();
				if (d != null) {
					d.mutate().setColorFilter(tint, mode);
				}
			}
		}
	}

}
