package com.vallelio.chat;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press effect: the view dims while a finger is on it. The touch is not consumed, so the view's
 * click listener still fires.
 */
public class BtnFx {

    public static void press(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent ev) {
                int a = ev.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN) view.setAlpha(0.6f);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) view.setAlpha(1f);
                return false;
            }
        });
    }
}
