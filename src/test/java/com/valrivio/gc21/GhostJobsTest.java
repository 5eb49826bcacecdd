/*
 * Drives gc21 under Robolectric the way a user would: each test writes a game profile or ghost
 * files to external storage, starts the activity, taps controls through GhostTestBase, and checks
 * toasts, list rows, dialogs, started intents and the files left on disk. The ghost lines are
 * built once, so file contents can be compared character for character with what the app saves or
 * activates. The tests share gc21's static state, which GhostTestBase clears before each one.
 */
package com.valrivio.gc21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/*
 * The ghost jobs on the device, through gc21: active ghosts, ghost files, save, delete, share,
 * tell time, activate, group-member tools, a ghost file sent from another app.
 */

@RunWith(RobolectricTestRunner.class)
public class GhostJobsTest extends GhostTestBase {

    /**
     * Alice's and Bob's DEFAULT ghosts share Alpine Pass and Sun, so they count as the same race
     * when one is activated over the other; 63456 ms shows as 1:03.456.
     */
    private static final String ALICE_ALP = ghostLine("Alice", "ALP", "SUN", "DEFAULT", 63456);
    private static final String BOB_ALP = ghostLine("Bob", "ALP", "SUN", "DEFAULT", 61000);
    private static final String BOB_BIR = ghostLine("Bob", "BIR", "SNOW", "DEFAULT", 75000);
    private static final String ALICE_ROWDY = ghostLine("Alice", "ALP", "ICE", "MINIMODE_ROWDY", 50000);
    /**
     * Well-formed attributes around Data that holds no valid ghost message, so the app drops this
     * one line with a toast and lists the rest.
     */
    private static final String BROKEN = "        <GhostDataPair Data=\"AAAA\" GameMode=\"DEFAULT\" Time=\"1\" Track=\"ALP\" Weather=\"SUN\" />";

    private void standardProfile() throws Exception {
        // Two profiles: Alice with ALICE_ALP and ALICE_ROWDY, Bob with BOB_BIR, BROKEN and
        // BOB_ALP; each null closes the profile before it.
        writeProfile("Alice", ALICE_ALP, ALICE_ROWDY, null, "Bob", BOB_BIR, BROKEN, BOB_ALP, null);
    }

