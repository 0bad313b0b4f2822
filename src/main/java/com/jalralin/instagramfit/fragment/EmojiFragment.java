/*
 * Provides the emoji picker panel: a vertical RecyclerView filled by EmojiAdapter. Item clicks
 * come back through onClickItemEmoji and are passed on to the OnEnterItemEmojiListener, while
 * cancel and apply go to the host activity. Whenever the view is torn down, the adapter saves the
 * recent emoji ids and is then destroyed. A new adapter is created on the next onCreateView.
 */
package com.jalralin.instagramfit.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.jalralin.instagramfit.MainApplication;
import com.jalralin.instagramfit.R;
import com.jalralin.instagramfit.adapter.EmojiAdapter;

public class EmojiFragment extends BaseFragment implements EmojiAdapter.OnClickItemEmojiListener{

	public static final String TAG = "EmojiFragment";
	private OnEnterItemEmojiListener mEnterItemListener;
	private RecyclerView mEmojiListView;
	private EmojiAdapter mEmojiAdapter;
	/**
	 * Uses the application context, taken when the fragment is constructed, for the layout manager
	 * and the adapter instead of the activity.
	 */
	private Context mContext =  MainApplication.getAppContext();
	private Activity mActivity;
	
	@Override
	protected String getTAG() {
		return TAG;
	}
	
	public void setOnEnterItemEmojiListener(OnEnterItemEmojiListener listener){
		this.mEnterItemListener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		// Each attach replaces any listener set earlier through setOnEnterItemEmojiListener with
		// the activity. The cast requires the activity to implement OnEnterItemEmojiListener.
		// super.onAttach then also casts it to OnFragmentCreatedListener.
		this.mEnterItemListener = (OnEnterItemEmojiListener)activity;
		mActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emoji_layout, container, false);
		View btn_cancel = view.findViewById(R.id.btn_cancel);
		View btn_apply = view.findViewById(R.id.btn_apply);
		
		mEmojiListView = (RecyclerView) view.findViewById(R.id.emoji_list_view);
		
		mEmojiListView.setLayoutManager(new LinearLayoutManager(mContext));
		mEmojiAdapter = new EmojiAdapter(mContext);
		mEmojiAdapter.setOnClickItemEmojiListener(this);
		mEmojiListView.setAdapter(mEmojiAdapter);
		
		btn_cancel.setOnClickListener((OnClickListener) mActivity);
		btn_apply.setOnClickListener((OnClickListener) mActivity);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Saving comes before destroy, so the recent list is written while the adapter still holds
		// it.
		if(mEmojiAdapter != null){
			mEmojiAdapter.saveRecentEmojiIds();
			mEmojiAdapter.destroy();
		}
		super.onDestroyView();
	}
	
	public static interface OnEnterItemEmojiListener{
		public void onEnterItemEmoji(String imageName);
	}

	@Override
	public void onClickItemEmoji(View v,String imageName) {
		// Clicks are dropped when the listener has been set to null through the setter.
		if(this.mEnterItemListener != null){
			this.mEnterItemListener.onEnterItemEmoji(imageName);
		}
	}
}
