/*
 * Takes an image path from the launching intent and builds a framed copy on a worker thread: the
 * image is decoded, rotated and placed on a blurred background. It saves that copy to a hidden
 * temp file and shows it in the ImageView. Once the preview has loaded, the save button opens the
 * Aviary FeatherActivity editor on that file, writing to a new timestamped file in the gallery
 * folder. On RESULT_OK the output is media-scanned, shown again and passed to ResultPageActivity.
 * On cancel, the editor session and the output file are deleted. The API key is read in the
 * background and mixed into each editor session id.
 */
package com.jalralin.instagramfit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.common.AviaryIntent;
import com.aviary.android.feather.common.utils.SDKUtils;
import com.aviary.android.feather.common.utils.StringUtils;
import com.aviary.android.feather.library.providers.FeatherContentProvider;
import com.jalralin.apputils.AppUtils;
import com.opensource.bitmaploader.BitmapUtil;
import com.opensource.bitmaploader.ImageCache;
import com.opensource.bitmaploader.ImageFetcher;
import com.opensource.bitmaploader.ImageResizer;
import com.opensource.bitmaploader.ImageWorker;
import com.opensource.bitmaploader.RotateUtils;
import com.opensource.bitmaploader.Utils;

import java.io.File;
import java.io.IOException;

public class SimpleImageBlurActivity extends Activity {

	private static final String TAG = "SimpleImageBlurActivity";
	/**
	 * Request code for the editor; onActivityResult acts only on this code.
	 */
	private static final int ACTION_REQUEST_FEATHER = 100;
	private static final String THUMB_CACHE_DIR = "thumbs";
	private static final String API_SECRET = "YOUR_API_SECRET";// 这里输入在Aviary网站申请的API_SECRET
	private String mFilePath;// image file path
	/**
	 * Output path for the current editor run. startFeather sets it, onSaveInstanceState saves it
	 * under AVIARY_PATH, and it is cleared once a result is handled.
	 */
	String mOutputFilePath; // output file path
	private String mSessionId;
	private String mApiKey;

	ImageButton mBtnBack;
	View mBtnSave;
	TextView mSaveText;
	private static final String FOLDER_NAME = "instafit";
	private static final String AVIARY_PATH = "AVIARY_PATH";
	private static final String TEMP_FOLDER_NAME = ".temp";

	File mGalleryFolder;
	// 定义图片显示控件
	private ImageView mImageView;
	private ImageWorker mThumbWorker;

