/*
 * Feeds MainActivity's pager: getItem takes the data string at a position from
 * InstaImages.imageThumbWorkerUrlsAdapter and wraps it in an ImageDetailFragment, which, when its
 * view is created, asks MainActivity's thumbnail worker to load that data into its ImageView. The
 * page count is frozen in the constructor while the data list lives elsewhere, so the two stay in
 * step only by building a new adapter when the list changes.
 */
package com.jalralin.instagramfit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.opensource.bitmaploader.ImageWorker;

/**
 * MainActivity's pages: page i shows picture i of InstaImages. The page count is fixed when the
 * adapter is built; MainActivity builds a new adapter whenever a picture is added.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    private final int mSize;

    public ImagePagerAdapter(FragmentManager fm, int size) {
        super(fm);
        mSize = size;
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public Fragment getItem(int position) {
        // The cast expects the worker adapter to hold strings; that string becomes the fragment's
        // only argument.
        return ImageDetailFragment.newInstance(
                (String) InstaImages.imageThumbWorkerUrlsAdapter.getItem(position));
    }

    /**
     * One page: the picture loaded through MainActivity's thumbnail worker. A click on it goes to
     * MainActivity.onClick (R.id.imageView), which opens the editor on the current page.
     */
    public static class ImageDetailFragment extends Fragment {
        private static final String TAG = "ImageDetailFragment";
        private static final String IMAGE_DATA_EXTRA = "image_data";

        public static ImageDetailFragment newInstance(String imageData) {
            ImageDetailFragment fragment = new ImageDetailFragment();
            // The data travels in the arguments Bundle rather than a field, so it is still there
            // when the system recreates the fragment.
            Bundle args = new Bundle();
            args.putString(IMAGE_DATA_EXTRA, imageData);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
            // The cast ties this fragment to MainActivity, which supplies both the click listener
            // and the thumbnail worker.
            MainActivity activity = (MainActivity) getActivity();
            imageView.setOnClickListener(activity);
            // ARGB_8888 and 0 degrees: the picture is loaded in full colour and not turned. Only
            // failures are acted on, and they only go to logcat under the tag ImageDetailFragment.
            activity.getThumbWorker().loadImage(getArguments().getString(IMAGE_DATA_EXTRA), imageView,
                    Bitmap.Config.ARGB_8888, 0, new ImageWorker.LoadListener() {
                        @Override
                        public void onStart(ImageView imageView, Object data) {
                        }

                        @Override
                        public void onSet(ImageView imageView, Bitmap bitmap) {
                        }

                        @Override
                        public void onProgressUpdate(Object data, long max, long progress) {
                        }

                        @Override
                        public void onLoaded(ImageView imageView, Bitmap bitmap) {
                        }

                        @Override
                        public void onError(Object data, Object errorCode) {
                            Log.e(TAG, "Error" + errorCode);
                        }

                        @Override
                        public void onCanceled(ImageView imageView, Object data) {
                        }
                    });
            return v;
        }
    }
}
