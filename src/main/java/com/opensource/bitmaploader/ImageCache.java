/*
 * Wraps an LruCache whose capacity and entry sizes are both counted in kilobytes, taking its
 * capacity from ImageCacheParams, which ignores its disk arguments.
 */
package com.opensource.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

/**
 * Memory cache of decoded pictures, keyed by the data they were loaded from.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    public ImageCache(Context context, ImageCacheParams cacheParams) {
        // Sizes are counted in kilobytes.
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 1000 x 750 ARGB_8888 bitmap has 4000 row bytes, so it counts 4000 * 750 / 1024
                // = 2929 KB; anything under 1 KB still counts as 1.
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // A hit also marks the entry as most recently used.
        return mMemoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        // Adding may evict least recently used entries until the total fits; an entry bigger than
        // the whole cache is not kept.
        mMemoryCache.put(key, bitmap);
    }

    /**
     * Settings of an ImageCache. Only the memory cache is implemented: the disk cache folder and
     * name are accepted for the callers, which all set diskCacheEnabled to false.
     */
    public static class ImageCacheParams {
        /** Memory cache size in kilobytes; 5 MB until setMemCacheSizePercent is called. */
        public int memCacheSize = 5 * 1024;
        /** Not implemented: there is no disk cache. */
        public boolean diskCacheEnabled;

        /**
         * Both arguments are ignored.
         */
        public ImageCacheParams(File diskCacheDir, String uniqueName) {
        }

        /**
         * Sets the memory cache to the given share of the memory the app may use, as given by
         * Runtime.maxMemory. For example 0.4 of 256 MB is 104858 KB.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
