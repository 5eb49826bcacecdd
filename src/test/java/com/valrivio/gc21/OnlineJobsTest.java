/*
 * Runs gc21's online features end to end against a LeagueServer on a loopback port: login and
 * logout, ghost upload, ranking and archive pages with the JavaScript bridge that downloads a
 * ghost, the group page, version and news notices, and the web site link. startServer builds a
 * fresh server for every test and points the app's settings at it, and stopServer ends it, so
 * uploaded ghosts and login tokens never carry over between tests. AsyncTasks run inline where
 * they start, so each step calls idle() before asserting on a toast or dialog. loggedInAlice
 * writes a profile and logs in, and aliceWithUploadedGhost adds one upload on top.
 */
package com.valrivio.gc21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import league.LeagueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/*
 * The online jobs, through gc21, against the league server stand-in on this machine.
 */

@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest extends GhostTestBase {

    /**
     * The profile's ghost for the Alpine race in sun; its 63456 is the time shown as 1:03.456 in
     * the ghost view once downloaded, and the later 60000 file beats it.
     */
    private static final String ALICE_ALP = ghostLine("Alice", "ALP", "SUN", "DEFAULT", 63456);

    /**
     * Its root is the server's files folder, so versions.check and news.file written there are
     * served under /files/.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();
    private LeagueServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        Map<String, String> passwords = new HashMap<>();
        passwords.put("Alice", "secret1");
        passwords.put("memberalpha", "groupsecret");
        // Port 0 lets the system choose a free port, and start() returns the real one. Only Alice
        // and memberalpha can log in, and only memberalpha belongs to the group that
        // checkgroup.php confirms.
        server = new LeagueServer(0, new File(System.getProperty("stub.keystore")), files.getRoot(), passwords, Collections.singleton("memberalpha"));
        port = server.start();
        // The app reaches the server only through these settings, so they must be set before
        // start() creates the activity.
        setting("server", "localhost");
        setting("port", Integer.toString(port));
        setting("timeout", "5000");
        // each task runs where it is started; its result comes with the next idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Only the password is typed here, so callers set the nickname setting beforehand. The idle()
     * lets the login screen opened from the menu be built before its EditText is looked up.
     */
    private static void login(gc21 activity, String password) {
        shadowOf(activity).clickMenuItem(R.id.action_login);
        idle();
        ((EditText) activity.findViewById(R.id.EditTextPass1)).setText(password);
        click(activity, R.id.ButtonLogin);
    }

    /**
     * An absent preference reads as "", the same as a cleared one, so the asserts cannot tell
     * "never stored" from "removed".
     */
    private static String password() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("password", "");
    }

    /**
     * Joins the title and message of the newest alert, so a title "Login failed" and message
     * "Wrong nickname or password" read as "Login failed: Wrong nickname or password".
     */
    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /**
     * Fetches the page body as UTF-8 so the test can read the ghost ids in its rows; the stream is
     * closed even when reading fails.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // the page the search fragment loaded, and the ids its rows hand to GhostCopy.loadGhost
    private static String loadedUrl(gc21 activity) {
        // Robolectric's WebView only records the URL it was given and fetches nothing, which is
        // why callers fetch it again with get().
        return shadowOf((WebView) activity.findViewById(R.id.WebViewSearchGhost)).getLastLoadedUrl();
    }

    // the page's script calls the bridge on a thread of its own
    private static void pageLoadsGhost(gc21 activity, int id, int type) throws Exception {
        WebView web = activity.findViewById(R.id.WebViewSearchGhost);
        // The object the fragment registered under the script name "GhostCopy"; calling it here
        // plays the part of a row's onclick.
        SearchGhostFragment.WebAppInterface bridge = (SearchGhostFragment.WebAppInterface) ((ShadowWebView) shadowOf(web)).getJavascriptInterface("GhostCopy");
        // The arguments copy a row's onclick as the server writes it: the id, '0' because no zz
        // parameter was sent, the page type and an empty string.
        Thread script = new Thread(() -> bridge.loadGhost(id, "0", type, ""));
        script.start();
        // join() waits until the bridge call returns, and idle() then runs whatever it handed to
        // the main thread.
        script.join();
        idle();
    }

    private gc21 loggedInAlice() throws Exception {
        writeProfile("Alice", ALICE_ALP, null);
        setting("nickname", "Alice");
        gc21 activity = start();
        login(activity, "secret1");
        return activity;
    }

    private gc21 aliceWithUploadedGhost() throws Exception {
        // With no ghosts on the server yet, this first upload gets the INSERTED reply, which the
        // app shows as "the first for this race".
        gc21 activity = loggedInAlice();
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonUpload);
        return activity;
    }

    @Test
    public void loginStoresTheTokenWrongPasswordFailsLogoutClears() throws Exception {
        setting("nickname", "Alice");
        gc21 activity = start();
        login(activity, "wrong-password");
        assertEquals("Login failed: Wrong nickname or password", alertText());
        // the screen turns before the alert is answered
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The activity is recreated while the alert from the old one is still open, and the answer
        // below still has to leave no password stored.
        activity = controller.recreate().get();
        idle();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", password());

        // The second login runs on the recreated activity.
        login(activity, "secret1");
        assertEquals("Logged in as Alice", ShadowToast.getTextOfLatestToast());
        assertFalse(password().isEmpty());
        // Opening the login screen again while logged in shows the user info and the logout
        // button.
        shadowOf(activity).clickMenuItem(R.id.action_login);
        idle();
        assertEquals("Logged in as Alice.", text(activity.getWindow().getDecorView(), R.id.TextViewUserInfo));
        click(activity, R.id.ButtonLogout);
        assertEquals("", password());
    }

    @Test
    public void uploadInsertsRefusesTheSameGhostAndNeedsALogin() throws Exception {
        gc21 activity = aliceWithUploadedGhost();
        assertEquals("Ghost uploaded: the first for this race", ShadowToast.getTextOfLatestToast());

        // The same ghost data again: the server answers GHOST_EXISTS before it compares any times.
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonUpload);
        assertEquals("Upload failed: This ghost was uploaded before", alertText());
        // Closes the alert before the next upload opens one of its own.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // a faster ghost file: the best of the race
        write(DATA + "/DEF_ALP_SUN_Alice_1.00.000.txt", ghostLine("Alice", "ALP", "SUN", "DEFAULT", 60000));
        // 60000 beats Alice's 63456 in a race the server already knows, so it replies INSERT_DATA
        // with "1|0|0|0|1": position 1 and the record flag, shown as "New record!" and "Race: 1".
        pickGhostFile(activity, 0);
        click(activity, R.id.ButtonUpload);
        assertEquals("Ghost uploaded: New record!\n\nWell done, your positions:\nRace: 1\n", alertText());

        // Only the saved password is cleared here and the nickname stays set; that alone must
        // bring the log-in message.
        setting("password", "");
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonUpload);
        assertEquals("Upload failed: Please log in first", alertText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // never logged in: no nickname either
        setting("nickname", "");
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonUpload);
        assertEquals("Upload failed: Please log in first", alertText());
    }

    @Test
    public void rankingPageLoadsAGhostReadyToActivateAndAnUnknownIdFails() throws Exception {
        gc21 activity = aliceWithUploadedGhost();
        click(activity, R.id.ButtonDownload);
        String url = loadedUrl(activity);
        // Key 11013 is page type 1 followed by race 1013 (mode 1, track 01, weather 3), the same
        // race the server built from the uploaded ghost, so the page lists it.
        assertEquals("https://localhost:" + port + "/oc21m/app/ranking.php?key=11013&lang=en", url);
        // The server's rows have the form GhostCopy.loadGhost(id, '0', type, ''); the group
        // captures the id of the first row.
        Matcher row = Pattern.compile("GhostCopy.loadGhost\\((\\d+), '0', 1, ''\\)").matcher(get(url));
        assertTrue(row.find());
        pageLoadsGhost(activity, Integer.parseInt(row.group(1)), 1);
        // The ghost view shows the downloaded ghost's track, weather and time (63456 as 1:03.456),
        // then the nickname after a non-breaking space.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.TextViewGhost).startsWith("Alpine Pass  Sun  1:03.456\nAlice\u00a0(3-1-4)"));
        click(activity, R.id.ButtonActivate);
        assertEquals("Ghost activated, the old one replaced", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.ButtonDownload);
        // Only id 1 exists on the server, so 99 brings the NOTFOUND reply, which the app shows
        // with its code name.
        pageLoadsGhost(activity, 99, 1);
        assertEquals("Download failed: NOTFOUND\n", alertText());
    }

    @Test
    public void everyPageButtonLoadsItsPage() throws Exception {
        gc21 activity = aliceWithUploadedGhost();
        int[] buttons = {R.id.ButtonDownloadRace, R.id.ButtonDownload3tc, R.id.ButtonDownloadFsc, R.id.ButtonDownloadArchive};
        // The first digit of each key is the page type the rows pass on (2, 4, 5); archive.php
        // always passes -1 whatever its key.
        String[] pages = {"ranking.php?key=21013", "ranking.php?key=41013", "ranking.php?key=51013", "archive.php?key=01013"};
        int[] types = {2, 4, 5, -1};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            String url = loadedUrl(activity);
            assertEquals("https://localhost:" + port + "/oc21m/app/" + pages[i] + "&lang=en", url);
            // The row for ghost id 1, the only upload, must carry the page's type.
            assertTrue(get(url).contains("GhostCopy.loadGhost(1, '0', " + types[i] + ", '')"));
            // Home returns from the search screen to the main screen, so the next button can be
            // clicked.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            idle();
        }
        // the archive's loadGhost asks getarchive.php
        click(activity, R.id.ButtonDownloadArchive);
        // Type -1 makes the download go to getarchive.php, which reads the id from the form body
        // and not from the query.
        pageLoadsGhost(activity, 1, -1);
        assertNotNull(gc21.currentSearchGhost);
    }

    @Test
    public void groupMessageShowsTheGroupPage() throws Exception {
        setting("nickname", "Alice");
        gc21 activity = start();
        // Alice is not in the group, so the group item stays hidden.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_group).isVisible());

        setting("nickname", "memberalpha");
        activity = start();
        // checkgroup.php answers OK for memberalpha, which turns on the group message and shows
        // its menu item.
        assertTrue(gc21.mGroupMessage);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_group).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_group);
        idle();
        String url = loadedUrl(activity);
        // Key 11011 is type 1 followed by race 1011.
        assertEquals("https://localhost:" + port + "/oc21m/app/hangover.php?key=11011&lang=en", url);
        // Nobody has uploaded in this test, so the page holds only an empty table.
        assertTrue(get(url).contains("<table>"));
    }

    @Test
    public void newerVersionAndNewsAreToldOnce() throws Exception {
        Files.write(new File(files.getRoot(), "versions.check").toPath(), "21102\n".getBytes());
        Files.write(new File(files.getRoot(), "news.file").toPath(), "Race night on Friday\n".getBytes());
        // The app fetches versions.check and news.file from here, which the server serves from the
        // temporary folder.
        setting("download", "https://localhost:" + port + "/files");
        start();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The version notice opens first and the news second, so alertText() reads the news as the
        // newest alert.
        assertEquals(2, shown.size());
        assertEquals("A newer version of the app exists", shadowOf((AlertDialog) shown.get(0)).getTitle());
        assertEquals("News: Race night on Friday", alertText());

        // 21102 brings the version notice and 21101 does not.
        Files.write(new File(files.getRoot(), "versions.check").toPath(), "21101\n".getBytes());
        // Clears the list of shown dialogs, so the count below covers only the second start.
        ShadowDialog.reset();
        start();
        // Neither the unchanged news nor the version is told again.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void webSiteOpensInTheBrowser() throws Exception {
        // Registers an activity for https VIEW intents, so Robolectric's package manager has a
        // handler for the link.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        setting("weblanguage", "de");
        gc21 activity = start();
        click(activity, R.id.ButtonShowWeb);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the path and query are compared, not the host; the weblanguage setting "de" appears
        // as lang=de.
        assertEquals("/oc21m/web/index.php?nav=home&lang=de", view.getData().getPath() + "?" + view.getData().getQuery());
    }
}
