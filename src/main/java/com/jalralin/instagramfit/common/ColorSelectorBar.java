/*
 * Horizontal color strip that maps the x position of a touch to an equal-width slot in
 * Constants.colorList, and reports the parsed color to a listener each time the slot changes
 * during a press or drag.
 */
package com.jalralin.instagramfit.common;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalralin.instagramfit.R;
import com.jalralin.instagramfit.data.Constants;

public class ColorSelectorBar extends LinearLayout implements View.OnTouchListener {
	
	public static interface ColorSelectionListener {
		void onSelectedColorChanged(int color);
	}
	
	private ColorSelectionListener colorSelectionListener;
	/**
	 * -1 means no color has been reported yet. It is never reset, so touching the slot already
	 * reported fires nothing.
	 */
	private int lastSelectedColorIndex = -1;

	
	/**
	 * Neither inflates the layout nor registers the touch listener; only the attribute constructor
	 * does both.
	 */
	public ColorSelectorBar(Context context) {
		super(context);
	}
	
	public ColorSelectorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.color_selector_bar, this);		
		
		setOnTouchListener(this);
	}

	public ColorSelectionListener getColorSelectionListener() {
		return colorSelectionListener;
	}

	public void setColorSelectionListener(ColorSelectionListener colorSelectionListener) {
		this.colorSelectionListener = colorSelectionListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean ret = false;
		int action = MotionEventCompat.getActionMasked(event);
		switch(action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			checkColorSelectionChange(event);
			// Consuming the DOWN lets the MOVE events of the same drag arrive here.
			ret = true;
			break;
		}
		return ret;
	}

	private void checkColorSelectionChange(MotionEvent event) {
		if(colorSelectionListener != null) {
			int selectedColorIndex = -1;
			int width = getWidth();
			float posX = event.getX();
			if(width > 0) {
				// Slot = x / width × color count, truncated: with width 500 and ten colors, x =
				// 137 gives 2.74, so slot 2. Small negative x truncates to slot 0, while x at or
				// beyond the width gives a slot past the end, which the check below drops.
				selectedColorIndex = (int)(posX / width * Constants.colorList.length);
			}
			if(selectedColorIndex >= 0 && selectedColorIndex < Constants.colorList.length) {
				if(selectedColorIndex != lastSelectedColorIndex) {
					lastSelectedColorIndex = selectedColorIndex;
					String colorStr = Constants.colorList[selectedColorIndex];
					int color = Color.parseColor(colorStr);
					colorSelectionListener.onSelectedColorChanged(color);
				}
			}			
		}		
	}

}
