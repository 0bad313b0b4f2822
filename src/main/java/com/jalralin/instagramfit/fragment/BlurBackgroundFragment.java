/*
 * Provides the blur-level panel: a seek bar from 0 to 4, plus an off button that sets the level to
 * -1. mSelectedBlurLevel holds the current level. onCreateView shows it through selectBlurLevel,
 * which reports it to the OnBlurLevelChangedListener. The listener comes only from
 * setBlurLevelChangedListener, not from the activity, so it must be set before the view is created
 * to receive the initial level.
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.jalralin.instagramfit.R;

public class BlurBackgroundFragment extends BaseFragment implements OnClickListener{

	public static final String TAG = "BlurBackgroundFragment";
	private View mBtnBlurOff;
	private TextView mBlurLevelTextView;
	private SeekBar mBlurLevelSeekBar;
	private View mLeftHolder;
	private View mRightHolder;
	/**
	 * Current level: -1 means off and 0 to 4 are seek bar positions. It starts at 1.
	 */
	private int mSelectedBlurLevel = 1;
	private OnBlurLevelChangedListener mBlurLevelChangedListener;
	
	public int getSelectedBlurLevel() {
		return mSelectedBlurLevel;
	}

	/**
	 * Only stores the value. The seek bar shows it the next time onCreateView runs, so calling
	 * this on a live view does not move the bar.
	 */
	public void setSelectedBlurLevel(int selectedBlurLevel) {
		this.mSelectedBlurLevel = selectedBlurLevel;
	}

	public OnBlurLevelChangedListener getBlurLevelChangedListener() {
		return mBlurLevelChangedListener;
	}

	public void setBlurLevelChangedListener(
			OnBlurLevelChangedListener mBlurLevelChangedListener) {
		this.mBlurLevelChangedListener = mBlurLevelChangedListener;
	}

	public static interface OnBlurLevelChangedListener{
		void onBlurLevelChanged(int level);
	}
	
	@Override
	protected String getTAG() {
		return TAG;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_blurbg_layout, container, false);
		Activity activity = getActivity();
		
		TextView tvTitle = (TextView) view.findViewById(R.id.info_title);
		tvTitle.setText(getString(R.string.blur_background));
		View btn_cancel = view.findViewById(R.id.btn_cancel);
		View btn_apply = view.findViewById(R.id.btn_apply);
		
		mBtnBlurOff = view.findViewById(R.id.btn_blur_off);
		mLeftHolder = view.findViewById(R.id.left_holder);
		mRightHolder = view.findViewById(R.id.right_holder);
		mBtnBlurOff.setOnClickListener(this);
		
		mBlurLevelTextView = (TextView) view.findViewById(R.id.text_blur_level);
		mBlurLevelSeekBar = (SeekBar) view.findViewById(R.id.blur_level_seekbar);
		
		// The maximum of 4 matches the upper bound that selectBlurLevel accepts.
		mBlurLevelSeekBar.setMax(4);
		// This runs before the seek bar listener is attached, so setProgress here fires no
		// onProgressChanged. selectBlurLevel itself reports the initial level.
		selectBlurLevel(mSelectedBlurLevel);
		mBlurLevelSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				mSelectedBlurLevel = progress;
				updateSeekBar(progress);
				// Programmatic setProgress calls arrive with fromUser false. They are not reported
				// here because selectBlurLevel has already notified the listener.
				if(fromUser && mBlurLevelChangedListener != null){
					mBlurLevelChangedListener.onBlurLevelChanged(mSelectedBlurLevel);
				}
			}
		});
		
		btn_cancel.setOnClickListener((OnClickListener) activity);
		btn_apply.setOnClickListener((OnClickListener) activity);
		
		return view;
	}

	private void updateSeekBar(int progress) {
		mBlurLevelTextView.setText("" + progress);
		// Gives the two holders zero size and weights of progress and max minus progress. For
		// example, a progress of 1 gives weights 1 and 3, so the left holder takes a quarter of
		// the free space.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,0,progress);
		mLeftHolder.setLayoutParams(layoutParams);
		layoutParams = new LinearLayout.LayoutParams(0,0,mBlurLevelSeekBar.getMax() - progress);
		mRightHolder.setLayoutParams(layoutParams);
	}

	private void selectBlurLevel(int blurLevel) {
		// Ignores levels outside -1 to 4, and calls made while the fragment is detached.
		if(blurLevel < -1 || blurLevel > 4 || getActivity() == null){
			return;
		}
		
		if(mBlurLevelChangedListener != null){
			mBlurLevelChangedListener.onBlurLevelChanged(blurLevel);
		}
		
		// -1 means blur off; the seek bar keeps its position
		if(blurLevel == -1){
			return;
		}
		
		// updateSeekBar is also called directly because setProgress with an unchanged value, such
		// as 0 on a bar already at 0, fires no callback, which would leave the label and holders
		// stale.
		mBlurLevelSeekBar.setProgress(blurLevel);
		updateSeekBar(blurLevel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_blur_off:
			mSelectedBlurLevel = -1;
			break;
	
		default:
			break;
		}
		selectBlurLevel(mSelectedBlurLevel);
	}
}
