/*
 * Shows the image saved at the "filePath" intent path and lets the user view it, share it to a
 * chosen app, to email or to any app, or see where it was saved. onCreate wires the seven
 * share/save buttons, the back button and the preview area to onClick, which dispatches to the
 * static share helpers. shareFile2ThirdpartyApp targets one package when it looks installed and
 * otherwise opens a dialog offering a store download or a generic share. Share clicks set
 * mIsShared and mClickShareBtnTime, which onResume later reads through showFullDisplayAdView to
 * decide on an interstitial. Back returns to ImageEditActivity with the editor state bundle it was
 * started with.
 */
package com.jalralin.instagramfit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralin.instagramfit.advertisement.InterstitialAdManager;
import com.jalralin.instagramfit.common.TransparentEffortOnClick;
import com.jalralin.instagramfit.data.Constants;
import com.jalralin.instagramfit.data.Preferences;
import com.facebook.ads.NativeAd;
import com.opensource.bitmaploader.ImageCache;
import com.opensource.bitmaploader.ImageFetcher;
import com.opensource.bitmaploader.ImageWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener, telling the clicked view apart by its resource id in onClick.
 */
public class ResultPageActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ImageResultPageActivity";

    /**
     * Name of the thumbnail ImageCache, paired with the ".cache" folder under FOLDER_NAME when the
     * cache params are built in onCreate.
     */
    private static final String THUMB_CACHE_DIR = "thumbs";
    /**
     * Set when setContentView throws; onCreate then finishes at once without looking up any views,
     * since none could be found.
     */
    protected boolean mIsLoadXmlError = false;
    // The file Path
    private String mFilePath;

    private ImageWorker mThumbWorker;
    protected View mPreviewLayout;
    protected ImageView mThumbnailView;
    protected ImageView mPreviewView;
    protected TextView mSaveCompleteTV;
    private ProgressBar mImageProgressBar;
    /**
     * Editor state received under the "savedInstanceState" extra; it is handed back unchanged in
     * onBackPressed so the editor can restore itself.
     */
    private Bundle mSavedEditPageState;
    /**
     * Set by the preview click and every share click, never by back or save; showFullDisplayAdView
     * needs it true before it will consider an interstitial.
     */
    protected boolean mIsShared = false;
    /**
     * Wall-clock time of the last share-like click; showFullDisplayAdView waits until more than
     * 1000 ms have passed since it.
     */
    protected long mClickShareBtnTime = 0;
    /**
     * Worked out once in onCreate and kept across recreation by the instance-state methods; while
     * true, showFullDisplayAdView shows nothing.
     */
    protected boolean mIsRateDialogShownThisTime = false;

    // View declare
    protected ImageButton mBtnBack;

    private RelativeLayout mBtnShareOther;// Other apps
    private RelativeLayout mBtnShareInstagram;// ins
    private RelativeLayout mBtnShareWhatsApp;
    private RelativeLayout mBtnShotSaved;// save to gallery
    private RelativeLayout mBtnShareEmail;// share with email
    private RelativeLayout mBtnShareFacebook;
    private RelativeLayout mBtnShareTwitter;
    protected View mTextShareOther;
    /**
     * One touch listener instance shared by all seven share/save buttons; the back button and
     * preview area don't get it.
     */
    protected TransparentEffortOnClick mClickEffortListener;
    /**
     * The seven share/save buttons in layout order, used only to size them in adjustButtonWidth.
     */
    protected ArrayList<View> mButtonList;
    private static final String FOLDER_NAME = "instafit";

    /**
     * Screen size divided by 1.5, e.g. 1080x1920 px gives 720x1280; only the width reaches the
     * ImageFetcher.
     */
    int imageWidth, imageHeight;

    public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    public static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    /**
     * Sent as EXTRA_TEXT only when the target package is INSTAGRAM_PACKAGE_NAME.
     */
    public static final String INSTAGRAM_HASH_TAG = "#instafit #nocrop";
    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    public static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    public static final String MIME_TYPE_JPG = "image/jpeg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A layout inflation failure is caught and flagged rather than crashing, so the activity
        // can close itself.
        try {
            setContentView(R.layout.activity_result_page);
        } catch (Exception e) {
            e.printStackTrace();
            mIsLoadXmlError = true;
        }
        if (mIsLoadXmlError) {
            this.finish();
        } else {
            // the file path
            String filePath = getIntent().getStringExtra("filePath");
            // Without a path nothing can be shown or shared, so the user gets a toast and the
            // activity closes; the return is needed because finish() doesn't stop the rest of
            // onCreate from running.
            if (filePath != null) {
                mFilePath = filePath;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.open_image_failed_hint),
                        Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }
            Log.e(TAG, "filePath=" + filePath);

            mBtnBack = (ImageButton) findViewById(R.id.results_page_btn_back);

            mPreviewLayout = findViewById(R.id.results_page_preview_layout);
            mThumbnailView = (ImageView) findViewById(R.id.results_page_thumbnail);
            mPreviewView = (ImageView) findViewById(R.id.results_page_preview);
            mSaveCompleteTV = (TextView) findViewById(R.id.results_page_save_complete);
            mBtnShareOther = (RelativeLayout) findViewById(R.id.share_with_other);
            mBtnShotSaved = (RelativeLayout) findViewById(R.id.shot_saved_btn);
            mBtnShareInstagram = (RelativeLayout) findViewById(R.id.share_with_instagram);
            mBtnShareWhatsApp = (RelativeLayout) findViewById(R.id.share_with_whatsapp);
            mBtnShareFacebook = (RelativeLayout) findViewById(R.id.share_with_facebook);
            mBtnShareTwitter = (RelativeLayout) findViewById(R.id.share_witdh_twitter);
            mBtnShareEmail = (RelativeLayout) findViewById(R.id.share_with_email);

            mTextShareOther = findViewById(R.id.text_share_with_other);

            TextView tvShotSaved = (TextView) findViewById(R.id.text_shot_saved_btn);

            // Rewrites the label as first letter upper case and the rest lower case, e.g. "SAVED"
            // becomes "Saved"; the label must be non-empty, since substring(0, 1) throws on an
            // empty string.
            String savedText = tvShotSaved.getText().toString();
            String capitalizedText = savedText.substring(0, 1).toUpperCase();
            capitalizedText += savedText.substring(1).toLowerCase();

            tvShotSaved.setText(capitalizedText);

            // The progress bar shows and the "saved" text stays hidden until the timer below swaps
            // them.
            mSaveCompleteTV.setVisibility(View.GONE);
            mImageProgressBar = (ProgressBar) findViewById(R.id.results_page_save_progressbar);
            mImageProgressBar.setVisibility(View.VISIBLE);

            // The "saved" text replaces the progress bar after a fixed 1000 ms, whatever the save
            // state. The TimerTask runs off the UI thread, so the view change is posted through
            // runOnUiThread. The timer is cancelled once it has run, which ends its thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mSaveCompleteTV.setVisibility(View.VISIBLE);
                            mImageProgressBar.setVisibility(View.GONE);
                        }
                    });
                    timer.cancel();

                }
            }, 1000);

            mClickEffortListener = new TransparentEffortOnClick();
            mBtnShareOther.setOnTouchListener(mClickEffortListener);
            mBtnShotSaved.setOnTouchListener(mClickEffortListener);
            mBtnShareInstagram.setOnTouchListener(mClickEffortListener);
            mBtnShareWhatsApp.setOnTouchListener(mClickEffortListener);
            mBtnShareFacebook.setOnTouchListener(mClickEffortListener);
            mBtnShareTwitter.setOnTouchListener(mClickEffortListener);
            mBtnShareEmail.setOnTouchListener(mClickEffortListener);

            mButtonList = new ArrayList<View>();
            mButtonList.addAll(Arrays.asList(mBtnShareOther, mBtnShotSaved, mBtnShareInstagram,
                    mBtnShareWhatsApp, mBtnShareFacebook, mBtnShareTwitter, mBtnShareEmail));
            // Must run after mButtonList is filled, since it resizes exactly the views in that
            // list.
            adjustButtonWidth(mButtonList);

            mBtnBack.setOnClickListener(this);
            mBtnShareOther.setOnClickListener(this);
            mBtnShotSaved.setOnClickListener(this);
            mBtnShareInstagram.setOnClickListener(this);
            mBtnShareFacebook.setOnClickListener(this);
            mBtnShareTwitter.setOnClickListener(this);
            mBtnShareEmail.setOnClickListener(this);
            mBtnShareWhatsApp.setOnClickListener(this);
            // Tapping the preview area opens the image in a viewer app, counted as a share.
            mPreviewLayout.setOnClickListener(this);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            float rate = 1.5f;
            imageWidth = (int) (dm.widthPixels / rate);
            imageHeight = (int) (dm.heightPixels / rate);

            /** Initialize the thumbImage load task and imageView **/
            File externalDir = Environment.getExternalStorageDirectory();
            File noMediaPath = new File(externalDir, FOLDER_NAME);
            File cacheDir = new File(noMediaPath, ".cache");
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(cacheDir,
                    THUMB_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(this, 0.4f);
            cacheParams.diskCacheEnabled = false;
            // Fetch the thumbnail at two thirds of the screen width
            mThumbWorker = new ImageFetcher(this, imageWidth);
            mThumbWorker.setImageCache(new ImageCache(this, cacheParams));
            // Must follow the creation of mThumbWorker; loadImageAsync does nothing while the
            // worker is null.
            setThumbnailIcon();

            mSavedEditPageState = getIntent().getBundleExtra("savedInstanceState");

            // True when the app has recorded at least three shares and isn't marked rated, e.g.
            // count 3 and unrated gives true, which blocks the interstitial in
            // showFullDisplayAdView for this screen.
            mIsRateDialogShownThisTime = Preferences.getSharedCount(this) >= 3
                    && !Preferences.isRated(this);

            initRectangleAd();
        }
    }

    /**
     * Divides the usable screen width by a whole number of default-width buttons plus a half, so a
     * partial button shows at the edge; the buttons' layout params must be
     * LinearLayout.LayoutParams or the cast fails.
     */
    private void adjustButtonWidth(List<View> buttonList) {
        int margin = getResources().getDimensionPixelSize(R.dimen.results_page_share_view_magrin);
        int showViewWidth = getResources().getDisplayMetrics().widthPixels - margin;

        int visibleButtonNumber = buttonList.size();
        int defaultBtnWidth = getResources().getDimensionPixelSize(R.dimen.reuslts_page_share_with_item_width);
        // Integer division happens before the half is added: 1040 px usable with 200 px buttons
        // gives 1040 / 200 = 5, then 5.5.
        float showBtnNum = showViewWidth / defaultBtnWidth + 0.5f;

        // Fewer buttons than fit, e.g. 5 against 5.5, leaves the layout widths untouched.
        if (visibleButtonNumber < showBtnNum) {
            return;
        } else {
            // With 7 buttons and 5.5 slots each button gets (int) (1040 / 5.5) = 189 px, so five
            // and a half of them fill the visible row.
            int btnWidth = (int) (showViewWidth / showBtnNum);
            LinearLayout.LayoutParams lp;
            for (View btn : buttonList) {
                lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
                lp.width = btnWidth;
                btn.setLayoutParams(lp);
            }
        }
    }

    /**
     * Protected so a subclass can supply a different thumbnail source; by default it loads the
     * image at mFilePath.
     */
    protected void setThumbnailIcon() {
        loadImageAsync(mFilePath);
    }

    /**
     * Loads the file at the given path into mThumbnailView at the fetcher's size in ARGB_8888;
     * only onLoaded and onError react, and both mostly log.
     */
    private void loadImageAsync(String saveFilePath) {
        if (mThumbWorker != null) {
            mThumbWorker.loadImage(saveFilePath, mThumbnailView, Bitmap.Config.ARGB_8888, 0,
                    new ImageWorker.LoadListener() {

                        @Override
                        public void onStart(ImageView imageView, Object data) {
                        }

                        @Override
                        public void onSet(ImageView imageView, Bitmap bitmap) {
                        }

                        @Override
                        public void onProgressUpdate(Object url, long current, long total) {
                        }

                        @Override
                        public void onLoaded(ImageView imageView, Bitmap bitmap) {
                            if (bitmap == null) {
                                Log.e(TAG, "Error occured when load image");
                            } else {
                                Log.i(TAG, "Bitmap loaded=====^_^， size(" + bitmap.getWidth() + ","
                                        + bitmap.getHeight() + ")");

                                // On success the preview view gets a fixed drawable rather than
                                // the loaded bitmap, which the fetcher places in the thumbnail
                                // view.
                                mPreviewView.setImageResource(R.drawable.icon_previewphoto);
                                
                            }

                        }

                        @Override
                        public void onError(Object url, Object errorCode) {
                            Log.e(TAG, "Error" + errorCode.toString());
                        }

                        @Override
                        public void onCanceled(ImageView imageView, Object data) {
                        }
                    });
        }
    }

    /**
     * Every branch except back and save records a share by setting mIsShared and the click time
     * before launching another app, which is what later makes onResume consider an interstitial.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.results_page_btn_back:
                onBackPressed();
                break;
            case R.id.results_page_preview_layout:
                mIsShared = true;
                mClickShareBtnTime = System.currentTimeMillis();

                Intent it = new Intent(Intent.ACTION_VIEW);
                File file = new File(mFilePath);
                // A file Uri with a wildcard image type, wrapped in a chooser with no title so the
                // user picks the viewer.
                it.setDataAndType(Uri.fromFile(file), "image/*");
                startActivity(Intent.createChooser(it, null));
                break;
            case R.id.share_with_other:
                mIsShared = true;
                mClickShareBtnTime = System.currentTimeMillis();
                shareFile(this, mFilePath, MIME_TYPE_JPG);
                break;
            // No file is written here; it only tells the user the path the image already has.
            case R.id.shot_saved_btn:

                String saveMsg = getString(R.string.save_success_hint);
                Toast.makeText(getApplicationContext(), saveMsg + " " + mFilePath,
                        Toast.LENGTH_SHORT).show();
                break;
            case R.id.share_with_instagram:
                mIsShared = true;
                mClickShareBtnTime = System.currentTimeMillis();
                shareFile2Instagram(this, mFilePath, MIME_TYPE_JPG);
                break;
            case R.id.share_with_whatsapp:
                mIsShared = true;
                mClickShareBtnTime = System.currentTimeMillis();
                shareFile2ThirdpartyApp(this, WHATSAPP_PACKAGE_NAME, mFilePath, MIME_TYPE_JPG);
                break;
            case R.id.share_with_facebook:
                mIsShared = true;
                mClickShareBtnTime = System.currentTimeMillis();
                shareFile2ThirdpartyApp(this, FACEBOOK_PACKAGE_NAME, mFilePath, MIME_TYPE_JPG);
                break;
            case R.id.share_witdh_twitter:
                mIsShared = true;
                mClickShareBtnTime = System.currentTimeMillis();
                shareFile2ThirdpartyApp(this, TWITTER_PACKAGE_NAME, mFilePath, MIME_TYPE_JPG);
                break;
            case R.id.share_with_email:
                mIsShared = true;
                mClickShareBtnTime = System.currentTimeMillis();
                share2Email(this, mFilePath, MIME_TYPE_JPG);
                break;
            default:
                break;
        }

    }

    /**
     * Sends the file as a stream with no target package so the system lets the user pick an app; a
     * missing handler is caught and only logged, so nothing visible happens.
     */
    private void shareFile(Activity context, String filePath, String mimeType) {
        File mediaFile = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
        intent.setType(mimeType);

        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as any other targeted app, with INSTAGRAM_PACKAGE_NAME as the target.
     */
    public static void shareFile2Instagram(final Activity context, String filePath, String mimeType) {
        
        shareFile2ThirdpartyApp(context,INSTAGRAM_PACKAGE_NAME, filePath, mimeType);
    }

    /**
     * Tries a share aimed at one package; if the package isn't enabled or the launch throws
     * ActivityNotFoundException, isShowApp ends false and the fallback dialog is built instead.
     */
    public static void shareFile2ThirdpartyApp(final Activity activity, String packageName, String filePath,
            String mimeType) {
        Intent intent = null;
        boolean isShowApp = false;
        intent = new Intent(Intent.ACTION_SEND);
        if (isAppInstalled(activity, packageName)) {
            isShowApp = true;
            intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            intent.setType(mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // For this one package the hash tag text is added and checkInstagramFolders runs
            // before the launch.
            if (packageName.equals(INSTAGRAM_PACKAGE_NAME)) {
                intent.putExtra(Intent.EXTRA_TEXT, INSTAGRAM_HASH_TAG);
                checkInstagramFolders();
            }
        }

        if (isShowApp) {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Clearing the flag here sends control on to the fallback dialog below even though
                // the package looked installed.
                isShowApp = false;
            }
        }

        if (!isShowApp) {

            // Generic share with no package, used if the user picks "share with other app" in the
            // dialog.
            final Intent tmpIntent = new Intent(Intent.ACTION_SEND);
            tmpIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            tmpIntent.setType(mimeType);
            tmpIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            final Dialog dlg = new Dialog(activity);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.no_app_dialog);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            // Maps the known package constants to a display name; any other package leaves the
            // name empty in all three texts.
            String appName = "";
            if (packageName.equals(INSTAGRAM_PACKAGE_NAME)) {
                appName = "Instagram";
            } else if (packageName.equals(FACEBOOK_PACKAGE_NAME)) {
                appName = "Facebook";
            } else if (packageName.equals(TWITTER_PACKAGE_NAME)) {
                appName = "Twitter";
            } else if (packageName.equals(WHATSAPP_PACKAGE_NAME)) {
                appName = "Whatsapp";
            }
            String title = String.format(activity.getString(R.string.app_not_installed_title),
                    appName);
            String content = String.format(activity.getString(R.string.app_not_installed_content),
                    appName);
            // The download button text uses the upper-cased app name.
            String downloadApp = String.format(
                    activity.getString(R.string.app_not_installed_download_app),
                    appName.toUpperCase());

            TextView titleTextView = (TextView) dlg.findViewById(R.id.no_app_dialog_title);
            TextView contentTextView = (TextView) dlg.findViewById(R.id.no_app_dialog_content);
            TextView btnDownloadApp = (TextView) dlg.findViewById(R.id.btn_download_app);
            TextView btnCancel = (TextView) dlg.findViewById(R.id.btn_cancel);

            // Upper-cases the cancel label using the device's configured locale.
            upperTextView(btnCancel, activity);

            titleTextView.setText(title);
            contentTextView.setText(content);
            btnDownloadApp.setText(downloadApp);

            dlg.show();
            // Closes the dialog before opening the store so it doesn't stay over the store screen.
            dlg.findViewById(R.id.btn_download_app).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    downloadApp(activity, packageName);
                }
            });

            // Launches the untargeted share, logs a missing handler, then closes the dialog either
            // way.
            dlg.findViewById(R.id.btn_share_with_other_app).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        activity.startActivity(tmpIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    dlg.dismiss();
                }
            });

            dlg.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

        }

    }

    /**
     * Uses the package's enabled setting as the install test: enabled or default means installed,
     * any disabled state means not; an unknown package makes the package manager throw, which is
     * caught and gives false, as do null arguments.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isAppInstalled = false;
    
        if (context != null && packageName != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                int state = packageManager.getApplicationEnabledSetting(packageName);
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    isAppInstalled = true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Throwable me) {
                me.printStackTrace();
            }

        }
        return isAppInstalled;
    }
    /**
     * Builds the five folders under that package's external data directory with mkdirs, skipping
     * any that exist; the mkdirs results aren't checked.
     */
    public static void checkInstagramFolders() {
        String pathOfInstagram = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.instagram.android";

        File endVid = new File(pathOfInstagram + "/files/videos");
        if (!endVid.exists()) {
            endVid.mkdirs();
        }

        File coversVid = new File(pathOfInstagram + "/files/covers");
        if (!coversVid.exists()) {
            coversVid.mkdirs();
        }

        File musicVid = new File(pathOfInstagram + "/files/music");
        if (!musicVid.exists()) {
            musicVid.mkdirs();
        }

        File renVid = new File(pathOfInstagram + "/files/rendered_videos");
        if (!renVid.exists()) {
            renVid.mkdirs();
        }

        File caches = new File(pathOfInstagram + "/caches");
        if (!caches.exists()) {
            caches.mkdirs();
        }
    }

    /**
     * Replaces the text with its upper-case form in the device's configured locale.
     */
    public static void upperTextView(TextView textView, Context context) {
        String showText = textView.getText().toString();
        textView.setText(showText.toUpperCase(context.getResources().getConfiguration().locale));
    }

    /**
     * Opens the store page of the given package, falling back to the web
     * store page.
     * 
     * @param context
     */
    private static void downloadApp(final Context context, final String packageName) {

        // Store-scheme link for the store app and web link as the fallback, both ending in the
        // given package name.
        String appMarketUrl1 = "market://details?id=" + packageName;
        String appMarketUrl2 = "https://play.google.com/store/apps/details?id=" + packageName;

        // With the store app present, three attempts run in order, each on any exception from the
        // last: the store scheme against an explicit store activity class, the web link restricted
        // to the store package, then the web link for any handler; without the store app only the
        // last is tried.
        if (isAppInstalled(context, GOOGLE_PLAY_PACKAGE_NAME)) {
            try {
                Uri uri = Uri.parse(appMarketUrl1);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is set on every attempt because the context parameter may not be an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName(GOOGLE_PLAY_PACKAGE_NAME, "com.google.android.finsky.activities.MainActivity");

                intent.setData(uri);
                context.startActivity(intent);
    
            } catch (final Exception e) {
                e.printStackTrace();
                Log.e("Utils", "download app1");
                try {
                    Uri uri = Uri.parse(appMarketUrl2);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    context.startActivity(intent);
                } catch (final Exception e2) {
                    e2.printStackTrace();
                    Log.e("Utils", "download app2");
                    try {
                        Uri uri = Uri.parse(appMarketUrl2);
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(uri);
                        context.startActivity(intent);
                    } catch (final Exception e3) {
                        e3.printStackTrace();
                        Log.e("Utils", "download app3");
                    }
                }
            }
    
        } else {
            try {
                Uri uri = Uri.parse(appMarketUrl2);
                final Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                context.startActivity(intent);
            } catch (final Exception e) {
                e.printStackTrace();
                Log.e("Utils", "download app4");
            }
        }

    }

    /**
     * Sends the file as a stream typed text/html, so the system offers apps that accept that type;
     * a missing handler is only logged.
     */
    public static void share2Email(Activity activity, String filePath, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        intent.setType("text/html");
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Doesn't call super, so this screen isn't finished directly; CLEAR_TOP brings an existing
     * ImageEditActivity forward and clears activities above it, this one included, and the editor
     * gets its saved state plus an isFromResultPage flag.
     */
    @Override
    public void onBackPressed() {
        Intent in = new Intent();
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.setClass(this, ImageEditActivity.class);
        in.putExtra("savedInstanceState", mSavedEditPageState);
        in.putExtra("isFromResultPage", true);
        startActivity(in);
    }

    /**
     * Keeps the rate flag across recreation so the interstitial gate in showFullDisplayAdView
     * doesn't change after a rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsRateDialogShownThisTime", mIsRateDialogShownThisTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIsRateDialogShownThisTime = savedInstanceState.getBoolean("mIsRateDialogShownThisTime",
                false);
    }

    /**
     * Runs the rate dialog check, then the rectangle ad, then the interstitial check, which reads
     * mIsRateDialogShownThisTime; super.onResume comes last.
     */
    @Override
    public void onResume() {
        showRateDialogIfNeeded();
        showRectangleAd();
        showFullDisplayAdView();
        super.onResume();
    }

    /**
     * Reuses the view already stored for this index if one exists; otherwise inflates a new one,
     * fills it, stores it at the index and appends it to mAdsViewLayout.
     */
    @Override
    public void showLoadedNativeAd(NativeAd fanNativeAd, int index) {
        View view = mNativeAdDisplayViewList[index];
        if (view != null) {
            setFacebookNativeViewContext(index, fanNativeAd, view);
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            view = inflater.inflate(R.layout.fan_native_ad_layout_for_result_page, mAdsViewLayout,
                    false);
            if (view != null && mAdsViewLayout != null) {
                // Counts views added so far; the second one added gets horizontal margins, e.g.
                // the first gives 1 with no margin, the next 2 with scroll_sub_view_magrin on both
                // sides.
                mDisplayViewIndex++;
                setFacebookNativeViewContext(index, fanNativeAd, view);
                if (mDisplayViewIndex == 2) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            view.getLayoutParams());
                    int scrollViewMargin = getResources().getDimensionPixelSize(
                            R.dimen.scroll_sub_view_magrin);
                    lp.setMargins(scrollViewMargin, 0, scrollViewMargin, 0);
                    view.setLayoutParams(lp);
                }
                mNativeAdDisplayViewList[index] = view;

                view.setVisibility(View.VISIBLE);
                mAdsViewLayout.addView(view);

            }
        }

    }

    /**
     * Shows an interstitial only when no rate dialog applies this time, at least three shares are
     * recorded, a share was clicked here more than 1000 ms ago and the configured interval has
     * passed since the last one; e.g. returning from a share 1500 ms after the click passes the
     * 1000 ms test.
     */
    protected void showFullDisplayAdView() {
        if (!mIsRateDialogShownThisTime
                && Preferences.getSharedCount(this) >= 3
                && mIsShared
                && System.currentTimeMillis() - mClickShareBtnTime > 1000
                && Math.abs(System.currentTimeMillis()
                        - Preferences.getLastInterstitialAdDisplayTime(this)) > Constants.INTERSTITIAL_AD_DISPLAY_TIME_INTERVAL) {

            // The display time is stored only when displayAd reports success, so a failed attempt
            // doesn't restart the interval.
            if (InterstitialAdManager.getAdManager(this).displayAd()) {
                Preferences.setLastInterstitialAdDisplayTime(this, System.currentTimeMillis());
            }

        }
    }

}
