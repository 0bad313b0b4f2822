/*
 * Holds one shared list of editable items plus a selection index into it, reached through a lazily
 * created singleton. An ImageItem is kept at the front of the list and also remembered in a
 * separate field. Selection is tracked both as an index and as each item's own selected flag;
 * selectedItem and clearSelection update both, while bringToTop and deleteItem adjust only the
 * index.
 */
package com.jalralin.instagramfit.data;

import android.util.Log;

import com.jalralin.instagramfit.common.BaseItem;
import com.jalralin.instagramfit.common.EmojiItem;
import com.jalralin.instagramfit.common.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {
    private static ItemHolder mItemHolder;
    public BaseItem         mImageItem;
    /**
     * -1 means nothing is selected; otherwise this is a position in mItemList.
     */
    public int      mSelectedItemIndex = -1;
    public List<BaseItem> mItemList = new ArrayList<>();
    public List<BaseItem> mTextItemList = new ArrayList<>();

    private ItemHolder() {
    }

    /**
     * Synchronized, so two threads making the first call at the same time still get a single
     * instance.
     */
    public static synchronized ItemHolder getInstance() {
        if (mItemHolder == null) {
            Log.e("ItemHolder", "getInstance");
            mItemHolder = new ItemHolder();
        }

        return mItemHolder;
    }

    public void addItem(BaseItem item) {
        // An ImageItem goes to index 0 so that every other item sits after it; anything else is
        // appended.
        if (item instanceof ImageItem) {
            mImageItem = item;
            mItemList.add(0, item);
        } else {
            mItemList.add(item);
        }
    }

    public void deleteItem(BaseItem item) {
        Log.e("ItemHolder", "deleteItem:" + item);
        // Deleting the selected item clears the selection index; deleting one before it moves
        // the index down with the item it points at.
        int index = mItemList.indexOf(item);
        // Example: with the selection at 3, deleting the item at 1 moves the index to 2, which
        // points at the same item after removal.
        if (item == getSelectedItem()) {
            mSelectedItemIndex = -1;
        } else if (index >= 0 && index < mSelectedItemIndex) {
            mSelectedItemIndex--;
        }

        mItemList.remove(item);
    }

    /**
     * Returns null for -1 or any index outside the list, e.g. an index left over after the list
     * shrank.
     */
    public BaseItem getSelectedItem() {
        if (mSelectedItemIndex == -1
                || mSelectedItemIndex < 0
                || mSelectedItemIndex >= mItemList.size()) {
            return null;
        }

        return mItemList.get(mSelectedItemIndex);
    }

    /**
     * Returns null when nothing is selected or when the selected item is not an EmojiItem.
     */
    public EmojiItem getSelectedEmojiItem() {
        BaseItem selectedItem = getSelectedItem();
        if (selectedItem != null && selectedItem instanceof EmojiItem) {
            selectedItem = (EmojiItem)selectedItem;
        } else {
            selectedItem = null;
        }

        return (EmojiItem)selectedItem;
    }

    public void clearSelection() {
        mSelectedItemIndex = -1;

        for (BaseItem item : mItemList) {
            item.setSelected(false);
        }
    }

    /**
     * Items are matched by reference, not by equals, and every item's flag is set so only the
     * match ends up selected.
     */
    public void selectedItem(BaseItem bItem) {
        int index = 0;
        for (BaseItem item : mItemList) {
            if (item == bItem) {
                item.setSelected(true);
                mSelectedItemIndex = index;
            } else {
                item.setSelected(false);
            }
            index++;
        }

    }

    /**
     * Each item gets cleanUp before the lists are emptied, and the selection and image fields are
     * reset so no stale index or reference remains.
     */
    public void clearItems() {
        Log.e("ItemHolder", "clearItems");
        for (BaseItem item : mItemList) {
            item.cleanUp();
        }

        mItemList.clear();
        mTextItemList.clear();
        mSelectedItemIndex = -1;
        mImageItem = null;
    }

    /**
     * The cast throws ClassCastException if setImageItem stored something other than an ImageItem.
     */
    public ImageItem getImageItem() {
        return (ImageItem) mImageItem;
    }

    public void setImageItem(BaseItem imageItem) {
        mImageItem = imageItem;
    }

    /**
     * The item is moved to the last position and that position becomes the selection; an item not
     * already in the list is still appended.
     */
    public void bringToTop(BaseItem item) {
        mItemList.remove(item);
        mItemList.add(item);
        mSelectedItemIndex = mItemList.size() - 1;
    }
}
