/*
 * Runs picture loads for ImageViews: loadImage records the load for its view, decodes on
 * AsyncTask's thread pool through getImageBitmap, which tries the ImageCache before the subclass's
 * processBitmap, and posts the result to the main looper. A later load for the same view marks the
 * earlier one cancelled, so only the newest result is set on the view. setImageCache must be
 * called before loading for results to be cached; the adapter is only stored for callers to read
 * back.
 */
package com.opensource.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads pictures into ImageViews off the UI thread, through a memory cache. Subclasses say how a
 * picture is made from its data in processBitmap.
 */
public abstract class ImageWorker {

    protected final Context mContext;
    private ImageCache mImageCache;
    private ImageWorkerAdapter mImageWorkerAdapter;
    /**
     * Bound to the main looper whichever thread builds the worker, so results always reach the UI
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The latest load of each ImageView; touched on the UI thread only. */
    private final Map<ImageView, LoadTask> mPendingLoads = new WeakHashMap<ImageView, LoadTask>();

    protected ImageWorker(Context context) {
        mContext = context;
    }

    /** The list of data a pager or list shows through this worker. */
    public static abstract class ImageWorkerAdapter {
        public abstract Object getItem(int index);

        public abstract int getSize();
    }

    /** Told about a load; every method is called on the UI thread except onStart, which runs on
     * the thread that called loadImage. */
    public interface LoadListener {
        void onStart(ImageView imageView, Object data);

        void onSet(ImageView imageView, Bitmap bitmap);

        void onProgressUpdate(Object data, long max, long progress);

        /** The bitmap is null when the picture could not be loaded. */
        void onLoaded(ImageView imageView, Bitmap bitmap);

        void onError(Object data, Object errorCode);

        /** A newer load for the same ImageView replaced this one; nothing was set. */
        void onCanceled(ImageView imageView, Object data);
    }

    public void setAdapter(ImageWorkerAdapter adapter) {
        mImageWorkerAdapter = adapter;
    }

    public ImageWorkerAdapter getAdapter() {
        return mImageWorkerAdapter;
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    /**
     * Loads the picture for data in the background (from the memory cache, else decoded at this
     * worker's size), rotates it by degrees (0 for none), then on the UI thread sets it on the
     * ImageView and tells the listener: onSet and onLoaded, or onLoaded with null and onError
     * when it cannot be decoded. Call on the UI thread.
     */
    public void loadImage(final Object data, final ImageView imageView, final Bitmap.Config config,
            final int degrees, final LoadListener listener) {
        final LoadTask task = new LoadTask();
        // put returns the load this view still had pending, if any; marking it cancelled sends its
        // result to onCanceled instead of the view.
        LoadTask previous = mPendingLoads.put(imageView, task);
        if (previous != null) {
            previous.cancelled = true;
        }
        listener.onStart(imageView, data);

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // A load cancelled before a pool thread picks it up skips decoding altogether.
                if (!task.cancelled) {
                    // Rotation comes after the cache lookup, so the cache holds the picture not
                    // yet turned by degrees.
                    bitmap = RotateUtils.RotateFromDegrees(
                            getImageBitmap(String.valueOf(data), config), degrees);
                }
                final Bitmap result = bitmap;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again here because a newer load may have replaced this one while
                        // it was decoding.
                        if (task.cancelled) {
                            listener.onCanceled(imageView, data);
                            return;
                        }
                        // Only the current load reaches this line, so it removes its own entry; a
                        // cancelled load must leave the entry alone, since it now belongs to the
                        // newer task.
                        mPendingLoads.remove(imageView);
                        if (result != null) {
                            imageView.setImageBitmap(result);
                            // onSet and then onLoaded, both after the bitmap is on the view.
                            listener.onSet(imageView, result);
                            listener.onLoaded(imageView, result);
                        } else {
                            listener.onLoaded(imageView, null);
                            listener.onError(data, "Cannot decode image: " + data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the picture for data from the memory cache, or decodes it and caches it. Null when
     * it cannot be decoded. Blocks, so call it off the UI thread.
     */
    public Bitmap getImageBitmap(String data, Bitmap.Config config) {
        Bitmap bitmap = null;
        // Without a cache every call decodes anew.
        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(data);
        }
        if (bitmap == null) {
            bitmap = processBitmap(data, config);
            if (bitmap != null && mImageCache != null) {
                // Only successful decodes are cached, so a picture that failed is tried again on
                // the next call.
                mImageCache.addBitmapToCache(data, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Makes the picture for data, or returns null when it cannot. Runs on a background thread.
     */
    protected abstract Bitmap processBitmap(Object data, Bitmap.Config config);

    private static class LoadTask {
        /**
         * Written on the UI thread and read on pool threads; volatile makes the write visible
         * there.
         */
        volatile boolean cancelled;
    }
}