    private static File dataFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), DATA + "/" + name);
    }

    @Test
    public void activeGhostsOfModeAndTrackAreListedSortedAndPicked() throws Exception {
        standardProfile();
        gc21 activity = start();
        click(activity, R.id.ButtonShowGhosts);
        // Only the three DEFAULT ghosts remain: the rowdy one has another mode, and BROKEN is
        // dropped with its error name in the toast.
        assertEquals("Invalid ghost: PROTOBUF_MESSAGE_FAILED", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list(activity).getAdapter().getItemCount());
        // The (3-1-4) suffix is carve, grip and speed as ghostData sets them; row 1 is Bob's 61000
        // ms Alpine Pass ghost, so his Birch Run ghost is row 2.
        assertEquals("Alice (3-1-4)", text(row(activity, 0), R.id.aglTextViewNick));
        assertEquals("Bob (3-1-4)", text(row(activity, 1), R.id.aglTextViewNick));
        assertEquals("1:01.000", text(row(activity, 1), R.id.aglTextViewTime));

        // the toolbar's track spinner: Birch Run only
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_toolbar_layout_active).getVisibility());
        ((Spinner) activity.findViewById(R.id.spinner_tracks)).setSelection(2);
        // Selecting position 2 of the toolbar's track spinner narrows the list to Bob's one Birch
        // Run ghost; idle lets the refresh run.
        idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Birch Run - Snow", text(row(activity, 0), R.id.aglTextViewTrack));

        // Tapping the row returns to the main screen: the summary joins track, weather and time
        // with two spaces and the nick and settings with a no-break space, and the name field is
        // Bob_ plus convertTime(75000, true), 1.15.000.
        row(activity, 0).performClick();
        idle();
        assertEquals("Birch Run  Snow  1:15.000\nBob\u00a0(3-1-4)", text(activity.getWindow().getDecorView(), R.id.TextViewGhost));
        assertEquals("Bob_1.15.000", text(activity.getWindow().getDecorView(), R.id.EditTextGhost));
    }

    @Test
    public void pickedGhostIsSavedAndSavedAgainReplaced() throws Exception {
        standardProfile();
        gc21 activity = start();
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonSaveGhost);
        assertEquals("Ghost file saved", ShadowToast.getTextOfLatestToast());
        // The name is mode prefix, track, weather, nick and file-name time joined by underscores,
        // and the contents are the ghost's profile line unchanged.
        File saved = dataFile("DEF_ALP_SUN_Alice_1.03.456.txt");
        assertEquals(ALICE_ALP, read(saved));

        // Saving the same ghost again targets the same name, so the toast reports a replacement.
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonSaveGhost);
        assertEquals("Ghost file replaced", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ghostFilesOfModeAndTrackWithBluetoothImportAndToggle() throws Exception {
        write(DATA + "/DEF_BIR_SNOW_Bob_1.15.000.txt", BOB_BIR);
        write(DATA + "/DEF_ALP_SUN_Alice_1.03.456.txt", ALICE_ALP);
        write(DATA + "/ROW_ALP_ICE_Alice_0.50.000.txt", ALICE_ROWDY);
        // With the bluetooth setting on, a ghost file in the bluetooth folder is brought into the
        // data folder when the files list opens.
        write("bluetooth/DEF_ALP_SUN_Bob_1.01.000.txt", BOB_ALP);
        setting("bluetooth", true);
        setting("showtime", false);
        gc21 activity = start();
        click(activity, R.id.ButtonShowFiles);
        assertTrue(dataFile("DEF_ALP_SUN_Bob_1.01.000.txt").exists());
        // The ROW_ALP_ICE file is filtered out, leaving Alice's and Bob's DEF Alpine Pass files
        // and Bob's Birch Run file.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("DEF_ALP_SUN_Alice_1.03.456.txt", text(row(activity, 0), R.id.slvTextViewName));
        assertEquals("DEF_ALP_SUN_Bob_1.01.000.txt", text(row(activity, 1), R.id.slvTextViewName));
        // With showtime off the row lists the checkpoints as running times: 61000/3 = 20333,
        // 2*61000/3 = 40666 and 61000.
        assertEquals("0:20.333  0:40.666  1:01.000", text(row(activity, 1), R.id.slvTextViewData));

        shadowOf(activity).clickMenuItem(R.id.action_toggle_sector_file);
        idle();
        // Toggled to sectors, each value is the gap to the one before: 20333, 40666 - 20333 =
        // 20333 and 61000 - 40666 = 20334, shown without minutes.
        assertEquals("20.333  20.333  20.334", text(row(activity, 1), R.id.slvTextViewData));

        ((Spinner) activity.findViewById(R.id.spinner_tracks)).setSelection(2);
        idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        row(activity, 0).performClick();
        idle();
        // A picked file puts its whole file name, extension included, in the name field.
        assertEquals("DEF_BIR_SNOW_Bob_1.15.000.txt", text(activity.getWindow().getDecorView(), R.id.EditTextGhost));
    }

    @Test
    public void ghostFileIsDeletedOnYesOnly() throws Exception {
        File file = write(DATA + "/DEF_ALP_SUN_Alice_1.03.456.txt", ALICE_ALP);
        gc21 activity = start();
        pickGhostFile(activity, 0);
        click(activity, R.id.ButtonDeleteFile);
        // The negative button only closes the dialog, so the file stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(file.exists());

        pickGhostFile(activity, 0);
        click(activity, R.id.ButtonDeleteFile);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button deletes the file and shows the toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals("Ghost file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ghostFileIsSharedThroughTheFileProvider() throws Exception {
        write(DATA + "/DEF_ALP_SUN_Alice_1.03.456.txt", ALICE_ALP);
        gc21 activity = start();
        pickGhostFile(activity, 0);
        click(activity, R.id.ButtonShareFile);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes out as a chooser wrapping the send intent, whose stream is a content URI
        // under the app's FileProvider authority rather than a file URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.valrivio.gc21.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/DEF_ALP_SUN_Alice_1.03.456.txt"));
    }

    @Test
    public void timeIsToldThroughTheMessengerOnlyWhenInstalled() throws Exception {
        standardProfile();
        // Without the messenger package installed, the tell-time button is gone.
        assertEquals(View.GONE, start().findViewById(R.id.ButtonTellTime).getVisibility());

        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.whatsapp";
        // The button is checked again on a fresh start after the package is installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
        gc21 activity = start();
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonTellTime);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The intent is aimed at the messenger's package, and its text ends with the short mode,
        // the long track and weather names, the time between asterisks and the settings.
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nDEF - Alpine Pass - Sun\n*1:03.456* (3-1-4)"));
    }

    @Test
    public void activationReplacesTheSameRaceOrInsertsAndNeedsTheNick() throws Exception {
        String aliceExtremeIce = ghostLine("Alice", "ALP", "SUN", "MINIMODE_EXTREMEICE", 55000);
        String bobExtreme = ghostLine("Bob", "ALP", "SUN", "MINIMODE_EXTREME", 58000);
        // Alice's profile holds a DEFAULT and an Extreme Ice ghost on Alpine Pass Sun; Bob's holds
        // Birch Run and Alpine Pass DEFAULT ghosts.
        writeProfile("Alice", ALICE_ALP, aliceExtremeIce, null, "Bob", BOB_BIR, BOB_ALP, null);
        File profile = new File(Environment.getExternalStorageDirectory(), PROFILE);
        // Activation writes into the profile whose nickname matches this setting.
        setting("nickname", "Alice");
        gc21 activity = start();
        pickActiveGhost(activity, 1);                   // Bob's Alpine Pass ghost
        click(activity, R.id.ButtonActivate);
        // Bob's ghost has the race of Alice's DEFAULT Alpine Pass Sun ghost, so it replaces
        // ALICE_ALP in her section.
        assertEquals("Ghost activated, the old one replaced", ShadowToast.getTextOfLatestToast());
        String text = read(profile);
        // Alice's section is the text between her Nickname and Bob's, which holds because
        // writeProfile puts her first.
        String alice = text.substring(text.indexOf("<Nickname>Alice"), text.indexOf("<Nickname>Bob"));
        assertTrue(alice.contains(BOB_ALP));
        assertFalse(alice.contains(ALICE_ALP));
        // Bob's own profile still holds the ghost, so activation copies it rather than moving it.
        assertTrue(text.substring(text.indexOf("<Nickname>Bob")).contains(BOB_ALP));

        // an Extreme ghost file leaves the Extreme Ice ghost of the same race
        write(DATA + "/EXT_ALP_SUN_Bob_0.58.000.txt", bobExtreme);
        ((Spinner) activity.findViewById(R.id.SpinnerMode)).setSelection(2);
        // Switching the mode spinner makes the EXT file the one listed.
        idle();
        pickGhostFile(activity, 0);
        click(activity, R.id.ButtonActivate);
        // Alice's profile has no Extreme ghost for that race, so this one is inserted and the
        // Extreme Ice ghost on the same track and weather stays.
        assertEquals("Ghost activated", ShadowToast.getTextOfLatestToast());
        text = read(profile);
        alice = text.substring(text.indexOf("<Nickname>Alice"), text.indexOf("<Nickname>Bob"));
        assertTrue(alice.contains(bobExtreme) && alice.contains(aliceExtremeIce));

        setting("nickname", "Zed");
        activity = start();
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonActivate);
        // Zed matches no Nickname in the profile, so activation is refused with a toast.
        assertEquals("Your nickname is not in the game's profile", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupMemberToolsFillAndEmptyTheChiefProfileAndSwitchControls() throws Exception {
        // A single member profile; the chief profile, nicknamed CHIEFANALYSTPROFIL, exists only
        // after the first multi activation.
        writeProfile("memberalpha", ALICE_ALP, BOB_BIR, null);
        File profile = new File(Environment.getExternalStorageDirectory(), PROFILE);
        setting("nickname", "memberalpha");
        setting("password", "token");
        gc21 activity = start();
        pickActiveGhost(activity, 0);
        click(activity, R.id.ButtonActivateMulti);
        pickActiveGhost(activity, 2);                   // after the chief's copy of the first
        click(activity, R.id.ButtonActivateMulti);
        String text = read(profile);
        // The multi activation writes DeveloperSettings onto the root element with MultiGhost on
        // and ShowControls off.
        assertTrue(text.contains("DeveloperSettings=\"ShowControls=false;MultiGhost=true \""));
        // The chief Nickname appears once, so the second activation reused that profile instead of
        // adding another.
        assertEquals(text.indexOf("<Nickname>CHIEFANALYSTPROFIL"), text.lastIndexOf("<Nickname>CHIEFANALYSTPROFIL"));
        String chief = text.substring(text.indexOf("<Nickname>CHIEFANALYSTPROFIL"));
        assertTrue(chief.contains(ALICE_ALP) && chief.contains(BOB_BIR));

        click(activity, R.id.ButtonDeleteMulti);
        // Deleting empties the chief profile of ghost lines and reports how many were removed.
        assertEquals("2 ghosts deleted", ShadowToast.getTextOfLatestToast());
        text = read(profile);
        assertFalse(text.substring(text.indexOf("<Nickname>CHIEFANALYSTPROFIL")).contains("GhostDataPair"));

        click(activity, R.id.ButtonControlsOn);
        // The on value is followed by a space, so true and false both take five characters in the
        // attribute.
        assertTrue(read(profile).contains("ShowControls=true ;MultiGhost=true"));
        click(activity, R.id.ButtonControlsOff);
        assertTrue(read(profile).contains("ShowControls=false;MultiGhost=true"));
    }

    @Test
    public void ghostFileSentFromAnotherAppIsShownSavedAndTheAppCloses() throws Exception {
        File sent = write("Download/ghost.txt", ALICE_ALP);
        // A file URI in an ACTION_VIEW intent is the shared-file start; the ghost is shown at
        // once, with no list opened.
        gc21 activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
        assertEquals("Alpine Pass  Sun  1:03.456\nAlice\u00a0(3-1-4)", text(activity.getWindow().getDecorView(), R.id.TextViewGhost));
        click(activity, R.id.ButtonSaveGhost);
        assertEquals(ALICE_ALP, read(dataFile("DEF_ALP_SUN_Alice_1.03.456.txt")));
        // The wait gives the delayed close time to fire, and idle runs what it left on the main
        // looper; after that the activity is finishing.
        Thread.sleep(2000);
        idle();
        assertTrue(activity.isFinishing());

        // the user goes back before the app closes itself: no crash on the timer's thread
        List<Throwable> crashes = new ArrayList<>();
        // The default handler receives exceptions thrown on any thread, the close timer's
        // included, and the finally block restores the previous handler so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
            click(activity, R.id.ButtonSaveGhost);
            activity.onBackPressed();
            // The activity is destroyed before the close fires, which is the case checked here.
            controller.pause().stop().destroy();
            Thread.sleep(2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);

        File noGhost = write("Download/note.txt", "just a note");
        activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(noGhost)));
        // Text that holds no ghost still opens the screen, and the summary reads Invalid ghost.
        assertEquals("Invalid ghost", text(activity.getWindow().getDecorView(), R.id.TextViewGhost));
    }
}
