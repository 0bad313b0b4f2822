/*
 * Builds the background-colour panel. It inflates the layout, hands colour picks to the host
 * activity as a ColorSelectionListener, and sends the blur, cancel and apply buttons to the
 * activity's OnClickListener. The host activity must therefore implement both interfaces, as well
 * as BaseFragment's OnFragmentCreatedListener, or the casts fail with ClassCastException.
 */
package com.jalralin.instagramfit.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.jalralin.instagramfit.R;
import com.jalralin.instagramfit.common.ColorSelectorBar;
import com.jalralin.instagramfit.common.ColorSelectorBar.ColorSelectionListener;
import com.jalralin.utils.Utils;

public class BackgroundFragment extends BaseFragment {
	public static final String TAG = "BackgroundFragment";
	/**
	 * Prefix joined in front of TAG by getTAG to form the log tag.
	 */
	private String mTag;

	@Override
	protected String getTAG() {
		return mTag + TAG;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_background_layout, container, false);
		Activity activity = getActivity();
		ColorSelectorBar colorSelectorBar = (ColorSelectorBar) view.findViewById(R.id.color_selector_bar);
		// The cast requires the host activity to implement ColorSelectionListener; otherwise view
		// creation throws.
		colorSelectorBar.setColorSelectionListener((ColorSelectionListener) activity);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.info_title);
		tvTitle.setText(getString(R.string.background_color));
		
		View btn_cancel = view.findViewById(R.id.btn_cancel);
		View btn_apply = view.findViewById(R.id.btn_apply);
		View btn_bgblur = view.findViewById(R.id.btn_blur_bg);
		
		HorizontalScrollView hsv_color = (HorizontalScrollView) view.findViewById(R.id.hsv_backgroud);
		// The cast assumes the scroll view sits in a LinearLayout. The 13dp left indent is
		// converted to pixels for the screen density.
		LayoutParams layoutParams = (LayoutParams) hsv_color.getLayoutParams();
		layoutParams.leftMargin = Utils.convertDpTopx(activity, 13);
		hsv_color.setLayoutParams(layoutParams);
		// All three buttons share the activity's single click handler, which tells them apart by
		// view id.
		btn_bgblur.setOnClickListener((OnClickListener)activity);
		btn_cancel.setOnClickListener((OnClickListener) activity);
		btn_apply.setOnClickListener((OnClickListener) activity);
		return view;
	}



}
