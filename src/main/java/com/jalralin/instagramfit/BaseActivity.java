/*
 * Places ads in two slots, a bottom banner and a horizontally scrolling native/rectangle strip,
 * and shows a rate prompt. onCreate takes the shared NativeAdManager, and subclasses then call
 * initBannerAd and initRectangleAd to look up the slot layouts. The banner prefers a pooled native
 * ad, then a Facebook banner, and falls back to an AdMob banner when Facebook fails or is not
 * usable; the strip shows pooled native ads through showLoadedNativeAd, or the AdMob rectangle
 * when the pool is empty. Lifecycle callbacks refill an empty banner on resume, clear slots on
 * pause and destroy banner views on destroy, while swipes on the strip step its scroll offset
 * between fixed bounds.
 */
package com.jalralin.instagramfit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.instagramfit.advertisement.FanAdView;
import com.jalralin.instagramfit.advertisement.FanNativeAd;
import com.jalralin.instagramfit.advertisement.NativeAdManager;
import com.jalralin.instagramfit.data.Preferences;
import com.jalralin.utils.Utils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public abstract class BaseActivity extends FragmentActivity {
	
    protected static final String Tag = "BaseActivity";
    
	/**
	 * Turns a horizontal swipe on the ad strip into one scroll step. It returns false so the
	 * scroll view still receives and handles every touch itself.
	 */
	class ScrollViewSlideListener implements View.OnTouchListener {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	final float nEventX = event.getX();
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	mEventDownX = nEventX;
	        	Log.e("test", "mEventDownX:" + mEventDownX);
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	// The first move of each gesture overwrites the down position, so the distance is
	        	// measured from where movement began; the flag is re-armed only on an up.
	        	if(mIsFirstMove) {
	        		mEventDownX = nEventX;
	        		mIsFirstMove = false;
	        	}
	            break;
	        case MotionEvent.ACTION_UP:
	        	mEventUpX = nEventX;
	        	// If the recorded down x is exactly 0, which includes the case where no down or
	        	// move was ever seen, the up is ignored and the scroll position stays as it is.
	        	if(mEventDownX != 0f) {
		        	mIsFirstMove = true;
		        	// Example with a 50px threshold: down at 300 and up at 200 gives 100 > 50, so
		        	// SLIDE_LEFT. A swipe within the threshold keeps the previous direction, and
		        	// the strip still moves one step in that direction.
		        	if(mEventDownX - mEventUpX > BaseActivity.this.getResources().getDimensionPixelSize(
		        			R.dimen.slide_move_inteval)) {
		        		mDirection = SlideDirection.SLIDE_LEFT;
		        	}
		        	if(mEventUpX - mEventDownX > BaseActivity.this.getResources().getDimensionPixelSize(
		        			R.dimen.slide_move_inteval)) {
		        		mDirection = SlideDirection.SLIDE_RIGHT;
		        	}
		        	BaseActivity.this.scrollViewSmoothTo(getHorizontalScrollOffset());
	        	}
	            break;
	        default:
	            break;
	        }
	        return false;
	    }
	}
    
   /**
    * 广告滑动方向
    */
    enum SlideDirection {
    	SLIDE_LEFT, SLIDE_RIGHT;
    }
	
	/**
	 * Moves mCurrentScrollX by one scroll_x_increment and clamps it to [scroll_min_x,
	 * scroll_max_x], so every call changes state. Any direction other than SLIDE_LEFT, including
	 * null before the first swipe, steps backwards. Example: increment 300, max 600, current 400,
	 * left gives 700, which is clamped to 600.
	 */
	public int getHorizontalScrollOffset() {
		int nScrollX = 0;
    	if(mDirection == SlideDirection.SLIDE_LEFT) {
    		mCurrentScrollX += BaseActivity.this.getResources().getDimensionPixelSize(R.dimen.scroll_x_increment);
    		if(mCurrentScrollX >= BaseActivity.this.getResources().getDimensionPixelSize(R.dimen.scroll_max_x)) {
    			mCurrentScrollX = BaseActivity.this.getResources().getDimensionPixelSize(R.dimen.scroll_max_x);
    		}
    		nScrollX = mCurrentScrollX;
    	} else {
    		mCurrentScrollX -= BaseActivity.this.getResources().getDimensionPixelSize(R.dimen.scroll_x_increment);
    		if(mCurrentScrollX <= BaseActivity.this.getResources().getDimensionPixelSize(R.dimen.scroll_min_x)) {
    			mCurrentScrollX = BaseActivity.this.getResources().getDimensionPixelSize(R.dimen.scroll_min_x);
    		}
    		nScrollX = mCurrentScrollX;
    	}
    	
    	return nScrollX;
    }
	
	/**
	 * Posts the scroll to the view's message queue, so it runs after the current touch dispatch
	 * returns instead of inside it.
	 */
	public void scrollViewSmoothTo(final int scrollX) {
    	mHScrollView.post(new Runnable() {
			@Override
			public void run() {
				mHScrollView.smoothScrollTo(scrollX, 0);
			}
		});
    }
	
	/**
	 * The right padding is screen width minus show_native_ad_width minus 16dp. Example: 1080px
	 * screen, 900px ad, 16dp = 48px gives 132px. The value goes negative if the ad plus the inset
	 * is wider than the screen.
	 */
	public void adjustFanNativeAdLayout() {
		int nWidth = getDisplayScreenWidth();
		int nPaddingLeftRight = Utils.convertDpTopx(BaseActivity.this, 16);
		int nMaxPadding = nWidth - BaseActivity.this.getResources().getDimensionPixelSize(
				R.dimen.show_native_ad_width) - nPaddingLeftRight;		
		mAdsViewLayout.setPadding(nPaddingLeftRight, 0, nMaxPadding, 0);
	}
	
	public int getDisplayScreenWidth() {
		return BaseActivity.this.getResources().getDisplayMetrics().widthPixels;
	}
	
	public int getDisplayScreenHeight() {
		return BaseActivity.this.getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Sets the size of mNativeAdDisplayViewList.
	 */
	private static final int MAX_NATIVE_AD_TO_DISPLAY = 3;
	/**
	 * When true, initRectangleAd and initBannerAd return without looking up any views, so every
	 * slot field stays null. Nothing in this class sets it.
	 */
	protected boolean mIsLoadXmlError = false;
    // 管理原生广告预加载和显示的类
	protected NativeAdManager mNativeAdManager;
	protected Dialog mRateDialog;
	protected boolean mNeedToSendLog = true;
	protected LinearLayout mAdsViewLayout;
	protected HorizontalScrollView mHScrollView;
	protected View[] mNativeAdDisplayViewList = new View[MAX_NATIVE_AD_TO_DISPLAY];
	/**
	 * Inflated on the first native banner and then rebound for each later native banner ad.
	 */
	protected View mNativeBannerAdView = null;
	/**
	 * mDisplayViewIndex is never read or written by this class.
	 */
	protected int mDisplayViewIndex = 0;
	protected boolean mIsUsingAdmobRectangleAd = false;
	/**
	 * When true, onPause leaves the native strip and the manager's resources in place.
	 */
	protected boolean mIsJumping2ResultPage = false;
	private boolean mIsFirstMove = true;
    private float mEventDownX;
    private float mEventUpX;
    private int mCurrentScrollX = 0;
    private BaseActivity.SlideDirection mDirection;
    
    /**
     * showRectangleAd and the manager's load listener call this with each pooled ad and its pool
     * index. It draws nothing here, so subclasses override it to fill the strip.
     */
    public void showLoadedNativeAd(NativeAd loadedNativeAd, int displayIndex) {
    }
    
    /**
     * The ad reaches setFacebookNativeViewContext, which casts it to FanNativeAd when a cover or
     * icon is present.
     */
    public void showLoadedNativeBannerAd(NativeAd loadedNativeAd) {
    	
    	if (mNativeBannerAdView != null) {
    		setFacebookNativeViewContext(0, loadedNativeAd, mNativeBannerAdView);
    		mNativeBannerAdView.setVisibility(View.VISIBLE);
    		fillInBannerAd(mNativeBannerAdView);
        } else {
	    	final LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);
	        // attachToRoot is false: mAdsViewLayout only supplies layout params, and
	        // fillInBannerAd later adds the view to the banner slot and replaces those params.
	        mNativeBannerAdView = inflater.inflate(R.layout.fan_native_banner_ad_layout, mAdsViewLayout, false);
	        if ((mNativeBannerAdView != null) && (mBannerAdLayout != null)) {
	        	setFacebookNativeViewContext(0, loadedNativeAd, mNativeBannerAdView);
	        	mNativeBannerAdView.setVisibility(View.VISIBLE);
	        	fillInBannerAd(mNativeBannerAdView);
	        }
        }
    }
    
    /**
     * Example: a count of 2 returns false; a count of 3 with no rating yet shows the dialog and
     * returns true.
     */
    protected boolean showRateDialogIfNeeded() {
    	int nUsageCount = Preferences.getSharedCount(BaseActivity.this);
    	final boolean hasRated = Preferences.isRated(BaseActivity.this);
    	boolean showFlag = false;
    	if(nUsageCount >= 3 && !hasRated) {
    		this.showRateDialog();
    		showFlag = true;
    	}
    	
    	return showFlag;
    }
    
    /**
     * Builds the dialog once and later only re-shows it. OK opens the store page and marks the app
     * rated; skip marks it rated without opening the store; later and cancel reset the shared
     * count to 0, so the prompt returns only after the count climbs back to 3.
     */
    protected void showRateDialog() {
		if(mRateDialog != null) {
			if(false == mRateDialog.isShowing()) {
				mRateDialog.show();
			}
			return;
		}
    	mRateDialog = new Dialog(BaseActivity.this);
	    mRateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mRateDialog.setContentView(R.layout.rate_dialog);
	    mRateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    mRateDialog.show();
	    mRateDialog.findViewById(R.id.btn_rate_OK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.gotoAppInPlayStore(BaseActivity.this, BaseActivity.this.getPackageName());
				Preferences.setIsRated(BaseActivity.this, true);
				mRateDialog.dismiss();
			}
		});
	    mRateDialog.findViewById(R.id.btn_rate_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.setIsRated(BaseActivity.this, true);
				mRateDialog.dismiss();
			}
		});
	    mRateDialog.findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.setSharedCount(BaseActivity.this, 0);
				mRateDialog.dismiss();
			}
		});
	    mRateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				Preferences.setSharedCount(BaseActivity.this, 0);
			}
		});
    }
    
    /**
     * Marks the page as showing native ads, then fills the strip from the pool, or with the AdMob
     * rectangle when the pool is empty. It registers a listener that redraws the strip as new
     * native ads load, then asks the manager to refresh. Any exception is printed and swallowed.
     */
    public void showRectangleAd() {
    	try {
	    	if(mNativeAdManager == null) {
	    		return;
	    	}
	    	// 标记当前页面正在展示原生广告
    		mNativeAdManager.setIsShownNativeAd(true);
	    	AdView admobMediumAdView = mNativeAdManager.getAdmobRectangleAd();
	    	// 当rectangle广告所展广告库中广告数目小于等于0的时候，使用Admob的矩形广告进行显示，否则采用FB的native广告区显示
	        if(mNativeAdManager.getAvailableNativeAdNumber() <= 0 ) {
	        	if(admobMediumAdView != null) {
	        		// 显示admob矩形广告，并判断admob矩形广告是否可用，可用的话，让其显示，否则隐藏
		        	showAdmobRectangleAd(admobMediumAdView);
		        	if(mNativeAdManager.isAdmobRectangleAdAvailable()) {
		        		admobMediumAdView.setVisibility(View.VISIBLE);
		        	} else {
		        		admobMediumAdView.setVisibility(View.GONE);
		        	}
	        	}
	        	//这里是要把展示Native广告的位置清空，因为这个时候是要用Admob矩形广告来填充
	        	removeFanNativeAdView();
	        	// These empty callbacks replace any earlier AdMob rectangle listener, so the
	        	// rectangle no longer reacts to its own loads.
	        	mNativeAdManager.setAdmobRectangleAdListener(new NativeAdManager.AdmobRectangleAdListener() {
					@Override
					public void onAdLoaded(AdView loadedAdmobAd) {
					}
					@Override
					public void onAdFailedToLoad(AdView failedAdmobAd, int errorCode) {
					}
				});
	        } else {  // 否则先清空rectangle展示区，然后从广告库中取出native广告并逐个展示
	        	if(mRectangleAdLayout != null) {
	        		mRectangleAdLayout.removeAllViews();
	        	}
	        	NativeAd[] nativeAdList = mNativeAdManager.getLoadedNativeAds();
	        	removeFanNativeAdView();
	        	if(nativeAdList != null) {
		        	for(int index = 0; index < nativeAdList.length; index ++) {
		        		if(nativeAdList[index] != null) {
		        			// showLoadedNativeAd函数是展示native广告的函数
		        			showLoadedNativeAd(nativeAdList[index], index);
		        		}
		        	}
	        	}
	        }
	    	// Always true at this point, because a null manager already returned above.
	    	if(mNativeAdManager != null) {
    			mNativeAdManager.setFanNativeAdListener(BaseActivity.this, new NativeAdManager.FanNativeAdListener() {
					@Override
					public void onError(Ad ad, AdError adError) {
						
					}
					@Override
					public void onAdLoaded(Ad loadedAd, int loadedIndex) {
						// FB的native广告加载完成后，取消Admob矩形广告监听，并用native广告替换rectangle展示区
		        		mNativeAdManager.setAdmobRectangleAdListener(null);
		        		if(mRectangleAdLayout != null) {
		        			mRectangleAdLayout.removeAllViews();
		        		}
						showLoadedNativeAd((NativeAd)loadedAd, loadedIndex);
					}
					@Override
					public void onAdClicked(Ad arg0) {
					}
				});
		        // 启动facebook广告库管理，开始在后台加载广告
		    	mNativeAdManager.refreshShownFanNativeAds();
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * A view can have only one parent, so the ad is detached first. This clears all children of
     * the old parent, not only the ad. If mRectangleAdLayout is null, the failing addView is
     * caught.
     */
    private void showAdmobRectangleAd(AdView adView) {
    	if(mRectangleAdLayout != null) {
    		mRectangleAdLayout.removeAllViews();
    	}
    	if(adView != null) {
    		ViewGroup viewGroup = (ViewGroup)adView.getParent();
    		if(viewGroup != null) {
    			viewGroup.removeAllViews();
    		}
    		try {
	            mRectangleAdLayout.addView(adView);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Needs mBannerAdLayout from initBannerAd and returns silently without it. It shows a pooled
     * native banner if there is one, otherwise requests a Facebook banner. The listener then
     * replaces whichever banner is up with each newly loaded native ad.
     */
    public void showBannerAd() {
    	if(mBannerAdLayout == null) {
    		return;
    	}
    	try {
	    	if(mNativeAdManager == null) {
	    		return;
	    	}
	    	// 标记当前页面正在展示原生广告
    		mNativeAdManager.setIsShownNativeAd(true);
    		// 清空banner广告位
			mBannerAdLayout.removeAllViews();
	    	FanNativeAd loadedNativeAd = mNativeAdManager.getLoadedNativeAdForBanner();
	    	if(loadedNativeAd == null) {
	    		// 广告库中没有可用的native广告时，请求Facebook banner广告
	    		initFbBannerAd();
	    	} else {
	    		// 如果 FacebookNativeAdBanner 广告库中有广告可以展示，那么这里进入具体的展示代码部分
	    		showLoadedNativeBannerAd(loadedNativeAd);
	    	}
	    	if(mNativeAdManager != null) {
    			mNativeAdManager.setFanNativeAdListener(BaseActivity.this, new NativeAdManager.FanNativeAdListener() {
					@Override
					public void onError(Ad ad, AdError adError) {
						
					}
					@Override
					public void onAdLoaded(Ad loadedAd, int loadedIndex) {
						// 后台加载到新的native广告后，销毁当前的banner广告并展示新广告
		        		mBannerAdLayout.removeAllViews();
		        		// Both network banners are destroyed and their fields nulled, so a later
		        		// initFbBannerAd or initAdmobBannerAd creates fresh views instead of
		        		// re-adding these.
		        		destroyFanBannerAd(mFBBannerAdView);
		        		mFBBannerAdView = null;
		        		destroyAdmobAd(mAdmobBannerAdView);
		        		mAdmobBannerAdView = null;
						showLoadedNativeBannerAd((NativeAd)loadedAd);
					}
					@Override
					public void onAdClicked(Ad arg0) {
					}
				});
		    	// 启动facebook广告库管理，开始在后台加载广告
		    	mNativeAdManager.refreshShownFanNativeAds();
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private String getFanBannerId() {
    	String strAdsId = "YOUR_FAN_BANNER_PLACEMENT_ID";
		return strAdsId;
    }
    
    private String getAdmobBannerId() {
    	String strAdMobId = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
    	return strAdMobId;
    }
    
    protected LinearLayout mRectangleAdLayout;
    protected LinearLayout mBannerAdLayout;
    protected String mAdmobBannerId;
    protected String mFBBannerAdId;
    protected FanAdView mFBBannerAdView;
    protected AdView mAdmobBannerAdView;
    /**
     * The touch listener and the padding are applied only when the scroll view exists in the
     * layout; the other two lookups may still yield null.
     */
    protected void initRectangleAd() {
    	// 如果没有找到对应的布局xml文件和相应的控件，那么将不加载广告
    	if(mIsLoadXmlError) {
    		return;
    	}
    	mRectangleAdLayout = (LinearLayout)findViewById(R.id.ad_layout_medium_rectangle);
    	mAdsViewLayout = (LinearLayout)findViewById(R.id.ads_view_layout);
    	mHScrollView = (HorizontalScrollView)findViewById(R.id.hsroll_view_ads);
    	// 监听滑动手势，根据滑动方向滚动广告区
    	if(mHScrollView != null) {
    		mHScrollView.setOnTouchListener(new ScrollViewSlideListener());
    		// 根据屏幕宽度计算广告区的内边距
    		adjustFanNativeAdLayout();
    	}
    }
    
    /**
     * The ad IDs must be set before showBannerAd, because initFbBannerAd and initAdmobBannerAd
     * check them for null.
     */
    protected void initBannerAd() {
    	Log.e(Tag, "initBannerAd");
    	// 如果没有找到对应的布局xml文件和相应的控件，那么将不加载广告
    	if(mIsLoadXmlError) {
    		return;
    	}
    	mAdmobBannerId = getAdmobBannerId(); 
    	mFBBannerAdId = getFanBannerId();
    	mBannerAdLayout = (LinearLayout)findViewById(R.id.ad_layout);
    	if(mBannerAdLayout != null) {
			showBannerAd();
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manager comes from NativeAdManager.getAdManager, and the ad methods below depend on
        // it being set here.
        super.onCreate(savedInstanceState);
        //管理Native广告加载和显示的类
        mNativeAdManager = NativeAdManager.getAdManager(BaseActivity.this);
    }
    
    /**
     * Listeners are cleared before destroy so that a late load callback cannot put a destroyed
     * view back through fillInBannerAd.
     */
    public void removeAd() {
    	try {
    		if(mBannerAdLayout != null) {
    			mBannerAdLayout.removeAllViews();
    		}
    		
    		if(mRectangleAdLayout != null) {
    			mRectangleAdLayout.removeAllViews();
    		}
    		
    		if(mAdsViewLayout != null) {
    			mAdsViewLayout.removeAllViews();
    		}
    		
    		if(mFBBannerAdView != null) {
    			mFBBannerAdView.setAdListener(null);
    			mFBBannerAdView.destroy();
    			mFBBannerAdView.cancelTimeoutRunnable();
    			mFBBannerAdView = null;
    		}
    		if(mAdmobBannerAdView != null) {
    			mAdmobBannerAdView.setAdListener(null);
    			mAdmobBannerAdView.destroy();
    			mAdmobBannerAdView = null;
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Re-runs the banner setup when the slot was never looked up or is empty, for example after
     * onPause removed its children.
     */
    protected void checkBannerAd() {
    	if(mBannerAdLayout == null) {
    		initBannerAd();
    	} else if((mBannerAdLayout != null) 
    			&& (mBannerAdLayout.getChildCount() <= 0)) {
    		initBannerAd();
    	}
    }
    
    @Override
    protected void onResume() {
    	// Throwable is caught so that a failure in the ad code cannot stop the activity from
    	// resuming.
    	try {
	    	// 回到此界面时，如果底部banner广告位为空，那么重新加载banner广告
	    	checkBannerAd();
    	} catch(Throwable e) {
    		e.printStackTrace();
    	}
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	// Unless a result page is being opened, the native strip is cleared and the manager is
    	// told to stop showing and release resources. The banner slot is emptied in both cases,
    	// and onResume refills it.
    	if (!mIsJumping2ResultPage) {
	        // 清空native广告展示区
	        removeFanNativeAdView();
	        // 设置广告展示状态为false
	        mNativeAdManager.setIsShownNativeAd(false);
    		mNativeAdManager.releaseResource();
    	}
    	if(mBannerAdLayout != null) {
    		mBannerAdLayout.removeAllViews();
    	}
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a still-showing dialog before the activity goes away avoids a leaked window.
        removeAd();
        if(mRateDialog != null && mRateDialog.isShowing()) {
        	mRateDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 请求smartbanner样式的Admob banner广告
     * @return 是否发起了广告请求
     */
    protected boolean initAdmobBannerAd() {
    	// Returns true whenever an ID is set and Utils.isNoAdmob() is false, even if creating the
    	// view throws afterwards. The view is built once with the application context and placed
    	// at once, then placed again when it loads.
    	boolean bIsOK = false;
    	Log.e(Tag, "initAdmobBannerAd");
    	if((mAdmobBannerId != null) 
    			&& !Utils.isNoAdmob()){
	    	bIsOK = true;
	    	try {
		    	if(mAdmobBannerAdView == null) {
		    		mAdmobBannerAdView = new AdView(this.getApplicationContext());
			        mAdmobBannerAdView.setAdSize(AdSize.SMART_BANNER);
			        mAdmobBannerAdView.setAdUnitId(mAdmobBannerId);
					mAdmobBannerAdView.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int error) {
			        		super.onAdFailedToLoad(error);
			        		Log.e(Tag, "AdmobBannerLoadError");
			        	}
			        	@Override
			        	public void onAdLoaded() {
			        		super.onAdLoaded();
			        		Log.e(Tag, "AdmobBannerLoadedSuccess");
			        		fillInBannerAd(mAdmobBannerAdView);
			        	}
					});
					if(mAdmobBannerAdView != null) {
						mAdmobBannerAdView.loadAd(new AdRequest.Builder().build());
						Log.e(Tag, "AdmobBannerRequest");
					}
					
					fillInBannerAd(mAdmobBannerAdView);
		    	} else {
		    		// onPause emptied the area: the view kept from the earlier request goes back.
		    		fillInBannerAd(mAdmobBannerAdView);
		    	}
	    	} catch (Error e1) {
	    		e1.printStackTrace();
	    	} catch (Exception e1) {
	    		e1.printStackTrace();
	    	}
    	}
    	return bIsOK;
    }
    
    /**
     * Empties the slot, detaches the view from any other parent by clearing that parent, then adds
     * it. Only the inflated native banner gets full-width, wrap-height params, because its
     * inflated params came from mAdsViewLayout.
     */
    protected void fillInBannerAd(View fanBannerView) {
    	if(mBannerAdLayout != null) {
			mBannerAdLayout.removeAllViews();
		}
    	if(fanBannerView != null) {
    		ViewGroup viewGroup = (ViewGroup)fanBannerView.getParent();
    		if(viewGroup != null) {
    			viewGroup.removeAllViews();
    		}
    		if(mBannerAdLayout != null) {
    			try {
		    		mBannerAdLayout.addView(fanBannerView);
		    		if(fanBannerView == mNativeBannerAdView) {
		    			fanBannerView.setLayoutParams(
		    					new LinearLayout.LayoutParams(
		    							LinearLayout.LayoutParams.FILL_PARENT, 
		    							LinearLayout.LayoutParams.WRAP_CONTENT));
		    		}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * A null view is ignored. Only this view is removed from its parent, unlike the removeAllViews
     * detach in fillInBannerAd.
     */
    protected void destroyAdmobAd(AdView adView) {
    	if(adView != null) {
    		ViewGroup viewGroup = (ViewGroup)adView.getParent();
    		if(viewGroup != null) {
    			viewGroup.removeView(adView);
    		}
    		adView.setAdListener(null);
    		adView.destroy();
    	}
    }
    
    /**
     * Same steps as destroyAdmobAd, for a Facebook banner view.
     */
    protected void destroyFanBannerAd(com.facebook.ads.AdView adView) {
    	if(adView != null) {
    		ViewGroup viewGroup = (ViewGroup)adView.getParent();
    		if(viewGroup != null) {
    			viewGroup.removeView(adView);
    		}
    		adView.setAdListener(null);
    		adView.destroy();
    	}
    }
    
    /**
     * Tries Facebook only when Preferences.isFacebookInstalled and an ID are present, and
     * otherwise goes straight to AdMob. Tablets get the 90-height banner and phones the 50-height
     * one. The return value only tells whether Facebook was attempted.
     */
    protected boolean initFbBannerAd() {
    	boolean bIsOK = false;
    	if(Preferences.isFacebookInstalled(BaseActivity.this) && mFBBannerAdId != null) {
	        	bIsOK = true;
	        	try {
	        		if(mFBBannerAdView == null) {
		        		mFBBannerAdView = new FanAdView(this.getApplicationContext(), 
		        				mFBBannerAdId, 
		        				(Utils.isTablet(BaseActivity.this)  
		        					? com.facebook.ads.AdSize.BANNER_HEIGHT_90
		        					: com.facebook.ads.AdSize.BANNER_HEIGHT_50));
		        		mFBBannerAdView.setAdListener(new com.facebook.ads.AdListener() {
						@Override
						public void onError(Ad arg0, AdError error) {
							Log.e(Tag, "FanBannerAdRequest Error:" + error.getErrorMessage());
							// The AdMob request starts before the Facebook view is torn down, and
							// initAdmobBannerAd places its view in the slot at once.
							initAdmobBannerAd();
							destroyFanBannerAd(mFBBannerAdView);
							mFBBannerAdView.cancelTimeoutRunnable();
							mFBBannerAdView = null;
						}
		
						@Override
						public void onAdLoaded(Ad arg0) {
							Log.e(Tag, "FanBannerAdRequest Loaded");
							// When Facebook succeeds, its view takes the slot and any AdMob banner
							// from an earlier fallback is destroyed.
							fillInBannerAd(mFBBannerAdView);
							destroyAdmobAd(mAdmobBannerAdView);
							mFBBannerAdView.cancelTimeoutRunnable();
							mAdmobBannerAdView = null;
						}
		
						@Override
						public void onAdClicked(Ad arg0) {
						}
					});
			    		// Empties the slot so that no old banner stays visible while the new
			    		// request is loading.
			    		if(mBannerAdLayout != null) {
			    			mBannerAdLayout.removeAllViews();
			    		}
			    		if(mFBBannerAdView != null) {
			    			mFBBannerAdView.loadAd();
			    			Log.e(Tag, "FanBannerAdRequest");
			    		}
		    		} else {
		    			// onPause emptied the area: the view kept from the earlier request goes back.
		    			fillInBannerAd(mFBBannerAdView);
		    		}
			    }catch(Error e) {
			    	// Only Error is caught here, and the view reference is dropped so the next
			    	// call builds a new one.
			    	if(mFBBannerAdView != null) {
			    		mFBBannerAdView = null;
			    	}
			    	e.printStackTrace();
			    }
    	} else {
    		initAdmobBannerAd();
    	}
    	return bIsOK;
    }
    
    
    /**
     * Clears the strip's children and forgets every tracked display view, so a later
     * showLoadedNativeAd starts from an empty strip.
     */
    public void removeFanNativeAdView() {
    	if(mAdsViewLayout != null) {
    		mAdsViewLayout.removeAllViews();
    	}
    	for(int index = 0; index < mNativeAdDisplayViewList.length; index ++) {
    		mNativeAdDisplayViewList[index] = null;
    	}
    }
    
    /**
     * Visibility is set only when it changes. The manager is told the new state, and showing the
     * banner also triggers a refresh of native ads.
     */
    public void showBannerAdLayout(boolean showFlag) {
    	if(mBannerAdLayout != null) {
	    	int visibility = showFlag ? View.VISIBLE : View.GONE;
	    	if(visibility != mBannerAdLayout.getVisibility()) {
	    		mBannerAdLayout.setVisibility(visibility);
	    	}
    	}
    	if(mNativeAdManager != null) {
    		// 通知NativeAdManager当前是否展示原生广告
    		mNativeAdManager.setIsShownNativeAd(showFlag);
    		if(showFlag) {
    			mNativeAdManager.refreshShownFanNativeAds();
    		}
    	}
    }
    
    /**
     * Binds only the fields that the given layout contains; missing views are skipped. The cover
     * and icon load only when the ad reports them available. registerViewForInteraction makes the
     * whole view act on clicks for the ad.
     */
    protected void setFacebookNativeViewContext(int index, NativeAd loadedNativeAd, View adView) {
    	TextView adTitle = (TextView)adView.findViewById(R.id.ad_title);
        TextView adBody = (TextView)adView.findViewById(R.id.ad_desc);
        TextView adAction = (TextView)adView.findViewById(R.id.ad_action_button);
        ImageView imageIcon = (ImageView)adView.findViewById(R.id.ad_icon);
        ImageView imageCoverAdView = (ImageView)adView.findViewById(R.id.ad_cover_image);
        
        if(adTitle != null) {
        	adTitle.setText(loadedNativeAd.getAdTitle());
        }
        if(adBody != null) {
        	adBody.setText(loadedNativeAd.getAdBody());
        }
        if(adAction != null) {
        	adAction.setText(loadedNativeAd.getAdCallToAction());
        }
        NativeAd.Image cover = loadedNativeAd.getAdCoverImage();
        NativeAd.Image imageIconInfo = loadedNativeAd.getAdIcon();
        if(((cover != null) && (imageCoverAdView != null))
        		&& ((FanNativeAd)loadedNativeAd).isCoverImageAvailable()) {
        	((FanNativeAd)loadedNativeAd).displayCoverImage(imageCoverAdView);
        }
        if(((imageIconInfo != null) && (imageIcon != null))
        		&& ((FanNativeAd)loadedNativeAd).isIconImageAvailable()) {
        	((FanNativeAd)loadedNativeAd).displayIcon(imageIcon);
        }
        loadedNativeAd.registerViewForInteraction(adView);
    }
}
