/*
 * Shows the settings screen as a list built from two parallel string arrays, title and desc, taken
 * from resources. Row 0 is drawn as a category header and cannot be selected. Rows 1 to 3 start
 * sharing, opening the store page or showing the legal page, and the last row shows the app
 * version. Both the back button and the hardware back key leave through return2MainActivity. If
 * the layout fails to inflate, onCreate wires none of this.
 */
package com.jalralin.instagramfit;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalralin.instagramfit.common.TransparentEffortOnClick;
import com.jalralin.instagramfit.data.Preferences;
import com.jalralin.utils.Utils;

public class SettingActivity extends BaseActivity
	implements View.OnClickListener{

	/**
	 * Set when setContentView throws; onCreate then skips every view lookup, so settingList, title
	 * and desc stay null.
	 */
	protected boolean mIsLoadXmlError = false;
	private ListView settingList;
	/**
	 * Parallel arrays indexed by list position; desc must be at least as long as title, because
	 * getView reads desc[position] for each enabled row.
	 */
	String[] title, desc;
	public static final int CHOOSE_FOLDER_REQUEST_CODE = 1;
	private RadioGroup mVideoCodecGroup;
	@Override
	public void onStart() {
	  super.onStart();
	}

	@Override
	public void onResume() {
	  super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        	setContentView(R.layout.settings);
        }catch(Exception e){
        	e.printStackTrace();
        	mIsLoadXmlError = true;
        }

        // Each step below needs the inflated layout; on failure the activity stays up with no list
        // or listeners.
        if (!mIsLoadXmlError){
			settingList = (ListView)findViewById(R.id.setting_list);
			View btn_back = findViewById(R.id.btn_back);
			btn_back.setOnTouchListener(new TransparentEffortOnClick());
			btn_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					return2MainActivity();
				}
			});

			title = getResources().getStringArray(R.array.setting_title);
	        desc = getResources().getStringArray(R.array.setting_description);

			SettingListAdapter adapter = new SettingListAdapter();
			settingList.setAdapter(adapter);
			settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Positions follow the order of setting_title. Row 0 is disabled by the
					// adapter, so it never reaches here, and positions past 3 do nothing.
					switch(position){
					case 1:
						share();
						break;
					case 2:
						rate5Star();
						break;
					case 3:
						showLegal();
						break;
					}
				}
			});
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  // Returning false keeps any options menu from being shown.
	  return false;
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each row is only a position into title and desc, so getItem and getItemId both return the
	 * position, and the count comes from title.length.
	 */
	private class SettingListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return title.length;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Works with isEnabled so the ListView treats row 0 as an unselectable header.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position != 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Holder shared across getView calls; each call refills it from convertView's tag or
		 * builds a new one.
		 */
		SettingItem settingItemViews;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = LayoutInflater.from(SettingActivity.this).
						inflate(R.layout.setting_item, null);
			}

			// Recycled views carry their SettingItem as a tag, which saves the findViewById
			// lookups; a newly inflated view gets a holder that is stored on it at the end.
			if (convertView.getTag() != null)
				settingItemViews = (SettingItem)convertView.getTag();
			else{
				settingItemViews = new SettingItem();
				settingItemViews.category = convertView.findViewById(R.id.setting_catagory);
				settingItemViews.categoryTitle = (TextView)convertView.findViewById(R.id.catagory_title);
				settingItemViews.item = convertView.findViewById(R.id.setting_item);
				settingItemViews.itemTitle = (TextView)convertView.findViewById(R.id.item_title);
				settingItemViews.itemDesc = (TextView)convertView.findViewById(R.id.item_description);
			}
			if (!isEnabled(position)){
				settingItemViews.category.setVisibility(View.VISIBLE);
				settingItemViews.item.setVisibility(View.GONE);

				settingItemViews.categoryTitle.setText(title[position]);
			}else{
				settingItemViews.category.setVisibility(View.GONE);
				settingItemViews.item.setVisibility(View.VISIBLE);

				settingItemViews.itemTitle.setText(title[position]);
				// A "_" entry in the description array means the row shows its title only.
				if (desc[position].equals("_"))
					settingItemViews.itemDesc.setVisibility(View.GONE);
				else {
					settingItemViews.itemDesc.setVisibility(View.VISIBLE);
					settingItemViews.itemDesc.setText(desc[position]);
				}
			}
			// The last row gets the version text in place of its description and no divider. For
			// example, with five titles this is position 4.
			if (position == title.length - 1){
				settingItemViews.itemDesc.setText(getVersion());
				convertView.findViewById(R.id.divide_line_thin).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.divide_line_thin).setVisibility(View.VISIBLE);
			}

			convertView.setTag(settingItemViews);
			return convertView;
		}
	}

	static class SettingItem{
		public View category;
		public TextView categoryTitle;
		public View item;
		public TextView itemTitle;
		public TextView itemDesc;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Builds the setting_version string plus a space plus versionName, and returns null if the
	 * package lookup fails.
	 */
	private String getVersion(){
		String version = null;
		try {
			version = getString(R.string.setting_version) + " " + getPackageManager().
				getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the back key the same way as the back button and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return2MainActivity();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	protected void return2MainActivity() {
		Log.e("SettingActivity", "return2MainActivity");
		// If the runtime class is NewMainActivity, nothing is started or finished.
		if (this.getClass().equals(NewMainActivity.class)) {
			Log.e("SettingActivity", "Call return2MainActivity From NewMainActivity");
		} else {
			Intent in = new Intent();
			// CLEAR_TOP clears the activities above an existing NewMainActivity in the task;
			// finish() then ends this screen.
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			in.setClass(SettingActivity.this, NewMainActivity.class);
			startActivity(in);
			finish();
		}
	}
	protected void share() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.share_content)));
		// When Utils.hasGmail is true, the intent is pinned to that package, so the chooser offers
		// only that app.
		if (Utils.hasGmail(this)){
			intent.setPackage("com.google.android.gm");  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_subject)));
	}
	/**
	 * Open the app in Google Play and set the rating flag to true.
	 */
	protected void rate5Star(){
		Utils.gotoAppInPlayStore(this, getPackageName());
		
		// The flag is stored right after the store is launched, without waiting on anything the
		// user does there.
		Preferences.setIsRated(this, true);
	}
	
	protected void showLegal() {
		Intent i = new Intent();
		i.setClass(SettingActivity.this, SettingWebViewActivity.class);
		// The "content" extra names the page for SettingWebViewActivity; finish() keeps this
		// screen from staying below it.
		i.putExtra("content", "Legal");
		startActivity(i);
		finish();
	}
}
