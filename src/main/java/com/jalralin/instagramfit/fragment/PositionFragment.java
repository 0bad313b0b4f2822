/*
 * Shows a zoom slider and a fit-mode pop-up menu and reports their changes to the host activity.
 * The host calls setScale to fix the slider's limits and starting scale, and onCreateView then
 * maps that scale to a slider position from 0 to 100. Dragging converts the position back to a
 * scale through a three-band mapping with a dead band around the centre. Picking a menu mode sets
 * a matching slider position. Both paths keep mScale, the slider and the numeric label in step,
 * and call the activity through the two listener interfaces it must implement.
 */
package com.jalralin.instagramfit.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalralin.instagramfit.R;
import com.jalralin.instagramfit.common.MenuMgr;
import com.jalralin.instagramfit.data.PositionInfo.PositionMode;

import java.util.ArrayList;

public class PositionFragment extends BaseFragment implements OnClickListener {
	public final static String TAG = "PositionFragment";
	/**
	 * Half-width of the dead band around the slider centre: positions 45 to 55 all mean scale 1.0
	 * and a displayed value of 0.
	 */
	public static final int ZERO_ZONE = 5;
	public interface OnZoomInValueChangeListener {
		public void onZoomInValueChanged(float zoomInValue);
	}
	
	public interface OnPositionModeChangeListener{
		public void onPositionModeChanged(int positionMode);
	}

	private TextView mZoomInTextView;
	private View contentView;
	private LinearLayout mZoomInValueLayout;
	private SeekBar mZoomInSeekBar;

	private OnZoomInValueChangeListener mZoomInValueChangeListener;
	private OnPositionModeChangeListener mPositionModeChangeListener;

	private String mTag;
	private Activity mActivity;
	private MenuMgr mMenuMgr;
	
	
	
	private boolean mIsTopBottom = false;
	/**
	 * Centre of the slider. The bar's maximum is twice this, so positions run from 0 to 100 and 50
	 * is the neutral point.
	 */
	public static final int MAX_SCALE_VALUE = 50;
	public static final float MIN_RATE = 2.0f/3.0f;
	public static final float MAX_RATE = 1.5f;
	
	/**
	 * Scale used by the Full menu mode; it is also the top of the slider whenever it differs from
	 * 1.0.
	 */
	private float mFullModeScale;

	private float mScale = 1.0f;
	private float mMaxScale;
	private float mMinScale;

	public float getScale() {
		return mScale;
	}

