/*
 * Fades text and image views while a touch is held and brings them back to full opacity when it
 * ends, applying the change to the touched view and every view nested inside it.
 */
package com.jalralin.instagramfit.common;

import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TransparentEffortOnClick implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returning false leaves the event unconsumed, so the view's own touch handling, such as
        // click detection, still runs after the fade is applied.
        updateViewOnTouch(view, event);
        return false;
    }

    private void updateViewOnTouch(View view, MotionEvent event) {

        // Children are visited first, so touching a container fades every nested label and icon,
        // not only the container itself.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View childView = ((ViewGroup) view).getChildAt(i);
                updateViewOnTouch(childView, event);
            }
        }

        // Only down, up and cancel change anything; move and other actions pass through untouched.
        final int actionMasked = MotionEventCompat.getActionMasked(event);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN: {
                if (view instanceof TextView) {
                    TextView textView = (TextView)view;
                    int color = textView.getCurrentTextColor();
                    // Alpha 51 of 255 is about 20% opacity with RGB kept, e.g. opaque 0xFF336699
                    // becomes 0x33336699.
                    color = Color.argb(51, Color.red(color), Color.green(color), Color.blue(color));
                    textView.setTextColor(color);
                } else if (view instanceof ImageView) {
                    ((ImageView)view).setAlpha(51);
                }

                break;
            }
            // Cancel is handled like up, so a gesture taken over by a parent still restores the
            // views instead of leaving them faded.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (view instanceof TextView) {
                    TextView textView = (TextView)view;
                    int color = textView.getCurrentTextColor();
                    color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
                    textView.setTextColor(color);
                } else if (view instanceof ImageView) {
                    ((ImageView)view).setAlpha(255);
                }

                break;
            }
        }
    }
}
