/*
 * Keeps one process-wide manager that requests, caches and refreshes up to three Facebook Audience
 * Network native ads, plus one AdMob medium-rectangle view. Each slot index has its own loading
 * ad, loaded ad and refresh timer. A load moves an ad from the loading array to the loaded array,
 * downloads its icon and cover, and tells the registered listener once both images are in. Getters
 * record the slots they hand out so refreshShownFanNativeAds can re-request those slots 30 seconds
 * later through a timer that posts to the main thread.
 */
package com.jalralin.instagramfit.advertisement;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalralin.apputils.GoogleAnalyticsUtils;
import com.jalralin.instagramfit.data.Preferences;
import com.jalralin.utils.Utils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NativeAdManager {
    /**
     * Sole instance, built lazily by getAdManager and held for the life of the process.
     */
    private static NativeAdManager nativeAdMgr;
    private Context mContext;
    private static String activityName = "";
    private final static int MAX_NATIVE_AD_TO_DISPLAY = 3;
    protected final static String Tag = "NativeAdManager";
    protected final static int NATIVE_AD_REFRESH_INTERVAL = 1000 * 30;
    /**
     * Process-wide switch; while it is true initFanNativeAd requests nothing, so no slot loads or
     * refreshes.
     */
    private static boolean noNativeAd = false;

    /**
     * Indexed by slot, 0 to MAX_NATIVE_AD_TO_DISPLAY - 1; an entry is an ad that has loaded,
     * possibly still waiting for its images.
     */
    private FanNativeAd[] mLoadedNativeAdList = new FanNativeAd[MAX_NATIVE_AD_TO_DISPLAY];
    /**
     * Per-slot request in flight; a non-null entry blocks a new request for that slot until
     * FanNativeAd.REQUEST_TIMEOUT has passed since its request time.
     */
    private FanNativeAd[] mLoadingNativeAdList = new FanNativeAd[MAX_NATIVE_AD_TO_DISPLAY];
    private Timer[] mRefreshAdTimerList = new Timer[MAX_NATIVE_AD_TO_DISPLAY];
    /**
     * Bound to the main looper so timer-triggered reloads run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsShowingNativeAd = false;

    private FanNativeAdListener mFanNativeAdListener;
    private AdmobRectangleAdListener mAdmobRectangleAdListener;
    /**
     * Position in the list of icon-ready slots, not a slot number itself.
     */
    private int mNativeIndexForBanner = 0;
    /**
     * Slot indices handed out to callers; it can hold duplicates, which only reschedule the same
     * slot's timer again.
     */
    private List<Integer> mShownAdIndexList = new ArrayList<>();

    /**
     * Time of the last native request, compared against one hour in getAdManager.
     */
    private long mLastRefreshTime;
    protected AdView mAdmobMediumAdView;
    private boolean mIsAdmobMediumAdViewLoaded;

    private NativeAdManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Builds the manager on the first call and starts both ad kinds. Later calls only re-request
     * native ads when more than an hour (3,600,000 ms) has passed since the last request; the
     * absolute difference means a clock set backwards also triggers it. The stored context is the
     * application context from the first call, so later activities do not replace it.
     */
    public static NativeAdManager getAdManager(Context context) {
        if (nativeAdMgr == null) {
            nativeAdMgr = new NativeAdManager(context);
            nativeAdMgr.initFanNativeAds();
            nativeAdMgr.initAdmobMediumRectangleAd();

        } else {
            if (Math.abs(System.currentTimeMillis() - nativeAdMgr.mLastRefreshTime) > 1000 * 60 * 60) {
                nativeAdMgr.initFanNativeAds();
            }
        }
        activityName = context.getClass().getSimpleName();
        return nativeAdMgr;
    }

    // ------ Admob --------
    public boolean isAdmobRectangleAdAvailable() {
        return mIsAdmobMediumAdViewLoaded;
    }

    public AdView getAdmobRectangleAd() {
        return mAdmobMediumAdView;
    }

    /**
     * Creates and loads the rectangle view once; a call with a view already present does nothing.
     * Returns false only when Utils.isNoAdmob() is true, and true even if creating the view threw.
     */
    public boolean initAdmobMediumRectangleAd() {
        if (Utils.isNoAdmob()) {
            return false;
        }

        try {
            if (mAdmobMediumAdView == null) {
                mAdmobMediumAdView = new AdView(mContext);
                mAdmobMediumAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                mAdmobMediumAdView.setAdUnitId("YOUR_ADMOB_MEDIUM_RECTANGLE_AD_UNIT_ID");
                mAdmobMediumAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        GoogleAnalyticsUtils.sendEvent(mContext, "Admob", "LoadMediumRectangleAd", "Failed", 0L);
                        if (mAdmobRectangleAdListener != null) {
                            mAdmobRectangleAdListener.onAdFailedToLoad(mAdmobMediumAdView, errorCode);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mIsAdmobMediumAdViewLoaded = true;
                        // Only an attached view is made visible; a detached one keeps its
                        // visibility until a caller adds it.
                        if (mAdmobMediumAdView.getParent() != null) {
                            mAdmobMediumAdView.setVisibility(View.VISIBLE);
                        }
                        if (mAdmobRectangleAdListener != null) {
                            mAdmobRectangleAdListener.onAdLoaded(mAdmobMediumAdView);
                        }
                    }
                });
                mAdmobMediumAdView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    // ------ FAN --------
    public boolean initFanNativeAds() {
        // Requests slots in order and stops at the first refusal: if slot 0 still has a request
        // pending, slots 1 and 2 are not requested on this pass.
        for (int i = 0; i < MAX_NATIVE_AD_TO_DISPLAY; i++) {
            if (!initFanNativeAd(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts filled loaded slots, including ads whose images have not finished downloading.
     */
    public int getAvailableNativeAdNumber() {
        int num = 0;
        for (int i = 0; i < MAX_NATIVE_AD_TO_DISPLAY; i++) {
            if (mLoadedNativeAdList[i] != null) {
                num += 1;
            }
        }
        return num;
    }

    /**
     * Collects the slots whose icon is ready, then steps one position further on each call before
     * wrapping. With icons ready in slots 0 and 2 and the counter at 0, the first call moves to
     * position 1 and returns slot 2, and the next call wraps to 0 and returns slot 0. Returns null
     * when no icon is ready, without moving the counter.
     */
    public FanNativeAd getLoadedNativeAdForBanner() {
        FanNativeAd nativeAd = null;
        List<Integer> availableNativeAdIndexList = new ArrayList<>();
        for (int i = 0; i < MAX_NATIVE_AD_TO_DISPLAY; i++) {
            if (mLoadedNativeAdList[i] != null && mLoadedNativeAdList[i].isIconImageAvailable()) {
                availableNativeAdIndexList.add(i);
            }
        }

        // Rotate through the ads whose icon is available
        if (availableNativeAdIndexList.size() > 0) {
            mNativeIndexForBanner++;
            if (mNativeIndexForBanner >= availableNativeAdIndexList.size()) {
                mNativeIndexForBanner = 0;
            }
            // The returned slot is remembered so refreshShownFanNativeAds will refresh it.
            mShownAdIndexList.add(availableNativeAdIndexList.get(mNativeIndexForBanner));

            nativeAd = mLoadedNativeAdList[availableNativeAdIndexList.get(mNativeIndexForBanner)];
        }

        return nativeAd;
    }

    /**
     * Hands out the live array itself, nulls included, and marks every slot as shown so all of
     * them are refreshed later.
     */
    public FanNativeAd[] getLoadedNativeAds() {
        for (int i = 0; i < mLoadedNativeAdList.length; i++) {
            mShownAdIndexList.add(i);
        }
        return mLoadedNativeAdList;
    }

    /**
     * Schedules a reload 30 seconds out for each shown slot that has a loaded ad; empty slots are
     * skipped. Always returns true.
     */
    public boolean refreshShownFanNativeAds() {
        for (int index : mShownAdIndexList) {
            if (mLoadedNativeAdList[index] != null) {

                if (mRefreshAdTimerList[index] != null) {
                    mRefreshAdTimerList[index].cancel();
                    mRefreshAdTimerList[index] = null;
                }

                refreshNativeAdWithDelay(NATIVE_AD_REFRESH_INTERVAL, index);
            }
        }
        return true;
    }

    /**
     * Cancels every timer first so no pending reload recreates an ad, then destroys both loaded
     * and loading ads and empties their slots.
     */
    public void destroyAds() {
        for (int i = 0; i < mRefreshAdTimerList.length; i++) {
            if (mRefreshAdTimerList[i] != null) {
                mRefreshAdTimerList[i].cancel();
                mRefreshAdTimerList[i] = null;
            }
        }

        for (int i = 0; i < mLoadedNativeAdList.length; i++) {
            if (mLoadedNativeAdList[i] != null) {
                mLoadedNativeAdList[i].destroy();
                mLoadedNativeAdList[i].setAdListener(null);
                mLoadedNativeAdList[i] = null;
            }
        }

        for (int i = 0; i < mLoadingNativeAdList.length; i++) {
            if (mLoadingNativeAdList[i] != null) {
                mLoadingNativeAdList[i].destroy();
                mLoadingNativeAdList[i].setAdListener(null);
                mLoadingNativeAdList[i] = null;
            }
        }
    }

    /**
     * Unlike destroyAds, this keeps the ads in their slots and the timers running. It only
     * unregisters views and drops listeners, so later loads notify no one, and with no native
     * listener the image callbacks return before moving ads into the loaded list.
     */
    public void releaseResource() {
        for (int i = 0; i < mLoadedNativeAdList.length; i++) {
            if (mLoadedNativeAdList[i] != null) {
                mLoadedNativeAdList[i].unregisterView();
                mLoadedNativeAdList[i].setAdListener(null);
            }
        }
        mFanNativeAdListener = null;
        mAdmobRectangleAdListener = null;
    }

    /**
     * Starts a request for one slot and returns true. It returns false without requesting when
     * native ads are switched off, when the Preferences check fails, or when the slot still has a
     * request younger than the timeout. A request older than the timeout is destroyed and
     * replaced.
     */
    boolean initFanNativeAd(final int index) {
        if (noNativeAd) {
            return false;
        }

        if (!Preferences.isFacebookInstalled(mContext)) {
            return false;
        }
        if (mLoadingNativeAdList[index] != null) {
            if (System.currentTimeMillis() - mLoadingNativeAdList[index].getRequestTime() > FanNativeAd.REQUEST_TIMEOUT) {
                mLoadingNativeAdList[index].destroy();
                mLoadingNativeAdList[index].setAdListener(null);
                mLoadingNativeAdList[index] = null;
            } else {
                return false;
            }
        }

        String placementId = FanAdUtils.getNativeID();
        FanNativeAd nativeAd = new FanNativeAd(mContext, placementId);
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Clears the failed request and retries the slot after 30 seconds, so failures
                // keep retrying every 30 seconds until a request succeeds or initFanNativeAd
                // refuses.
                if (mLoadingNativeAdList[index] != null) {
                    mLoadingNativeAdList[index].setAdListener(null);
                    mLoadingNativeAdList[index].destroy();
                    mLoadingNativeAdList[index] = null;
                }
                refreshNativeAdWithDelay(NATIVE_AD_REFRESH_INTERVAL, index);
                if (mFanNativeAdListener != null) {
                    mFanNativeAdListener.onError(ad, error);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                FanNativeAd nativeAd = (FanNativeAd) ad;
                nativeAd.cancelTimeoutRunnable();

                // An empty slot takes the ad at once; a filled slot keeps its old ad until both
                // images of the new one arrive in AdImageDownloadCallBack.
                if (mLoadedNativeAdList[index] == null) {
                    moveNativeAdToLoadedList(nativeAd, index);
                }

                // Icon and cover download separately. Each callback stores its own bytes, and
                // whichever finishes second can trigger the listener.
                new AdImageDownloadTask(new AdImageDownloadCallBack(nativeAd, index, true)).execute(new String[] {
                        nativeAd.getAdIcon().getUrl()
                });
                new AdImageDownloadTask(new AdImageDownloadCallBack(nativeAd, index, false)).execute(new String[] {
                        nativeAd.getAdCoverImage().getUrl()
                });
                if (mIsShowingNativeAd) {
                    if (mFanNativeAdListener != null) {
                        // Auto refresh applies only while ads are marked as showing, a listener is
                        // set and this slot was handed out.
                        if (mShownAdIndexList.contains(index)) { // auto refresh
                            refreshNativeAdWithDelay(NATIVE_AD_REFRESH_INTERVAL, index);
                        }
                    }
                }

                // Any native load removes the AdMob rectangle from its parent and destroys it, so
                // isAdmobRectangleAdAvailable turns false. The rectangle is only rebuilt by a
                // later initAdmobMediumRectangleAd call.
                if (mAdmobMediumAdView != null) {
                    ViewGroup parent = (ViewGroup) mAdmobMediumAdView.getParent();
                    if (parent != null) {
                        parent.removeView(mAdmobMediumAdView);
                    }
                    mAdmobMediumAdView.setAdListener(null);
                    mAdmobMediumAdView.destroy();
                    mAdmobMediumAdView = null;
                    mIsAdmobMediumAdViewLoaded = false;
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (mFanNativeAdListener != null) {
                    mFanNativeAdListener.onAdClicked(ad);
                }
            }
        });

        nativeAd.loadAd();
        // The request time is what the timeout check above compares against; mLastRefreshTime
        // feeds the hourly check in getAdManager.
        nativeAd.setRequestTime(System.currentTimeMillis());
        mLoadingNativeAdList[index] = nativeAd;
        mLastRefreshTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Receives one image download for one ad and slot; isIcon chooses whether the bytes go to the
     * icon or the cover.
     */
    private class AdImageDownloadCallBack implements AdImageDownloadTask.Callback {

        private FanNativeAd nativeAd;
        private boolean isIcon;
        private int adIndex;

        public AdImageDownloadCallBack(FanNativeAd nativeAd, int adIndex, boolean isIcon) {
            this.nativeAd = nativeAd;
            this.isIcon = isIcon;
            this.adIndex = adIndex;
        }

        @Override
        public void onDownloadFinished(byte[] data) {
            // A failed download still stores an array of FanNativeAd.INVALID_IMAGE_DATA_LENGTH
            // bytes instead of null.
            if (data == null) {
                data = new byte[FanNativeAd.INVALID_IMAGE_DATA_LENGTH];
            }

            if (isIcon) {
                nativeAd.setIconImageData(data);
            } else {
                nativeAd.setCoverImageData(data);
            }

            if (mFanNativeAdListener == null) {
                return;
            }

            // Only when both images are available is the ad moved into its slot and reported,
            // replacing any older ad there.
            if (nativeAd.isIconImageAvailable() && nativeAd.isCoverImageAvailable()) {
                moveNativeAdToLoadedList(nativeAd, adIndex);
                mFanNativeAdListener.onAdLoaded(nativeAd, adIndex);
            }
        }
    }

    /**
     * Destroys a different ad already in the slot but keeps the same instance. It then clears the
     * slot's loading entry, whatever that entry holds.
     */
    private void moveNativeAdToLoadedList(NativeAd nativeAd, int index) {
        if (mLoadedNativeAdList[index] != null && mLoadedNativeAdList[index] != nativeAd) {
            mLoadedNativeAdList[index].setAdListener(null);
            mLoadedNativeAdList[index].destroy();
            mLoadedNativeAdList[index] = null;
        }
        mLoadedNativeAdList[index] = (FanNativeAd) nativeAd;
        mLoadingNativeAdList[index] = null;
    }

    /**
     * Keeps at most one timer per slot by cancelling the previous one. The single-shot Timer fires
     * on its own thread and posts the reload to the main-thread handler.
     */
    private void refreshNativeAdWithDelay(long delayTime, final int index) {
        if (mRefreshAdTimerList[index] != null) {
            mRefreshAdTimerList[index].cancel();
            mRefreshAdTimerList[index] = null;
        }

        mRefreshAdTimerList[index] = new Timer();
        mRefreshAdTimerList[index].schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initFanNativeAd(index);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, delayTime);
    }

    public boolean isShowingNativeAd() {
        return mIsShowingNativeAd;
    }

    /**
     * Turning showing off forgets which slots were handed out, so refreshShownFanNativeAds and the
     * auto refresh in onAdLoaded skip them until the getters record them again.
     */
    public void setIsShownNativeAd(boolean isShowingNativeAd) {
        mIsShowingNativeAd = isShowingNativeAd;
        if (!mIsShowingNativeAd) {
            mShownAdIndexList.clear();
        }
    }

    public FanNativeAdListener getFanNativeAdListener() {
        return mFanNativeAdListener;
    }

    public void setFanNativeAdListener(Activity act, FanNativeAdListener mFanNativeAdListener) {
        this.mFanNativeAdListener = mFanNativeAdListener;
    }

    public AdmobRectangleAdListener getAdmobRectangleAdListener() {
        return mAdmobRectangleAdListener;
    }

    public void setAdmobRectangleAdListener(AdmobRectangleAdListener admobRectangleAdListener) {
        this.mAdmobRectangleAdListener = admobRectangleAdListener;
    }

    public static boolean isNoNativeAd() {
        return noNativeAd;
    }

    public static void setNoNativeAd(boolean noNativeAd) {
        NativeAdManager.noNativeAd = noNativeAd;
    }

    /**
     * Callbacks for native ads; onAdLoaded carries the slot index and fires only after both images
     * are present.
     */
    public interface FanNativeAdListener {
        void onError(Ad ad, AdError error);

        void onAdLoaded(Ad ad, int index);

        void onAdClicked(Ad ad);
    }

    public interface AdmobRectangleAdListener {
        void onAdFailedToLoad(AdView adView, int errorCode);

        void onAdLoaded(AdView adView);
    }
}
