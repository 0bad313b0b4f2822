// Stand-in for the Aviary photo editor SDK (no registry serves it): no editing tools and no UI.
// It only writes the picture, scaled down, to the requested output and returns.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started for result with the picture as data (a content:// or file:// Uri, or a bare path) and
 * the extras "output" (a file:// Uri), "output-format" (a Bitmap.CompressFormat name),
 * "output-quality" and "max-image-size". Answers RESULT_OK with "bitmap-changed" false once the
 * output is written, or RESULT_CANCELED when the picture cannot be read or written.
 */
public class FeatherActivity extends Activity {

    private static final String TAG = "FeatherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getData();
        Uri output = intent.getParcelableExtra("output");
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(intent.getStringExtra("output-format"));
        int quality = intent.getIntExtra("output-quality", 100);
        int maxSize = intent.getIntExtra("max-image-size", Integer.MAX_VALUE);

        int result = RESULT_CANCELED;
        Intent data = null;
        try {
            Bitmap picture;
            // A Uri without a scheme is a bare file path, taken as written.
            try (InputStream in = source.getScheme() == null
                    ? new FileInputStream(source.toString())
                    : getContentResolver().openInputStream(source)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture != null) {
                int longer = Math.max(picture.getWidth(), picture.getHeight());
                if (longer > maxSize) {
                    picture = Bitmap.createScaledBitmap(picture,
                            Math.max(1, picture.getWidth() * maxSize / longer),
                            Math.max(1, picture.getHeight() * maxSize / longer), true);
                }
                try (OutputStream out = new FileOutputStream(output.getPath())) {
                    if (picture.compress(format, quality, out)) {
                        result = RESULT_OK;
                        // Always false in this stub, which applies no edits; the Aviary editor
                        // reports true here when the user changed the picture.
                        data = new Intent().putExtra("bitmap-changed", false);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot copy " + source + " to " + output, e);
        }
        setResult(result, data);
        finish();
    }
}
