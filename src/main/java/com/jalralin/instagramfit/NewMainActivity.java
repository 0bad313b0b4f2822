/*
 * Presents a start screen with three touch targets: camera, gallery and settings. It ensures an
 * app folder with a hidden temp subfolder exists on external storage. A camera shot is written to
 * a fixed file in that temp folder, and its URI is kept across recreation through the saved-state
 * bundle. A gallery pick or a successful capture is passed as a URI string to the image editor
 * screen. A banner ad is set up on each resume.
 */
package com.jalralin.instagramfit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralin.apputils.AdmobUtils;
import com.jalralin.apputils.AppUtils;
import com.jalralin.apputils.GoogleAnalyticsUtils;
import com.jalralin.apputils.LogReport;
import com.jalralin.apputils.NewAdMgr;
import com.jalralin.instagramfit.common.TransparentEffortOnClick;
import com.jalralin.instagramfit.data.Preferences;
import com.jalralin.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Registered as the single click listener for the camera, gallery and setting layouts, so onClick
 * tells them apart by view id.
 */
public class NewMainActivity extends Activity implements
		View.OnClickListener {
	public static final String LOG_TAG = "NewMainActivity";
	LinearLayout mButtonsLayout;
	View mSettingLayout;
	View mCameraLayout;
	View mGalleryLayout;
	ImageView mImageView;
	TextView mCameraText;
	TextView mGalleryText;
	protected LinearLayout linearAdMob;
	protected AdView adView;
	private static final String TEMP_FOLDER_NAME = ".temp";
	private static final String FOLDER_NAME = "instafit";
	private TextView mCreateNewText;
	private static final int ACTION_REQUEST_CAMERA = 98;
	private static final int ACTION_REQUEST_GALLERY = 99;
	private static final int ACTION_REQUEST_FEATHER = 100;
	private static final String CAMERA_PATH = "CAMERA_PATH";
	/**
	 * Either the app folder or, if it could not be made, the external storage root; the camera
	 * output path is built under it.
	 */
	File mGalleryFolder;
	Bitmap mBitmap;
	/**
	 * Points at the file the camera app is asked to write; it is null again after the activity is
	 * recreated, hence the CAMERA_PATH copy in the saved state.
	 */
	Uri mImageCaptureUri;
	String mOutputFilePath;
	/**
	 * Holds the bundle given to onRestoreInstanceState so onActivityResult can read CAMERA_PATH
	 * later; it stays null if no state was restored.
	 */
	private Bundle savedInstanceState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// setContentView triggers onContentChanged, which fills the view fields used just below.
		setContentView(R.layout.new_main);
		LogReport.initLogReport(this, true);
		// Without mounted storage only the dialog is shown and no listeners are attached, so the
		// buttons do nothing.
		if (!isExternalStorageAvailable()) {
			showDialog(EXTERNAL_STORAGE_UNAVAILABLE);
		} else {
			mGalleryFolder = createFolders();

			mCameraLayout.setOnTouchListener(new TransparentEffortOnClick());
			mCameraLayout.setOnClickListener(this);
			mGalleryLayout.setOnTouchListener(new TransparentEffortOnClick());
			mGalleryLayout.setOnClickListener(this);
			Typeface clanPro = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Medium.ttf");
			mGalleryText.setTypeface(clanPro);
			mCameraText.setTypeface(clanPro);
			mCreateNewText.setTypeface(clanPro);
			
			mSettingLayout.setOnTouchListener(new TransparentEffortOnClick());
			mSettingLayout.setOnClickListener(this);
			
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Preferences.setIsFacebookInstalled(this, Utils.hasFacebook(this));
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsUtils.sendView(this, "MainActivity");
	};

	@Override
	protected void onResume() {
		Log.i(LOG_TAG, "onResume");
		super.onResume();
		// initAdMob runs on every resume but builds the AdView only while adView is still null.
		initAdMob();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutCamera:
			pickFromCamera();
			break;

		case R.id.layoutGallery:
			pickFromGallery();
			break;
			
		case R.id.layoutSetting:
			// The current screen is finished after launching settings, even when the launch failed
			// and the exception was swallowed.
			Intent in = new Intent();
	        in.setClass(this, SettingActivity.class);
	        try {
	            startActivity(in);
	        } catch (ActivityNotFoundException e) {
	        }
	        finish();
	        break;

		default:
			break;
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mGalleryLayout = findViewById(R.id.layoutGallery);
		mCameraLayout = findViewById(R.id.layoutCamera);
		mCameraText = (TextView) findViewById(R.id.textCamera);
		mGalleryText = (TextView) findViewById(R.id.textGallery);
		mImageView = (ImageView) findViewById(R.id.image);
		mButtonsLayout = (LinearLayout) findViewById(R.id.layoutButtons);
		mSettingLayout = findViewById(R.id.layoutSetting);
		mCreateNewText = (TextView) findViewById(R.id.textCreateNew);
	}

	/**
	 * The result arrives in onActivityResult under ACTION_REQUEST_GALLERY, with the picked content
	 * URI in the result intent's data.
	 */
	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		Intent chooser = Intent
				.createChooser(intent, "Choose a Picture");
		startActivityForResult(chooser, ACTION_REQUEST_GALLERY);

	}

	private void pickFromCamera() {
		// Nothing happens when the SD card check fails, so the user gets no camera screen.
		if (AppUtils.checkSDCard(this)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The same fixed file name is reused for every capture, so each new shot replaces the
			// last one.
			File resultFile = new File(mGalleryFolder.getAbsolutePath()
					+ "/" + TEMP_FOLDER_NAME, ".camera.jpg");
			this.mImageCaptureUri = Uri.fromFile(resultFile);
			try {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(intent, ACTION_REQUEST_CAMERA);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
	/**
	 * Returns the app folder when it exists or could be made, otherwise the storage root; whether
	 * the temp subfolder was made is not checked.
	 */
	private File createFolders() {
		File file = null;
		File baseDir = Environment.getExternalStorageDirectory();
		Log.d(LOG_TAG, "Pictures folder: " + baseDir.getAbsolutePath());
		File folder = new File(baseDir, FOLDER_NAME);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		if (folder.exists()) {
			File tempFolder = new File(folder, TEMP_FOLDER_NAME);
			if (!tempFolder.exists()) {
				tempFolder.mkdirs();
			}
			file = folder;
		} else {
			file = Environment.getExternalStorageDirectory();
		}
		return file;
	}
	/**
	 * The container stays as laid out until onAdLoaded makes it visible; it is hidden outright
	 * when AdmobUtils.AD_ERROR is set.
	 */
	private void initAdMob() {
			linearAdMob = (LinearLayout) this.findViewById(R.id.linear_admob);
			if (null != linearAdMob) {

				if (AdmobUtils.AD_ERROR) {
					linearAdMob.setVisibility(View.GONE);
				} else {
					if (!AdmobUtils.AD_ERROR_ADMOB) {
						try {
							if (null == adView) {
								adView = new AdView(this);
								adView.setAdSize(AdSize.SMART_BANNER);
								adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");

								AdListener adListener = new AdListener() {
									@Override
									public void onAdClosed() {

									}

									@Override
									public void onAdFailedToLoad(
											int errorCode) {
									}

									@Override
									public void onAdLeftApplication() {

									}

									@Override
									public void onAdLoaded() {
										linearAdMob
												.setVisibility(View.VISIBLE);
									}

									@Override
									public void onAdOpened() {

									}

								};
								adView.setAdListener(adListener);
								NewAdMgr m_Admgr = new NewAdMgr();
								m_Admgr.initAd(this, adView, linearAdMob);
							}
						} catch (Error e) {
							e.printStackTrace();
							GoogleAnalyticsUtils.sendView(this, "AdmobError");
						} catch (Exception e) {
							e.printStackTrace();
							GoogleAnalyticsUtils.sendView(this,
									"AdmobException");
						}
					}
				}
			}
	}
	
	private boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;

	/**
	 * Serves the dialog requested by showDialog in onCreate; unknown ids yield null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case EXTERNAL_STORAGE_UNAVAILABLE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.external_storage_na_title)
					.setMessage(R.string.external_storage_na_message).create();
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored silently.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTION_REQUEST_CAMERA:

				// Falls back to the URI string saved in onSaveInstanceState when the activity was
				// recreated while the camera app was open.
				if (mImageCaptureUri == null && savedInstanceState.getString(CAMERA_PATH) != null) {
					mImageCaptureUri = Uri.parse(savedInstanceState.getString(CAMERA_PATH));
				}
				
				startSimpleImageBlurActivity(mImageCaptureUri);
				break;
			case ACTION_REQUEST_GALLERY:
				// A gallery result with no intent cannot name a file, so a toast is shown instead
				// of opening the editor.
				if (data == null) {
					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.open_file_error),
							Toast.LENGTH_SHORT).show();
				} else {
					startSimpleImageBlurActivity(data.getData());
				}
				break;

			}
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Stored as a string so Uri.parse in onActivityResult can rebuild it.
    	if (this.mImageCaptureUri != null) {
    		outState.putString(CAMERA_PATH, mImageCaptureUri.toString());
    	}
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycling frees the bitmap's pixel memory right away instead of waiting for garbage
		// collection.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	private void startImageBlurActivity(Uri fileUri) {
		Intent in = new Intent();
		// The editor reads the image location from the "filePath" extra as a URI string, either a
		// file URI from the camera or a content URI from the gallery.
		in.putExtra("filePath", fileUri.toString());
		in.setClass(this, ImageEditActivity.class);
		startActivity(in);
	}
	/**
	 * Thin wrapper that forwards the URI unchanged to startImageBlurActivity.
	 */
	private void startSimpleImageBlurActivity(Uri fileUri) {
		startImageBlurActivity(fileUri);
	}

}
