/*
 * Performs a login as a background task. A progress dialog shows while doInBackground fetches a
 * key and session identifier, RSA-encrypts the stored nickname and the given password, posts them,
 * and on success saves the password value the server returns. HttpRequest.request is called
 * synchronously with this object as its listener, so onFinish fills mHttpRetcode and mHttpResult
 * before each request call returns. Any failure sets mError. setResult then runs on the main
 * thread and either shows a toast and reports OK, or shows an alert whose buttons report RETRY or
 * the error to the LoginUserResponse.
 */
package com.valrivio.gc21;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class LoginUser extends AsyncTask<Void, Void, String> implements HttpRequest.HttpRequestResponse {

    public interface LoginUserResponse {
        void onFinish(Error status);
    }
    private final Context mContext;
    private final String mPassword;
    private final  LoginUserResponse mListener;
    /**
     * Created in onPreExecute as non-cancellable, so only setResult dismisses it.
     */
    private ProgressDialog mDialog;
    private String mHttpResult;
    private HttpRequest.Error mHttpRetcode;

    /**
     * Set by doInBackground and read afterwards by setResult; it stays OK only on a successful
     * login.
     */
    private Error mError = Error.OK;

    /**
     * RETRY is never assigned to mError; it only reaches the listener from the retry button.
     */
    public enum Error {
        OK,
        RETRY,
        NO_CONNECTION,
        LOGINFAILED,
        WRONG_VERSION,
        BUILD_FAILED,
        HTTP_ERROR,
        RESULT_ERROR
    }
    public LoginUser(Context context, String password, LoginUserResponse listener) {
        mContext = context;
        mPassword = password;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setCancelable(false);
        mDialog.setMessage(mContext.getString(R.string.progress_login));
        mDialog.show();
    }

    /**
     * The returned string becomes the detail for setResult: the toast text on success, or failure
     * text such as the HTTP status or Result.toString for unexpected errors.
     */
    @Override
    protected String doInBackground(Void... v) {

        if (!HttpRequest.checkInternetConenction(mContext)) {
            mError = Error.NO_CONNECTION;
            return "";
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String nickname = sharedPref.getString("nickname", "");

        // get the RSA key from server and random identifier for communication
        HttpRequest.request(mContext, this, HttpRequest.Mode.GETKEY, "");
        if (mHttpRetcode != HttpRequest.Error.OK) {
            mError = Error.HTTP_ERROR;
            return mHttpResult;
        }
        HttpRequest.Result result = GhostJson.jsonToResult(mHttpResult);
        if (result.phpRet != HttpRequest.ResultCode.OK) {
            mError = Error.RESULT_ERROR;
            return result.toString();
        }
        // encrypt nickname and password seperated with identifier
        String parms[] = result.data.split("\\|");
        String nickenc = null;
        try {
            // Any exception here, including one from a reply without a second field, leaves
            // nickenc null and ends in BUILD_FAILED.
            nickenc = encryptRSAToString(nickname, parms[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (nickenc == null) {
            mError = Error.BUILD_FAILED;
            return "";
        }
        String passenc = null;
        try {
            passenc = encryptRSAToString(mPassword, parms[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (passenc == null) {
            mError = Error.BUILD_FAILED;
            return "";
        }

        // send encrypted nick and password to server
        String enc = GhostJson.registerToJson(parms[0], nickenc, passenc, "");
        if (enc == null) {
            mError = Error.BUILD_FAILED;
            return "";
        }

        HttpRequest.request(mContext, this, HttpRequest.Mode.LOGIN, enc);
        if (mHttpRetcode != HttpRequest.Error.OK) {
            mError = Error.HTTP_ERROR;
            return mHttpResult;
        }

        result = GhostJson.jsonToResult(mHttpResult);

        switch (result.phpRet) {
            case OK:
                String passwd[] = result.data.split("\\|");
                // Only the part of data before the first "|" is stored, and LoginFragment treats a
                // non-empty stored password as logged in.
                sharedPref.edit().putString("password", passwd[0]).apply();
                return mContext.getString(R.string.toast_login_ok).replace("user", nickname);
            case LOGINFAILED:
                mError = Error.LOGINFAILED;
                return "";
            // No detail is returned because the alert shows its own version message for
            // WRONG_VERSION.
            case VERSION:
                mError = Error.WRONG_VERSION;
                break;
            default:
                mError = Error.RESULT_ERROR;
                return result.toString();
        }

        return "";
    }

    @Override
    protected void onPostExecute(String str) {
        setResult(str);
    }

    /**
     * Cancellation is handled like completion, so the dialog is still dismissed and the listener
     * still receives a result.
     */
    @Override
    protected void onCancelled(String str) {
        setResult(str);
    }

    @Override
    public void onFinish(HttpRequest.Mode mode, HttpRequest.Error retCode, String httpResult) {
        mHttpRetcode = retCode;
        mHttpResult = httpResult;
    }

    private void setResult(String details) {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        if (mError != Error.OK) {
            String detail;
            // NO_CONNECTION, LOGINFAILED and WRONG_VERSION get localized messages; any other error
            // shows the enum name followed by the detail string.
            switch (mError) {
                case NO_CONNECTION: detail = mContext.getString(R.string.alert_no_connection);
                    break;
                case LOGINFAILED: detail = mContext.getString(R.string.alert_login_invalid);
                    break;
                case WRONG_VERSION: detail = mContext.getString(R.string.alert_wrong_version);
                    break;
                default: detail = mError.toString()+"\n"+details;
            }
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
            alertBuilder.setTitle(mContext.getString(R.string.alert_login_failed));
            alertBuilder.setMessage(detail);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(mContext.getString(R.string.alert_retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reports RETRY whatever the actual error was, leaving the caller to
                            // start a new task.
                            mListener.onFinish(Error.RETRY);
                        }
                    });
            alertBuilder.setNegativeButton(mContext.getString(R.string.alert_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mListener.onFinish(mError);
                        }
                    });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        } else {
            gc21.showToast(mContext, details, Toast.LENGTH_LONG);
            mListener.onFinish(mError);
        }
    }

    /**
     * Decodes the Base64 X.509 key, encrypts the text's bytes in the platform default charset with
     * RSA PKCS#1 v1.5 padding, and returns the ciphertext as Base64. Base64.DEFAULT inserts line
     * breaks into the encoded text.
     */
    private static String encryptRSAToString(String clearText, String publicKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey.getBytes(), Base64.DEFAULT));
        PublicKey key = keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedBytes = cipher.doFinal(clearText.getBytes());
        return new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
    }


}
