/*
 * Hosts one fragment at a time in fragment_container, swapping MainFragment for the list, login
 * and search screens and popping back when one of them reports a pick through its listener
 * callback. State the fragments share lives in public static fields, so it outlives the activity:
 * the picked ghosts, the last track, mode and weather, the search values, and the nicknames and
 * developer flags read from the game's profile file on every resume and every return to the main
 * screen. On a fresh start it runs the group check and then fetches a version file and a news file
 * one after the other, each result shown at most once in a dialog. The static helpers map track,
 * weather and mode codes between profile names, short codes, display names and the numbers the
 * server takes, using parallel lists that must keep the same order.
 */
package com.valrivio.gc21;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/*
 * Start activity: shows the fragments and holds the state and helpers they share.
 */

public class gc21 extends AppCompatActivity implements MainFragment.OnFragmentInteractionListener,
        ActiveGhostFragment.OnListFragmentInteractionListener, GhostFileFragment.OnListFragmentInteractionListener,
        LoginFragment.OnFragmentInteractionListener, SearchGhostFragment.OnFragmentInteractionListener,
        DownloadGoogleDrive.DownloadGoogleDriveResponse {

    // what SearchGhostFragment loads: archive "1" or "0", type, mode, track and weather numbers, nick filter
    public static class SearchValues {
        /**
         * All fields are strings; the group menu item overwrites archive, type, mode and nick but
         * keeps track and weather from earlier use.
         */
        public String archive = "0";
        public String type = "1";
        public String mode = "1";
        public String track = "01";
        public String weather = "3";
        public String nick = "";
    }

    // parallel lists: the names in the game's profile, the numbers of GhostValidate and the server
    public static final List<String> modesProfile = Arrays.asList("DEFAULT", "MINIMODE_ROWDY", "MINIMODE_EXTREME", "MINIMODE_EXTREMEICE", "MINIMODE_TIMEATTACK", "HANGOVER");
    /**
     * Index i means the same mode in modesProfile, modesNum and modesShort: index 1 is
     * MINIMODE_ROWDY, 2 and ROW, so a new mode must go at the same index in all three.
     */
    public static final List<String> modesNum = Arrays.asList("1", "2", "3", "4", "5", "6");
    private static final List<String> modesShort = Arrays.asList("DEF", "ROW", "EXT", "EXI", "TAT", "HNG");
    /**
     * weatherShort and weatherNum pair by index, so SUN is 3, ICE 2 and SNOW 4; convertWeather
     * reads weatherLong at the same index as weatherShort.
     */
    public static final List<String> weatherShort = Arrays.asList("SUN", "ICE", "SNOW");
    public static final List<String> weatherNum = Arrays.asList("3", "2", "4");
    /**
     * tracksShort and tracksNum pair by index, so BIR sits at 1 and goes to the server as 2.
     */
    public static final List<String> tracksShort = Arrays.asList("ALP", "BIR", "CLF", "SCHL", "DUN");
    public static final List<String> tracksNum = Arrays.asList("01", "02", "03", "04", "05");
    // display names, from the arrays that fragment_main's spinners show
    public static List<String> tracksLong = new ArrayList<>();
    private static List<String> weatherLong = new ArrayList<>();

    /**
     * These fields live as long as the process, not the activity, so picks and search values
     * survive a rotation and are read across fragments; the tests clear them before each run.
     */
    public static final SearchValues mSearchValues = new SearchValues();
    public static String lastTrack = "";
    public static String lastMode = "";
    public static String lastWeather = "";
    /**
     * Set in every onCreate from the launching intent, so a normal launch after a shared-file
     * launch sees false again.
     */
    public static boolean mStartFromIntent = false;
    public static Uri mFileUri = null;
    /**
     * One slot per source of a pick, filled just before backToMain pops the list screen.
     */
    public static Ghost currentActiveGhost = null;
    public static Ghost currentGhostFile = null;
    public static Ghost currentSearchGhost = null;
    /**
     * True only when CheckGroup finished with Error.MESSAGE.
     */
    public static boolean mGroupMessage = false;
    /**
     * readProfile recomputes ControlsActive, multiActive and nicks from the profile file, so any
     * other value assigned to them lasts only until the next resume or backToMain.
     */
    public static boolean ControlsActive = false;
    public static boolean multiActive = false;
    public static List<String> nicks = new ArrayList<>();
    /**
     * Refreshed from the nickname preference in every onResume, so a change made in
     * SettingsActivity is seen on return.
     */
    public static String mNickName = "";

    /**
     * Both paths are relative to external storage; PROFILE_PATH points into another app's data
     * folder.
     */
    private static final String DATA_PATH = "Android/data/com.valrivio.gc21";
    private static final String PROFILE_PATH = "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gc21);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        tracksLong = Arrays.asList(getResources().getStringArray(R.array.tracks_long));
        weatherLong = Arrays.asList(getResources().getStringArray(R.array.weather_long));

        // the data folder and the folders DownloadGoogleDrive writes to
        File folder = new File(Environment.getExternalStorageDirectory(), DATA_PATH);
        // Downloads target data/versions.check and news/news.file under DATA_PATH, and
        // readDataFile reads them back there, so both folders must exist before the first download
        // ends; mkdirs leaves existing folders alone.
        new File(folder, "data").mkdirs();
        new File(folder, "news").mkdirs();

        // a ghost file opened or sent from another app
        Intent intent = getIntent();
        // Cleared first because the static field still holds whatever the previous instance set.
        mFileUri = null;
        // ACTION_VIEW carries the file as the intent data, ACTION_SEND as the EXTRA_STREAM extra;
        // any other action, such as the launcher's ACTION_MAIN, leaves the field null.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            mFileUri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            mFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        mStartFromIntent = (mFileUri != null);

        if (savedInstanceState != null) return;     // recreated: fragments restored, start checks done
        // Added without a back stack entry, so MainFragment stays the bottom screen that every
        // popBackStack returns to.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new MainFragment()).commit();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String nick = sharedPref.getString("nickname", "");
        // An empty nickname skips the group check, so mGroupMessage keeps its value, false at
        // process start.
        if (!nick.equals("")) {
            new CheckGroup(this, nick, new CheckGroup.CheckGroupResponse() {
                @Override
                public void onFinish(CheckGroup.Error err) {
                    // Any other result, a failed check included, clears the flag;
                    // invalidateOptionsMenu has the platform rebuild the menu afterwards.
                    mGroupMessage = (err == CheckGroup.Error.MESSAGE);
                    invalidateOptionsMenu();
                }
            }).execute();
        }
        // version check, then the news; no address, no download
        String download = sharedPref.getString("download", "");
        // Only versions.check is requested here; onFinish requests news.file once that result
        // arrives, so the two downloads run one after the other.
        if (!download.equals("")) {
            new DownloadGoogleDrive(this, download + "/versions.check", "data/versions.check", this).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNickName = PreferenceManager.getDefaultSharedPreferences(this).getString("nickname", "");
        // Re-reading on each resume picks up changes made to the profile file while this activity
        // was paused.
        readProfile();
    }

    // nicknames and developer settings of the game's profile
    private static void readProfile() {
        // A fresh list, and both flags reset before the read, so a missing or unreadable file
        // leaves no nicks and both flags false instead of the previous values.
        nicks = new ArrayList<>();
        multiActive = false;
        ControlsActive = false;
        File profile = new File(Environment.getExternalStorageDirectory(), PROFILE_PATH);
        // The file is scanned line by line as text, not parsed as XML, so a Nickname element or
        // the DeveloperSettings attribute counts only when it sits whole on one line.
        try (BufferedReader br = new BufferedReader(new FileReader(profile))) {
            String line;
            while ((line = br.readLine()) != null) {
                int start = line.indexOf("<Nickname>");
                int end = line.indexOf("</Nickname>");
                // For an unindented line <Nickname>Alice</Nickname>, start is 0 and end is 15, so
                // the substring from 10 to 15 is Alice; nicks keep file order and keep duplicates.
                if (start > -1 && end > start) {
                    nicks.add(line.substring(start + "<Nickname>".length(), end));
                }
                int settings = line.indexOf(" DeveloperSettings=");
                // Only the root element's line is used, and the flags are searched from the
                // attribute onward: ShowControls=false;MultiGhost=true gives multiActive true and
                // ControlsActive false.
                if (line.contains("<OfflineProfiles ") && settings > -1) {
                    multiActive = line.indexOf("MultiGhost=true", settings) > -1;
                    ControlsActive = line.indexOf("ShowControls=true", settings) > -1;
                }
            }
        } catch (IOException e) {
            // no profile: no nicks
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_login:
                show(LoginFragment.newInstance());
                return true;
            case R.id.action_group:
                // the hangover page, as MainFragment's race button in mode 6
                mSearchValues.archive = "0";
                mSearchValues.type = "2";
                mSearchValues.mode = "6";
                mSearchValues.nick = "";
                show(SearchGhostFragment.newInstance());
                return true;
            // The toolbar's up arrow returns from any pushed screen the same way a pick does.
            case android.R.id.home:
                backToMain();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each screen goes on the back stack, so backToMain and the back key return to the screen
     * below it, normally MainFragment.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    private void backToMain() {
        // The profile is read before the pop so nicks and flags are current when the screen below
        // shows again; the pop itself runs later on the main looper.
        readProfile();
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onMainFragmentInteraction(int id) {
        // Id 1 lists the profile's active ghosts for lastTrack and lastMode, id 2 lists ghost
        // files, whose names begin with the short mode, so DEFAULT is passed as DEF; any other id
        // does nothing.
        switch (id) {
            case 1:
                show(ActiveGhostFragment.newInstance(lastTrack, lastMode));
                break;
            case 2:
                show(GhostFileFragment.newInstance(lastTrack, convertMode(lastMode)));
                break;
            case 3:
                show(SearchGhostFragment.newInstance());
                break;
        }
    }

    @Override
    public void onActiveGhostListInteraction(Ghost item) {
        // The pick is kept in a static field for the screen that reads it after the pop.
        currentActiveGhost = item;
        backToMain();
    }

    @Override
    public void onGhostFileListInteraction(Ghost item) {
        currentGhostFile = item;
        backToMain();
    }

    @Override
    public void onLoginFragmentInteraction(int c) {
        // The value c is not used; every result just returns to the screen below.
        backToMain();
    }

    // called by the page's script, off the UI thread
    @Override
    public void onSearchGhostFragmentInteraction(final int ghostno, final boolean inArchive) {
        // The download and the fragment change after it are started from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadGhost(ghostno, inArchive);
            }
        });
    }

    private void downloadGhost(final int ghostno, final boolean inArchive) {
        // On OK the ghost is kept and the search screen popped; each RETRY starts the same
        // download again with the same number; any other error leaves the search screen as it is.
        new DownloadGhost(this, ghostno, inArchive, new DownloadGhost.DownloadGhostResponse() {
            @Override
            public void onFinish(DownloadGhost.Error err, Ghost ghost) {
                if (err == DownloadGhost.Error.OK) {
                    currentSearchGhost = ghost;
                    backToMain();
                } else if (err == DownloadGhost.Error.RETRY) {
                    downloadGhost(ghostno, inArchive);
                }
            }
        }).execute();
    }

    @Override
    public void onFinish(DownloadGoogleDrive.Error err, String filename, DownloadGoogleDrive.DownloadGoogleDriveResponse listener) {
        // Reached for both files: versions.check requested in onCreate and news.file requested
        // below, each time with this activity as the listener.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A failed download gives empty text, which fails parseInt in the version branch and is
        // skipped as news.
        String text = (err == DownloadGoogleDrive.Error.OK) ? readDataFile(filename) : "";
        if (filename.equals("data/versions.check")) {
            try {
                // The trimmed text must be a plain integer: with text 23 and a VERSION_CODE of 21,
                // the alert shows 23 as its message; a smaller or equal number shows nothing.
                if (Integer.parseInt(text.trim()) > BuildConfig.VERSION_CODE) {
                    showAlert(getString(R.string.alert_new_version), text.trim());
                }
            } catch (NumberFormatException e) {
                // no version number: nothing to tell
            }
            // The news request follows whether or not the version check worked, and passes the
            // listener on so its result comes back to this method.
            new DownloadGoogleDrive(this, sharedPref.getString("download", "") + "/news.file", "news/news.file", listener).execute();
        } else if (!text.equals("") && !text.equals(sharedPref.getString("lastnews", ""))) {
            // each news text is shown once
            sharedPref.edit().putString("lastnews", text).apply();
            // The text is stored before the dialog shows, so the same text on a later start
            // matches lastnews and shows nothing, while any changed text shows once more.
            showAlert(getString(R.string.alert_news), text);
        }
    }

    private static String readDataFile(String filename) {
        // Lines are joined with a newline and the last one gets none, so a file holding 23 and a
        // line break yields 23; a missing or unreadable file yields empty text, the same as an
        // empty file.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory(), DATA_PATH + "/" + filename)))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
        } catch (IOException e) {
            return "";
        }
        return sb.toString();
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    // display names of a track or weather code; an unknown code is shown as it is
    public static String convertTrack(String track) {
        // BIR is index 1 and returns tracksLong.get(1); the size check covers calls made before
        // onCreate fills the list or a resource array shorter than tracksShort.
        int i = tracksShort.indexOf(track);
        return (i < 0 || i >= tracksLong.size()) ? track : tracksLong.get(i);
    }

    public static String convertWeather(String weather) {
        int i = weatherShort.indexOf(weather);
        return (i < 0 || i >= weatherLong.size()) ? weather : weatherLong.get(i);
    }

    // the three letters that begin a ghost file's name
    public static String convertMode(String mode) {
        // HANGOVER is index 5 and gives HNG; an unknown name gives an empty prefix rather than an
        // exception.
        int i = modesProfile.indexOf(mode);
        return (i < 0) ? "" : modesShort.get(i);
    }

    // 63456 ms: "1:03.456" to show, "1.03.456" in a file name
    public static String convertTime(int ms, boolean forFileName) {
        // Locale.US keeps ASCII digits; 50000 ms gives 0:50.000, or 0.50.000 in a file name, and
        // there is no hour part, so 3600000 ms shows as 60:00.000.
        String time = String.format(Locale.US, "%d:%02d.%03d", ms / 60000, (ms / 1000) % 60, ms % 1000);
        return forFileName ? time.replace(':', '.') : time;
    }

    // the numbers sent to the server
    public static int convertTrackNum(String track) {
        // BIR gives 2; a code not in tracksShort gives index -1, and get(-1) throws
        // IndexOutOfBoundsException, so only listed codes may be passed here.
        return Integer.parseInt(tracksNum.get(tracksShort.indexOf(track)));
    }

    public static int convertWeatherNum(String weather) {
        // ICE gives 2 and SNOW 4; as with tracks, the code must be one of weatherShort.
        return Integer.parseInt(weatherNum.get(weatherShort.indexOf(weather)));
    }

    public static int convertModeNum(String mode) {
        // MINIMODE_TIMEATTACK gives 5 and HANGOVER 6; the name must be one of modesProfile.
        return Integer.parseInt(modesNum.get(modesProfile.indexOf(mode)));
    }
}
