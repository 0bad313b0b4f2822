/*
 * Adds a visibility time window and dp-based border sizes to BaseItem, and extends its Bundle
 * snapshot with those values.
 */
package com.jalralin.instagramfit.common;

import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.jalralin.instagramfit.MainApplication;
import com.jalralin.utils.Utils;

public abstract class BorderItem extends BaseItem {
	
	public final static int DEFAULT_BOUND_WIDTH = 1;
	public final static int DEFAULT_BOUND_ROUND_CORNER_WIDTH = 2;
    public final static int DEFAULT_BOUND_PADDING = 5;
	
	protected int mBoundPadding;
	protected int mBoundWidth;
	protected int mBoundRoundCornerWidth;
	protected int mStartTime = 0;
	protected int mEndTime = Integer.MAX_VALUE;

	/**
	 * Sets anti-aliasing, bitmap filtering and dithering, and clears no flags, on any canvas it is
	 * applied to.
	 */
	protected DrawFilter mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);

	public BorderItem(){
		// Takes the application context; the three dp constants become pixels for the current
		// display density.
		context = MainApplication.getAppContext();
		
		mBoundPadding = Utils.convertDpTopx(context, DEFAULT_BOUND_PADDING);
		mBoundWidth = Utils.convertDpTopx(context, DEFAULT_BOUND_WIDTH);
		mBoundRoundCornerWidth = Utils.convertDpTopx(context, DEFAULT_BOUND_ROUND_CORNER_WIDTH);
	}
	
	public void setStartTime(int startTime) {
		this.mStartTime = startTime;
	}
	
	public void setEndTime(int endTime) {
		this.mEndTime = endTime;
	}
	
	public int getStartTime() {
		return mStartTime;
	}
	
	public int getEndTime() {
		return mEndTime;
	}

	@Override
	public boolean showItemEnabled(int curTime) {
		// Both ends are inclusive: with a window of 1000 to 3000, time 3000 shows the item and
		// 3001 hides it. The defaults show it at any non-negative time.
		if(curTime >= mStartTime && curTime <= mEndTime)
			return true;
		else
			return false;
	}
	
	public void saveState() {
		// The parent writes first into the same Bundle, so one snapshot holds both sets of keys.
		super.saveState();
		
		mItemStateBundle.putInt("StartTime", mStartTime);
		mItemStateBundle.putInt("EndTime", mEndTime);
		mItemStateBundle.putInt("BoundWidth", mBoundWidth);
		mItemStateBundle.putInt("BoundPadding", mBoundPadding);
		mItemStateBundle.putInt("BoundRoundCornerWidth", mBoundRoundCornerWidth);
	}
	
	public void restoreState() {
		super.restoreState();
		
		this.mStartTime = mItemStateBundle.getInt("StartTime", 0);
		this.mEndTime = mItemStateBundle.getInt("EndTime", Integer.MAX_VALUE);
		// Absent border keys restore as 0, not as the dp sizes set in the constructor.
		this.mBoundWidth = mItemStateBundle.getInt("BoundWidth");
		this.mBoundPadding = mItemStateBundle.getInt("BoundPadding");
		this.mBoundRoundCornerWidth = mItemStateBundle.getInt("BoundRoundCornerWidth");
	}
}
