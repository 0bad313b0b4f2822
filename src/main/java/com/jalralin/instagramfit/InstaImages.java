/*
 * Keeps one process-wide list of image URLs and an ImageWorker adapter that reads items and size
 * directly from that list, so any change to the list shows up in the loader.
 */
package com.jalralin.instagramfit;

import com.opensource.bitmaploader.ImageWorker;

import java.util.ArrayList;

/**
 * @description: 图片数据
 */
public class InstaImages {
    
    public static ArrayList<String> imageUrls = new ArrayList<>();
    
    // image worker adapter
    public static final ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int index) {
            return imageUrls.get(index);
        }
        @Override
        public int getSize() {
            return imageUrls.size();
        }
    };
}