	/**
	 * Call this before onCreateView: until then mMinScale and mMaxScale are 0, so the lower band
	 * maps from 0. A rate of exactly 1.0 falls back to MAX_RATE as the top so the upper band still
	 * spans a range. For example, rate 1.3 makes position 100 mean 1.3.
	 */
	public void setScale(float scale,float rate) {
		mFullModeScale = rate;
		if(mFullModeScale == 1.0f){
			mMaxScale = MAX_RATE;
		}else{
			mMaxScale = mFullModeScale;
		}
		mMinScale = MIN_RATE;
		mScale = scale;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mTag = "ImageEdit";
		// These casts make attaching throw ClassCastException unless the activity implements both
		// listener interfaces, and OnClickListener for the buttons below.
		mZoomInValueChangeListener = (OnZoomInValueChangeListener) activity;
		mPositionModeChangeListener= (OnPositionModeChangeListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_position_layout, container,
				false);
		View fitMoreBtn = root.findViewById(R.id.btn_fit_more);
		mZoomInTextView = (TextView) root.findViewById(R.id.text_zoomin_value);
		mZoomInValueLayout = (LinearLayout) root.findViewById(R.id.zoomin_value_layout);
		final TextView info_title = (TextView)root.findViewById(R.id.info_title);
		info_title.setText(getString(R.string.zoom_inout));
		
		View cancelBtn = root.findViewById(R.id.btn_cancel);
		View applyBtn = root.findViewById(R.id.btn_apply);
		
		fitMoreBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener((OnClickListener) mActivity);
		applyBtn.setOnClickListener((OnClickListener) mActivity);
		
		mZoomInSeekBar = (SeekBar) root.findViewById(R.id.zoomin_seekbar);
		mZoomInSeekBar.setMax(MAX_SCALE_VALUE * 2);
		// This first setProgress runs before the change listener is attached, so it fires no
		// callback and the label is drawn explicitly.
		mZoomInSeekBar.setProgress(scaleToProgress(mScale));
		updateSeekBar(mZoomInSeekBar.getProgress());
		mZoomInSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This also runs for programmatic setProgress calls (fromUser false), so mScale
				// follows the bar, but only user drags are reported to the activity.
				mScale = progressToScale(progress);
				updateSeekBar(progress);
				if (fromUser && mZoomInValueChangeListener != null) {
					mZoomInValueChangeListener.onZoomInValueChanged(mScale);
				}
			}
		});
		contentView = root;
		notifyCreatedListener();
		return root;
	}
	
	/**
	 * Writes the display value and weights the two holders as progress and max minus progress, for
	 * example 30 and 70, so the row is split in that ratio as the thumb moves.
	 */
	private void updateSeekBar(int progress) {
		mZoomInTextView.setText(progressToDisplayScaleValue(progress) + "");
		mZoomInValueLayout.findViewById(R.id.left_holder).setLayoutParams(
				new LinearLayout.LayoutParams(0, 0, progress));
		mZoomInValueLayout.findViewById(R.id.right_holder).setLayoutParams(
				new LinearLayout.LayoutParams(0, 0, mZoomInSeekBar.getMax()
						- progress));
	}

	/**
	 * Below 45 the scale rises linearly from mMinScale at 0 toward 1.0, from 45 to 55 it is fixed
	 * at 1.0, and above 55 it rises linearly to mMaxScale at 100. With mMinScale at 2/3, position
	 * 30 gives 2/3 + (1/3 × 30)/45 ≈ 0.889.
	 */
	private float progressToScale(int progress) {
		float scale = 0.0f;
		if (progress < MAX_SCALE_VALUE - ZERO_ZONE) {
			scale = mMinScale
					+ ((1.0f - mMinScale) * progress)
					/ (MAX_SCALE_VALUE - ZERO_ZONE);
		} else if (Math.abs(progress - MAX_SCALE_VALUE) <= ZERO_ZONE) {
			scale = 1.0f;
		} else {
			scale = 1.0f + ((mMaxScale - 1.0f)
					* (progress - MAX_SCALE_VALUE - ZERO_ZONE))
					/ (MAX_SCALE_VALUE - ZERO_ZONE);
			// Snaps values within 0.02 of the Full scale onto it, so a position truncated just
			// short of it still yields exactly mFullModeScale.
			if (Math.abs(scale - mFullModeScale) < 0.02f) {
				scale = mFullModeScale;
			}
		}
		return scale;
	}
	
	/**
	 * Inverse of progressToScale, truncated toward zero. Exactly 1.0 maps to 50, and larger scales
	 * start at 55. With mMaxScale at 1.5, scale 1.25 gives 0.25 × 45/0.5 + 55 = 77.5, stored as
	 * 77.
	 */
	private int scaleToProgress(float scale) {
		int progress = 0;
		if (scale < 1.0f) {
			progress = (int) ((scale - mMinScale) * (MAX_SCALE_VALUE - ZERO_ZONE) / (1.0f - mMinScale));
		} else if (scale == 1.0f) {
			progress = MAX_SCALE_VALUE;
		} else {
			progress = (int) ((scale - 1.0f)
					* (MAX_SCALE_VALUE - ZERO_ZONE) / (mMaxScale - 1.0f) + (MAX_SCALE_VALUE
					+ ZERO_ZONE));
		}
		return progress;
	}

	/**
	 * Label runs from −50 to 50 over the same bands. Position 30 gives −50 × 15/45 ≈ −16.7,
	 * truncated to −16; position 77 gives 22/45 × 50 ≈ 24.4, shown as 24.
	 */
	private int progressToDisplayScaleValue(int progress) {
		int value = 0;
		if (progress < MAX_SCALE_VALUE - ZERO_ZONE) {
			value = (int) ((-MAX_SCALE_VALUE * (float) (MAX_SCALE_VALUE - ZERO_ZONE - progress)) / (MAX_SCALE_VALUE - ZERO_ZONE));
		} else if (Math.abs(progress - MAX_SCALE_VALUE) <= ZERO_ZONE) {
			value = 0;
		} else {
			value = (int) ((float) (progress
					- MAX_SCALE_VALUE - ZERO_ZONE) / (MAX_SCALE_VALUE - ZERO_ZONE) * MAX_SCALE_VALUE);
		}
		return value;
	}
	
	/**
	 * Menu indices follow the item order built in onClick: fit, full, left or top, right or
	 * bottom, original. Full moves the slider to the Full scale's position and every other mode
	 * moves it to the centre.
	 */
	private MenuMgr.PopupListener initListener(){
		return new MenuMgr.PopupListener() {

			@Override
			public void onClick(int position) {
				int positionMode = PositionMode.Position_Fit;
				int displayScaleProgress = 0;
				switch(position){
				case 0:	//FIT
					positionMode = PositionMode.Position_Fit;
					displayScaleProgress = MAX_SCALE_VALUE;
					break;
				case 1:	//FULL
					positionMode = PositionMode.Position_Full;
					displayScaleProgress = scaleToProgress(mFullModeScale);
					break;
				case 2: //LEFT - TOP
					positionMode = mIsTopBottom ? PositionMode.Position_Top : PositionMode.Position_Left;
					displayScaleProgress = MAX_SCALE_VALUE;
					break;
				case 3: //RIGHT - BOTTOM
					positionMode = mIsTopBottom ? PositionMode.Position_Bottom : PositionMode.Position_Right;
					displayScaleProgress = MAX_SCALE_VALUE;
					break;
				case 4:	//ORIGINAL
					positionMode = PositionMode.Position_Original;
					displayScaleProgress = MAX_SCALE_VALUE;
					break;
				}
				
				mMenuMgr.toggleMenu();
				if(mPositionModeChangeListener != null){
						mPositionModeChangeListener.onPositionModeChanged(positionMode);
				}
				// Full takes mFullModeScale directly rather than a value rebuilt from the
				// truncated position.
				if(positionMode == PositionMode.Position_Full){
					mScale = mFullModeScale;
				}else{
					mScale = progressToScale(displayScaleProgress);
				}
				// If the position changes, setProgress re-enters onProgressChanged with fromUser
				// false, which recomputes mScale from the position before the report below.
				mZoomInSeekBar.setProgress(displayScaleProgress);
				updateSeekBar(displayScaleProgress);
				// Original mode reports only the mode change, with no zoom value.
				if(mZoomInValueChangeListener != null && positionMode != PositionMode.Position_Original){
					mZoomInValueChangeListener.onZoomInValueChanged(mScale);
				}
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fit_more:
			// The menu is built on the first tap and reused afterwards; its item order must match
			// the indices handled in initListener.
			if(mMenuMgr == null){
				final ArrayList<MenuMgr.MenuItemModel> list = new ArrayList<MenuMgr.MenuItemModel>();
				list.add(new MenuMgr.MenuItemModel(R.drawable.icon_fitfit,mActivity.getString(R.string.fit_fit)));
				list.add(new MenuMgr.MenuItemModel(R.drawable.icon_fitfull,mActivity.getString(R.string.fit_full)));
				if(mIsTopBottom){
					list.add(new MenuMgr.MenuItemModel(R.drawable.icon_fittop,mActivity.getString(R.string.fit_top)));
					list.add(new MenuMgr.MenuItemModel(R.drawable.icon_fitbottom,mActivity.getString(R.string.fit_bottom)));
				}else{
					list.add(new MenuMgr.MenuItemModel(R.drawable.icon_fitleft,mActivity.getString(R.string.fit_left)));
					list.add(new MenuMgr.MenuItemModel(R.drawable.icon_fitright,mActivity.getString(R.string.fit_right)));
				}
				list.add(new MenuMgr.MenuItemModel(R.drawable.icon_fitoriginal,mActivity.getString(R.string.fit_original)));
				// The menu is anchored to the button found through the activity rather than
				// through this fragment's root view.
				mMenuMgr = new MenuMgr(mActivity, mActivity.findViewById(R.id.btn_fit_more), initListener(), list, R.layout.video_position_menu_list, R.layout.video_position_menu_list_item,false,true);
			}
			mMenuMgr.toggleMenu();
			break;
		}
	}

	public boolean isIsTopBottom() {
		return mIsTopBottom;
	}

	public void setIsTopBottom(boolean isTopBottom) {
		this.mIsTopBottom = isTopBottom;
	}

	@Override
	protected String getTAG() {
		// mTag is assigned in onAttach, so once attached the tag reads
		// "ImageEditPositionFragment".
		return mTag+TAG;
	}
	@Override
	public void onStart() {
		super.onStart();
	}

}
