/*
 * Downloads the bytes at a single URL with an HTTP GET and hands them to a Callback.
 * doInBackground reads the whole response body into memory when the status is 200 and returns null
 * otherwise; onPostExecute passes that array, or null, to the callback given in the constructor.
 */
package com.jalralin.instagramfit.advertisement;

import com.jalralin.apputils.GoogleAnalyticsUtils;
import com.jalralin.instagramfit.MainApplication;
import com.jalralin.instagramfit.common.AdAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdImageDownloadTask extends AdAsyncTask<String, Void, byte[]>{
    private static final String TAG = "AdImageDownloadTask";
    public interface Callback {
        void onDownloadFinished(byte[] imageData);
    }
    
    private Callback callback;
    public AdImageDownloadTask(Callback callback) {
        this.callback = callback;
    }
    
    @Override
    protected byte[] doInBackground(String... params) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // Only the first parameter is used; any further URLs are ignored.
            URL myFileUrl = new URL(params[0]);
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            
            int statusCode = conn.getResponseCode();
            // Any status other than 200 falls through to the final return, so the callback gets
            // null rather than an error body.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                is = conn.getInputStream();
                // Reads in 1 KB chunks until read returns -1, writing only the count actually read
                // so the last partial chunk is not padded with stale buffer bytes.
                int byteReady = is.read(byteBuffer);
                while(byteReady != -1) {
                    baos.write(byteBuffer, 0, byteReady);
                    byteReady = is.read(byteBuffer);
                }
                
                return baos.toByteArray();
            }

        } catch (Throwable t) {
            t.printStackTrace();

            // Any failure, such as a malformed URL or a timeout, is sent as an analytics event and
            // ends in a null result.
            GoogleAnalyticsUtils.sendEvent(MainApplication.getAppContext(), TAG, "Error downloading image", t.toString(), 0L);
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(byte[] data) {
        if (callback!=null) {
            callback.onDownloadFinished(data);
        }
    }

}
