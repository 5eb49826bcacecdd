/*
 * Uploads a recorded ghost to the server as a background task and tells the user and a listener
 * the outcome. onPreExecute shows a progress dialog that cannot be cancelled. doInBackground
 * checks connectivity, login, ghost validity and ownership, then fetches a public key, encrypts
 * the nickname, builds the upload JSON and sends it, recording each outcome in mError and a result
 * string. setResult, reached from both onPostExecute and onCancelled, closes the dialog and shows
 * either a toast or an alert that passes the outcome on to the listener. HTTP answers arrive
 * through this class's own onFinish, which stores them in fields that doInBackground reads right
 * after each request.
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

/**
 * The String result is the user message on a plain success, position data for OK_DATA, or
 * diagnostic text for HTTP and result errors; for other errors it is empty and setResult uses
 * fixed resource strings.
 */
public class UploadGhost extends AsyncTask<Void, Void, String> implements HttpRequest.HttpRequestResponse {
    public UploadGhost (Context context, Ghost ghost, UploadGhostResponse listener) {
        mContext = context;
        mGhost = ghost;
        mListener = listener;
    }

    public interface UploadGhostResponse{
        /**
         * Receives the final outcome, or RETRY when the user asks to try again; when an alert is
         * shown, it is called only from one of the alert's buttons.
         */
        void onFinish(Error error);
    }

    /**
     * doInBackground sets every value except OK and RETRY. OK remains when the server inserted the
     * ghost or rated it as not better, and RETRY is only sent from the retry button.
     */
    public enum Error {
        OK,
        OK_DATA,
        GHOST_EXISTS,
        REWINDED,
        NOUPLOAD,
        RETRY,
        NO_CONNECTION,
        NOT_LOGIN,
        INVALID_GHOST,
        FOREIGN_GHOST,
        AUTHORIZATION,
        WRONG_VERSION,
        GHOST_VERSION,
        GHOST_TIMESTAMP,
        BUILD_FAILED,
        HTTP_ERROR,
        RESULT_ERROR,
    }

    /**
     * Starts as OK and is overwritten only for other outcomes, so an unchanged value is what
     * setResult treats as plain success.
     */
    private Error mError = Error.OK;
    // Use parameters passed with the constructor (Ghost and Callback)
    private final Context mContext;
    private final Ghost mGhost;
    private final UploadGhostResponse mListener;
    // Return Http results from listener
    private HttpRequest.Error mHttpRetcode;
    private String mHttpResult;

    // Progress Dialog
    private ProgressDialog mDialog;

    @Override
    protected void onPreExecute () {
        mDialog = new ProgressDialog(mContext);
        // Not cancelable, so the dialog stays up until setResult dismisses it.
        mDialog.setCancelable(false);
        mDialog.setMessage(mContext.getString(R.string.progress_send));
        mDialog.show();
    }

