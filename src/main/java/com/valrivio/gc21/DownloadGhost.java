/*
 * Downloads one ghost by its numeric id, from either the archive or the regular store, and hands
 * the result to a listener. A non-cancelable progress dialog is shown in onPreExecute.
 * doInBackground requests the data through HttpRequest, which reports back via onFinish, then
 * parses and validates it. setResult closes the dialog and either reports success directly or
 * shows an error alert whose buttons decide what the listener receives.
 */
package com.valrivio.gc21;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class DownloadGhost extends AsyncTask<Void, Void, String> implements HttpRequest.HttpRequestResponse {

    private final Context mContext;
    private final long mId;
    private final boolean mInArchive;
    private final DownloadGhostResponse mListener;
    private ProgressDialog mDialog;
    private String mHttpResult;
    private HttpRequest.Error mHttpRetcode;
    private Error mError;
    /**
     * Created only after the server reports OK, so it stays null on connection, HTTP and result
     * failures and is non-null on INVALID_GHOST.
     */
    private Ghost outGhost;

    public enum Error {
        OK, RETRY, NO_CONNECTION, INVALID_GHOST, NOTFOUND, HTTP_ERROR, RESULT_ERROR
    }

    public interface DownloadGhostResponse {
        void onFinish(Error err, Ghost ghost);
    }

    public DownloadGhost(final Context context, final long id, final boolean inArchive, final DownloadGhostResponse listener) {
        mContext = context;
        mId = id;
        mInArchive = inArchive;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {                         // on UI thread
        mDialog = new ProgressDialog(mContext);
        mDialog.setCancelable(false);
        mDialog.setMessage(mContext.getString(R.string.progress_load));
        mDialog.show();
    }

    @Override
    protected String doInBackground(Void... response) {
        if (!HttpRequest.checkInternetConenction(mContext)) {
            mError = Error.NO_CONNECTION;
            return "";
        }
        // The archive flag picks the request mode; both send the id as a decimal string.
        if (mInArchive) {
            HttpRequest.request(mContext, this, HttpRequest.Mode.ARCHIVE, Long.toString(mId));
        } else {
            HttpRequest.request(mContext, this, HttpRequest.Mode.DOWNLOAD, Long.toString(mId));
        }
        // Checks the values onFinish just stored; on an HTTP failure the raw response text becomes
        // the alert detail.
        if (mHttpRetcode != HttpRequest.Error.OK) {
            mError = Error.HTTP_ERROR;
            return mHttpResult;
        }
        final HttpRequest.Result result = GhostJson.jsonToResult(mHttpResult);
        switch (result.phpRet) {
            case OK:
                break;
            case NOTFOUND:
                mError = Error.NOTFOUND;
                return "";
            default:
                mError = Error.RESULT_ERROR;
                // The result's text form is returned so it appears in the alert under the error
                // name.
                return result.toString();
        }
        // Only the data payload and the id are set here, and validation decides whether they form
        // a usable ghost.
        outGhost = new Ghost();
        outGhost.data = result.data;
        outGhost.netId = mId;
        final GhostValidate.Error err = GhostValidate.validate(outGhost);
        // UPDATED counts as success just like OK.
        if ((err != GhostValidate.Error.OK) && (err != GhostValidate.Error.UPDATED)) {
            mError = Error.INVALID_GHOST;
            return err.toString();
        }
        mError = Error.OK;
        return "";
    }

    @Override
    protected void onPostExecute(String msg) {            // on UI thread
        setResult(msg);
    }

    @Override
    protected void onCancelled(String msg) {                // on UI thread
        setResult(msg);
    }

    @Override
    public void onFinish(HttpRequest.Mode mode, HttpRequest.Error retcode, String msg) {
        mHttpRetcode = retcode;
        mHttpResult = msg;
    }

    private void setResult(final String msg) {
        // Dismissed first so that the alert below is not stacked under the progress dialog.
        if ((null != mDialog) && (mDialog.isShowing())) {
            mDialog.dismiss();
        }

        if (mError != Error.OK) {
            String errMsg;
            switch (mError) {
                case NO_CONNECTION:
                    errMsg = mContext.getString(R.string.alert_no_connection);
                    break;
                case INVALID_GHOST:
                    errMsg = mContext.getString(R.string.alert_download_invalid);
                    break;
                default:
                    // Errors without their own string show the enum name and the detail; e.g.
                    // NOTFOUND gives "NOTFOUND" followed by an empty second line.
                    errMsg = mError.toString() + "\n" + msg;
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.alert_download_failed));
            builder.setMessage(errMsg);
            builder.setCancelable(false);
            builder.setPositiveButton(mContext.getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reports RETRY in place of the real error, which leaves it to the
                    // listener to start a new download.
                    mListener.onFinish(Error.RETRY, outGhost);
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel passes on the real error and the ghost, which may be null.
                    mListener.onFinish(mError, outGhost);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            mListener.onFinish(mError, outGhost);
        }
    }
}
