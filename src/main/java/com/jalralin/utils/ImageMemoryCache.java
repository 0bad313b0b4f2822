/*
 * Two-tier bitmap cache. A byte-bounded LruCache holds strong references, and anything it drops is
 * demoted to an access-ordered map of at most eight soft references. Lookups check the strong tier
 * first, then move a live soft entry back into it. Every access to either tier synchronizes on
 * mLruCache.
 */
package com.jalralin.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图片的自动缓存
 * 
 */
public class ImageMemoryCache {
	private final LruCache<String, Bitmap> mLruCache;
	private final LinkedHashMap<String, SoftReference<Bitmap>> mSoftCache;
	private final int SOFT_CACHE_SIZE = 8;

	public ImageMemoryCache(int memoryClass) {
		// Treats memoryClass as megabytes and budgets a sixteenth of it in bytes; for example, 64
		// gives 4,194,304 bytes, compared against sizeOf's byte counts.
		int cacheSize = memoryClass * 1024 * 1024 / 16;
		mLruCache= new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value == null ? 0 : value.getRowBytes() * value.getHeight();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				if (oldValue != null) {
					// Fires on eviction, replacement, remove and evictAll, demoting the old bitmap
					// to the soft tier. Every call that gets here holds the mLruCache lock, which
					// also guards mSoftCache.
					mSoftCache.put(key, new SoftReference<Bitmap>(oldValue));
				}
			}
		};
		// Access order makes removeEldestEntry drop the least recently used soft entry once a
		// ninth is added.
		mSoftCache = new LinkedHashMap<String, SoftReference<Bitmap>>(SOFT_CACHE_SIZE, 0.75f, true) {
			private static final long serialVersionUID = 8132105774857661774L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
				return size() > SOFT_CACHE_SIZE;
			}
		};
	}

	public Bitmap getBitmapFromCache(String key) {

		Bitmap value;
		synchronized (mLruCache) {
			value = mLruCache.get(key);//从mLruCache中获取图片
			if (value != null) {//如果值不为空则将当前的值添加到mLruCache的头部。
				mLruCache.remove(key);
				mLruCache.put(key, value);
				return value;
			}
		}
		// A soft hit is moved back to the strong tier, and a reference already cleared by the
		// collector is dropped.
		synchronized (mLruCache) {
			SoftReference<Bitmap> bitmapReference = mSoftCache.get(key);//如果mLruCache中获取的图片为空，则从mSoftCache中获取图片
			if (bitmapReference != null) {
				value = bitmapReference.get();
				if (value != null) {
					mLruCache.put(key, value);//将mSoftCache中的缓存添加到mLruCache中，并将mSoftCache当前缓存移除。
					mSoftCache.remove(key);
					return value;
				} else {
					mSoftCache.remove(key);
				}
			}

		}
		return null;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		// Null bitmaps are skipped because LruCache.put throws on a null value.
		if (bitmap != null) {
			synchronized (mLruCache) {
				mLruCache.put(key, bitmap);
			}
		}
	}

	public void clearCache() {
		synchronized (mLruCache) {
			// evictAll must come first because it pushes every entry into mSoftCache through
			// entryRemoved; clearing the soft tier afterwards leaves both tiers empty.
			this.mLruCache.evictAll();
			this.mSoftCache.clear();
		}
	}
}
