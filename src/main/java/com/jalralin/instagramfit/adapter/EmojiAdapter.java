/*
 * Builds a scrolling emoji picker as one flat list of rows for a RecyclerView. The list holds a
 * category header row followed by image rows of up to seven emoji each, starting with a "recent"
 * section and then six fixed categories. setShowEmojiList builds that list once in the
 * constructor, after the recent ids are resolved from saved names. onBindViewHolder then fills
 * rows, loading each bitmap through a memory cache keyed by resource URI. Tapping an emoji moves
 * its name to the front of the recent list, rebinds the first two rows and forwards the name to
 * the registered listener; saveRecentEmojiIds must be called to persist the recent list.
 */
package com.jalralin.instagramfit.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralin.instagramfit.R;
import com.jalralin.instagramfit.common.TransparentEffortOnClick;
import com.jalralin.instagramfit.data.Preferences;
import com.jalralin.utils.ImageMemoryCache;
import com.jalralin.utils.ImageUtils;
import com.jalralin.utils.Log;
import com.jalralin.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as its own click listener for every emoji ImageView. onClick depends on each view's tag
 * holding the drawable id that setImageView stores there.
 */
public class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * View-type values returned by getItemViewType and tested in onCreateViewHolder; each
     * AdapterItem stores one of them in mType.
     */
    private static final int ITEM_TYPE_TEXT = 0;
    private static final int ITEM_TYPE_IMG  = 1;

    /**
     * Width of an image row, and also the cap on the recent list. Image rows slice the category
     * arrays in steps of this size, and ImageViewHolder has exactly this many slots.
     */
    private static final int EACH_ROW_EMOJI_COUNT = 7;

    /**
     * Header string ids, indexed by the mStart of each text AdapterItem: 0 is recent and 6 is
     * food, matching the order used in setShowEmojiList.
     */
    private static final int[] EMOJI_CATEGORY = {R.string.emoji_recent_category, R.string.emoji_people_category, R.string.emoji_emotion_category,
            R.string.emoji_celebration_category, R.string.emoji_nature_category, R.string.emoji_activity_category, R.string.emoji_food_category};

    /**
     * 42 drawables, which getEmojiItemCount turns into exactly 6 full rows of 7.
     */
    private static final int[] EMOJI_PEOPLE =
            { R.drawable.people_emoji_000, R.drawable.people_emoji_001, R.drawable.people_emoji_002, R.drawable.people_emoji_003, R.drawable.people_emoji_004, R.drawable.people_emoji_005, R.drawable.people_emoji_006, R.drawable.people_emoji_007, R.drawable.people_emoji_008,
              R.drawable.people_emoji_009, R.drawable.people_emoji_010, R.drawable.people_emoji_011, R.drawable.people_emoji_012, R.drawable.people_emoji_013, R.drawable.people_emoji_014, R.drawable.people_emoji_015, R.drawable.people_emoji_016, R.drawable.people_emoji_017,
              R.drawable.people_emoji_018, R.drawable.people_emoji_019, R.drawable.people_emoji_020, R.drawable.people_emoji_021, R.drawable.people_emoji_022, R.drawable.people_emoji_023, R.drawable.people_emoji_024, R.drawable.people_emoji_025, R.drawable.people_emoji_026,
              R.drawable.people_emoji_027, R.drawable.people_emoji_028, R.drawable.people_emoji_029, R.drawable.people_emoji_030, R.drawable.people_emoji_031, R.drawable.people_emoji_032, R.drawable.people_emoji_033, R.drawable.people_emoji_034, R.drawable.people_emoji_035,
              R.drawable.people_emoji_036, R.drawable.people_emoji_037, R.drawable.people_emoji_038, R.drawable.people_emoji_039, R.drawable.people_emoji_040, R.drawable.people_emoji_041
            };

    /**
     * Each of the five 14-entry arrays below fills exactly 2 rows of 7.
     */
    private static final int[] EMOJI_EMOTION = {
            R.drawable.emotion_emoji_000, R.drawable.emotion_emoji_001, R.drawable.emotion_emoji_002, R.drawable.emotion_emoji_003, R.drawable.emotion_emoji_004, R.drawable.emotion_emoji_005, R.drawable.emotion_emoji_006,
            R.drawable.emotion_emoji_007, R.drawable.emotion_emoji_008, R.drawable.emotion_emoji_009, R.drawable.emotion_emoji_010, R.drawable.emotion_emoji_011, R.drawable.emotion_emoji_012, R.drawable.emotion_emoji_013
    };

    private static final int[] EMOJI_CELEBRATION = {
            R.drawable.celebration_emoji_000, R.drawable.celebration_emoji_001, R.drawable.celebration_emoji_002, R.drawable.celebration_emoji_003, R.drawable.celebration_emoji_004, R.drawable.celebration_emoji_005, R.drawable.celebration_emoji_006,
            R.drawable.celebration_emoji_007, R.drawable.celebration_emoji_008, R.drawable.celebration_emoji_009, R.drawable.celebration_emoji_010, R.drawable.celebration_emoji_011, R.drawable.celebration_emoji_012, R.drawable.celebration_emoji_013
    };

    private static final int[] EMOJI_NATURE = {
            R.drawable.nature_emoji_000, R.drawable.nature_emoji_001, R.drawable.nature_emoji_002, R.drawable.nature_emoji_003, R.drawable.nature_emoji_004, R.drawable.nature_emoji_005, R.drawable.nature_emoji_006,
            R.drawable.nature_emoji_007, R.drawable.nature_emoji_008, R.drawable.nature_emoji_009, R.drawable.nature_emoji_010, R.drawable.nature_emoji_011, R.drawable.nature_emoji_012, R.drawable.nature_emoji_013
    };

    private static final int[] EMOJI_ACTIVITY = {
            R.drawable.activity_emoji_000, R.drawable.activity_emoji_001, R.drawable.activity_emoji_002, R.drawable.activity_emoji_003, R.drawable.activity_emoji_004, R.drawable.activity_emoji_005, R.drawable.activity_emoji_006,
            R.drawable.activity_emoji_007, R.drawable.activity_emoji_008, R.drawable.activity_emoji_009, R.drawable.activity_emoji_010, R.drawable.activity_emoji_011, R.drawable.activity_emoji_012, R.drawable.activity_emoji_013
    };

    private static final int[] EMOJI_FOOD = {
            R.drawable.food_emoji_000, R.drawable.food_emoji_001, R.drawable.food_emoji_002, R.drawable.food_emoji_003, R.drawable.food_emoji_004, R.drawable.food_emoji_005, R.drawable.food_emoji_006,
            R.drawable.food_emoji_007, R.drawable.food_emoji_008, R.drawable.food_emoji_009, R.drawable.food_emoji_010, R.drawable.food_emoji_011, R.drawable.food_emoji_012, R.drawable.food_emoji_013
    };

    /**
     * Resolved drawable ids for the recent section, newest first, or null when no saved name
     * resolves. It is rebuilt by getRecentEmojiId.
     */
    private int[] EMOJI_RECENT = null;

    private final Context               mContext;
    private final LayoutInflater        mLayoutInflater;

    private ArrayList<AdapterItem> mShowEmojiList = new ArrayList<>();

    private TransparentEffortOnClick    mEffort;

    /**
     * Emoji file names, newest first, loaded from Preferences in the constructor and edited by
     * addRecentEmoji.
     */
    private ArrayList<String>           mRecentEmojiList;

    /**
     * Static, so every instance shares the last size computed by a constructor: 40dp in pixels,
     * square.
     */
    private static int                  EMOJI_WIDTH;
    private static int                  EMOJI_HEIGHT;

    private ImageMemoryCache            mEmojiThumbnailCache;

    private OnClickItemEmojiListener    mClickItemEmojiListener;

    public static interface OnClickItemEmojiListener {
        void onClickItemEmoji(View view, String resourcesFileName);
    }

    public void setOnClickItemEmojiListener(OnClickItemEmojiListener listener) {
        mClickItemEmojiListener = listener;
    }

    public EmojiAdapter(Context context) {
        mContext      = context;
        mLayoutInflater = LayoutInflater.from(context);

        // The recent ids must be resolved before setShowEmojiList runs, because the recent image
        // row captures EMOJI_RECENT as its array.
        mRecentEmojiList = Preferences.getRecentEmojiArray(mContext);
        EMOJI_RECENT = getRecentEmojiId();
        mEffort = new TransparentEffortOnClick();

        EMOJI_WIDTH = Utils.convertDpTopx(mContext, 40);
        EMOJI_HEIGHT= EMOJI_WIDTH;

        // Cache size is the app memory class in MB divided by 24, with a floor of 1. For example,
        // 192 gives 8 and 16 gives 0, which becomes 1.
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 24;
        if (memClass <= 0) { memClass = 1; }

        mEmojiThumbnailCache = new ImageMemoryCache(memClass);
        setShowEmojiList();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than ITEM_TYPE_IMG gets a header holder.
        return (viewType == ITEM_TYPE_IMG)
                    ? new ImageViewHolder(mLayoutInflater.inflate(R.layout.shot_emoji_image_item, parent, false))
                    : new TextViewHolder(mLayoutInflater.inflate(R.layout.shot_emoji_text_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type and this item come from the same list entry, so a TextViewHolder always
        // gets a text item and an ImageViewHolder an image item.
        AdapterItem adapterItem = mShowEmojiList.get(position);
        if (holder instanceof  TextViewHolder) {
            final TextViewHolder viewHolder = (TextViewHolder)holder;

            // For a header, mStart indexes into EMOJI_CATEGORY; mEnd is not read here.
            if (adapterItem.mItemIds != null) {
                int id = adapterItem.mItemIds[adapterItem.mStart];
                String  text = mContext.getResources().getString(id);
                viewHolder.mTextView.setText(text.toUpperCase());
                viewHolder.mTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTextView.setVisibility(View.GONE);
            }

            // Hides the recent header when the recent image row at index 1 has no ids. That row is
            // null in this case, not empty, because getRecentEmojiId returns null when nothing
            // resolves.
            if ((position == 0) && (mShowEmojiList.get(1).mItemIds == null)){
                viewHolder.mTextView.setVisibility(View.GONE);
            }
        } else if (holder instanceof ImageViewHolder) {
            final ImageViewHolder viewHolder = (ImageViewHolder) holder;
            // The holder may be recycled from a fuller row, so every slot is hidden first. Only
            // the slots filled below are shown again.
            viewHolder.setViewHolderVisibility(View.GONE);

            int start = adapterItem.mStart;
            int end = adapterItem.mEnd;
            // An absent recent section is built with end -1, and the end > 0 test leaves such a
            // row blank.
            if (adapterItem.mItemIds != null && end > 0) {
                // Slot i shows array entry start + i. For example, the second people row has start
                // 7 and end 14, so slots 0 to 6 take ids 7 to 13.
                for (int i = 0; i < end - start; i++) {
                    int resId = adapterItem.mItemIds[start + i];
                    Bitmap bitmap = getBitmapFromCache(resId);
                    viewHolder.setImageView(i, resId, bitmap, this);

                    View imgView = viewHolder.getImageView(i);
                    if (imgView != null) {
                        imgView.setVisibility(View.VISIBLE);
                        // Each shown slot gets the shared touch effect in addition to the click
                        // listener set by setImageView.
                        imgView.setOnTouchListener(mEffort);
                    }
                }
                for (int i = end; i < EACH_ROW_EMOJI_COUNT; i++) {
                    View imgView = viewHolder.getImageView(i);
                    if (imgView != null) {
                        imgView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Keys the cache by the resource URI string. On a miss, or on a bitmap that fails
     * isBitmapValid, it decodes the drawable to fit the 40dp box and caches the result. It returns
     * null when the id yields no URI.
     */
    protected Bitmap getBitmapFromCache(int resId) {
        Bitmap bitmap = null;
        Uri    uri    = Utils.getResourcesUriById(mContext, resId);

        if (uri != null) {
            bitmap = mEmojiThumbnailCache.getBitmapFromCache(uri.toString());
            if (!ImageUtils.isBitmapValid(bitmap)) {
                bitmap = ImageUtils.loadBitmapToFitContainer(mContext, EMOJI_WIDTH, EMOJI_HEIGHT, uri);
                mEmojiThumbnailCache.addBitmapToCache(uri.toString(), bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Empties the bitmap cache; the adapter's row list is left unchanged.
     */
    public void destroy() {
        if (mEmojiThumbnailCache != null) {
            mEmojiThumbnailCache.clearCache();
        }
    }

    @Override
    public int getItemCount() {
        return mShowEmojiList != null ? mShowEmojiList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return mShowEmojiList.get(position).mType;
    }

    /**
     * Turns mRecentEmojiList into drawable ids, keeping list order and dropping names that resolve
     * to 0. It writes EMOJI_RECENT as a side effect and also returns it. The result is null, not
     * an empty array, when the list is missing or empty or no name resolves.
     */
    protected int[] getRecentEmojiId() {
        int index = 0;
        boolean    showRecentEnabled = false;
        if (mRecentEmojiList != null && mRecentEmojiList.size() > 0) {
            EMOJI_RECENT = new int[mRecentEmojiList.size()];

            // A name that resolves to 0 does not advance index, so valid ids pack to the front and
            // the next one overwrites that slot. The array is then cut to the resolved ids. For
            // example, names a, x, b with x unresolved give {a, b}.
            for (String emojiName : mRecentEmojiList) {
                EMOJI_RECENT[index] = Utils.getResourcesIdByFileName(mContext, emojiName);
                if (EMOJI_RECENT[index] != 0) {
                    showRecentEnabled = true;
                    index++;
                }
            }
        }
        // With names a and b resolving and x not, a size-3 array ends with index 2, and copyOf
        // cuts it to {a, b}.
        EMOJI_RECENT = showRecentEnabled ? Arrays.copyOf(EMOJI_RECENT, index) : null;
        return EMOJI_RECENT;
    }

    /**
     * The only path that writes the recent names back to Preferences; clicks change the list in
     * memory only.
     */
    public void  saveRecentEmojiIds() {
        Preferences.setRecentEmojiArray(mContext, mRecentEmojiList);
    }

    /**
     * One row of the picker. For a header, mItemIds is EMOJI_CATEGORY and mStart picks the title.
     * For an image row, the row shows mItemIds from mStart up to but not including mEnd.
     */
    public static class AdapterItem {
        public int      mType;
        public int[]    mItemIds;
        public int      mStart;
        public int      mEnd;

        public AdapterItem(int type, int[] ids, int start, int end) {
            mType       = type;
            mItemIds    = ids;
            mStart      = start;
            mEnd        = end;
        }

        /**
         * Lets addRecentEmoji repoint the recent row at a freshly built id array without replacing
         * the list entry.
         */
        public void setAdapterItemProperty(int[] ids, int start, int end) {
            mItemIds    = ids;
            mStart      = start;
            mEnd        = end;
        }
    }

    protected void setShowEmojiList() {
        int count = 0;

        Log.e("Tag", "Start setShowEmojiList");
        //Recent
        AdapterItem adapterRecentItemText = new AdapterItem(ITEM_TYPE_TEXT, EMOJI_CATEGORY, 0, 1);
        mShowEmojiList.add(adapterRecentItemText);

        // The recent row covers the whole recent array in one row, which holds because
        // addRecentEmoji caps the list at seven names.
        int end = (EMOJI_RECENT != null) ? EMOJI_RECENT.length : -1;
        AdapterItem adapterRecentItemImg = new AdapterItem(ITEM_TYPE_IMG, EMOJI_RECENT, 0, end);
        mShowEmojiList.add(adapterRecentItemImg);

        //People
        AdapterItem adapterPeopleItemText = new AdapterItem(ITEM_TYPE_TEXT, EMOJI_CATEGORY, 1, 2);
        mShowEmojiList.add(adapterPeopleItemText);

        // Each category adds its header and then ceiling(length / 7) rows. The min() clips a final
        // partial row to the array length; for example, 15 ids would give a last row of 14 to 15.
        int peopleItemCount = getEmojiItemCount(EMOJI_PEOPLE);
        for (count = 0; count < peopleItemCount; count++) {
            AdapterItem adapterPeopleItemImg = new AdapterItem(ITEM_TYPE_IMG, EMOJI_PEOPLE,
                    count * EACH_ROW_EMOJI_COUNT, Math.min((count + 1) * EACH_ROW_EMOJI_COUNT, EMOJI_PEOPLE.length));
            mShowEmojiList.add(adapterPeopleItemImg);
        }

        //Emotion
        AdapterItem adapterEmotionItemText = new AdapterItem(ITEM_TYPE_TEXT, EMOJI_CATEGORY, 2, 3);
        mShowEmojiList.add(adapterEmotionItemText);

        int emotionItemCount = getEmojiItemCount(EMOJI_EMOTION);
        for (count = 0; count < emotionItemCount; count++) {
            AdapterItem adapterEmotionItemImg = new AdapterItem(ITEM_TYPE_IMG, EMOJI_EMOTION,
                    count * EACH_ROW_EMOJI_COUNT, Math.min((count + 1) * EACH_ROW_EMOJI_COUNT, EMOJI_EMOTION.length));
            mShowEmojiList.add(adapterEmotionItemImg);
        }

        //Celebration
        AdapterItem adapterCelebraItemText = new AdapterItem(ITEM_TYPE_TEXT, EMOJI_CATEGORY, 3, 4);
        mShowEmojiList.add(adapterCelebraItemText);

        int celebraItemCount = getEmojiItemCount(EMOJI_CELEBRATION);
        for (count = 0; count < celebraItemCount; count++) {
            AdapterItem adapterCelebraItemImg = new AdapterItem(ITEM_TYPE_IMG, EMOJI_CELEBRATION,
                    count * EACH_ROW_EMOJI_COUNT, Math.min((count + 1) * EACH_ROW_EMOJI_COUNT, EMOJI_CELEBRATION.length));
            mShowEmojiList.add(adapterCelebraItemImg);
        }

        //Nature
        AdapterItem adapterNatureItemText = new AdapterItem(ITEM_TYPE_TEXT, EMOJI_CATEGORY, 4, 5);
        mShowEmojiList.add(adapterNatureItemText);

        int natureItemCount = getEmojiItemCount(EMOJI_NATURE);
        for (count = 0; count < natureItemCount; count++) {
            AdapterItem adapterNatureItemImg = new AdapterItem(ITEM_TYPE_IMG, EMOJI_NATURE,
                    count * EACH_ROW_EMOJI_COUNT, Math.min((count + 1) * EACH_ROW_EMOJI_COUNT, EMOJI_NATURE.length));
            mShowEmojiList.add(adapterNatureItemImg);
        }

        //Activity
        AdapterItem adapterActivityItemText = new AdapterItem(ITEM_TYPE_TEXT, EMOJI_CATEGORY, 5, 6);
        mShowEmojiList.add(adapterActivityItemText);

        int activityItemCount = getEmojiItemCount(EMOJI_ACTIVITY);
        for (count = 0; count < activityItemCount; count++) {
            AdapterItem adapterActivityItemImg = new AdapterItem(ITEM_TYPE_IMG, EMOJI_ACTIVITY,
                    count * EACH_ROW_EMOJI_COUNT, Math.min((count + 1) * EACH_ROW_EMOJI_COUNT, EMOJI_ACTIVITY.length));
            mShowEmojiList.add(adapterActivityItemImg);
        }

        //Food
        AdapterItem adapterFoodItemText = new AdapterItem(ITEM_TYPE_TEXT, EMOJI_CATEGORY, 6, 7);
        mShowEmojiList.add(adapterFoodItemText);

        int foodItemCount = getEmojiItemCount(EMOJI_FOOD);
        for (count = 0; count < foodItemCount; count++) {
            AdapterItem adapterFoodItemImg = new AdapterItem(ITEM_TYPE_IMG, EMOJI_FOOD,
                    count * EACH_ROW_EMOJI_COUNT, Math.min((count + 1) * EACH_ROW_EMOJI_COUNT, EMOJI_FOOD.length));
            mShowEmojiList.add(adapterFoodItemImg);
        }
        Log.e("Tag", "Finished setShowEmojiList");
    }

    /**
     * Holds the seven fixed ImageView slots of an image row. getImageView maps an index from 0 to
     * 6 onto them.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        protected View          mImageViewLayout;
        protected ImageView     mImgView_0;
        protected ImageView     mImgView_1;
        protected ImageView     mImgView_2;
        protected ImageView     mImgView_3;
        protected ImageView     mImgView_4;
        protected ImageView     mImgView_5;
        protected ImageView     mImgView_6;

        ImageViewHolder(View layout) {
            super(layout);
            mImageViewLayout = layout;

            mImgView_0 = (ImageView)mImageViewLayout.findViewById(R.id.emoji_img_view_0);
            mImgView_1 = (ImageView)mImageViewLayout.findViewById(R.id.emoji_img_view_1);
            mImgView_2 = (ImageView)mImageViewLayout.findViewById(R.id.emoji_img_view_2);
            mImgView_3 = (ImageView)mImageViewLayout.findViewById(R.id.emoji_img_view_3);
            mImgView_4 = (ImageView)mImageViewLayout.findViewById(R.id.emoji_img_view_4);
            mImgView_5 = (ImageView)mImageViewLayout.findViewById(R.id.emoji_img_view_5);
            mImgView_6 = (ImageView)mImageViewLayout.findViewById(R.id.emoji_img_view_6);
        }

        /**
         * Assumes all seven slot views exist in the inflated layout, since it dereferences each
         * one without a null check.
         */
        public void setViewHolderVisibility(int visibility) {
            mImgView_0.setVisibility(visibility);
            mImgView_1.setVisibility(visibility);
            mImgView_2.setVisibility(visibility);
            mImgView_3.setVisibility(visibility);
            mImgView_4.setVisibility(visibility);
            mImgView_5.setVisibility(visibility);
            mImgView_6.setVisibility(visibility);
        }

        /**
         * The tag carries the drawable id that onClick reads back. The image is replaced only for
         * a valid bitmap, so otherwise the slot keeps whatever it showed before.
         */
        public void setImageView(int index, int id, Bitmap bitmap, View.OnClickListener listener) {
            ImageView   imgView = getImageView(index);

            if (imgView != null) {
                imgView.setTag(Integer.valueOf(id));
                if (ImageUtils.isBitmapValid(bitmap)) {
                    imgView.setImageBitmap(bitmap);
                }
                imgView.setVisibility(View.VISIBLE);
                imgView.setOnClickListener(listener);
            }
        }

        /**
         * Returns null for any index outside 0 to 6; callers null-check the result rather than
         * bounds-check the index.
         */
        public ImageView getImageView(int index) {
            ImageView   imgView = null;

            if (index == 0) {
                imgView = mImgView_0;
            } else if (index == 1) {
                imgView = mImgView_1;
            } else if (index == 2) {
                imgView = mImgView_2;
            } else if (index == 3) {
                imgView = mImgView_3;
            } else if (index == 4) {
                imgView = mImgView_4;
            } else if (index == 5) {
                imgView = mImgView_5;
            } else if (index == 6) {
                imgView = mImgView_6;
            }
            return imgView;
        }
    }

    /**
     * Header row holding the category title view.
     */
    public static class TextViewHolder extends RecyclerView.ViewHolder {
        protected TextView mTextView;

        public TextViewHolder(View view) {
            super(view);
            mTextView = (TextView)view.findViewById(R.id.emoji_category_tv);
        }

        public void setText(String text) {
            mTextView.setText(text);
        }

        public View getTextView() {
            return mTextView;
        }
    }

    /**
     * Ceiling division by the row width, with null giving 0. For example, 42 gives 6, 14 gives 2
     * and 15 gives 3.
     */
    public int  getEmojiItemCount(int[] emoji) {
        return (emoji != null) ? ((emoji.length % EACH_ROW_EMOJI_COUNT == 0) ? emoji.length / EACH_ROW_EMOJI_COUNT : emoji.length / EACH_ROW_EMOJI_COUNT + 1) : 0;
    }

    /**
     * Keeps the recent names unique, newest first and at most seven long. A new name goes to the
     * front and the oldest is dropped past seven; for example, eight distinct taps leave the last
     * seven. A repeated name is moved to the front, so tapping b in [a, b] gives [b, a].
     */
    protected void addRecentEmoji(String emojiName) {
        if (!mRecentEmojiList.contains(emojiName)) {
            mRecentEmojiList.add(0, emojiName);
            if (mRecentEmojiList.size() > EACH_ROW_EMOJI_COUNT) {
                mRecentEmojiList.remove(mRecentEmojiList.size() - 1);
            }
        } else {
            mRecentEmojiList.remove(emojiName);
            mRecentEmojiList.add(0, emojiName);
        }

        // The row at index 1 is updated in place with the new ids and their full length as the
        // end. Rows 0 to 1 are then rebound, so the header visibility check at position 0 sees the
        // new row.
        EMOJI_RECENT = getRecentEmojiId();
        AdapterItem adapterRecentItemImg = mShowEmojiList.get(1);
        adapterRecentItemImg.setAdapterItemProperty(EMOJI_RECENT, 0, EMOJI_RECENT.length);
        notifyItemRangeChanged(0, 2);
    }

    /**
     * Reacts only to views whose tag is an Integer, which setImageView supplies, and only when a
     * listener is set.
     */
    @Override
    public void onClick(View v) {
        Object  tag = v.getTag();
        if ((mClickItemEmojiListener != null)
                && (tag != null) && (tag instanceof Integer)) {
            int resId = (Integer) tag;
            // Converts the drawable id back to the resource file name. Both the recent list and
            // the listener work with names rather than ids, and an id with no name is ignored.
            String emojiName = Utils.getResourcesFileNameById(mContext, resId);
            if (emojiName != null) {
                // The recent list is updated before the listener runs, so the listener sees the
                // tapped emoji already at the front.
                addRecentEmoji(emojiName);
                mClickItemEmojiListener.onClickItemEmoji(v, emojiName);
            }
        }
    }
}
