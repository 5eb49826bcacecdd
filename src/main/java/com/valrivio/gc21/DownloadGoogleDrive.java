/*
 * Downloads one URL by HTTP GET into a named file under the app's folder on external storage and
 * reports the outcome to a listener. onPreExecute shows a progress dialog except for two quiet
 * background files. doInBackground streams the response to disk and records an error kind.
 * onPostExecute closes any dialog and calls the listener with the error, the file name and the
 * listener itself.
 */
package com.valrivio.gc21;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadGoogleDrive extends AsyncTask<Void, Void, String> {

    private final Context mContext;
    private final String mUrl;
    private final String mFilename;
    private final DownloadGoogleDriveResponse mListener;
    /**
     * Starts as OK and is changed only on failure, so a run that returns without error reports OK.
     */
    private Error mError = Error.OK;
    private ProgressDialog mDialog;

    public enum Error {
        OK, HTTP_ERROR, EXCEPTION
    }

    public interface DownloadGoogleDriveResponse {
        void onFinish(Error err, String filename, DownloadGoogleDriveResponse listener);
    }

    public DownloadGoogleDrive(final Context context, final String url, final String filename, final DownloadGoogleDriveResponse listener) {
        mContext = context;
        mUrl = url;
        mFilename = filename;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {                         // on UI thread
        // The version check and news files load without a dialog; every other file shows one with
        // its name.
        if (!mFilename.equals("data/versions.check") && !mFilename.equals("news/news.file")) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setCancelable(false);
            mDialog.setMessage(mFilename + ": " + mContext.getString(R.string.progress_load));
            mDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            URL url = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            final int resCode = conn.getResponseCode();
            // Anything but 200 stops before a file is created, and the code is returned as text,
            // e.g. "404".
            if (resCode != HttpURLConnection.HTTP_OK) {
                mError = Error.HTTP_ERROR;
                return Integer.toString(resCode);
            }

            // The relative name may include a subfolder such as "news/"; that folder must already
            // exist, since otherwise opening the stream throws and the run ends as EXCEPTION.
            File targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/com.valrivio.gc21/" + mFilename);
            try (FileOutputStream outPut = new FileOutputStream(targetFile);
                 InputStream inStream = conn.getInputStream()) {
                int bytesRead = -1;
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop; try-with-resources closes
                // both streams even when a write fails.
                while ((bytesRead = inStream.read(buffer)) > 0) {
                    outPut.write(buffer, 0, bytesRead);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mError = Error.EXCEPTION;
            return e.toString();
        }

        return "";
    }

    @Override
    protected void onPostExecute(String msg) {
        // The dialog is null for the quiet files, so it is checked before being dismissed.
        if (null != mDialog) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        mListener.onFinish(mError, mFilename, mListener);
    }
}
