/*
 * Shows a list of MenuItemModel entries in a popup tied to an anchor view. The popup and its
 * ListView are built on the first toggleMenu call; each call then shows it (as a drop-down, or
 * above the anchor at the right edge) when hidden and detached, or dismisses it otherwise. Row
 * taps report the row index to PopupListener, while the back and menu keys and touches on the
 * content view call toggleMenu, which closes the open popup.
 */
package com.jalralin.instagramfit.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalralin.instagramfit.R;

import java.util.List;

public class MenuMgr {
	private static final String TAG = "MenuMgr";

	/**
	 * Kept by reference; the adapter reads its size and rows each time the list lays out.
	 */
	private List<MenuItemModel> mMenuModels;
	private int mMenuItemLayoutId;
    private int mMenuListLayoutId;
	private boolean mHasIcon;

	// 跟随菜单的View，用于查找挂载点
	private View mAnchorView;
	// 上下文环境
	private Context mContext;
	// 跟随菜单弹出的方向
	private boolean mIsDropDown;

	private PopupListener mListener;
	/**
	 * Null until the first toggleMenu call builds it.
	 */
	PopupWindow mPopupMenu;

	/**
	 * @param context
	 *            上下文环境
	 * @param anchorView
	 *            挂载点View，获取方式：findViewById()
	 * @param listener
	 *            弹出点击菜单监听
	 * @param menuModels
	 *            菜单需要显示List
	 * @param menuListLayoutId
	 *            菜单列表的布局ID
	 * @param menuItemLayoutId
	 *            菜单条目的布局ID
	 * @param isDropDown
	 *            方向
	 * @param hasIcon
	 *            是否带ICON
	 */

	public MenuMgr(Context context, View anchorView, PopupListener listener,
			List<MenuItemModel> menuModels, int menuListLayoutId, int menuItemLayoutId,
                   boolean isDropDown, boolean hasIcon) {
		mContext = context;
		mAnchorView = anchorView;
		mListener = listener;
		mIsDropDown = isDropDown;
		mMenuItemLayoutId = menuItemLayoutId;
        mMenuListLayoutId = menuListLayoutId;
		mHasIcon = hasIcon;
		mMenuModels = menuModels;
	}

	private void initPopup() {
		// The list layout must contain a ListView with id listView.
		View mLayout = LayoutInflater.from(mContext).inflate(mMenuListLayoutId,
				null);
		ListView mList = (ListView) mLayout.findViewById(R.id.listView);
		MyListAdapter mAdapter = new MyListAdapter(mContext);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mListener != null) {
					mListener.onClick(position);
				}
			}
		});
		// The popup is showing whenever the list has focus, so toggling here dismisses it.
		mList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					toggleMenu();
					ret = true;
				}
				return ret;
			}
		});
		// Needed so the layout can take key focus and receive the menu and back keys below.
		mLayout.setFocusableInTouchMode(true);
		mLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down of menu or back toggles and is consumed; other keys pass through.
				boolean ret = true;
				if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
					toggleMenu();
				} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					toggleMenu();
				} else {
					ret = false;
				}
				return ret;
			}
		});
		mPopupMenu = new PopupWindow(mLayout, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		mPopupMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPopupMenu.setTouchable(true);
		mPopupMenu.setOutsideTouchable(true);
		mPopupMenu.setFocusable(true);
		// Any touch reaching the content view closes the popup and is consumed.
		mPopupMenu.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				toggleMenu();
				return true;
			}
		});
		mPopupMenu.update();
	}

	public void toggleMenu() {
		if (mPopupMenu == null) {
			initPopup();
		}

		// Shows only when not showing and the content view has no parent; any other state
		// dismisses.
		if (!mPopupMenu.isShowing()
				&& mPopupMenu.getContentView().getParent() == null) {
			if (mIsDropDown) {
				mPopupMenu.showAsDropDown(mAnchorView, 0, 0);
			} else {
				Resources r = mContext.getResources();
				// A 10dp margin in pixels, e.g. 30 at density 3.
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
						r.getDisplayMetrics());

				int[] location = new int[2];
				mAnchorView.getLocationOnScreen(location);
				// With bottom gravity the y offset counts up from the screen bottom, so the popup
				// ends px above the anchor's top; e.g. screen 1920, anchor top 1800, px 30 gives y
				// = 150.
				mPopupMenu.showAtLocation(mAnchorView, Gravity.BOTTOM
						| Gravity.RIGHT, px,
						r.getDisplayMetrics().heightPixels - location[1] + px);
			}
		} else {
			mPopupMenu.dismiss();
		}
	}

	static class ItemViewHolder {
		public ImageView mIcon;
		public TextView content;
		public ImageView newMark;
	}

	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ItemViewHolder itemViewHolder;

		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mMenuModels.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are reused, and the holder cached in the tag avoids looking up child views
			// again.
			if (convertView == null) {
				convertView = mInflater.inflate(mMenuItemLayoutId, null);
			}
			if (convertView.getTag() != null) {
				itemViewHolder = (ItemViewHolder) convertView.getTag();
			} else {
				itemViewHolder = new ItemViewHolder();
				itemViewHolder.content = (TextView) convertView
						.findViewById(R.id.popupmenu_content);
				itemViewHolder.mIcon = (ImageView) convertView
						.findViewById(R.id.popupmenu_icon);
				convertView.setTag(itemViewHolder);
			}

			itemViewHolder.content.setText(mMenuModels.get(position).content);

			// Item layouts without popupmenu_icon show text only.
			if (itemViewHolder.mIcon != null) {
				itemViewHolder.mIcon
						.setImageResource(mMenuModels.get(position).iconResId);
			}

			return convertView;
		}
	}

	/**
	 * position is the row index into the menu model list.
	 */
	public interface PopupListener {
		void onClick(int position);
	}
	
	public static class MenuItemModel {
		public int iconResId;
		public String content;

		public MenuItemModel() {
		}

		public MenuItemModel(int icon, String content) {
			this.iconResId = icon;
			this.content = content;
		}

		/**
		 * Icon resource 0 marks a text-only entry.
		 */
		public MenuItemModel(String content) {
			this.iconResId = 0;
			this.content = content;
		}
	}
}
