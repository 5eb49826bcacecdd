/*
 * Holds one ghost record from one of three sources: a profile XML line, an archive file entry, or
 * server data. The line constructor and addLine parse the first XML element's attributes through
 * xmlParseData and build a sort key. On any parse failure they reset the text fields and the time
 * to empty and zero. compareTo orders ghosts by that key, and toProfileLine writes a validated
 * ghost back as a profile line.
 */
package com.valrivio.gc21;

import java.io.IOException;
import java.io.StringReader;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Ghost implements Comparable<Ghost> {

    public String fileName;
    public long fileSize;
    public long fileDate;

    public String name;
    public String key;
    public String mode;
    public String track;
    public String weather;
    public String data;
    public int time;
    public int version;
    public int timeRace;
    public int country;
    public List<Integer> settings;
    public List<Integer> checkpoints;
    public int credits;
    public long netId;
    public boolean isValidated;

    /**
     * Orders by file name ignoring case; it is meant for ghosts from the archive constructor,
     * since fileName is null otherwise.
     */
    public static final Comparator<Ghost> FileNameComparator = new Comparator<Ghost>() {
        @Override
        public int compare(Ghost g1, Ghost g2) {
            return g1.fileName.toLowerCase().compareTo(g2.fileName.toLowerCase());
        }
    };

    public Ghost() {
        isValidated = false;
    }

    public Ghost(final String nick, final String line) {
        name = nick;
        isValidated = false;
        try {
            // Any missing attribute makes this or the key line throw, e.g. no Time makes parseInt
            // fail and no Track makes toLowerCase fail; the catch then blanks the record, and
            // callers treat an empty name as unparsed.
            xmlParseData(this, line);
            // The time is zero-padded to six digits so times compare in number order within equal
            // prefixes; e.g. 9000 becomes "009000", which sorts before "012000".
            key = mode.toLowerCase() + track.toLowerCase() + weather.toLowerCase() + name.toLowerCase() + String.format(Locale.GERMANY, "%06d", time);
        } catch (Exception e) {
            e.printStackTrace();
            name = "";
            mode = "";
            track = "";
            weather = "";
            time = 0;
            data = "";
            key = "";
        }
    }

    public Ghost(final String archiveName, final Long size, final long date) {
        fileName = archiveName;
        fileSize = size;
        fileDate = date;
        isValidated = false;
    }

    public void addLine(final String line) {
        // The name is fixed to "File" before parsing, so ghosts filled this way all share that
        // name in their key.
        name = "File";
        try {
            xmlParseData(this, line);
            key = mode.toLowerCase() + track.toLowerCase() + weather.toLowerCase() + name.toLowerCase() + String.format(Locale.GERMANY, "%06d", time);
        } catch (Exception e) {
            e.printStackTrace();
            name = "";
            mode = "";
            track = "";
            weather = "";
            time = 0;
            data = "";
            key = "";
        }
    }

    public static String toProfileLine(final Ghost ghost) {
        // Returns an empty string unless isValidated is set; every constructor starts it as false.
        if (!ghost.isValidated) return "";
        return "        <GhostDataPair Data=\"" + ghost.data + "\" GameMode=\"" + ghost.mode + "\" Time=\"" + String.valueOf(ghost.time) +
                "\" Track=\"" + ghost.track + "\" Weather=\"" + ghost.weather + "\" />";
    }

    private String getKey() {
        return key;
    }

    @Override
    public int compareTo(final Ghost g) {
        // Throws for a ghost whose key was never built, as with the no-argument and archive
        // constructors; a failed parse sets the key to "" instead, so such ghosts still sort,
        // ahead of all others.
        if (key == null) throw new IllegalArgumentException();
        return key.compareTo(g.getKey());
    }

    private static void xmlParseData(Ghost ghost, final String line) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(line));
        int eventType = xpp.getEventType();
        // Only the first start tag is read, and the loop then stops; attributes missing from it
        // come back null.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                ghost.data = xpp.getAttributeValue(null, "Data");
                ghost.mode = xpp.getAttributeValue(null, "GameMode");
                ghost.track = xpp.getAttributeValue(null, "Track");
                ghost.weather = xpp.getAttributeValue(null, "Weather");
                ghost.time = Integer.parseInt(xpp.getAttributeValue(null, "Time"));
                break;
            }
            eventType = xpp.next();
        }
    }
}
