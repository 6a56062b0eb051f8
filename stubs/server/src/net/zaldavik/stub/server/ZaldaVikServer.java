// ZaldaVik stub server: a stand-in for the ZaldaVik app's own backend, for tests and the start
// command (the real server is not available). HTTPS on 127.0.0.1 with a self-signed certificate
// made on this machine by keytool; every host is answered by path alone; all state is in memory.
// Wire format as the app's client classes send and parse it (see the README section).
package net.zaldavik.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ZaldaVikServer {

    /**
     * Key store (PKCS12, key entry "zaldavik-stub") the server uses; override the path with
     * -Dzaldavik.server.keystore. Beside it, trustStorePath(): the certificate alone (PKCS12
     * trusted-certificate entry), for the client JVM's -Djavax.net.ssl.trustStore.
     */
    public static final String KEYSTORE_PROPERTY = "zaldavik.server.keystore";
    public static final String DEFAULT_KEYSTORE = "target/zaldavik-stub-server.p12";
    public static final String TRUSTSTORE_SUFFIX = "-trust.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";

    // Every family is on the free plan, the values the app's FAMILY table defaults to: no payment
    // is ever verified here, so none is granted (purchase uploads are only kept).
    static final String MAX_FAMILY = "1";
    static final String LOC_INTERVAL = "900";
    static final int MAX_MEMBER = 3;

    // ---------------------------------------------------------------- state (guarded by "this")

    /** A family as the server holds it. */
    public static final class Family {
        public final String id;
        public String name;
        public String email;
        public String password;
        public final String icode;
        public final String paymentType = "1";
        public final String maxMember = String.valueOf(MAX_MEMBER);
        public final String adsVisible = "0";
        public final String alertHistoryDay = "3";
        public final String geoPlaceLimit = "2";
        public final String expiryTime = "-1";
        public long membersVer = 1;
        public long placesVer = 1;
        public long settingsVer = 1;
        /** member uuids in joining order */
        public final List<String> members = new ArrayList<>();
        public final List<Place> places = new ArrayList<>();
        /** uuid -> setting key -> value */
        public final Map<String, Map<String, Object>> settings = new LinkedHashMap<>();
        /** bodies posted to /family/msg for this family, as received */
        public final List<Map<String, Object>> messages = new ArrayList<>();

        Family(String id, String name, String email, String password, String icode) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
            this.icode = icode;
        }
    }

    /** A member (one per phone: deviceid) with the profile fields the app sent. */
    public static final class Member {
        public final String uuid;
        public final String authId;
        public String deviceId;
        /** AddMemberRequest fields as sent (name, image, emailid, phone, c2dm, clientversion, ...) */
        public final Map<String, String> profile = new LinkedHashMap<>();
        public final List<String> families = new ArrayList<>();
        /** own fixes, ascending by time */
        public final List<Fix> fixes = new ArrayList<>();
        /** the app preferences sent to /family/api/setting/custom */
        public final Map<String, String> customSettings = new LinkedHashMap<>();
        /** uploaded <systemlog> events: timestamp, type, text */
        public final List<Map<String, String>> systemLog = new ArrayList<>();

        Member(String uuid, String authId, String deviceId) {
            this.uuid = uuid;
            this.authId = authId;
            this.deviceId = deviceId;
        }
    }

    public static final class Place {
        public final String id;
        public final String familyId;
        public String name = "";
        public String lat = "";
        public String lon = "";
        public String range = "";
        public String direction = "0";
        public List<String> members = new ArrayList<>();

        Place(String id, String familyId) {
            this.id = id;
            this.familyId = familyId;
        }
    }

    /** One uploaded position of a member. */
    public static final class Fix {
        public final long time;
        public final String lat, lon, range, speed, battery, charging, cnt;

        Fix(long time, String lat, String lon, String range, String speed, String battery, String charging, String cnt) {
            this.time = time;
            this.lat = lat;
            this.lon = lon;
            this.range = range;
            this.speed = speed;
            this.battery = battery;
            this.charging = charging;
            this.cnt = cnt;
        }
    }

    private final Map<String, Family> families = new LinkedHashMap<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final List<String> outbox = new ArrayList<>();
    /** deviceid -> familyid put in by invitation code or member e-mail, until authorize type 3 */
    private final Map<String, String> pendingJoins = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextFamilyId = 100001;
    private long nextPlaceId = 1;
    private long nextMediaId = 1;
    /** moves on every change; sent as the register "responseid" */
    private long changes = 1;

    private final HttpsServer server;
    private final ExecutorService executor;

    // ---------------------------------------------------------------- public API

    private ZaldaVikServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static ZaldaVikServer start(int port) throws Exception {
        Path ks = ensureKeyStore();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "zaldavik-stub-server");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        ZaldaVikServer s = new ZaldaVikServer(https, executor);
        https.createContext("/", s::handle);
        https.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** e.g. https://127.0.0.1:8443 : the value for -Dzaldavik.server */
    public String baseUrl() {
        return "https://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Usage: ZaldaVikServer [port]  (default 8443). Binds to 127.0.0.1 only. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        ZaldaVikServer s = start(port);
        System.out.println("ZaldaVik stub server: " + s.baseUrl());
        System.out.println("client JVM: -Dzaldavik.server=" + s.baseUrl() + " -Djavax.net.ssl.trustStore="
                + trustStorePath() + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    // ---------------------------------------------------------------- accessors for tests

    public synchronized List<Family> families() {
        return new ArrayList<>(families.values());
    }

    public synchronized Family family(String familyId) {
        return families.get(familyId);
    }

    public synchronized List<Member> members() {
        return new ArrayList<>(members.values());
    }

    public synchronized Member member(String uuid) {
        return members.get(uuid);
    }

    /** Stored upload (profile picture or chat media) by file name, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    public synchronized List<Map<String, Object>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Mails the server would have sent (password reset), one text each. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    // ---------------------------------------------------------------- key store

    public static Path keyStorePath() {
        return Paths.get(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE)).toAbsolutePath();
    }

    /** e.g. target/zaldavik-stub-server-trust.p12 : the client JVM's trust store. */
    public static Path trustStorePath() {
        Path ks = keyStorePath();
        String name = ks.getFileName().toString();
        return ks.resolveSibling((name.endsWith(".p12") ? name.substring(0, name.length() - 4) : name) + TRUSTSTORE_SUFFIX);
    }

    /**
     * Makes the self-signed key store and the trust store with the JDK's keytool unless both are
     * there already. Files are written under temporary names and moved into place.
     */
    public static synchronized Path ensureKeyStore() throws IOException, InterruptedException {
        Path ks = keyStorePath();
        Path ts = trustStorePath();
        if (Files.exists(ks) && Files.exists(ts)) {
            return ks;
        }
        Files.createDirectories(ks.getParent());
        String tag = "." + ProcessHandle.current().pid() + ".tmp";
        Path ksTmp = ks.resolveSibling(ks.getFileName() + tag);
        Path cer = ks.resolveSibling(ks.getFileName() + tag + ".cer");
        Path tsTmp = ts.resolveSibling(ts.getFileName() + tag);
        Files.deleteIfExists(ksTmp);
        Files.deleteIfExists(cer);
        Files.deleteIfExists(tsTmp);
        keytool("-genkeypair", "-alias", "zaldavik-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ksTmp.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD);
        keytool("-exportcert", "-alias", "zaldavik-stub", "-keystore", ksTmp.toString(), "-storepass", KEYSTORE_PASSWORD,
                "-file", cer.toString());
        keytool("-importcert", "-noprompt", "-alias", "zaldavik-stub", "-file", cer.toString(), "-storetype", "PKCS12",
                "-keystore", tsTmp.toString(), "-storepass", KEYSTORE_PASSWORD);
        Files.delete(cer);
        // the trust store goes first, so that a present key store always has its trust store
        Files.move(tsTmp, ts, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.move(ksTmp, ks, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return ks;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/family/df") || path.equals("/family/dmf")) {
                download(ex, query);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/family/udf") || path.equals("/family/umf")) {
                upload(ex, query, body, path.equals("/family/umf"));
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            Map<String, Object> answer;
            if (path.equals("/family/api/event")) {
                answer = event(query, body);
            } else {
                Map<String, Object> req = Json.parseObject(text.isEmpty() ? "{}" : text);
                if (req == null) {
                    answer = reply(400, "body is not a JSON object");
                } else {
                    answer = route(path, query, req);
                }
            }
            if (answer == null) {
                System.err.println("zaldavik stub: unknown path " + ex.getRequestMethod() + " " + path + " " + text);
                answer = reply(404, "unknown path " + path);
                send(ex, 404, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8",
                    Json.write(reply(500, "server error")).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** A handler's answer: its refusal (unknown authid, not a member) when it threw one. */
    private synchronized Map<String, Object> route(String path, Map<String, String> query, Map<String, Object> req) {
        try {
            return dispatch(path, query, req);
        } catch (Refusal r) {
            return r.answer;
        }
    }

    private Map<String, Object> dispatch(String path, Map<String, String> query, Map<String, Object> req) {
        switch (path) {
            case "/family/api/authorize": return authorize(query, req);
            case "/family/api/authorize/invitationcode": return invitationCode(req);
            case "/family/api/authorize/verifyemail": return verifyEmail(req);
            case "/family/api/authorize/autofamily": return autoFamily(req);
            case "/family/api/authorize/changepassword": return changePassword(req);
            case "/family/api/authorize/forgotpassword": return forgotPassword(req);
            case "/family/api/authorize/familyname": return familyName(req);
            case "/family/api/register/new":
            case "/api/register/new": return register(req);
            case "/family/api/deviceprofile/getmembers": return getMembers(req);
            case "/family/api/deviceprofile/addmember": return addMember(req);
            case "/family/api/deviceprofile/deletemember": return deleteMember(req);
            case "/api/location":
            case "/app/api/location": return locations(req);
            case "/api/location/quick": return quickLocations(req);
            case "/family/api/place/getplaces": return getPlaces(req);
            case "/family/api/place/add": return savePlace(req, true);
            case "/family/api/place/update": return savePlace(req, false);
            case "/family/api/place/delete": return deletePlace(req);
            case "/family/api/setting/get": return getSetting(req);
            case "/family/api/setting/update": return updateSetting(req);
            case "/family/api/setting/custom": return customSetting(req);
            case "/family/msg": return message(query, req);
            case "/app/api/feedback": return feedback(req);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- authorize and families

    /**
     * ?type=1 creates the family (isfirst "true"), 2 checks the admin password and changes
     * nothing, 3 logs the phone in: into the family it was just put in by code or e-mail, else
     * into the family of emailid when the password matches.
     */
    private Map<String, Object> authorize(Map<String, String> query, Map<String, Object> req) {
        String type = query.getOrDefault("type", "true".equalsIgnoreCase(Json.str(req, "isfirst")) ? "1" : "3");
        String email = Json.str(req, "emailid").trim();
        String password = Json.str(req, "password");
        String deviceId = Json.str(req, "deviceid");
        Family f = familyByEmail(email);
        if (type.equals("1")) {
            if (email.isEmpty() || password.isEmpty()) {
                return reply(401, "e-mail and password are required");
            }
            if (f != null) {
                return reply(401, "a family is already registered under this e-mail");
            }
            Member m = memberForDevice(deviceId);
            if (m.families.size() >= Integer.parseInt(MAX_FAMILY)) {
                return reply(486, "family limit reached");
            }
            f = new Family(String.valueOf(nextFamilyId++), Json.str(req, "familyname"), email, password, newCode());
            families.put(f.id, f);
            join(f, m);
            pendingJoins.remove(deviceId);
            return authorized(f, m);
        }
        if (type.equals("3") && pendingJoins.containsKey(deviceId)) {
            Family joined = families.get(pendingJoins.remove(deviceId));
            Member m = memberByDevice(deviceId);
            if (joined != null && m != null && m.families.contains(joined.id)) {
                return authorized(joined, m);
            }
        }
        if (f == null) {
            return reply(401, "no family with this e-mail");
        }
        if (!password.equals(f.password)) {
            return reply(401, "wrong password");
        }
        if (type.equals("2")) {
            return reply(200, "password ok");
        }
        Member m = memberForDevice(deviceId);
        if (!m.families.contains(f.id)) {
            if (f.members.size() >= MAX_MEMBER) {
                return reply(442, "member limit reached");
            }
            join(f, m);
        }
        return authorized(f, m);
    }

    private Map<String, Object> authorized(Family f, Member m) {
        Map<String, Object> r = reply(200, "authorized");
        r.put("familyname", f.name);
        r.put("familyid", f.id);
        r.put("familyemail", f.email);
        r.put("icode", f.icode);
        r.put("authid", m.authId);
        r.put("uuid", m.uuid);
        r.put("membername", prof(m, "name"));
        r.put("image", prof(m, "image"));
        return r;
    }

    /** Joins the family whose invitation code is given. */
    private Map<String, Object> invitationCode(Map<String, Object> req) {
        String code = Json.str(req, "icode").trim().toUpperCase();
        Family f = null;
        for (Family x : families.values()) {
            if (x.icode.equals(code)) {
                f = x;
            }
        }
        if (f == null) {
            return reply(409, "invalid invitation code");
        }
        Member m = memberForDevice(Json.str(req, "deviceid"));
        if (m.families.contains(f.id)) {
            return reply(409, "this phone is already in the family");
        }
        if (f.members.size() >= MAX_MEMBER) {
            return reply(486, "member limit reached");
        }
        join(f, m);
        pendingJoins.put(m.deviceId, f.id);
        Map<String, Object> r = reply(200, "joined");
        r.put("familyid", f.id);
        r.put("familyname", f.name);
        return r;
    }

    private Map<String, Object> verifyEmail(Map<String, Object> req) {
        boolean known = familyByEmail(Json.str(req, "emailid").trim()) != null;
        Map<String, Object> r = reply(200, known ? "family exists" : "no family");
        r.put("isavailable", known ? 1 : 0);
        r.put("isverify", known ? 1 : 0);
        return r;
    }

    /** The phone takes over the member whose profile e-mail is given (then authorize type 3). */
    private Map<String, Object> autoFamily(Map<String, Object> req) {
        String email = Json.str(req, "emailid").trim();
        String deviceId = Json.str(req, "deviceid");
        for (Member m : members.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(prof(m, "emailid")) && !m.families.isEmpty()) {
                Member old = memberByDevice(deviceId);
                if (old != null && old != m) {
                    old.deviceId = "";
                }
                m.deviceId = deviceId;
                Family f = families.get(m.families.get(0));
                pendingJoins.put(deviceId, f.id);
                Map<String, Object> r = reply(200, "member found");
                r.put("familyid", f.id);
                r.put("familyname", f.name);
                return r;
            }
        }
        return reply(404, "no member with this e-mail");
    }

    /** "id" is the family e-mail; the new password is the admin password too. */
    private Map<String, Object> changePassword(Map<String, Object> req) {
        Family f = familyByEmail(Json.str(req, "id").trim());
        if (f == null) {
            return reply(401, "unknown family");
        }
        if (!f.password.equals(Json.str(req, "oldpassword"))) {
            return reply(401, "wrong password");
        }
        String np = Json.str(req, "newpassword");
        if (np.isEmpty()) {
            return reply(400, "new password is empty");
        }
        f.password = np;
        return reply(200, "password changed");
    }

    /** A new password for the family of "id" (the e-mail typed), "mailed" to the outbox. */
    private Map<String, Object> forgotPassword(Map<String, Object> req) {
        Family f = familyByEmail(Json.str(req, "id").trim());
        if (f == null) {
            return reply(404, "no family with this e-mail");
        }
        f.password = randomString("abcdefghjkmnpqrstuvwxyz23456789", 8);
        outbox.add("To: " + f.email + "\nYour new ZaldaVik family password: " + f.password);
        System.out.println("zaldavik stub: mail to " + f.email + ": new family password " + f.password);
        return reply(200, "new password sent by e-mail");
    }

    private Map<String, Object> familyName(Map<String, Object> req) {
        Family f = callersFamily(caller(req), req);
        String name = Json.str(req, "familyname").trim();
        if (name.isEmpty()) {
            return reply(400, "family name is empty");
        }
        f.name = name;
        touch();
        return reply(200, "family name changed");
    }

    // ---------------------------------------------------------------- register and members

    private Map<String, Object> register(Map<String, Object> req) {
        Member m = caller(req);
        Map<String, Object> r = reply(200, "ok");
        r.put("responseid", String.valueOf(changes));
        r.put("maxfamily", MAX_FAMILY);
        r.put("locinterval", LOC_INTERVAL);
        List<Object> list = new ArrayList<>();
        for (String fid : m.families) {
            Family f = families.get(fid);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("familyid", f.id);
            o.put("familyname", f.name);
            o.put("familyemail", f.email);
            o.put("icode", f.icode);
            o.put("paymenttype", f.paymentType);
            o.put("maxmember", f.maxMember);
            o.put("adsvisible", f.adsVisible);
            o.put("alerthistoryday", f.alertHistoryDay);
            o.put("geoplacelimit", f.geoPlaceLimit);
            o.put("expirytime", f.expiryTime);
            o.put("membersresponseid", String.valueOf(f.membersVer));
            o.put("placesresponseid", String.valueOf(f.placesVer));
            o.put("settingsresponseid", String.valueOf(f.settingsVer));
            list.add(o);
        }
        r.put("families", list);
        return r;
    }

    private Map<String, Object> getMembers(Map<String, Object> req) {
        List<Object> list = new ArrayList<>();
        for (Family f : callersFamilies(caller(req), req)) {
            for (String uuid : f.members) {
                list.add(memberJson(members.get(uuid), f.id));
            }
        }
        return listReply("Member details", "members", list);
    }

    private Map<String, Object> memberJson(Member x, String familyId) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("familyid", familyId);
        o.put("uuid", x.uuid);
        for (String k : new String[] {"name", "image", "emailid", "phone", "c2dm", "clientversion", "model",
                "osversion", "osfamily", "timezone", "rooted_type", "starttime", "status"}) {
            o.put(k, prof(x, k));
        }
        o.put("authid", "");
        return o;
    }

    /** Adds the caller's profile to a family it belongs to, or updates it. */
    private Map<String, Object> addMember(Map<String, Object> req) {
        Member m = caller(req);
        Family f = callersFamily(m, req);
        String name = Json.str(req, "name").trim();
        for (String uuid : f.members) {
            Member o = members.get(uuid);
            if (o != m && !name.isEmpty() && name.equalsIgnoreCase(prof(o, "name"))) {
                return reply(409, "a member with this name already exists");
            }
        }
        for (Map.Entry<String, Object> e : req.entrySet()) {
            String k = e.getKey();
            if (!k.equals("authid") && !k.equals("familyid") && !k.equals("uuid")) {
                m.profile.put(k, Json.str(e.getValue()));
            }
        }
        for (String fid : m.families) {
            families.get(fid).membersVer++;
        }
        touch();
        Map<String, Object> r = reply(200, "member added");
        r.put("uuid", m.uuid);
        return r;
    }

    private Map<String, Object> deleteMember(Map<String, Object> req) {
        Family f = callersFamily(caller(req), req);
        boolean changed = false;
        for (String uuid : Json.strList(req.get("uuid"))) {
            Member x = members.get(uuid);
            if (x != null && f.members.remove(uuid)) {
                x.families.remove(f.id);
                f.settings.remove(uuid);
                changed = true;
            }
        }
        if (changed) {
            f.membersVer++;
            touch();
        }
        return reply(200, "member deleted");
    }

    // ---------------------------------------------------------------- locations

    /**
     * The phone's event upload: XML <events> holding <gps timestamp latitude longitude range speed
     * battery charging/> (own fixes) and <systemlog timestamp type text/> elements, or, with
     * ?filename=, the raw bytes of a file. The sender is the authid in the query.
     */
    private synchronized Map<String, Object> event(Map<String, String> query, byte[] body) throws Exception {
        Member m = memberByAuth(query.getOrDefault("authid", ""));
        if (m == null) {
            return unknownAuth();
        }
        String filename = query.getOrDefault("filename", "");
        if (!filename.isEmpty()) {
            files.put(filename, body);
            return reply(200, "file stored");
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root;
        try {
            root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            return reply(400, "body is not XML");
        }
        NodeList kids = root.getChildNodes();
        for (int k = 0; k < kids.getLength(); k++) {
            if (!(kids.item(k) instanceof Element)) {
                continue;
            }
            Element e = (Element) kids.item(k);
            if (e.getTagName().equals("gps")) {
                long time = parseLong(e.getAttribute("timestamp"), System.currentTimeMillis());
                Fix fix = new Fix(time, e.getAttribute("latitude"), e.getAttribute("longitude"), e.getAttribute("range"),
                        e.getAttribute("speed"), e.getAttribute("battery"), e.getAttribute("charging"), "1");
                int at = m.fixes.size();
                while (at > 0 && m.fixes.get(at - 1).time > time) {
                    at--;
                }
                if (at > 0 && m.fixes.get(at - 1).time == time) {
                    m.fixes.set(at - 1, fix);
                } else {
                    m.fixes.add(at, fix);
                }
            } else if (e.getTagName().equals("systemlog")) {
                Map<String, String> log = new LinkedHashMap<>();
                log.put("timestamp", e.getAttribute("timestamp"));
                log.put("type", e.getAttribute("type"));
                log.put("text", e.getAttribute("text"));
                m.systemLog.add(log);
            } else {
                System.err.println("zaldavik stub: unknown event element <" + e.getTagName() + ">");
            }
        }
        return reply(200, "ok");
    }

    /**
     * Member positions newer than each member's lastreceivedtime, oldest first, one row per family
     * the caller shares with the member; at most count rows, never splitting one fix's rows.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> locations(Map<String, Object> req) {
        Member m = caller(req);
        int count = (int) parseLong(Json.str(req, "count"), 50);
        List<Object[]> rows = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Object list = req.get("members");
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                Map<String, Object> e = Json.obj(o);
                String uuid = Json.str(e, "uuid");
                Member x = members.get(uuid);
                if (x == null || !seen.add(uuid)) {
                    continue;
                }
                long after = parseLong(Json.str(e, "lastreceivedtime"), 0);
                for (Fix fix : x.fixes) {
                    if (fix.time > after) {
                        for (String fid : m.families) {
                            if (x.families.contains(fid)) {
                                rows.add(new Object[] {x, fid, fix});
                            }
                        }
                    }
                }
            }
        }
        rows.sort((a, b) -> Long.compare(((Fix) a[2]).time, ((Fix) b[2]).time));
        List<Object> out = new ArrayList<>();
        for (int k = 0; k < rows.size(); k++) {
            if (k >= count && rows.get(k)[2] != rows.get(k - 1)[2]) {
                break;
            }
            out.add(fixJson((Member) rows.get(k)[0], (String) rows.get(k)[1], (Fix) rows.get(k)[2]));
        }
        return listReply("Locations", "Locations", out);
    }

    /** The latest position of each member asked for. */
    private Map<String, Object> quickLocations(Map<String, Object> req) {
        Member m = caller(req);
        List<Object> out = new ArrayList<>();
        for (String uuid : new LinkedHashSet<>(Json.strList(req.get("memberuuids")))) {
            Member x = members.get(uuid);
            String fid = sharedFamily(m, x);
            if (fid != null && !x.fixes.isEmpty()) {
                out.add(fixJson(x, fid, x.fixes.get(x.fixes.size() - 1)));
            }
        }
        return listReply("Locations", "Locations", out);
    }

    private static Map<String, Object> fixJson(Member x, String familyId, Fix f) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("uuid", x.uuid);
        o.put("familyid", familyId);
        o.put("time", String.valueOf(f.time));
        o.put("lat", f.lat);
        o.put("long", f.lon);
        o.put("range", f.range);
        o.put("speed", f.speed);
        o.put("battery", f.battery);
        o.put("charging", f.charging);
        o.put("CNT", f.cnt);
        return o;
    }

    // ---------------------------------------------------------------- places

    private Map<String, Object> getPlaces(Map<String, Object> req) {
        List<Object> list = new ArrayList<>();
        for (Family f : callersFamilies(caller(req), req)) {
            for (Place p : f.places) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", p.id);
                o.put("familyid", p.familyId);
                o.put("name", p.name);
                o.put("lat", p.lat);
                o.put("long", p.lon);
                o.put("range", p.range);
                o.put("direction", p.direction);
                o.put("members", new ArrayList<>(p.members));
                list.add(o);
            }
        }
        return listReply("Places", "places", list);
    }

    private Map<String, Object> savePlace(Map<String, Object> req, boolean add) {
        Family f = callersFamily(caller(req), req);
        Map<String, Object> in = Json.obj(req.get("place"));
        if (in == null) {
            return reply(400, "no place");
        }
        Place p;
        if (add) {
            if (f.places.size() >= Integer.parseInt(f.geoPlaceLimit)) {
                return reply(486, "place limit reached");
            }
            p = new Place(String.valueOf(nextPlaceId++), f.id);
            f.places.add(p);
        } else {
            p = findPlace(f, Json.str(in, "id"));
            if (p == null) {
                return reply(404, "no such place");
            }
        }
        if (in.containsKey("name")) p.name = Json.str(in, "name");
        if (in.containsKey("lat")) p.lat = Json.str(in, "lat");
        if (in.containsKey("long")) p.lon = Json.str(in, "long");
        if (in.containsKey("range")) p.range = Json.str(in, "range");
        if (in.containsKey("direction")) p.direction = Json.str(in, "direction");
        if (in.containsKey("members")) p.members = Json.strList(in.get("members"));
        f.placesVer++;
        touch();
        Map<String, Object> r = reply(200, add ? "place added" : "place updated");
        r.put("id", p.id);
        return r;
    }

    private Map<String, Object> deletePlace(Map<String, Object> req) {
        Family f = callersFamily(caller(req), req);
        Map<String, Object> in = Json.obj(req.get("place"));
        Place p = findPlace(f, in == null ? Json.str(req, "id") : Json.str(in, "id"));
        if (p == null) {
            return reply(404, "no such place");
        }
        f.places.remove(p);
        f.placesVer++;
        touch();
        Map<String, Object> r = reply(200, "place deleted");
        r.put("id", p.id);
        return r;
    }

    private static Place findPlace(Family f, String id) {
        for (Place p : f.places) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- settings

    private static Map<String, Object> defaultSettings() {
        Map<String, Object> gps = new LinkedHashMap<>();
        gps.put("enabled", "true");
        gps.put("interval", "900");
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("gps", gps);
        s.put("speedlimit", "80");
        s.put("speedlimitenabled", "false");
        s.put("filesizelimit", "10485760");
        s.put("allowcommunicationoverdata", "1");
        return s;
    }

    private Map<String, Object> getSetting(Map<String, Object> req) {
        Family f = callersFamily(caller(req), req);
        String uuid = Json.str(req, "uuid");
        if (!f.members.contains(uuid)) {
            return notMember();
        }
        Map<String, Object> r = reply(200, "Settings");
        r.put("uuid", uuid);
        r.putAll(f.settings.getOrDefault(uuid, defaultSettings()));
        return r;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> updateSetting(Map<String, Object> req) {
        Family f = callersFamily(caller(req), req);
        String uuid = Json.str(req, "uuid");
        if (!f.members.contains(uuid)) {
            return notMember();
        }
        Map<String, Object> s = f.settings.computeIfAbsent(uuid, k -> defaultSettings());
        for (Map.Entry<String, Object> e : req.entrySet()) {
            String k = e.getKey();
            if (k.equals("authid") || k.equals("familyid") || k.equals("uuid")) {
                continue;
            }
            if (e.getValue() instanceof Map && s.get(k) instanceof Map) {
                for (Map.Entry<String, Object> g : ((Map<String, Object>) e.getValue()).entrySet()) {
                    ((Map<String, Object>) s.get(k)).put(g.getKey(), Json.str(g.getValue()));
                }
            } else {
                s.put(k, e.getValue() instanceof Map ? e.getValue() : Json.str(e.getValue()));
            }
        }
        f.settingsVer++;
        touch();
        return reply(200, "settings updated");
    }

    /** The app-wide preferences of the caller ("settings" object), kept as sent. */
    private Map<String, Object> customSetting(Map<String, Object> req) {
        Member m = caller(req);
        Map<String, Object> in = Json.obj(req.get("settings"));
        if (in != null) {
            for (Map.Entry<String, Object> e : in.entrySet()) {
                m.customSettings.put(e.getKey(), Json.str(e.getValue()));
            }
        }
        return reply(200, "settings saved");
    }

    // ---------------------------------------------------------------- messages and feedback

    /**
     * Keeps the posted {"type","to","msg":{..}} with its family: msg.familyid, else "to" when it
     * is a family id, else a family shared with the member uuid in "to". No push relay (no FCM).
     */
    private Map<String, Object> message(Map<String, String> query, Map<String, Object> req) {
        Member m = sender(query);
        Map<String, Object> msg = Json.obj(req.get("msg"));
        String fid = Json.str(msg, "familyid");
        String to = Json.str(req, "to");
        if (fid.isEmpty()) {
            fid = families.containsKey(to) ? to : String.valueOf(sharedFamily(m, members.get(to)));
        }
        Family f = families.get(fid);
        if (msg == null || f == null || !m.families.contains(f.id)) {
            return notMember();
        }
        f.messages.add(req);
        return reply(200, "ok");
    }

    private Map<String, Object> feedback(Map<String, Object> req) {
        Member m = caller(req);
        Map<String, Object> fb = new LinkedHashMap<>(req);
        fb.put("uuid", m.uuid);
        fb.put("received", String.valueOf(System.currentTimeMillis()));
        feedback.add(fb);
        return reply(200, "feedback received");
    }

    // ---------------------------------------------------------------- files

    /**
     * multipart/form-data upload; the part named "file" is stored under its file name (profile
     * picture, /family/udf) or, for chat media (/family/umf), under a new unique name that the
     * answer gives as "filename".
     */
    private void upload(HttpExchange ex, Map<String, String> query, byte[] body, boolean media) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> answer = reply(400, "no file part");
        synchronized (this) {
            if (memberByAuth(query.getOrDefault("authid", "")) == null) {
                answer = unknownAuth();
            } else {
                for (Object[] part : multipart(ct, body)) {
                    String name = (String) part[1];
                    if ("file".equals(part[0]) && name != null && !name.isEmpty()) {
                        if (media) {
                            name = "m" + (nextMediaId++) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
                        }
                        files.put(name, (byte[]) part[2]);
                        answer = reply(200, "file stored");
                        answer.put("filename", name);
                    }
                }
            }
        }
        int code = (int) answer.get("status");
        send(ex, code == 200 ? 200 : code == 485 ? 401 : 400, "application/json; charset=utf-8",
                Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** /family/df and /family/dmf: HEAD gives the exact Content-Length, GET the bytes; 404 for an unknown file. */
    private void download(HttpExchange ex, Map<String, String> query) throws IOException {
        byte[] data;
        boolean known;
        synchronized (this) {
            known = memberByAuth(query.getOrDefault("authid", "")) != null;
            data = files.get(query.getOrDefault("filename", ""));
        }
        if (!known || data == null) {
            send(ex, known ? 404 : 401, "text/plain", (known ? "no such file" : "unknown authid").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = query.getOrDefault("filename", "").toLowerCase().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, data);
    }

    /** Parts of a multipart body as {name, filename, bytes}; lenient about the boundary characters. */
    static List<Object[]> multipart(String contentType, byte[] body) {
        List<Object[]> parts = new ArrayList<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String b = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        if (b.contains(";")) {
            b = b.substring(0, b.indexOf(';')).trim();
        }
        if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
            b = b.substring(1, b.length() - 1);
        }
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delim = ("\r\n--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(all, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') {
                break;
            }
            while (start < all.length && all[start] != '\n') {
                start++;
            }
            start++;
            int next = indexOf(all, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                pos = next;
                continue;
            }
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = new byte[next - headEnd - 4];
            System.arraycopy(all, headEnd + 4, data, 0, data.length);
            parts.add(new Object[] {headerParam(head, "name"), headerParam(head, "filename"), data});
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) {
                continue;
            }
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(name + "=")) {
                    String v = p.substring(name.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] x, int from) {
        outer:
        for (int k = Math.max(from, 0); k <= a.length - x.length; k++) {
            for (int j = 0; j < x.length; j++) {
                if (a[k + j] != x[j]) {
                    continue outer;
                }
            }
            return k;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> reply(int status, String reason) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("reason", reason);
        return r;
    }

    private static Map<String, Object> unknownAuth() {
        return reply(485, "unknown authid");
    }

    /** Thrown by a handler's checks; route answers with it. */
    private static final class Refusal extends RuntimeException {
        final Map<String, Object> answer;

        Refusal(Map<String, Object> answer) {
            super(null, null, false, false);
            this.answer = answer;
        }
    }

    private static Map<String, Object> notMember() {
        return reply(441, "not a member of this family");
    }

    private static Map<String, Object> listReply(String reason, String key, List<Object> list) {
        Map<String, Object> r = reply(200, reason);
        r.put(key, list);
        return r;
    }

    /** The member whose authid the body holds; refused with 485 when there is none. */
    private Member caller(Map<String, Object> req) {
        return known(memberByAuth(Json.str(req, "authid")));
    }

    /** The same for the authid in the query string. */
    private Member sender(Map<String, String> query) {
        return known(memberByAuth(query.getOrDefault("authid", "")));
    }

    private static Member known(Member m) {
        if (m == null) {
            throw new Refusal(unknownAuth());
        }
        return m;
    }

    /** The family the body's "familyid" names; refused with 441 unless the caller is in it. */
    private Family callersFamily(Member m, Map<String, Object> req) {
        Family f = families.get(Json.str(req, "familyid"));
        if (f == null || !m.families.contains(f.id)) {
            throw new Refusal(notMember());
        }
        return f;
    }

    /** The families of the body's "familyid" list that the caller is in, in the order asked. */
    private List<Family> callersFamilies(Member m, Map<String, Object> req) {
        List<Family> list = new ArrayList<>();
        for (String fid : Json.strList(req.get("familyid"))) {
            Family f = families.get(fid);
            if (f != null && m.families.contains(fid)) {
                list.add(f);
            }
        }
        return list;
    }

    private Member memberByAuth(String authId) {
        if (authId == null || authId.isEmpty()) {
            return null;
        }
        for (Member m : members.values()) {
            if (m.authId.equals(authId)) {
                return m;
            }
        }
        return null;
    }

    private Member memberByDevice(String deviceId) {
        for (Member m : members.values()) {
            if (!deviceId.isEmpty() && deviceId.equals(m.deviceId)) {
                return m;
            }
        }
        return null;
    }

    /** The phone's member, made on first sight of the deviceid. */
    private Member memberForDevice(String deviceId) {
        Member m = memberByDevice(deviceId);
        if (m == null) {
            m = new Member(UUID.randomUUID().toString(), randomString("0123456789abcdef", 32), deviceId);
            members.put(m.uuid, m);
        }
        return m;
    }

    private Family familyByEmail(String email) {
        for (Family f : families.values()) {
            if (!email.isEmpty() && f.email.equalsIgnoreCase(email)) {
                return f;
            }
        }
        return null;
    }

    private void join(Family f, Member m) {
        f.members.add(m.uuid);
        m.families.add(f.id);
        f.membersVer++;
        touch();
    }

    /** A family both members are in (the caller's own order), or null. */
    private static String sharedFamily(Member caller, Member x) {
        if (x == null) {
            return null;
        }
        for (String fid : caller.families) {
            if (x.families.contains(fid)) {
                return fid;
            }
        }
        return null;
    }

    private static String prof(Member m, String key) {
        String v = m.profile.get(key);
        return v == null ? "" : v;
    }

    private void touch() {
        changes++;
    }

    private String newCode() {
        while (true) {
            String c = randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
            boolean used = false;
            for (Family f : families.values()) {
                used |= f.icode.equals(c);
            }
            if (!used) {
                return c;
            }
        }
    }

    private String randomString(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static long parseLong(String s, long dflt) {
        try {
            return new java.math.BigDecimal(s.trim()).longValue();
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
