/*
 * Full-screen pager that shows a list of string resources one page at a time, with up to five dot
 * indicators. The resource ids come from the intent's PARAM_TEXTS extra, or from saved state after
 * the activity is recreated. currentPto is the page index shared by the dot taps, the horizontal
 * swipes on the scroll view and the D-pad keys. Each of these changes currentPto first, then calls
 * updatePtos to redraw the dots and swap the text, with or without a slide animation. The close
 * button finishes the activity.
 */
package com.valtavo.fmcore;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public class Consejero extends Activity {

    /**
     * Key for the int array of string resource ids, used both in the intent extras and in the
     * saved state.
     */
    public static final String PARAM_TEXTS = "text";

    Context context = null;
    ImageView ivBotClose = null;
    ScrollView scroll = null;
    TextView tvText = null;
    ImageView[] ptos = new ImageView[5];
    int currentPto = 0;
    int[] textos = null;

    /**
     * Minimum horizontal swipe distance, given in dp and scaled to pixels in onCreate. Example:
     * density 2.0 gives 100 px. The int product is truncated.
     */
    int activationTouchWidth = 50;
    float touchIniX = -1;
    /**
     * A value of -1 means no gesture is being tracked. On ACTION_UP the same fields briefly hold
     * the absolute deltas.
     */
    float touchIniY = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.consejero);

        context = getApplicationContext();

        Bundle data;
        // Saved state takes priority over the intent. currentPto is not saved, so a recreated
        // screen starts again at the first page.
        if(savedInstanceState != null) {
            data = savedInstanceState;
        } else {
            data = getIntent().getExtras();
        }
        if(data != null) {
            textos = data.getIntArray(PARAM_TEXTS);
        }

        activationTouchWidth *= getResources().getDisplayMetrics().density;

        ivBotClose  = (ImageView)  findViewById(R.id.tips_bot_close);
        scroll      = (ScrollView) findViewById(R.id.tips_scroll);
        tvText      = (TextView)   findViewById(R.id.tips_txt);

        ptos[0]     = (ImageView)   findViewById(R.id.tips_pto1);
        ptos[1]     = (ImageView)   findViewById(R.id.tips_pto2);
        ptos[2]     = (ImageView)   findViewById(R.id.tips_pto3);
        ptos[3]     = (ImageView)   findViewById(R.id.tips_pto4);
        ptos[4]     = (ImageView)   findViewById(R.id.tips_pto5);


        scroll.setOnTouchListener(otl);
        ivBotClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dot tags are strings parsed to int. A tap moves only one page toward the tapped
                // dot. Example: on page 0, tapping dot 3 goes to page 1. Tapping the current dot
                // replays the forward animation on the same text.
                int idx = Integer.parseInt((String)v.getTag());
                boolean next = true;
                if(idx > currentPto) {
                    ++currentPto;
                    next = true;
                }
                if(idx < currentPto) {
                    --currentPto;
                    next = false;
                }
                updatePtos(true, next);
            }
        };

        for(int i = 0; i < ptos.length; i++) {
            ptos[i].setOnClickListener(ocl);
            // Dots beyond the number of texts are hidden; textos must be non-null here.
            ptos[i].setVisibility(i < textos.length ? View.VISIBLE : View.GONE);
        }

        // The first page is shown without animation.
        updatePtos(false, false);
    }

    // Para guardar el estado
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putIntArray(PARAM_TEXTS, textos);
        super.onSaveInstanceState(outState);
    }

    // -------------------------------------------------------------------------
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean r = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // The vertical keys scroll by half the activation width in pixels.
                scroll.smoothScrollBy(0, activationTouchWidth / 2);
                r = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                scroll.smoothScrollBy(0, -activationTouchWidth / 2);
                r = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT moves to the next page and RIGHT to the previous one, each limited to the
                // range of pages.
                if(currentPto < textos.length - 1) {
                    ++currentPto;
                    updatePtos(true, true);
                }
                r = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(currentPto > 0) {
                    --currentPto;
                    updatePtos(true, false);
                }
                r = true;
                break;
            default:
                r = super.onKeyUp(keyCode, event);
                break;
        }

        return r;
    }

    // -------------------------------------------------------------------------
    OnTouchListener otl = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean next;
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Inicio del tap
                    if(touchIniX == -1) {
                        touchIniX = event.getX();
                        touchIniY = event.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Fin del tap
                    float touchEndX = event.getX();
                    // A finger that ends left of where it started means "next".
                    next = touchEndX < touchIniX; // True si siguiente. False si anterior
                    touchIniX = Math.abs(touchIniX - touchEndX);
                    touchIniY = Math.abs(touchIniY - event.getY());

                    // A swipe past the first or last page is ignored, and tracking resets.
                    if((next && currentPto == textos.length - 1) || (!next && currentPto == 0)) {
                        touchIniY = touchIniX = -1;
                        break;
                    }

                    // The page changes only when horizontal movement beats vertical and reaches
                    // activationTouchWidth. Example: at 100 px, dx 120 with dy 30 turns the page;
                    // dx 80 does not.
                    if(touchIniX > touchIniY && touchIniX >= activationTouchWidth) {
                        currentPto += next ? 1 : -1;
                        updatePtos(true, next);
                    }

                    touchIniY = touchIniX = -1;
                    break;
            }

            // Returning false leaves the event to the ScrollView, so vertical scrolling keeps
            // working.
            return false;
        }
    };

    // -------------------------------------------------------------------------
    private void updatePtos(boolean animation, final boolean next) {
        for(int i = 0; i < ptos.length; i++) {
            // The dot at currentPto is white and all others black.
            ptos[i].setImageResource(i == currentPto ? R.drawable.puntito_blanco : R.drawable.puntito_negro);
        }

        if(!animation) {
            tvText.setText(getText(textos[currentPto]));
            scroll.fullScroll(View.FOCUS_UP);
        } else {
            // The old text slides out. When that animation ends, the text for currentPto at that
            // moment is set and slid in from the opposite side, then the scroll resets to the top.
            Animation anim = AnimationUtils.loadAnimation(context, next ? R.anim.slide_out_left : R.anim.slide_out_right);
            anim.setAnimationListener(new AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    tvText.setText(getText(textos[currentPto]));
                    tvText.startAnimation(AnimationUtils.loadAnimation(context, next ? R.anim.slide_in_right : R.anim.slide_in_left));
                    scroll.fullScroll(View.FOCUS_UP);
                }
            });
            tvText.startAnimation(anim);
        }
    }
}
