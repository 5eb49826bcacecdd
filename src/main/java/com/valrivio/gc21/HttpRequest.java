/*
 * Sends one blocking HTTPS request to a server whose host, port and timeout come from the default
 * shared preferences, then hands the outcome to a listener before returning. request picks the PHP
 * script and the GET or POST method from the Mode, and puts params either in the query string or
 * in the body. It reports a transport-level Error plus either the response body or failure text
 * through HttpRequestResponse.onFinish. Result and ResultCode hold the server's own verdict once a
 * body has been parsed, and checkInternetConenction lets callers skip the request when no network
 * is up.
 */
package com.valrivio.gc21;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpRequest {

    /**
     * Server verdict parsed from a response body; every field starts at OK or empty, so a field
     * left unparsed reads as success or blank.
     */
    public static class Result {
        ResultCode phpRet = ResultCode.OK;
        String phpCon = "";
        String phpSql = "";
        String data = "";    // data to return to the caller

        @Override
        public String toString() {
            // Joins the code, SQL text and connection text with "|" for error display; data is
            // left out.
            return phpRet.toString() + "|" + phpSql + "|" + phpCon;
        }
    }

    public enum Mode {
        GETKEY,
        UPLOAD,
        DOWNLOAD,
        ARCHIVE,
        LOGIN,
        CHECKGROUP
    }
    /**
     * Outcome of the transport only: OK means an HTTP 200 body was read, whatever that body says.
     */
    public enum Error {
        OK,
        URL_EXCEPTION,
        PROTO_EXCEPTION,
        IO_EXCEPTION,
        HTTP_ERROR
    }

    public interface HttpRequestResponse {
        void onFinish(HttpRequest.Mode mode, HttpRequest.Error retCode, String httpResult);
    }

    public enum ResultCode {
        OK,
        SQLERROR,
        BASE64,
        JSON_FAILED,

        INSERTED,
        NOTBEST,
        NOTFOUND,
        NO_INPUT,
        MISSING,
        INVALID,

        USEREXIST,
        LOGINFAILED,
        AUTHORIZATION,
        VERSION,
        MAILEXIST,

        INSERT_RACE,
        GHOST_VERSION,

        UNKNOWN,
        REWINDED,
        NOUPLOAD,
        INSERT_DATA,
        GHOST_EXISTS,
        GHOST_TIMESTAMP
    }

    // check if the phone is really connected to the internet
    public static boolean checkInternetConenction(Context context) {
        // get Connectivity Manager object to check connection
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Check for network connections
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

        // False both when there is no active network and when one exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();

    }

    /**
     * Blocks the calling thread until the response is read or a timeout hits, and the listener
     * receives the result on that same thread after the connection is closed.
     */
    public static void request(Context context, HttpRequestResponse listener, Mode mode, String params) {
        HttpRequest.Error retCode = Error.OK;
        String httpResult = "";
        HttpURLConnection urlConnection = null;
        // read the settings from the preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String server = sharedPref.getString("server", "unknown");
        // parseInt throws NumberFormatException for a non-numeric port or timeout preference, and
        // the listener is then not called.
        int port = Integer.parseInt(sharedPref.getString("port", "0000"));
        // Timeout in milliseconds, applied separately to connecting and to reading.
        int timeOut = Integer.parseInt(sharedPref.getString("timeout", "5000"));
        String sparams = "";
        String uri = "";

        // server string may contain a path after the host name
        int pos = server.indexOf("/");
        if (pos >=0) {
            sparams = server.substring(pos);
            server = server.substring(0,pos);
        }

        // Only the query-string modes get a key name, so download id 42 becomes "id=42"; GETKEY,
        // UPLOAD and LOGIN keep params as the raw body.
        switch (mode) {
            case DOWNLOAD:
                params = "id="+params;
                break;
            case ARCHIVE:
                params = "id="+params;
                break;
            case CHECKGROUP:
                params = "nick="+params;
                break;
        }

        // Every Mode has a case here, so uri is never left empty.
        switch (mode) {
            case GETKEY:
                uri = "https://" + server + ":" + port + sparams + "/oc21m/time.php";
                break;
            case ARCHIVE:
                uri = "https://" + server + ":" + port + sparams + "/oc21m/getarchive.php?" + params;
                break;
            case DOWNLOAD:
                uri = "https://" + server + ":" + port + sparams + "/oc21m/get.php?" + params;
                break;
            case UPLOAD:
                uri = "https://" + server + ":" + port + sparams + "/oc21m/upload.php";
                break;
            case LOGIN:
                uri = "https://" + server + ":" + port + sparams + "/oc21m/login.php";
                break;
            case CHECKGROUP:
                uri = "https://" + server + ":" + port + sparams + "/oc21m/checkgroup.php?" + params;
                break;
        }

        try {
            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(timeOut); // set timeout for connection
            urlConnection.setReadTimeout(timeOut); // and for read operation
            // Only these two modes use GET; ARCHIVE carries its id in the query and still posts it
            // as the body.
            if (mode == Mode.DOWNLOAD || mode == Mode.CHECKGROUP) {
                urlConnection.setRequestMethod("GET"); // HTTP_GET
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setUseCaches (false); // do not cach;
                urlConnection.connect();
            }
            else {
                urlConnection.setRequestMethod("POST"); // HTTP_POST
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches (false); // do not cach;
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json; charset=UTF-8");
                // Declaring the body length up front sends it without chunking, so the bytes
                // written afterwards must add up to this count.
                urlConnection.setFixedLengthStreamingMode(params.getBytes().length);
                urlConnection.connect();
                PrintWriter outputStream = new PrintWriter(urlConnection.getOutputStream());
                outputStream.print(params);
                outputStream.flush();
                outputStream.close();
            }
            // Any status other than 200 becomes HTTP_ERROR, with the numeric code as its text.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // read response from server
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = in.readLine()) != null)  response.append(line);
                httpResult = response.toString();
            } else {
                retCode = Error.HTTP_ERROR;
                httpResult =  Integer.toString(responseCode);
            }
        } catch (MalformedURLException e) {
            retCode = Error.URL_EXCEPTION;
            httpResult = e.toString();
        } catch (ProtocolException e) {
            retCode = Error.PROTO_EXCEPTION;
            httpResult = e.toString();
        } catch (IOException e) {
            retCode = Error.IO_EXCEPTION;
            httpResult =  e.toString();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        listener.onFinish(mode,retCode,httpResult);
    }
}