	/**
	 * Kept from onRestoreInstanceState so onActivityResult can recover mOutputFilePath if the
	 * activity was recreated while the editor was open.
	 */
	private Bundle savedInstanceState;
	int imageWidth, imageHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_image_blur);

		// 获取待处理的图像路径
		String filePath = getIntent().getStringExtra("filePath");
		// With no path there is nothing to show, so the screen toasts and finishes; the else
		// branch holds all the setup.
		if (filePath == null) {
			Toast.makeText(getApplicationContext(),getString(R.string.open_image_failed_hint), Toast.LENGTH_SHORT).show();
			finish();
		} else {
			mFilePath = filePath;
			Log.e(TAG, "filePath=" + filePath);

			mGalleryFolder = createFolders();

			mImageView = (ImageView) findViewById(R.id.imageView);
			mBtnBack = (ImageButton) findViewById(R.id.btn_back);
			mBtnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			mBtnSave = findViewById(R.id.btn_save);
			// Stays disabled until the onLoaded callback in loadImageAsync stores a file path as
			// the tag and enables it.
			mBtnSave.setEnabled(false);
			// 运行滤镜处理过程动作
			mBtnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						Uri uri = Uri.parse((String) v.getTag());
						startFeather(uri);
					}
				}
			});
			mSaveText = (TextView) findViewById(R.id.text_save);
			// Upper-cases the label using the device's current locale.
			mSaveText.setText(mSaveText.getText().toString()
					.toUpperCase(getResources().getConfiguration().locale));

			// 获取图片宽高值
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Two thirds of the screen size; for example, a 1080-pixel-wide screen gives 720.
			// imageWidth is the target size passed to ImageFetcher.
			imageWidth = (int) ((float) dm.widthPixels / 1.5);
			imageHeight = (int) ((float) dm.heightPixels / 1.5);
			File root = new File(Environment.getExternalStorageDirectory(),
					"instafit");

			// 实例化 ImageFetcher
			File cacheDir = new File(root, ".cache");
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					cacheDir, THUMB_CACHE_DIR);
			// The memory cache is sized at 40 percent, and disk caching is turned off.
			cacheParams.setMemCacheSizePercent(this, 0.4f);
			cacheParams.diskCacheEnabled = false;
			mThumbWorker = new ImageFetcher(this, imageWidth);
			mThumbWorker.setImageCache(new ImageCache(this, cacheParams));

			// 启动子线程创建框架图像，并保存到mGalleryFolder/TEMP_FOLDER_NAME/
			// .instagramfit.jpg
			int maxOutputSize = Math.max(dm.widthPixels, dm.heightPixels);
			Runnable r = new InstagramFrameRunnable(
					com.opensource.bitmaploader.Utils.getRealFilePath(this,
							Uri.parse(mFilePath)), maxOutputSize);
			new Thread(r).start();

			// 支持滤镜效果
			Intent cdsIntent = AviaryIntent.createCdsInitIntent(
					getBaseContext(), API_SECRET, null);
			// The init service starts before the editor can be opened; ApiKeyReader then reads the
			// key off the UI thread and hands it to setApiKey.
			startService(cdsIntent);
			new ApiKeyReader().execute();
		}
	}

	private File createFolders() {
		return com.jalralin.utils.Utils.createFolders();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mOutputFilePath != null) {
			outState.putString(AVIARY_PATH, mOutputFilePath.toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
	}

	private void startFeather(Uri uri) {
		Log.d(TAG, "uri: " + uri);

		// 创建一个新的输出图片保存路径
		File file = getNextFileName();
		// getNextFileName returns null when the gallery folder is missing; a dialog is shown and
		// the editor is not opened.
		if (file != null) {
			mOutputFilePath = file.getAbsolutePath();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage("Failed to create a new File").show();
			return;
		}

		// 创建滤镜特效处理Activity
		final Intent newIntent = new Intent(this, FeatherActivity.class);
		newIntent.setData(uri);
		// These string keys are extras read by FeatherActivity: the output target, JPEG format at
		// quality 100, and a maximum size equal to the longer screen side.
		newIntent.putExtra("extra-api-key-secret", API_SECRET);
		newIntent.putExtra("output",
				Uri.parse("file://" + mOutputFilePath));
		newIntent.putExtra("output-format",
				Bitmap.CompressFormat.JPEG.name());
		newIntent.putExtra("output-quality", 100);
		newIntent.putExtra("white-label", true);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int maxOutputSize = Math.max(dm.widthPixels, dm.heightPixels);
		newIntent.putExtra("max-image-size",
				maxOutputSize);

		// SHA-256 of the current millis joined with the API key. If the key has not been read yet,
		// Java string concatenation appends "null".
		mSessionId = StringUtils.getSha256(System.currentTimeMillis()
				+ mApiKey);
		Log.d(TAG, "session: " + mSessionId + ", size: " + mSessionId.length());
		newIntent.putExtra("output-hires-session-id",
				mSessionId);
		newIntent.putExtra("save-on-no-changes", true);

		// 运行处理Activity
		startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
	}

	private File getNextFileName() {
		if (mGalleryFolder != null && mGalleryFolder.exists()) {

			// Produces names such as instafit_<millis>.jpg, so each run gets its own file.
			return new File(mGalleryFolder, FOLDER_NAME + "_"
					+ System.currentTimeMillis() + ".jpg");
		}

		return null;
	}

	private void setApiKey(String key) {
		Log.i(TAG, "api-key: " + key);
		mApiKey = key;

		// On a null key only a dialog is shown, and mApiKey stays null.
		if (key == null) {
			String message = "API-KEY is missing. Did you forget to add the <meta-data"
					+ " android:name='com.aviary.android.feather.v1.API_KEY' android:value='your-api-key' />"
					+ " inside the <application /> tag of your AndroidManifest.xml file?";
			new AlertDialog.Builder(SimpleImageBlurActivity.this).setTitle(
					"API-KEY Missing!").setMessage(message).show();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		// The switch is on resultCode first and then reqCode; any other result code is ignored.
		switch (resultCode) {

		// user cancelled the editor: drop the session and the output file
		case Activity.RESULT_CANCELED:
			switch (reqCode) {
			case ACTION_REQUEST_FEATHER:
				if (mSessionId != null) {
					deleteSession(mSessionId);
				}

				// After recreation the field is null, so the path is taken from the saved bundle.
				if (mOutputFilePath == null
						&& savedInstanceState != null
						&& savedInstanceState.getString(AVIARY_PATH) != null) {
					mOutputFilePath = savedInstanceState.getString(AVIARY_PATH);
				}

				if (mOutputFilePath != null) {
					deleteFileNoThrow(mOutputFilePath);
					mOutputFilePath = null;
				}
				break;
			}
			break;

		// image saved successfully !
		case Activity.RESULT_OK:
			switch (reqCode) {
			case ACTION_REQUEST_FEATHER:

				// changed defaults to true when no extras come back, and is used only for the log
				// below.
				boolean changed = true;
				if (data != null) {
					Bundle extra = data.getExtras();
					if (extra != null) {
						changed = extra
								.getBoolean("bitmap-changed");
					}
				}

				if (!changed) {
					Log.w(TAG,
							"User did not modify the image, but just clicked on 'Done' button");
				}
				if (mOutputFilePath == null
						&& savedInstanceState != null
						&& savedInstanceState.getString(AVIARY_PATH) != null) {
					mOutputFilePath = savedInstanceState.getString(AVIARY_PATH);
				}
				// Scans the file, reloads the preview, which also re-tags the save button, and
				// opens the result page; the path is then cleared so the next edit starts fresh.
				updateMedia(mOutputFilePath);
				updateData(mOutputFilePath);
				startResultPageActivity(mOutputFilePath);
				mOutputFilePath = null;

				break;
			}
			break;
		}
	}

	private void updateMedia(String filepath) {
		Log.i(TAG, "updateMedia: " + filepath);

		// Registers the new file with the media scanner so gallery apps can list it.
		MediaScannerConnection.scanFile(getApplicationContext(),
				new String[] { filepath }, null, null);
	}

	public void updateData(String data) {
		loadImageAsync(data);
	}

	private void deleteSession(String session_id) {
		Uri uri = FeatherContentProvider.SessionsDbColumns
				.getContentUri(this, session_id);
		getContentResolver().delete(uri, null, null);
	}

	/**
	 * new File(null) throws NullPointerException, which is caught here. The method returns false
	 * when the path is null, when the file is absent or when delete fails.
	 */
	private boolean deleteFileNoThrow(String filepath) {
		boolean deleted = false;
		try {
			File file = new File(filepath);
			if (file.exists()) {
				deleted = file.delete();
			}
		} catch (NullPointerException e) {
			// null path: nothing to delete
		}
		return deleted;
	}

	/**
	 * Does nothing if mThumbWorker was never created. On a successful load, the save button is
	 * tagged with the path and enabled; errors are only logged.
	 */
	private void loadImageAsync(final String saveFilePath) {
		if (mThumbWorker != null) {
			mThumbWorker.loadImage(saveFilePath, mImageView,
					Bitmap.Config.ARGB_8888, 0,
					new ImageWorker.LoadListener() {

						@Override
						public void onStart(ImageView imageView, Object data) {
						}

						@Override
						public void onSet(ImageView imageView, Bitmap bitmap) {

						}

						@Override
						public void onProgressUpdate(Object data, long max,
								long progress) {

						}

						@Override
						public void onLoaded(ImageView imageView, Bitmap bitmap) {
							if (bitmap == null) {
								Log.e(TAG, "Error occured when load image");
							} else {
								Log.i(TAG, "Bitmap loaded=====^_^， size("
										+ bitmap.getWidth() + ","
										+ bitmap.getHeight() + ")");
								if (mBtnSave != null) {
									mBtnSave.setTag(saveFilePath);
									mBtnSave.setEnabled(true);
								}
							}
						}

						@Override
						public void onError(Object data, Object errorCode) {
							Log.e(TAG, "Error" + errorCode.toString());
						}

						@Override
						public void onCanceled(ImageView imageView, Object data) {

						}

					});
		}
	}

	/**
	 * Runs on its own thread and hands the path to display back to the UI thread.
	 */
	public class InstagramFrameRunnable implements Runnable {
		private String filePath;
		private int imageWidth;

		public InstagramFrameRunnable(String filePath, int imageWidth) {
			this.filePath = filePath;
			this.imageWidth = imageWidth;
		}

		@Override
		public void run() {
			Bitmap bmp = null;
			// This stays the source file when the frame is not made or not written. In that case
			// the original image is what gets displayed.
			File saveFile = new File(filePath);
			try {
				// Decodes to fit within imageWidth on both sides, rotates using the file's own
				// orientation data, then composites the result onto a blurred background of that
				// size.
				bmp = ImageResizer.decodeSampledBitmapFromFile(filePath,
						imageWidth, imageWidth, Bitmap.Config.ARGB_8888);
				if (bmp != null) {
					bmp = RotateUtils.dorotate(bmp, filePath);
					bmp = BitmapUtil.createBitmapWithBlurBackground(bmp,
							imageWidth);

					StringBuilder sb = new StringBuilder();

					sb.append(mGalleryFolder.getAbsolutePath()).append("/")
							.append(TEMP_FOLDER_NAME);

					File folder = new File(sb.toString());
					String fileName = ".instagramfit.jpg";
					saveFile = new File(folder, fileName);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if (bmp != null) {
					bmp.recycle();
				}
				bmp = null;
			}

			if (bmp != null) {
				try {

					StringBuilder sb = new StringBuilder();

					sb.append(mGalleryFolder.getAbsolutePath()).append("/")
							.append(TEMP_FOLDER_NAME);

					// Writes to <gallery>/.temp/.instagramfit.jpg, the same path saveFile already
					// points to, then frees the bitmap.
					AppUtils.saveTempImage(SimpleImageBlurActivity.this, bmp,
							Bitmap.CompressFormat.JPEG, sb.toString(),
							".instagramfit.jpg");
					bmp.recycle();

				} catch (IOException exception) {
					exception.printStackTrace();
					saveFile = new File(filePath);
				}

			}
			final String saveFilePath = saveFile.toString();
			// loadImageAsync touches the ImageView and the save button, so it is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadImageAsync(saveFilePath);
				}
			});
		}
	}

	/**
	 * Reads the API key off the UI thread; onPostExecute delivers it on the UI thread, where
	 * setApiKey may show a dialog.
	 */
	class ApiKeyReader extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return SDKUtils.getApiKey(getBaseContext());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			setApiKey(result);
		}
	}

	/**
	 * Opens ResultPageActivity with the edited file path; this activity is not finished and stays
	 * below it.
	 */
	private void startResultPageActivity(String filePath) {
		Intent in = new Intent();
		in.putExtra("filePath", filePath);
		in.setClass(SimpleImageBlurActivity.this, ResultPageActivity.class);
		startActivity(in);
	}
}
