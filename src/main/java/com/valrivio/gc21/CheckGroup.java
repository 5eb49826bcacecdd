/*
 * Runs a background check for one nickname against the server and reports a single yes or no to a
 * listener on the UI thread. doInBackground checks for a connection, sends a CHECKGROUP request
 * through HttpRequest with this object as the callback, and reads the stored response. MESSAGE is
 * reported only when the connection, the HTTP status and the parsed server result all come back
 * OK; every other path reports NO_MESSAGE.
 */
package com.valrivio.gc21;

import android.content.Context;
import android.os.AsyncTask;

public class CheckGroup extends AsyncTask<Void, Void, String> implements HttpRequest.HttpRequestResponse {

    private final Context mContext;
    private final String mNick;
    private final CheckGroupResponse mListener;
    /**
     * Filled by onFinish; doInBackground reads both right after HttpRequest.request, so it relies
     * on the callback having run by then.
     */
    private String mHttpResult;
    private HttpRequest.Error mHttpRetcode;
    private Error mError;

    public enum Error {
        MESSAGE, NO_MESSAGE
    }

    public interface CheckGroupResponse {
        void onFinish(Error err);
    }

    public CheckGroup(final Context context, final String nick, final CheckGroupResponse listener) {
        mContext = context;
        mNick = nick;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... response) {
        if (!HttpRequest.checkInternetConenction(mContext)) {
            mError = Error.NO_MESSAGE;
            return "";
        }
        HttpRequest.request(mContext, this, HttpRequest.Mode.CHECKGROUP, mNick);
        if (mHttpRetcode != HttpRequest.Error.OK) {
            mError = Error.NO_MESSAGE;
            return "";
        }
        HttpRequest.Result result = GhostJson.jsonToResult(mHttpResult);
        switch (result.phpRet) {
            case OK:
                break;
            default:
                mError = Error.NO_MESSAGE;
                return "";
        }
        mError = Error.MESSAGE;
        return "";
    }

    @Override
    protected void onPostExecute(String msg) {            // on UI thread
        // Completion and cancellation both end in setResult, so the listener is called in either
        // case.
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
        // Only mError is passed on; the returned string does not reach the listener.
        mListener.onFinish(mError);
    }
}
