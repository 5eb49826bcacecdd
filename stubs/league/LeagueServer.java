/*
 * Stand-in for the ghost league server and the file host that gc21 talks to. It is not the real
 * server: JDK only, HTTPS with a self-signed certificate, everything kept in memory. It serves
 * what the app's code asks for: key, login, upload, ghost download, group check, ranking pages,
 * and the version and news files from a folder.
 *
 * Start: java stubs/league/LeagueServer.java <port> <keystore.p12> <files folder> <nick:password,...> <group nick,...>
 * (the keystore's password is "changeit"; pom.xml makes one in target/stub)
 */
package league;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LeagueServer {

    // HttpRequest.ResultCode ordinals
    static final int OK = 0, INSERTED = 4, NOTBEST = 5, NOTFOUND = 6, MISSING = 8, LOGINFAILED = 11,
            AUTHORIZATION = 12, INSERT_DATA = 20, GHOST_EXISTS = 21;

    static class StoredGhost {
        long id;
        String nick, race, data;
        int time;
    }

    private final HttpsServer server;
    private final File filesDir;
    private final Map<String, String> passwords;
    private final Set<String> group;
    private final Map<String, KeyPair> keys = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<StoredGhost> ghosts = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public LeagueServer(int port, File keystore, File filesDir, Map<String, String> passwords, Set<String> group) throws Exception {
        this.filesDir = filesDir;
        this.passwords = passwords;
        this.group = group;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            switch (path) {
                case "/oc21m/time.php": reply(ex, OK, newKey()); return;
                case "/oc21m/login.php": login(ex, json(body)); return;
                case "/oc21m/upload.php": upload(ex, json(body)); return;
                case "/oc21m/get.php": ghost(ex, query.get("id")); return;
                case "/oc21m/getarchive.php": ghost(ex, form(body).get("id")); return;
                case "/oc21m/checkgroup.php": reply(ex, group.contains(query.get("nick")) ? OK : NOTFOUND, ""); return;
                case "/oc21m/app/ranking.php":
                case "/oc21m/app/hangover.php":
                case "/oc21m/app/archive.php": page(ex, path, query); return;
                default: file(ex, path);
            }
        } catch (Exception e) {
            reply(ex, MISSING, e.toString());
        }
    }

    private String newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String id = Long.toString(keys.size() + 1);
        keys.put(id, pair);
        return id + "|" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    // RSA blocks of the key's size, as LoginUser and UploadGhost encrypt them
    private String decrypt(String keyId, String text) throws Exception {
        PrivateKey key = keys.get(keyId).getPrivate();
        byte[] all = Base64.getMimeDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        StringBuilder clear = new StringBuilder();
        for (int i = 0; i < all.length; i += 256) {
            cipher.init(Cipher.DECRYPT_MODE, key);
            clear.append(new String(cipher.doFinal(Arrays.copyOfRange(all, i, i + 256)), StandardCharsets.UTF_8));
        }
        return clear.toString();
    }

    private void login(HttpExchange ex, Map<String, String> in) throws Exception {
        String nick = decrypt(in.get("H1"), in.get("H2"));
        String password = decrypt(in.get("H1"), in.get("H3"));
        if (!password.equals(passwords.get(nick))) {
            reply(ex, LOGINFAILED, "");
            return;
        }
        String token = Long.toHexString(random.nextLong());
        tokens.put(nick, token);
        reply(ex, OK, token + "|" + nick);
    }

    private void upload(HttpExchange ex, Map<String, String> in) throws Exception {
        String nick = decrypt(in.get("H1"), in.get("H2"));
        if (!in.get("H3").equals(tokens.get(nick))) {
            reply(ex, AUTHORIZATION, "");
            return;
        }
        StoredGhost ghost = new StoredGhost();
        ghost.nick = nick;
        ghost.race = in.get("08") + String.format("%02d", Integer.parseInt(in.get("03"))) + in.get("04");    // mode, track, weather as in a page key
        ghost.time = Integer.parseInt(in.get("05"));
        ghost.data = in.get("01");
        Integer best = null;
        boolean raceKnown = false;
        for (StoredGhost g : ghosts) {
            if (g.data.equals(ghost.data)) {
                reply(ex, GHOST_EXISTS, "");
                return;
            }
            if (g.race.equals(ghost.race)) {
                raceKnown = true;
                if (g.nick.equals(nick) && (best == null || g.time < best)) best = g.time;
            }
        }
        if (best != null && ghost.time >= best) {
            reply(ex, NOTBEST, "");
            return;
        }
        ghost.id = ghosts.size() + 1;
        ghosts.add(ghost);
        if (!raceKnown) {
            reply(ex, INSERTED, "");
            return;
        }
        List<StoredGhost> ranking = ranking(ghost.race, "");
        boolean record = ranking.get(0) == ghost;
        reply(ex, INSERT_DATA, (ranking.indexOf(ghost) + 1) + "|0|0|0|" + (record ? "1" : "0"));
    }

    // each nick's best of a race, fastest first; race "" is every race
    private List<StoredGhost> ranking(String race, String nick) {
        Map<String, StoredGhost> best = new HashMap<>();
        for (StoredGhost g : ghosts) {
            if ((race.equals("") || g.race.equals(race)) && (nick == null || nick.equals("") || nick.equals(g.nick))) {
                StoredGhost b = best.get(g.nick + g.race);
                if (b == null || g.time < b.time) best.put(g.nick + g.race, g);
            }
        }
        List<StoredGhost> list = new ArrayList<>(best.values());
        list.sort((a, b) -> a.time != b.time ? Integer.compare(a.time, b.time) : Long.compare(a.id, b.id));
        return list;
    }

    private void ghost(HttpExchange ex, String id) throws IOException {
        for (StoredGhost g : ghosts) {
            if (Long.toString(g.id).equals(id)) {
                reply(ex, OK, g.data);
                return;
            }
        }
        reply(ex, NOTFOUND, "");
    }

    // key: type (1 char), mode (1), track (2), weather (1); the hangover page lists the group's ghosts
    private void page(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String key = query.getOrDefault("key", "");
        String type = path.endsWith("archive.php") ? "-1" : key.substring(0, 1);
        String zz = query.containsKey("zz") ? "1" : "0";
        StringBuilder html = new StringBuilder("<html><body><table>\n");
        int pos = 0;
        for (StoredGhost g : ranking(path.endsWith("hangover.php") ? "" : key.substring(1), query.get("nick"))) {
            if (path.endsWith("hangover.php") && !group.contains(g.nick)) continue;
            html.append("<tr onclick=\"GhostCopy.loadGhost(").append(g.id).append(", '").append(zz).append("', ").append(type)
                    .append(", '')\"><td>").append(++pos).append("</td><td>").append(g.nick).append("</td><td>").append(g.time).append("</td></tr>\n");
        }
        send(ex, 200, "text/html", html.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File file = new File(filesDir, path.replaceFirst("^/files/", ""));
        if (!path.startsWith("/files/") || !file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void reply(HttpExchange ex, int code, String data) throws IOException {
        String json = "{\"R1\":" + code + ",\"R4\":\"" + data.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"}";
        send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // a flat JSON object of strings and numbers, as GhostJson writes it
    static Map<String, String> json(String text) {
        Map<String, String> map = new HashMap<>();
        int i = text.indexOf('{') + 1;
        while (true) {
            i = text.indexOf('"', i);
            if (i < 0) return map;
            StringBuilder name = new StringBuilder();
            i = string(text, i, name);
            i = text.indexOf(':', i) + 1;
            while (Character.isWhitespace(text.charAt(i))) i++;
            StringBuilder value = new StringBuilder();
            if (text.charAt(i) == '"') {
                i = string(text, i, value);
            } else {
                while (",}".indexOf(text.charAt(i)) < 0) value.append(text.charAt(i++));
            }
            map.put(name.toString(), value.toString().trim());
        }
    }

    private static int string(String text, int i, StringBuilder out) {
        for (i++; text.charAt(i) != '"'; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                switch (c) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return i + 1;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> passwords = new HashMap<>();
        for (String user : args[3].split(",")) {
            passwords.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        }
        Set<String> group = new HashSet<>(Arrays.asList(args[4].split(",")));
        int port = new LeagueServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), passwords, group).start();
        System.out.println("league server stand-in on https://localhost:" + port);
    }
}
