/*
 * Base class for the editing fragments. On attach it takes the host activity as an
 * OnFragmentCreatedListener and gives subclasses notifyCreatedListener to announce themselves. It
 * also logs each teardown callback under the subclass's getTAG.
 */
package com.jalralin.instagramfit.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

public abstract class BaseFragment extends Fragment{
	
	protected OnFragmentCreatedListener mCreatedListener;
	
	protected abstract String getTAG();
	
	public interface OnFragmentCreatedListener{
		void onCreated(Fragment fragment);
	}
	
	protected void notifyCreatedListener() {
		if(mCreatedListener != null){
			mCreatedListener.onCreated(this);
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// OnFragmentCreatedListener.
		mCreatedListener = (OnFragmentCreatedListener) activity;
	}
	
	@Override
	public void onDestroy() {
		Log.e(getTAG(), "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		Log.e(getTAG(), "onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		Log.e(getTAG(), "onDetach");
		super.onDetach();
	}
	
	
}
