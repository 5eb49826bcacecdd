/*
 * Decodes a ghost's stored data and copies its race details into the Ghost. The data is Base64 of
 * a GhostMessage protobuf, whose race data holds Base64 settings that are decrypted with triple
 * DES and parsed as GhostSettings. Name, track, weather, mode and final time are compared with the
 * Ghost's current values, and only a change to one of them rebuilds ghost.key and returns UPDATED.
 * Each failure returns its own error code with isValidated still false.
 */
package com.valrivio.gc21;

import android.util.Base64;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * parses protobuf stored as string -> check validity and initialise ghost parameters
 */

public class GhostValidate {
    private final static byte keyValue[] = new byte[24];   // placeholder for the 24-byte DESede key
    private final static byte ivValue[] = new byte[8];     // placeholder for the 8-byte IV
    public enum Error {OK, UPDATED, INVALID, PROTOBUF_MESSAGE_FAILED, PROTOBUF_SETTINGS_FAILED, DECODING_FAILED }

    public static Error validate(Ghost ghost) {
        boolean doKey = false;
        // An already validated ghost returns OK without decoding again, so later changes to its
        // data are not picked up.
        if (ghost.isValidated) return Error.OK;
        byte data_enc[] = Base64.decode(ghost.data, Base64.DEFAULT);
        GhostMessageOuterClass.GhostMessage.Builder message = GhostMessageOuterClass.GhostMessage.newBuilder();
        try {
            message.mergeFrom(data_enc);
        } catch (Exception e) {
            e.printStackTrace();
            return Error.PROTOBUF_MESSAGE_FAILED;
        }
        GhostMessageOuterClass.RaceData rd = message.getRaceData();
        GhostMessageOuterClass.PlayerData pd = message.getPlayerData();
        // Only the first GhostData entry is used, for the final time and the checkpoints.
        GhostMessageOuterClass.GhostData gd = rd.getGhostData(0);
        byte dec[];
        try {
            // Any failure in the Base64 decoding or the decryption is reported as DECODING_FAILED.
            dec = decrypt(Base64.decode(rd.getEncodedSettings(), Base64.DEFAULT));
        } catch (Exception e) { return Error.DECODING_FAILED; }
        GhostMessageOuterClass.GhostSettings.Builder ghostSettings = GhostMessageOuterClass.GhostSettings.newBuilder();
        try {
            ghostSettings.mergeFrom(ByteString.copyFrom(dec));
        } catch (Exception e) {
            return Error.PROTOBUF_SETTINGS_FAILED;
        }
        // Name
        if (ghost.name==null || !ghost.name.equals(pd.getName())) {
            ghost.name = pd.getName();
            doKey = true;
        }
        // Track
        if (ghost.track==null || !ghost.track.equals(ghostSettings.getTrack())) {
            ghost.track = ghostSettings.getTrack();
            doKey = true;
        }
        // Weather
        String tmp;
        switch (ghostSettings.getWeather()) {
            case 2:  tmp = "ICE"; break;
            case 3:  tmp = "SUN"; break;
            case 4:  tmp = "SNOW"; break;
            // Unknown codes stop here with INVALID; name and track may already have been
            // overwritten.
            default: return Error.INVALID;
        }
        if (ghost.weather==null || !ghost.weather.equals(tmp)) {
            ghost.weather = tmp;
            doKey = true;
        }
        // Mode
        switch (ghostSettings.getGameMode()) {
            case 1:  tmp = "DEFAULT"; break;
            case 2:  tmp = "MINIMODE_ROWDY"; break;
            case 3:  tmp = "MINIMODE_EXTREME"; break;
            case 4:  tmp = "MINIMODE_EXTREMEICE"; break;
            case 5:  tmp = "MINIMODE_TIMEATTACK"; break;
            default: return Error.INVALID;
        }
        if (ghost.mode==null || !ghost.mode.equals(tmp)) {
            ghost.mode = tmp;
            doKey = true;
        }
        if (ghost.time != gd.getFinalTime()) {
            ghost.time = gd.getFinalTime();
            doKey = true;
        }
        ghost.country = pd.getNationality();
        // Country and checkpoints are not part of the key, so changes here never set doKey.
        ghost.checkpoints = gd.getCheckPointsList();
        //noinspection ConstantConditions
        if (ghost.settings != null) {
            if (ghost.settings.size() > 0 ) ghost.settings.clear();
        } else ghost.settings = new ArrayList<>();
        ghost.settings.add(ghostSettings.getSkiCarve());
        ghost.settings.add(ghostSettings.getSkiGrip());
        ghost.settings.add(ghostSettings.getSkiSpeed());
        ghost.timeRace = rd.getPlatform();
        ghost.credits = message.getCredits();
        ghost.version = message.getVersion();
        ghost.isValidated = true;
        if (!doKey) return Error.OK;
        // Lower-cased mode, track, weather and name followed by the time padded to six digits:
        // mode DEFAULT, track abc, weather SUN, name p1 and time 12345 give defaultabcsunp1012345.
        ghost.key = (ghost.mode.toLowerCase() + ghost.track.toLowerCase() + ghost.weather.toLowerCase() +
                ghost.name.toLowerCase() + String.format(Locale.GERMANY,"%06d",ghost.time));
        return Error.UPDATED;
    }

    /**
     * CBC with PKCS5 padding; doFinal throws when the padding does not check out, and validate
     * turns that into DECODING_FAILED.
     */
    private static byte[] decrypt(byte[] data) throws Exception
    {
        SecretKeySpec key = new SecretKeySpec(keyValue, "DESede");
        IvParameterSpec iv = new IvParameterSpec(ivValue);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(data);
    }

}
