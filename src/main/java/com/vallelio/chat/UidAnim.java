/*
 * Turns a TextView into a badge whose rounded background cycles through a gold or rainbow palette
 * without end. Both entry points pass their colors to start, which installs a GradientDrawable,
 * darkens the text and drives the drawable's color from a repeating ValueAnimator. The caller gets
 * the animator back and must cancel it to stop the loop.
 */
package com.vallelio.chat;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

public class UidAnim {

    public static ValueAnimator gold(final TextView tv) {
        final int[] goldColors = {0xFFD7A000, 0xFFFFB800, 0xFFFFD700, 0xFFFFA500, 0xFFFFC400};
        return start(tv, goldColors);
    }

    public static ValueAnimator rainbow(final TextView tv) {
        final int[] rainbowColors = {0xFFFF0000, 0xFFFF7F00, 0xFFFFFF00, 0xFF00FF00, 0xFF00BFFF, 0xFF0000FF, 0xFF8B00FF, 0xFFFF1493};
        return start(tv, rainbowColors);
    }

    private static ValueAnimator start(final TextView tv, final int[] colors) {
        final GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(tv, 4));
        tv.setBackground(gd);
        tv.setTextColor(0xFF1A1A1A);

        ValueAnimator animator = ValueAnimator.ofArgb(colors);
        // Each color gets 400 ms, so the five gold colors make a 2000 ms cycle and the eight
        // rainbow colors make 3200 ms.
        animator.setDuration(colors.length * 400L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setEvaluator(new ArgbEvaluator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                int c = (int) a.getAnimatedValue();
                gd.setColor(c);
                tv.invalidate();
            }
        });
        animator.start();
        return animator;
    }

    private static float dp(View v, int d) {
        // Converts dp to pixels; for example, 4 dp at density 2.0 gives 8 px.
        return d * v.getResources().getDisplayMetrics().density;
    }
}
