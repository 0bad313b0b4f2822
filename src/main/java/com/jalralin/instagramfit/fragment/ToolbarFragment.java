/*
 * Inflates a toolbar with back and save controls and hands both clicks to the host activity, which
 * must implement OnClickListener or the casts fail. The save label is upper-cased using the
 * current configuration's locale.
 */
package com.jalralin.instagramfit.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalralin.instagramfit.R;

public class ToolbarFragment extends BaseFragment{
	
	public static final String TAG = "ToolbarFragment";
	
	private View contentView;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();
		View root = inflater.inflate(R.layout.fragment_toolbar_layout, container,
				false);
		ImageButton backBtn = (ImageButton) root.findViewById(R.id.btn_back);
		View saveBtn = root.findViewById(R.id.btn_save);
		TextView tvSave = (TextView) root.findViewById(R.id.text_save);
		tvSave.setText(tvSave.getText().toString().toUpperCase(getResources().getConfiguration().locale));
		backBtn.setOnClickListener((OnClickListener) activity);
		saveBtn.setOnClickListener((OnClickListener)activity);
		
		contentView = root;
		notifyCreatedListener();
		return root;
	}


	@Override
	protected String getTAG() {
		// Returns the fixed tag with no prefix added.
		return TAG;
	}


}
