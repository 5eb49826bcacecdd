/*
 * Builds ghost data the way the game stores it and drives gc21 under Robolectric the way a user
 * would. ghostData and ghostLine produce the encoded Data attribute and the full profile line,
 * writeProfile wraps such lines in an OfflineProfiles file, and write, read and setting prepare
 * files and preferences before start launches the activity. click, list, row and the pick helpers
 * then tap controls and read rows, calling idle so queued work on the main looper finishes before
 * the next assertion.
 */
package com.valrivio.gc21;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/*
 * Ghost data as the game writes it, and the steps a user takes through gc21.
 */

abstract class GhostTestBase {

    /**
     * The same relative paths as gc21's PROFILE_PATH and DATA_PATH, resolved under Robolectric's
     * external storage directory.
     */
    static final String PROFILE = "Android/data/com.valrivio.oc19.mobile/files/OfflineProfiles.xml";
    static final String DATA = "Android/data/com.valrivio.gc21";

    @Before
    public void resetSharedState() {
        // gc21's static fields outlive each activity, so without this a pick, a last track or the
        // group flag from one test would reach the next.
        gc21.currentActiveGhost = null;
        gc21.currentGhostFile = null;
        gc21.currentSearchGhost = null;
        gc21.lastTrack = "";
        gc21.lastMode = "";
        gc21.lastWeather = "";
        gc21.mGroupMessage = false;
    }

    // a GhostMessage whose settings are encrypted under GhostValidate's zero key, in Base64
    static String ghostData(String name, String track, String weather, String mode, int time) {
        // The index is the number the message carries: ICE 2, SUN 3, SNOW 4, as in
        // gc21.weatherNum; a name not listed gives -1.
        int weatherNo = Arrays.asList("", "", "ICE", "SUN", "SNOW").indexOf(weather);
        // DEFAULT is 1 through MINIMODE_TIMEATTACK 5, as in gc21.modesNum; HANGOVER is not listed
        // and gives -1.
        int modeNo = Arrays.asList("", "DEFAULT", "MINIMODE_ROWDY", "MINIMODE_EXTREME", "MINIMODE_EXTREMEICE", "MINIMODE_TIMEATTACK").indexOf(mode);
        // Carve 3, grip 1 and speed 4 are what the app shows as (3-1-4).
        byte[] settings = GhostMessageOuterClass.GhostSettings.newBuilder().setTrack(track).setWeather(weatherNo)
                .setGameMode(modeNo).setSkiCarve(3).setSkiGrip(1).setSkiSpeed(4).build().toByteArray();
        try {
            // The settings bytes are encrypted with triple DES in CBC mode with PKCS5 padding
            // before they go into the message.
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[24], "DESede"), new IvParameterSpec(new byte[8]));
            settings = cipher.doFinal(settings);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked so the static final ghost lines of the tests can call this from
            // their initializers.
            throw new IllegalStateException(e);
        }
        // The checkpoints split the time in thirds by integer division, so 61000 gives 20333,
        // 40666 and 61000; the encrypted settings go in as Base64 text, and the whole message is
        // Base64-encoded again for the Data attribute.
        GhostMessageOuterClass.GhostMessage message = GhostMessageOuterClass.GhostMessage.newBuilder()
                .setRaceData(GhostMessageOuterClass.RaceData.newBuilder()
                        .addGhostData(GhostMessageOuterClass.GhostData.newBuilder().setFinalTime(time)
                                .addCheckPoints(time / 3).addCheckPoints(2 * time / 3).addCheckPoints(time))
                        .setEncodedSettings(Base64.getEncoder().encodeToString(settings)).setPlatform(0))
                .setPlayerData(GhostMessageOuterClass.PlayerData.newBuilder().setName(name).setNationality(7))
                .setVersion(3).build();
        return Base64.getEncoder().encodeToString(message.toByteArray());
    }

    static String ghostLine(String name, String track, String weather, String mode, int time) {
        // Tests compare saved and activated files with this exact string, so its indent and
        // attribute order are part of what they check.
        return "        <GhostDataPair Data=\"" + ghostData(name, track, weather, mode, time) + "\" GameMode=\"" + mode
                + "\" Time=\"" + time + "\" Track=\"" + track + "\" Weather=\"" + weather + "\" />";
    }

    // profiles: a nickname followed by its ghost lines, each profile closed by null
    static File writeProfile(String... profiles) throws IOException {
        // Called with Alice, one ghost line and null, it writes one Alice profile holding that
        // line; a part after a null starts the next profile, lines end in CR LF, and the root line
        // has no DeveloperSettings, so readProfile reports both flags false.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<OfflineProfiles xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" changeTime=\"1\">\r\n");
        boolean open = false;
        for (String part : profiles) {
            if (part == null) {
                sb.append("      </TrainingGhosts>\r\n    </OfflineProfile>\r\n");
                open = false;
            } else if (!open) {
                sb.append("    <OfflineProfile xsi:type=\"GameOfflineProfile\">\r\n      <Nickname>").append(part)
                        .append("</Nickname>\r\n      <TrainingGhosts>\r\n");
                open = true;
            } else {
                sb.append(part).append("\r\n");
            }
        }
        sb.append("</OfflineProfiles>\r\n");
        return write(PROFILE, sb.toString());
    }

    static File write(String path, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are created so tests can write into data, bluetooth or Download folders
        // that do not exist yet; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans go in with putBoolean and every other value is cast to String; commit writes at
        // once, so an activity started right after reads the value.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    static void idle() {
        // Runs everything queued on the main looper, such as fragment commits and back stack pops,
        // so the screen is settled before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the last started gc21, to recreate it as a rotation does
    static ActivityController<gc21> controller;

    static gc21 start(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs what those steps posted.
        controller = Robolectric.buildActivity(gc21.class, intent).setup();
        idle();
        return controller.get();
    }

    static gc21 start() {
        // ACTION_MAIN carries no data, so gc21 sees no shared file.
        return start(new Intent(Intent.ACTION_MAIN));
    }

    // a tap on a control the user can see and use
    static void click(gc21 activity, int id) {
        View view = activity.findViewById(id);
        // isShown also checks every parent, and an alpha of 0.5 or less counts as faded out, so a
        // control the user could not use fails the test instead of being clicked.
        assertTrue("visible", view.isShown() && view.getAlpha() > 0.5f);
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    // the list fragment's RecyclerView, laid out on a phone's screen
    static RecyclerView list(gc21 activity) {
        // The list fragment's root view is taken as the RecyclerView itself, the first child of
        // the container.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        // Measuring and laying out at a phone's size makes the RecyclerView bind its visible rows,
        // so findViewHolderForAdapterPosition finds them; a row below 1920 pixels can still be
        // missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static View row(gc21 activity, int position) {
        // The list is laid out again on each call, so the row reflects the adapter after a filter
        // change.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    // ButtonShowGhosts, then a tap on the row at position
    static void pickActiveGhost(gc21 activity, int position) {
        // The row tap returns to the main screen, so the next step sees the picked ghost there.
        click(activity, R.id.ButtonShowGhosts);
        row(activity, position).performClick();
        idle();
    }

    static void pickGhostFile(gc21 activity, int position) {
        click(activity, R.id.ButtonShowFiles);
        row(activity, position).performClick();
        idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
