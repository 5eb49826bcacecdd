/*
 * Builds the JSON request bodies sent to the server and parses its JSON replies. Request keys are
 * short codes such as H2 or C1 held in constants. ghostToJson sends credentials together with the
 * fields GhostValidate fills in and the full ghost data, while registerToJson sends credentials
 * and a mail address. jsonToResult turns a reply into an HttpRequest.Result and maps JSON errors
 * to JSON_FAILED.
 */
package com.valrivio.gc21;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * generate json entries for Communication with Server
 */

public class GhostJson {
    /**
     * Both builders send it as the number 1.01 so the server can tell payload layouts apart.
     */
    private final static String VERSION = "H0";    // identify type of json container
    private final static String TIMEENC = "H1";    // encrypted time for authentication
    private final static String USER = "H2";       // user name
    private final static String PASSWORD = "H3";   // user password
    private final static String MAIL = "H4";       // mail address of user
    private final static String NAME = "02";       // displayed player name
    private final static String TRACK = "03";      // track
    private final static String WEATHER = "04";    // weather
    private final static String TIME = "05";       // final time
    private final static String TIMESTAMP = "06";  // timestamp
    private final static String COUNTRY = "07";    // country
    private final static String GAMEMODE = "08";   // game mode
    private final static String GHOSTVERS = "09";  // ghost version
    private final static String DATA = "01";       // entire ghost data as string
    private final static String CREDITS = "10";    // credits
    // check points
    private final static String CHKP1 = "C1";
    private final static String CHKP2 = "C2";
    private final static String CHKP3 = "C3";
    private final static String CHKP4 = "C4";
    private final static String CHKP5 = "C5";
    private final static String CHKP6 = "C6";
    private final static String SKI1 = "S1";   // ski settings
    private final static String SKI2 = "S2";
    private final static String SKI3 = "S3";

    /**
     * Expects a validated ghost: settings must hold three entries and mode must be set, since get
     * and equals are called on them directly. Returns null only when JSONObject rejects a value.
     */
    public static String ghostToJson(String encAuthkey, String user, String passwd, Ghost ghost) {
        try {
            JSONObject json = new JSONObject();
            json.put(VERSION, Float.valueOf("1.01"));   // used for changes in ghost json format.
            json.put(TIMEENC, encAuthkey);          // timeEnc
            json.put(USER, user);                   // user
            json.put(PASSWORD, passwd);             // passwd
            json.put(NAME, ghost.name);             // player name
            json.put(TRACK, gc21.convertTrackNum(ghost.track));  // track
            json.put(WEATHER, gc21.convertWeatherNum(ghost.weather));  // weather
            json.put(TIME, ghost.time);             // final time
            json.put(COUNTRY, ghost.country);       // country
            json.put(GAMEMODE, gc21.convertModeNum(ghost.mode));  // game mode
            json.put(GHOSTVERS,ghost.version);      // ghost version
            json.put(SKI1,ghost.settings.get(0));   // ski settings
            json.put(SKI2,ghost.settings.get(1));
            json.put(SKI3,ghost.settings.get(2));
            // Time-attack ghosts carry no splits, so C1 to C5 are 0 and C6 holds the final time,
            // keeping the same six keys.
            if (ghost.mode.equals("MINIMODE_TIMEATTACK")) {  // if timeAttack submit only final time
                json.put(CHKP1, 0);
                json.put(CHKP2, 0);
                json.put(CHKP3, 0);
                json.put(CHKP4, 0);
                json.put(CHKP5, 0);
                json.put(CHKP6, ghost.time);
            } else {                               // check points
                // Keys are added only for checkpoints that exist, so a ghost with four gives C1 to
                // C4 and no C5 or C6; entries past the sixth are not sent.
                if (ghost.checkpoints.size()>0) json.put(CHKP1, ghost.checkpoints.get(0));
                if (ghost.checkpoints.size()>1) json.put(CHKP2, ghost.checkpoints.get(1));
                if (ghost.checkpoints.size()>2) json.put(CHKP3, ghost.checkpoints.get(2));
                if (ghost.checkpoints.size()>3) json.put(CHKP4, ghost.checkpoints.get(3));
                if (ghost.checkpoints.size()>4) json.put(CHKP5, ghost.checkpoints.get(4));
                if (ghost.checkpoints.size()>5) json.put(CHKP6, ghost.checkpoints.get(5));
            }
            json.put(TIMESTAMP, ghost.timeRace);    // timestamp
            // Zero or negative credits leave key 10 out entirely.
            if (ghost.credits>0) json.put(CREDITS,ghost.credits); // store credits, if present.
            // The whole encoded ghost string as read from the file, the same text GhostValidate
            // decodes.
            json.put(DATA, ghost.data);             // entire ghost
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same header as ghostToJson plus the mail address; returns null on a JSONException.
     */
    public static String registerToJson(String encAuthkey, String user, String passwd, String mail) {
        try {
            JSONObject json = new JSONObject();
            json.put(VERSION, Float.valueOf("1.01"));   // used for changes in ghost json format.
            json.put(TIMEENC, encAuthkey);          // timeEnc
            json.put(USER, user);                   // user
            json.put(PASSWORD, passwd);             // passwd
            json.put(MAIL, mail);                   // mail
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HttpRequest.Result jsonToResult(String json) {
        HttpRequest.Result res = new HttpRequest.Result();
        try {
            JSONObject jo = new JSONObject(json);
            // R1 is read as an ordinal of HttpRequest.ResultCode, so the server's numbering must
            // follow the enum's declaration order, with 0 mapping to the first constant.
            res.phpRet = HttpRequest.ResultCode.values()[jo.getInt("R1")];
            // R2 and R3 are read only with SQLERROR; other codes leave phpCon and phpSql as they
            // are.
            if (res.phpRet == HttpRequest.ResultCode.SQLERROR) {
                res.phpCon = jo.getString("R3");
                res.phpSql = jo.getString("R2");
            }
            // data is always to be read
            res.data = jo.getString("R4");
        } catch (JSONException e) {
            e.printStackTrace();
            // Also reached when R1 parsed but R4 is missing: phpRet is then overwritten with
            // JSON_FAILED, so the server's code is lost.
            res.phpRet = HttpRequest.ResultCode.JSON_FAILED;
        }
        return res;
    }
}
