/*
 * Shows an online ranking or archive page inside a WebView and hands a ghost the user picks there
 * back to the hosting activity. onAttach stores the activity as the listener. onCreateView reads
 * server, port, language, time display and scale from the default shared preferences, builds the
 * page URL from the shared search values in gc21.mSearchValues and loads it. The page calls back
 * through the WebAppInterface registered as "GhostCopy", which brings the stored time setting in
 * line with the page and forwards the ghost number to the listener. Attaching fails with a
 * RuntimeException unless the host implements OnFragmentInteractionListener.
 */
package com.valrivio.gc21;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class SearchGhostFragment extends Fragment {

    private WebView wvSearchGhost;

    private OnFragmentInteractionListener mListener;
    private Context mContext;

    /**
     * Takes no arguments; everything the page needs comes from preferences and gc21.mSearchValues
     * when the view is created.
     */
    public static SearchGhostFragment newInstance() {
        return new SearchGhostFragment();
    }

    public SearchGhostFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for getScale, which needs a Context to reach the window manager.
        mContext = context;
        // Verify that the host activity implements the callback interface
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // This reference is handed to the WebAppInterface in onCreateView, which the fragment
        // lifecycle runs after onAttach.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searchghost, container, false);

        // No ActionBar
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Wert aus Settings uebernehmen
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        String server = settings.getString("server", "");
        String port = settings.getString("port", "443");
        String weblanguage = settings.getString("weblanguage", "def");
        boolean showtime = settings.getBoolean("showtime", true);
        // webfactor is stored as a string and parsed; 0 selects the scale computed by getScale,
        // and any other value is passed directly to setInitialScale as a percentage.
        int scale = Integer.parseInt(settings.getString("webfactor", "0"));

        // setup the webview
        wvSearchGhost = view.findViewById(R.id.WebViewSearchGhost);
        final WebSettings webSettings = wvSearchGhost.getSettings();
        webSettings.setJavaScriptEnabled(true);
        wvSearchGhost.setPadding(0, 0, 0, 0);
        // Scale web-content
        if (scale == 0) {
            wvSearchGhost.setInitialScale(getScale());
        } else {
            wvSearchGhost.setInitialScale(scale);
        }
        // disable Zoom buttons
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // Page script reaches loadGhost under the name GhostCopy, which works only because
        // JavaScript is enabled above.
        wvSearchGhost.addJavascriptInterface(new WebAppInterface(mListener), "GhostCopy");

        // set WebViewClient, otherwise Chrome or the Android web view is called (more)
        wvSearchGhost.setWebViewClient(new WebViewClient());
        // The port is appended only when it differs from 443, which https already implies; for
        // example, port 8443 adds ":8443" after the server name.
        String url = "https://" + server;
        if (!port.equals("443")) {
            url += ":" + port;
        }
        // archive "0" selects the live pages, which also accept a nick filter; any other value
        // selects the archive page.
        if (gc21.mSearchValues.archive.equals("0")) {
            if (gc21.mSearchValues.type.equals("2")  && gc21.mSearchValues.mode.equals("6")) {
                // Hangover uses a fixed key, without track and weather
                url += "/oc21m/app/hangover.php?key=11011";
            } else {
                // ranking.php
                url += "/oc21m/app/ranking.php?key=" + gc21.mSearchValues.type + gc21.mSearchValues.mode + gc21.mSearchValues.track + gc21.mSearchValues.weather;
            }
            // The nick is URI-encoded so that spaces or ampersands in a nickname cannot break the
            // query string.
            if (!gc21.mSearchValues.nick.equals("")) {
                url += "&nick=" + Uri.encode(gc21.mSearchValues.nick);
            }
        } else {
            // archive.php, no nick filter
            url += "/oc21m/app/archive.php?key=" + gc21.mSearchValues.type + gc21.mSearchValues.mode + gc21.mSearchValues.track + gc21.mSearchValues.weather;
        }
        // Each branch above already starts the query with "?key=", so the remaining parameters can
        // always be joined with "&".
        if (!showtime) {
            url += "&zz=1";
        }
        // "def" means the device language, so the language code of the default locale, such as
        // "de", is sent instead.
        if (weblanguage.equals("def")) {
            weblanguage = Locale.getDefault().getLanguage();
        }
        url += "&lang=" + weblanguage;
        wvSearchGhost.loadUrl(url);

        return view;
    }

    /**
     * Example: on a 1080 px wide screen at a density outside the three named cases, the cap of
     * 1512 does not apply, so the factor is 1080 / 504 ≈ 2.14 and the result is 214 percent. A
     * 2000 px screen at MDPI is capped to 1008 and returns 200.
     */
    private int getScale(){
        // factor of screen width to a 504 px page, capped depending on density
        Point size = new Point();
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(size);
        double width = size.x;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        switch(metrics.densityDpi){
            // LDPI: max 1.5
            case DisplayMetrics.DENSITY_LOW:
                if (width > 504 * 1.5)
                    width = 504 * 1.5;
                break;
            // MDPI: max 2.0
            case DisplayMetrics.DENSITY_MEDIUM:
                if (width > 504 * 2)
                    width = 504 * 2.0;
                break;
            // HDPI: max 2.5
            case DisplayMetrics.DENSITY_HIGH:
                if (width > 504 * 2.5)
                    width = 504 * 2.5;
                break;
            default:
                if (width > 504 * 3)
                    width = 504 * 3.0;
                break;
        }
        double factor = width / 504;
        // The cast truncates, so 2.142 becomes 214 rather than being rounded.
        return (int) (factor * 100);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != wvSearchGhost) {
            // Loading a blank page replaces the ranking page when the view is torn down, so the
            // old page no longer runs while the fragment has no view.
            wvSearchGhost.loadUrl("about:blank");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference; the WebAppInterface keeps its own copy, taken in
        // onCreateView.
        mListener = null;
    }

    /**
     * Exposed to the page's JavaScript; it uses the listener passed in rather than the fragment's
     * field.
     */
    public class WebAppInterface {
        OnFragmentInteractionListener mListener;

        WebAppInterface(OnFragmentInteractionListener listener) {
            mListener = listener;
        }

        /**
         * Called from page script with the chosen ghost. The showtime preference is written only
         * when it disagrees with zzz: "1" stores false and any other value stores true, so the
         * next URL built in onCreateView matches what the page last used. The comment argument is
         * not read.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void loadGhost(int ghostno, String zzz, int type, String comment) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean showtime = settings.getBoolean("showtime", true);
            if (showtime && zzz.equals("1")) {
                // Only changed after ZZZ-URL
                settings.edit().putBoolean("showtime", false).apply();
            } else if (!showtime && !zzz.equals("1")) {
                // Only changed after ZZZ-URL
                settings.edit().putBoolean("showtime", true).apply();
            }
            if (type == -1) {
                mListener.onSearchGhostFragmentInteraction(ghostno, true);
            } else {
                mListener.onSearchGhostFragmentInteraction(ghostno, false);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */

    public interface OnFragmentInteractionListener {
        /**
         * ghostno comes straight from the page; inArchive is true only when the page passed type
         * -1.
         */
        void onSearchGhostFragmentInteraction(int ghostno, boolean inArchive);
    }
}