    @Override
    protected String doInBackground (Void...voids) {
        if (!HttpRequest.checkInternetConenction(mContext)) {
            // no connection
            mError = Error.NO_CONNECTION;
            return "";
        }

        // Test if user is logged in
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String user = settings.getString( "nickname", "");
        String password = settings.getString( "password", "");
        // No nickname or an empty password counts as not logged in.
        if (user.equals("") || password.equals("")) {
            // not logged in
            mError = Error.NOT_LOGIN;
            return "";
        }

        // Validity and ownership are checked before any request is made, so only a validated ghost
        // whose name equals the logged-in nickname is sent.
        if (!mGhost.isValidated) {
            // Ghost ist nicht gooood enough
            mError = Error.INVALID_GHOST;
            return "";
        }
        if (!mGhost.name.equals(user)) {
            mError = Error.FOREIGN_GHOST;
            return "";
        }

        // The request gets this object as its callback, and mHttpRetcode is read on the next line,
        // so onFinish must already have stored the answer when request returns; each request
        // overwrites the previous answer.
        HttpRequest.request(mContext, this, HttpRequest.Mode.GETKEY, "");
        if(mHttpRetcode != HttpRequest.Error.OK) {
            mError = Error.HTTP_ERROR;
            // The raw HTTP text is returned so that setResult's default branch can show it after
            // the error name.
            return mHttpResult;
        }
        HttpRequest.Result result = GhostJson.jsonToResult(mHttpResult);
        if (result.phpRet != HttpRequest.ResultCode.OK ) {
            mError = Error.RESULT_ERROR;
            return result.toString();
        }

        // Key data is split by "|"
        String [] keyarray = result.data.split("\\|");
        // keyarray[0]=key id
        // keyarray[1]=public key in Base64
        String encodednickname = null;
        // Any failure while decoding the key or encrypting is only printed, so encodednickname
        // stays null and is reported as BUILD_FAILED below.
        try {
            // Encrypt nickname with the server's public key
            encodednickname = encryptRSAToString(user, keyarray[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (encodednickname == null ) {
            // could not encrypt nickname to base64
            mError = Error.BUILD_FAILED;
            return "";
        }
        // The key id tells the server which key encrypted the nickname; the stored password goes
        // into the same JSON alongside the ghost.
        String jsonghost = GhostJson.ghostToJson(keyarray[0], encodednickname, password, mGhost);
        if (jsonghost == null ) {
            // could not transform ghost to json
            mError = Error.BUILD_FAILED;
            return "";
        }

        HttpRequest.request(mContext, this, HttpRequest.Mode.UPLOAD, jsonghost);
        if(mHttpRetcode != HttpRequest.Error.OK) {
            mError = Error.HTTP_ERROR;
            return mHttpResult;
        }

        // Every server code is mapped to one outcome, and each case returns directly.
        result = GhostJson.jsonToResult(mHttpResult);
        // Ghost uploaded, evaluate the server answer
        switch (result.phpRet) {
            // The position data is passed through unchanged; setResult splits it into four
            // positions and a record flag.
            case INSERT_DATA:
                // Positions reached with this ghost
                mError = Error.OK_DATA;
                return result.data;
            // INSERTED and NOTBEST leave mError at OK, so setResult shows the returned text as a
            // toast and reports OK.
            case INSERTED:
                // Inserted, first upload for track without Ghost
                return mContext.getString(R.string.toast_upload_insert);
            case NOTBEST:
                // Not better than the existing values
                return mContext.getString(R.string.toast_upload_notbest);
            case GHOST_EXISTS:
                mError = Error.GHOST_EXISTS;
                return "";
            case AUTHORIZATION:
                mError = Error.AUTHORIZATION;
                return "";
            case VERSION:
                mError = Error.WRONG_VERSION;
                return "";
            case GHOST_VERSION:
                mError = Error.GHOST_VERSION;
                return "";
            case GHOST_TIMESTAMP:
                mError = Error.GHOST_TIMESTAMP;
                return "";
            case REWINDED:
                mError = Error.REWINDED;
                return "";
            case NOUPLOAD:
                mError = Error.NOUPLOAD;
                return "";
            // For unknown codes, the whole result text is kept for display.
            default:
                mError = Error.RESULT_ERROR;
                return result.toString();
        }
    }

    @Override
    protected void onPostExecute(String result){
        // set Result, catches the Cancel
        setResult(result);
    }

    @Override
    protected void onCancelled(String result) {
        // set Result, catches the Cancel
        setResult(result);
    }

    private void setResult(String result) {
        // Dismissed first so that the progress dialog never stays up under the alert or toast.
        if (null != mDialog && mDialog.isShowing()){
            mDialog.dismiss();
        }
        String alertmsg;
        String alerttitle;
        // needOK true gives a single OK button that reports mError. False gives Retry and Cancel,
        // used for connection and authorization failures and for everything that reaches the
        // default branch.
        boolean needOK = true;
        if (mError != Error.OK) {
            alerttitle = mContext.getString(R.string.alert_upload_failed);
            switch (mError) {
                case NO_CONNECTION:
                    alertmsg = mContext.getString (R.string.alert_no_connection);
                    needOK = false;
                    break;
                case NOT_LOGIN:
                    alertmsg = mContext.getString(R.string.alert_upload_login);
                    break;
                case INVALID_GHOST:
                    alertmsg = mContext.getString(R.string.alert_upload_invalid);
                    break;
                case FOREIGN_GHOST:
                    alertmsg = mContext.getString(R.string.alert_upload_onlyown);
                    break;
                case GHOST_EXISTS:
                    alertmsg = mContext.getString(R.string.alert_upload_double);
                    break;
                case REWINDED:
                    alertmsg = mContext.getString(R.string.alert_upload_rewinded);
                    break;
                case AUTHORIZATION:
                    alertmsg = mContext.getString(R.string.alert_author);
                    needOK = false;
                    break;
                case WRONG_VERSION:
                    alertmsg = mContext.getString(R.string.alert_wrong_version);
                    break;
                case GHOST_VERSION:
                    alertmsg = mContext.getString(R.string.alert_upload_ghostversion);
                    break;
                case GHOST_TIMESTAMP:
                    alertmsg = mContext.getString(R.string.alert_upload_timestamp);
                    break;
                case NOUPLOAD:
                    // Ghost can not be used for upload
                    alertmsg = mContext.getString(R.string.alert_upload_noupload);
                    break;
                case OK_DATA:
                    // Example: data "3|0|0|0|1" gives the record text, a blank line, the
                    // well-placed text, then the race line with posno replaced by 3. "0|0|0|0|0"
                    // leaves the message empty under the race title.
                    String [] posarr = result.split("\\|");
                    alertmsg = "";
                    if (posarr[4].equals("1")) {
                        alertmsg = mContext.getString(R.string.alert_position_record);
                    }
                    if (!posarr[0].equals("0") || !posarr[1].equals("0") || !posarr[2].equals("0") || !posarr[3].equals("0")){
                        // Any position is better than 0
                        if (alertmsg.equals("")){
                            alertmsg += mContext.getString(R.string.alert_position_well) + "\n";
                        } else {
                            alertmsg +=  "\n\n" + mContext.getString(R.string.alert_position_well) + "\n";
                        }
                    }
                    // Positions 0 and 1 share the race text, while positions 2 and 3 use their own
                    // texts; a line is added only for a non-zero position.
                    if (!posarr[0].equals("0"))
                        alertmsg +=  mContext.getString(R.string.alert_position_race).replace("posno", posarr[0]) + "\n";
                    if (!posarr[1].equals("0"))
                        alertmsg +=  mContext.getString(R.string.alert_position_race).replace("posno", posarr[1]) + "\n";
                    if (!posarr[2].equals("0"))
                        alertmsg +=  mContext.getString(R.string.alert_position_3tc).replace("posno", posarr[2])  + "\n";
                    if (!posarr[3].equals("0"))
                        alertmsg +=  mContext.getString(R.string.alert_position_fsc).replace("posno", posarr[3])  + "\n";
                    // Replaces the failure title set above, since OK_DATA is a successful upload
                    // that is still reported through an alert.
                    alerttitle= mContext.getString(R.string.alert_upload_race);
                    break;
                default:
                    needOK = false;
                    // BUILD_FAILED, HTTP_ERROR and RESULT_ERROR end here and show the enum name
                    // followed by the returned text.
                    alertmsg = mError.toString() + "\n" + result;
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(alerttitle);
            builder.setMessage(alertmsg);
            // Not cancelable, so the alert closes only through a button, and each button calls the
            // listener.
            builder.setCancelable(false);
            if (needOK) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onFinish(mError);
                    }
                });
            }else {
                // Retry für Line und Connection Errors
                builder.setPositiveButton(R.string.alert_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Pass back a new error
                        mListener.onFinish(Error.RETRY);
                    }
                });
                builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onFinish(mError);
                    }
                });
            }
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else { //mError == Error.OK
            // On plain success, the result is the server-specific message chosen in
            // doInBackground.
            gc21.showToast(mContext, result, Toast.LENGTH_LONG);
            // Call receivers onFinish
            mListener.onFinish(mError);
        }
    }

    /**
     * Only stores the answer for doInBackground to read after request returns; retmode is not
     * used.
     */
    public void onFinish(HttpRequest.Mode retmode, HttpRequest.Error httpretcode, String httpresult) {
        mHttpRetcode = httpretcode;
        mHttpResult = httpresult;
    }

    // RSA-encrypt the nickname, split into two blocks if longer than 24 chars
    private static String encryptRSAToString(String user, String publickey) throws Exception {
        // The key arrives as Base64 of an X.509-encoded public key and is decoded into an RSA
        // PublicKey.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec ks = new X509EncodedKeySpec(Base64.decode(publickey.getBytes(), Base64.DEFAULT));
        PublicKey pubKey = keyFactory.generatePublic(ks);

        String encodednickname;
        // Each doFinal yields one ciphertext exactly as long as the key modulus in bytes, so the
        // joined blocks below can be split again at that length.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cipher.init(Cipher.ENCRYPT_MODE,  pubKey);
        // Example: a 30-character nickname is encrypted as its first 24 characters and its last 6
        // in two blocks, which with a 2048-bit key gives 512 bytes before Base64; a 24-character
        // name stays in one block.
        int nlen = 24; // max. Nickname-Laenge pro Block
        if (user.length() > nlen) {
            // in 2 Teile mit maximalem nlen Bytes splitten
            byte[] encodecipherText1 = cipher.doFinal(user.substring(0, nlen).getBytes());
            // doFinal resets the cipher to its initialized state, so the same instance encrypts
            // the second block with the same key.
            byte[] encodecipherText2 = cipher.doFinal(user.substring(nlen).getBytes());
            // 2 Byte-Arrays in 1 zusammenfuehren
            byte[] encodedBlocks = new byte[encodecipherText1.length + encodecipherText2.length];
            System.arraycopy(encodecipherText1, 0, encodedBlocks, 0, encodecipherText1.length);
            System.arraycopy(encodecipherText2, 0, encodedBlocks, encodecipherText1.length, encodecipherText2.length);
            // Ergebnis-String im Base64-Format
            encodednickname = new String(Base64.encode(encodedBlocks, Base64.DEFAULT));
        }else{
            byte[] encodecipherText = cipher.doFinal(user.getBytes());
            encodednickname = new String(Base64.encode(encodecipherText, Base64.DEFAULT));
        }
        return encodednickname;
    }
}
