/*
 * Main screen that pages through the device's images, newest-modified first, and sends a chosen
 * one to the Feather photo editor, adding the edited result back to the list. A background thread
 * fills the shared InstaImages.imageUrls list from the MediaStore while holding that list's lock,
 * then posts MSG_IMAGE_LOADED to mHandler, which rebuilds the pager adapter on the main thread.
 * Scrolling the pager queues a blurred-background thumbnail for the button on a single-thread
 * executor. Pressing that button builds a full-size version on its own thread and opens the editor
 * on it through mHandler. startFeather stores the output path and session id in fields that
 * onActivityResult reads later, falling back to the saved state bundle when the activity was
 * recreated.
 */
package com.jalralin.instagramfit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.AviaryIntent;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.aviary.android.feather.common.utils.StringUtils;
import com.aviary.android.feather.library.providers.FeatherContentProvider;
import com.jalralin.apputils.AdmobUtils;
import com.jalralin.apputils.AppUtils;
import com.jalralin.apputils.GoogleAnalyticsUtils;
import com.jalralin.apputils.LogReport;
import com.jalralin.apputils.NewAdMgr;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.opensource.bitmaploader.BitmapUtil;
import com.opensource.bitmaploader.ImageCache;
import com.opensource.bitmaploader.ImageFetcher;
import com.opensource.bitmaploader.ImageResizer;
import com.opensource.bitmaploader.ImageWorker;
import com.opensource.bitmaploader.RotateUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    public static final String LOG_TAG = "MainActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, so the
	 * three values must stay distinct.
	 */
	private static final int ACTION_REQUEST_FEATHER = 100;
	private static final int ACTION_REQUEST_GALLERY = 99;
	private static final int ACTION_REQUEST_CAMERA = 98;
	/**
	 * Message codes for mHandler; worker threads send these instead of touching views themselves.
	 */
	private static final int MSG_INSTAGRAM_LARGE = 2;
	private static final int MSG_INSTAGRAM_THUMBNAIL = 1;
	private static final int MSG_INSTAGRAM_THUMBNAIL_SHARE = 16;
    private static final String SHARE_TAG = "#instagramfit";
    private static final String PLAY_LINK = "https://play.google.com/store/apps/details?id=com.jalralin.instagramfit";
    private static final String THUMB_CACHE_DIR = "thumbs";
    private static final String API_SECRET = "YOUR_API_SECRET";
    private static final String TEMP_FOLDER_NAME = ".temp";
    private static final String FOLDER_NAME = "instafit";
    /**
     * Bundle keys used by onSaveInstanceState; the result handler reads CAMERA_PATH and
     * AVIARY_PATH back when the matching field is null after recreation.
     */
    private static final String CAMERA_PATH = "CAMERA_PATH";
    private static final String AVIARY_PATH = "AVIARY_PATH";
    private static final String PAGER_PATH = "PAGER_PATH";

    private static final int MSG_IMAGE_LOADED = 3;
    
    private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
    
    /**
     * File URI the camera app is told to write into; it is set before the capture intent starts
     * and read when its result arrives.
     */
    Uri mImageCaptureUri;
    /**
     * Image currently shown in the pager, parsed from a plain file path, so toString() gives that
     * path back; it is set by scrolling or by tapping the image.
     */
    Uri mPagerImageUri;

    View mImageContainer;
    ImageButton mPrevButton;
    ImageButton mNextButton;
    ImageButton mGalleryButton;
    ImageButton mShareButton;
    ImageButton mCameraButton;
    ImageButton mInstagramButton;
    
    /**
     * Spinner shown while InstagramFrameRunnable runs; the MSG_INSTAGRAM_LARGE handler dismisses
     * it.
     */
    ProgressDialog progress;

    File mGalleryFolder;
    /**
     * Absolute path the editor was told to write to; it is kept between startFeather and the
     * editor result, then cleared so a later result cannot reuse it.
     */
    String mOutputFilePath;
    /**
     * Hash sent to the editor as its hi-res session id; on cancel it is used to delete that
     * session's row.
     */
    private String mSessionId;
    private String mApiKey;

    /**
     * Worker decode size, set in onCreate to two thirds of the screen. For example, 1080x1920
     * gives 720x1280.
     */
    int imageHeight;
    int imageWidth;
    private ImageWorker mThumbWorker;
    private ExecutorService mExec;
    private ViewPager mPager;
    private ImagePagerAdapter mAdapter;
    /**
     * Bundle from onRestoreInstanceState, kept so onActivityResult can recover paths lost when the
     * process was recreated.
     */
    private Bundle savedInstanceState;
    
    protected InterstitialAd mInterstitial;
    protected LinearLayout linearAdMob;
    protected AdView adView;
    
	/**
	 * Runs on the main thread and applies results posted by the worker threads. Nothing happens
	 * once the activity is finishing, so late messages cannot touch a dying UI. The tag set on the
	 * button records which image it currently shows.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				switch (msg.what) {
				case MSG_INSTAGRAM_THUMBNAIL:
					Bitmap bmp = (Bitmap) msg.obj;
					// A recycled bitmap cannot be drawn, so the old drawable is kept in that case,
					// but the tag is still updated.
					if (bmp != null && !bmp.isRecycled()) {
						mInstagramButton.setImageDrawable(new BitmapDrawable(bmp));
					}
					mInstagramButton.setTag(MSG_INSTAGRAM_THUMBNAIL);
					break;

				case MSG_INSTAGRAM_LARGE:
					if (progress != null) {
						progress.dismiss();
					}
					// msg.obj is a file path string from InstagramFrameRunnable; it is parsed
					// without a scheme and handed to the editor as input.
					String filePath = String.valueOf(msg.obj);
					startFeather(Uri.parse(filePath));
					break;
				case MSG_IMAGE_LOADED: 
					onImageLoaded();
					break;
					
				case MSG_INSTAGRAM_THUMBNAIL_SHARE:
					mInstagramButton.setImageResource(R.drawable.share_instagram_button);
					mInstagramButton.setTag(MSG_INSTAGRAM_THUMBNAIL_SHARE);
					break;
				default:
					break;
				}

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		// setContentView triggers onContentChanged, which binds the button fields; the
		// setOnClickListener calls below depend on that order.
		setContentView(R.layout.main);
			
		LogReport.initLogReport(this, true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        imageWidth = (int) (dm.widthPixels / 1.5f);
        imageHeight = (int) (dm.heightPixels / 1.5f);

        if (!isExternalStorageAvailable()) {
            showDialog(EXTERNAL_STORAGE_UNAVAILABLE);

        } else {
            mGalleryFolder = createFolders();

            File appDir = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
            File cachePath = new File(appDir, ".cache");

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(cachePath, THUMB_CACHE_DIR);
            // The memory cache gets 40% of app memory and disk caching is off, so thumbnails are
            // decoded again after the process dies.
            cacheParams.setMemCacheSizePercent(this, 0.4f); // Set memory cache to 40% of app memory
            cacheParams.diskCacheEnabled = false;

            mThumbWorker = new ImageFetcher(this, imageWidth);
            mThumbWorker.setImageCache(new ImageCache(this, cacheParams));

            mExec = Executors.newSingleThreadExecutor();
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
            // onPageScrolled fires many times per swipe; comparing with mPagerImageUri means a
            // thumbnail is queued only when the current item's image actually changes.
            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    int index = mPager.getCurrentItem();
                    if (index >= 0) {

                        Uri uri = getSelectImageUri(index);
                        if (mPagerImageUri == null || !mPagerImageUri.equals(uri)) {
                        	Log.i(LOG_TAG, "onPageScrolled:" + index);
                            mPagerImageUri = uri;
                            createInstagramThumbnail(mPagerImageUri);
                        }
                    }
                }
            });

            // Starts the MediaStore scan; the pager gets an adapter only when MSG_IMAGE_LOADED is
            // handled, so it is empty until then.
            loadImagesAsync();

            mGalleryButton.setOnClickListener(this);
            mShareButton.setOnClickListener(this);
            mCameraButton.setOnClickListener(this);
            mInstagramButton.setOnClickListener(this);
            mPrevButton.setOnClickListener(this);
            mNextButton.setOnClickListener(this);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Starts the editor library's init service with the secret; the API key is read
            // separately by ApiKeyReader.
            Intent i = AviaryIntent.createCdsInitIntent(getBaseContext(), API_SECRET, null);
            startService(i);

            // The key arrives asynchronously; until onPostExecute runs, mApiKey is null, and a
            // session id made before then is hashed from the timestamp plus "null".
            new ApiKeyReader().execute();

        }

    }

    /**
     * Puts the newest path at index 0 under the list lock, then rebuilds the pager adapter so the
     * new image shows as the first page.
     */
    public void updateData(String path) {
        synchronized (InstaImages.imageUrls) {
            InstaImages.imageUrls.add(0, path);
        }
        onImageLoaded();

    }

    /**
     * Reads the path at index under the list lock, so it waits while loadImagesAsync is still
     * scanning. A NullPointerException gives a URI parsed from an empty string instead.
     */
    private Uri getSelectImageUri(int index) {
        synchronized (InstaImages.imageUrls) {
            Uri uri;
            try {
                uri = Uri.parse(InstaImages.imageUrls.get(index));
            } catch (NullPointerException ex) {
                uri = Uri.parse("");
            }
            return uri;
        }
    }

    public ImageWorker getThumbWorker() {
        return mThumbWorker;
    }

    /**
     * The adapter is recreated from the worker adapter's size each time, so the pager picks up a
     * new page count after loading or inserting.
     */
    private void onImageLoaded() {
        mThumbWorker.setAdapter(InstaImages.imageThumbWorkerUrlsAdapter);
        
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mThumbWorker.getAdapter().getSize());
        mPager.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView: {
                // Opens the editor on whatever image the pager currently shows.
                int imageIndex = mPager.getCurrentItem();
                mPagerImageUri = getSelectImageUri(imageIndex);
                if (mPagerImageUri != null) {
                    startFeather(mPagerImageUri);
                }
            	GoogleAnalyticsUtils.sendEvent(this, "edit",  "click", "image", (long) 1);

                break;
            }
            case R.id.prevImage: {
                // arrowScroll moves one page as the arrow keys would; at either end it does
                // nothing.
                mPager.arrowScroll(View.FOCUS_LEFT);
                break;
            }
            case R.id.nextImage: {
                mPager.arrowScroll(View.FOCUS_RIGHT);
                break;
            }
            case R.id.buttonCamera: {
            	pickFromCamera();
                break;
            }

            case R.id.buttonGallery: {
            	pickFromGallery();
                break;
            }

            case R.id.buttonShare: {
            	onShare();
                break;
            }

            case R.id.buttonInstagram: {
                // Nothing happens until a page has been selected. The progress dialog is not
                // cancelable, so the user waits for MSG_INSTAGRAM_LARGE, which closes it.
                if (mPagerImageUri != null) {

                    progress = new ProgressDialog(this);
                    progress.setIndeterminate(true);
                    progress.setMessage(getString(R.string.processing_msg));
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.setCancelable(false);

                    progress.show();

                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // The longest screen side is used as the output bound, so 1080x1920 gives
                    // 1920.
                    int maxOutputSize = Math.max(dm.widthPixels, dm.heightPixels);
                    Thread t = new Thread(new InstagramFrameRunnable(mPagerImageUri, maxOutputSize));
                    t.start();
                }
            	GoogleAnalyticsUtils.sendEvent(this, "edit",  "click", "instagram button", (long) 1);

                break;
            }

            default:
                break;
        }

    }

    /**
     * Removes by position under the list lock; positionId must be a valid index for the current
     * list.
     */
    public void deleteImageList(int positionId) {
        synchronized (InstaImages.imageUrls) {
            InstaImages.imageUrls.remove(positionId);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Description: Set up the banner ad
     */
    private void initAdMob() {
		linearAdMob = (LinearLayout) findViewById(R.id.linear_admob);
		if (linearAdMob != null) {
			// AD_ERROR hides the banner container and AD_ERROR_ADMOB leaves it as it is; a banner
			// is built only when neither flag is set.
			if (AdmobUtils.AD_ERROR) {
				linearAdMob.setVisibility(View.GONE);
			} else if (AdmobUtils.AD_ERROR_ADMOB) {

			} else {
				try {
					// onResume calls this on every resume; the null check means the AdView is
					// created and initialised only once per activity.
					if (adView == null) {
						adView = new AdView(this);
						adView.setAdSize(AdSize.SMART_BANNER);
						adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
						adView.setAdListener(new AdListener() {
							@Override
							public void onAdFailedToLoad(int errorCode) {

							}

							@Override
							public void onAdClosed() {
							}

							@Override
							public void onAdLeftApplication() {
							}

							@Override
							public void onAdLoaded() {
								// The container is shown only after an ad loads, so a failed load
								// leaves the layout unchanged.
								linearAdMob.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAdOpened() {
							}
						});
						NewAdMgr m_Admgr = new NewAdMgr();
						m_Admgr.initAd(this, adView, linearAdMob);
	                    
					}
				} catch (Error e) {
					e.printStackTrace();
			        GoogleAnalyticsUtils.sendView(this, "AdmobError");
				} catch (Exception e) {
					e.printStackTrace();
			        GoogleAnalyticsUtils.sendView(this, "AdmobException");
				}
			}
		}

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only non-null values are saved; a missing key reads back as null, which the result
        // handler checks for.
        if (mImageCaptureUri != null) {
            outState.putString(CAMERA_PATH, mImageCaptureUri.toString());
        }
        if (mOutputFilePath != null) {
            outState.putString(AVIARY_PATH, mOutputFilePath.toString());
        }
        if (mPagerImageUri != null) {
            outState.putString(PAGER_PATH, mPagerImageUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept rather than applied here, because the editor or camera result may arrive after
        // recreation and needs these values then.
        this.savedInstanceState = savedInstanceState;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtils.sendView(this, "MainActivity");
    	

    }

    @Override
    protected void onResume() {
		Log.i(LOG_TAG, "onResume");

        super.onResume();

    	initAdMob();

    }

    // Reads the Aviary API key in the background and stores it when done
    class ApiKeyReader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String key = SDKUtils.getApiKey(getBaseContext());
            return key;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            setApiKey(result);
        }
    }

    // The INSTAGRAM Thumbnail
    protected void createInstagramThumbnail(Uri uri) {
    	// The thumbnail size is the button height in pixels. mExec is null when storage was
    	// unavailable in onCreate, and then nothing is queued.
    	int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.home_button_heigh);
        if (mExec != null) {
            mExec.execute(new InstagramThumbnailRunnable(uri, thumbnailSize));
        }
    }

    private void setApiKey(String result) {
        Log.i(LOG_TAG, "api-key: " + result);
        mApiKey = result;
        // A null key only triggers this alert and is still stored; startFeather keeps working with
        // it.
        if (result == null) {
            String msg =
                "API-KEY is missing. Did you forget to add the <meta-data android:name='com.aviary.android.feather.v1.API_KEY' android:value='your-api-key' /> inside the <application /> tag of your AndroidManifest.xml file?";
            new AlertDialog.Builder(this).setTitle("API-KEY Missing!").setMessage(msg).show();
        }
    }

    private void loadImagesAsync() {
        new Thread(new Runnable() {
            public void run() {
                // The list lock is held for the whole scan, so updateData, deleteImageList and
                // getSelectImageUri block until it finishes. Any exception is only printed, and
                // then no MSG_IMAGE_LOADED is sent.
                synchronized (InstaImages.imageUrls) {
                    try {
                        long time = System.currentTimeMillis();
                        getImages();
                        mHandler.sendEmptyMessage(MSG_IMAGE_LOADED);
                        Log.i(LOG_TAG, "loadAsync: " + (System.currentTimeMillis() - time));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        // The adapter is detached and the executor stopped before super.onDestroy; shutdownNow
        // drops queued thumbnail jobs and interrupts the running one.
        if (mPager != null) {
            mPager.setAdapter(null);
        }
        mAdapter = null;
        if (mExec != null) {
            mExec.shutdownNow();
        }
        super.onDestroy();
        mOutputFilePath = null;

    }

    /**
     * Returns true only when the file existed and was deleted. A null path makes the File
     * constructor throw NullPointerException, which is caught and gives false.
     */
    private boolean deleteFileNoThrow(String path) {
        try {
            File current_file = new File(path);
            if (current_file.exists()) {
                return current_file.delete();
            }
        } catch (NullPointerException e) {}
        return false;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mGalleryButton = (ImageButton) findViewById(R.id.buttonGallery);
        mShareButton = (ImageButton) findViewById(R.id.buttonShare);
        mInstagramButton = (ImageButton) findViewById(R.id.buttonInstagram);
        mCameraButton = (ImageButton) findViewById(R.id.buttonCamera);
        mPrevButton = (ImageButton) findViewById(R.id.prevImage);
        mNextButton = (ImageButton) findViewById(R.id.nextImage);
        mImageContainer = findViewById(R.id.image_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case EXTERNAL_STORAGE_UNAVAILABLE: {
                dialog =
                    new AlertDialog.Builder(this).setTitle(R.string.external_storage_na_title).setMessage(R.string.external_storage_na_message)
                        .create();
                break;
            }

            default:
                break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK and RESULT_CANCELED are ignored, and so are cancelled
        // gallery and camera requests.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case ACTION_REQUEST_GALLERY: {

                    if (data == null) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.open_file_error), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    startFeather(data.getData());
                    break;
                }
                case ACTION_REQUEST_CAMERA: {
                    // After process recreation the capture URI field is null, so it is restored
                    // from the saved bundle before the editor is started.
                    if (mImageCaptureUri == null && savedInstanceState.getString(CAMERA_PATH) != null) {
                        mImageCaptureUri = Uri.parse(savedInstanceState.getString(CAMERA_PATH));
                    }
                    startFeather(mImageCaptureUri);

                    break;
                }
                case ACTION_REQUEST_FEATHER: {
                    // A new interstitial is requested after every successful edit and shows itself
                    // once loaded.
                    initInterstitialAd();
                    // The editor may return no data or no extras, so "changed" defaults to true.
                    // An unchanged image is only logged, and the file is still processed because
                    // save-on-no-changes was requested.
                    boolean changed = true;
                    if (data != null) {
                        Bundle extra = data.getExtras();
                        if (extra != null) {
                            changed = extra.getBoolean("bitmap-changed");
                        }
                    }

                    if (!changed) {
                        Log.w(LOG_TAG, "User did not modify the image, but just clicked on 'Done' button");
                    }

                    // We expect only one image which is our result image from Aviary
                    if (mOutputFilePath == null && savedInstanceState != null && savedInstanceState.getString(AVIARY_PATH) != null) {
                        mOutputFilePath = savedInstanceState.getString(AVIARY_PATH);
                    }
                    // The file is scanned into the media store before being inserted at the front
                    // of the pager list.
                    updateMedia(mOutputFilePath);
                    updateData(mOutputFilePath);

                    mOutputFilePath = null;

                    break;
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case ACTION_REQUEST_FEATHER: {
                    if (mSessionId != null) {
                        // On cancel the editor session row is deleted, and then the output file
                        // reserved for this edit, so neither is left behind.
                        deleteSession(mSessionId);
                    }
                    if (mOutputFilePath == null && savedInstanceState != null && savedInstanceState.getString(AVIARY_PATH) != null) {
                        mOutputFilePath = savedInstanceState.getString(AVIARY_PATH);
                    }
                    if (mOutputFilePath != null) {
                        deleteFileNoThrow(mOutputFilePath);
                        mOutputFilePath = null;
                    }
                    break;
                }
            }
        }
    }

    private void updateMedia(String filepath) {
        Log.i(LOG_TAG, "updateMedia: " + filepath);
        // Asks the platform to index the new file so other apps see it; no callback is passed, so
        // completion is not waited for.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[] { filepath }, null, null);
    }

    /**
     * Names files by timestamp, for example instafit_1700000000000.jpg. It returns null when the
     * gallery folder is unset or missing, and startFeather then shows an error.
     */
    private File getNextFileName() {
        if (mGalleryFolder != null && mGalleryFolder.exists()) {
            return new File(mGalleryFolder, FOLDER_NAME +"_"+ System.currentTimeMillis() + ".jpg");
        }
        return null;
    }

    private void startFeather(Uri uri) {
        Log.d(LOG_TAG, "uri: " + uri);
        File selectedFile = getNextFileName();

        if (selectedFile != null) {
            // The output path is recorded before the editor launches, because onActivityResult has
            // no other way to learn it.
            mOutputFilePath = selectedFile.getAbsolutePath();
            Intent newIntent = new Intent(this, FeatherActivity.class);
            newIntent.setData(uri);

            newIntent.putExtra("extra-api-key-secret", API_SECRET);
            newIntent.putExtra("output", Uri.parse("file://" + mOutputFilePath));
            newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
            newIntent.putExtra("output-quality", 100);
            newIntent.putExtra("white-label", true);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The longest screen side bounds the editor's output size, so 720x1280 gives 1280.
            int maxSize = Math.max(dm.widthPixels, dm.heightPixels);

            newIntent.putExtra("max-image-size", maxSize);

            // The session id is a SHA-256 of the current time in milliseconds followed by the API
            // key.
            mSessionId = StringUtils.getSha256(System.currentTimeMillis() + mApiKey);
            Log.d(LOG_TAG, "session: " + mSessionId + ", size: " + mSessionId.length());
            newIntent.putExtra("output-hires-session-id", mSessionId);
            newIntent.putExtra("save-on-no-changes", true);

            startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);

        } else {
            new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title).setMessage("Failed to create a new File").show();
        }
    }

    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void pickFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Filter to only show results
        // that can be "opened", such as a
        // file (as opposed to a list
        // of contacts or timezones)
        photoPickerIntent.setType("image/*");

        // Create intent to Show the Title
        Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Choose a Picture");

        // OPEN THE GALLERY
        startActivityForResult(chooserIntent, ACTION_REQUEST_GALLERY);
    }

    private void pickFromCamera() {
        // Nothing is launched unless AppUtils.checkSDCard returns true.
        if (AppUtils.checkSDCard(this)) {
            Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Every capture reuses the same hidden file in the .temp folder, so each new photo
            // overwrites the last.
            File cameraFile = new File(mGalleryFolder.getAbsolutePath() + "/" + TEMP_FOLDER_NAME, ".camera.jpg");
            mImageCaptureUri = Uri.fromFile(cameraFile);

            try {
                imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                imageCapture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                // A failure to start the camera is only printed, and mImageCaptureUri stays set.
                startActivityForResult(imageCapture, ACTION_REQUEST_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



	/**
	 * Description: Share to other app
	 */
	private void onShare() {
		if (mPagerImageUri != null) {
			Log.i(LOG_TAG, "share to other apps, save path=" + mPagerImageUri.toString());
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			Uri uri = Uri.fromFile(new File(mPagerImageUri.toString()));
			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.putExtra(Intent.EXTRA_TEXT, SHARE_TAG + " "+ PLAY_LINK);
			startActivity(Intent.createChooser(share, getString(R.string.share_title)));
		} else {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Description: Share to Instagram
	 */
	private void shareToInstagram() {

        if (mPagerImageUri != null) {
            Log.i(LOG_TAG, "share to instagram, save path="+mPagerImageUri.toString());
			PackageManager packageManager = getPackageManager();
			// A null launch intent means that package is not installed, and then nothing happens
			// and no message is shown.
			Intent intent = packageManager.getLaunchIntentForPackage("com.instagram.android");
			if (intent != null) {
	            intent.setAction(Intent.ACTION_SEND);
	            intent.setType("image/jpeg");
	            Uri uri = Uri.fromFile(new File(mPagerImageUri.toString()));
	            intent.putExtra(Intent.EXTRA_STREAM, uri);
	            intent.putExtra(Intent.EXTRA_TEXT, SHARE_TAG+" "+PLAY_LINK);
	            startActivity(intent);
			}
        }else{
        	Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
        }
	}


    /**
     * Description: Create Instagram Temp Folder
     */
    private File createFolders() {
        // Creates the instafit folder and its .temp subfolder on external storage. If instafit
        // still does not exist, the storage root is returned instead and no .temp is made there.
        File baseDir;
        baseDir = Environment.getExternalStorageDirectory();

        Log.d(LOG_TAG, "Pictures folder: " + baseDir.getAbsolutePath());
        File aviaryFolder = new File(baseDir, FOLDER_NAME);
        if (!aviaryFolder.exists()) {
        	aviaryFolder.mkdirs();
        }

        if (aviaryFolder.exists()) {
            File cacheFolder = new File(aviaryFolder, TEMP_FOLDER_NAME);
            if (!cacheFolder.exists()) {
            	cacheFolder.mkdirs();
            }
        } else {
            aviaryFolder = Environment.getExternalStorageDirectory();
        }

        return aviaryFolder;
    }

    /**
     * Runs on mExec; it gets the image through the thumb worker, places it on a blurred background
     * of the given size, and posts it as MSG_INSTAGRAM_THUMBNAIL. If the worker returns null,
     * nothing is posted.
     */
    public class InstagramThumbnailRunnable implements Runnable {
        private Uri imgUri;
        private int imageWidth;

        public InstagramThumbnailRunnable(Uri uriImage, int width) {
            imgUri = uriImage;
            imageWidth = width;
        }

        @Override
        public void run() {
        	// Get the image from cache or decode it from file
        	if (imgUri != null) {
        	Bitmap saveBmp = mThumbWorker.getImageBitmap(imgUri.toString(), Bitmap.Config.ARGB_8888);
        	if (saveBmp != null) {
        		saveBmp = BitmapUtil.createBitmapWithBlurBackground(saveBmp, imageWidth);
	            Message msg = Message.obtain(mHandler, MSG_INSTAGRAM_THUMBNAIL, saveBmp);
	            mHandler.sendMessage(msg);
        	}
        	}

        }
    }

    /**
     * Runs on its own thread after a button press. It decodes the chosen file within a square of
     * imageWidth, rotates it, places it on a blurred background and saves it to
     * .temp/.instagramfit.jpg. It always posts MSG_INSTAGRAM_LARGE with the path to edit.
     */
    public class InstagramFrameRunnable implements Runnable {
        private Uri uriImage;
        private int imageWidth;

        public InstagramFrameRunnable(Uri input, int _imageWidth) {
            uriImage = input;
            imageWidth = _imageWidth;
        }

        @Override
        public void run() {
            if (uriImage != null) {
                Bitmap saveBmp = null;

                // The original path is the default target, used when decoding returns null or runs
                // out of memory.
                File selectedFile = new File(uriImage.toString());

                try {
                    // The decode is bounded by imageWidth on both sides, so it is sampled down to
                    // fit the longest screen side.
                    saveBmp = ImageResizer.decodeSampledBitmapFromFile(uriImage.toString(), imageWidth, imageWidth, Bitmap.Config.ARGB_8888);
                    if (saveBmp != null) {
                    	saveBmp = RotateUtils.dorotate(saveBmp, uriImage.toString());
                    	// Put the image on a square blurred background
                        saveBmp = BitmapUtil.createBitmapWithBlurBackground(saveBmp, imageWidth);
                        // The temp file is chosen before it is written; if saving then throws
                        // IOException, the original path is restored below.
                        selectedFile = new File(mGalleryFolder.getAbsolutePath() + "/" + TEMP_FOLDER_NAME, ".instagramfit.jpg");
                    }
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                    // On OutOfMemoryError any partial bitmap is recycled and saveBmp set to null,
                    // so nothing is saved and the editor gets the original file.
                    if (saveBmp != null) {
                        saveBmp.recycle();
                    }
                    saveBmp = null;
                }

                if (saveBmp != null) {
                    try {

                        AppUtils.saveTempImage(MainActivity.this, saveBmp, Bitmap.CompressFormat.JPEG, mGalleryFolder.getAbsolutePath() + "/" + TEMP_FOLDER_NAME,
                            ".instagramfit.jpg");
                        saveBmp.recycle();
                    } catch (IOException e) {

                        e.printStackTrace();
                        // The temp file was not written, so the editor gets the chosen image.
                        selectedFile = new File(uriImage.toString());
                    }
                }

                // Sent on every path through run, so the main thread always dismisses the progress
                // dialog and opens the editor.
                Message msg = Message.obtain(mHandler, MSG_INSTAGRAM_LARGE, selectedFile.toString());
                mHandler.sendMessage(msg);
            }
        }
    }

    private void deleteSession(String id) {
        // Builds the editor provider's URI for this session id and deletes that row.
        Uri iUri = FeatherContentProvider.SessionsDbColumns.getContentUri(this, id);
        getContentResolver().delete(iUri, null, null);
    }
    
    private void initInterstitialAd() { 
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(LOG_TAG, "The Ads is loaded");
                // The ad is shown as soon as it loads, unless the activity is already finishing by
                // then.
                if (!MainActivity.this.isFinishing()) {
                    mInterstitial.show();
                }
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitial.loadAd(adRequest);
    }
    
    private void getImages() {
    	// Called only from loadImagesAsync while it holds the list lock; the list is cleared
    	// first, so a rescan replaces rather than appends.
    	InstaImages.imageUrls.clear();
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor =
            MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns.DATA }, null,
                null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dataindex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                do {
                    String url = cursor.getString(dataindex);

                    // Check if the image is not the default placeholders
                    BitmapUtil.Size size = BitmapUtil.getBitmapSize(url);
                    // Images must be over 100 pixels on both sides to be kept, so 100x500 is
                    // skipped and 101x101 is kept.
                    if (size.getWidth() > 100 && size.getHeight() > 100) {
                        InstaImages.imageUrls.add(url);
                    }

                } while (cursor.moveToNext());
            }
            // The cursor is closed only when the loop ends normally; a throwing size check leaves
            // it to the caller's catch block.
            cursor.close();
        }
    }

}
