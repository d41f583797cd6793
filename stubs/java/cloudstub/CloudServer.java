package cloudstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's cloud platform API (https://&lt;host&gt;:8080/cloud_platform_api/...; every
 * *.example host name the app uses points at this one server). State is in memory; devices come
 * from the device data file (see {@link DeviceFile}). Every API answer is HTTP 200 with JSON
 * {"result": code, "data": ...}: 0 ok, 261 not logged in, 262 no permission, 265 bad input,
 * 513 wrong password, 516 user exists, 517 no such user, 520 logged in elsewhere, 1024 no such
 * device, 1281 device already bound, 1282 binding/record not found, 1284 device not registered,
 * 1285 wrong code, 1286 code expired. Media and user/device pictures are plain bytes (404 when
 * missing) and need no session; every other call except registration/login/password reset needs
 * the session cookie JSESSIONID that login and reg set (Path=/cloud_platform_api, no Domain).
 * A newer login of the same account makes the older session answer 520. Mailed codes (4 digits,
 * valid 10 minutes) and reset passwords are printed on standard output as
 * "MAIL to a@b.c: code 1234" and "MAIL to a@b.c: new password xxxxxxxx".
 *
 * Device side (no session):
 *   POST /cloud_platform_api/sim/media?dir=doorbell|camera&id=&lt;uid&gt;&file=&lt;name&gt;  body = bytes;
 *        stores the file, then served at GET /cloud_platform_api/&lt;dir&gt;/user/&lt;id&gt;/&lt;name&gt;.
 *   POST /cloud_platform_api/sim/event?sn=&lt;sn or uid&gt;&event=button|pir[&time=&lt;ms&gt;]  body optional
 *        (a picture, or a camera clip; an empty body gets a generated JPEG); stores the push message
 *        and its media and answers {"result":0,"data":{"message": JPush message text,
 *        "extras": JPush extras JSON string, "fcm": FCM data map, "pushmsg": the stored record,
 *        "recipients": [{"username","pushservice","pushToken","notify"}]}}.
 * Test helpers: GET sim/mail?email= (last code / reset password), POST sim/firmware?type=2|3&version=&url=
 * (the newest firmware), POST sim/codettl?ms= (how long codes mailed from now on stay valid; sim/reset
 * restores the default), POST sim/reset.
 * TLS uses the key and self-signed certificate in stubs/cloud.p12 (password cloudstub; names: every
 * host above, localhost, 127.0.0.1); the tests' JVM takes the same file as its trust store.
 * Start alone: java -cp &lt;classes&gt;:gson-2.8.5.jar cloudstub.CloudServer [port]  (run in /work/main).
 */
public class CloudServer {
    static final String PREFIX = "/cloud_platform_api/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class User {
        int id;
        String email, password, nickname = "", photo = "", pushToken = "", pushservice = "", client = "";
        String pir = "1", button = "1";
        long created;
    }

    private static final class Code {
        String code, purpose;
        long expires;
        boolean verified;
    }

    private static final class Binding {
        int id;
        String email, sn, name;
        int userType; // 0 owner, 1 shared
        String pir = "1", button = "1";
        long created, updated;
    }

    private static final class Msg {
        int id, status, devType;
        String sn, uid, event, img, video;
        long time;
    }

    private static final class DevExtra {
        String password, devPhoto = "";
        long registered, updated;
    }

    private final HttpsServer server;
    private final ExecutorService pool;
    private long codeTtlMs = Long.getLong("cloudstub.codeTtlMs", 10 * 60 * 1000L);

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> replaced = new HashMap<>();
    private final Map<String, String> userSession = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> mailedPasswords = new HashMap<>();
    private final List<Binding> bindings = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, DevExtra> extras = new HashMap<>();
    private final Map<String, String[]> firmware = new HashMap<>();
    private int nextId = 1;

    private CloudServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloudstub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    private static SSLContext tls() throws IOException {
        char[] password = "cloudstub".toCharArray();
        try (InputStream in = new FileInputStream("stubs/cloud.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static CloudServer start(int port) throws IOException {
        DeviceFile.writeSampleIfMissing();
        CloudServer s = new CloudServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Forgets all accounts, sessions, codes, devices bound, messages and files. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        replaced.clear();
        userSession.clear();
        codes.clear();
        mailedPasswords.clear();
        bindings.clear();
        msgs.clear();
        files.clear();
        extras.clear();
        firmware.clear();
        nextId = 1;
        codeTtlMs = Long.getLong("cloudstub.codeTtlMs", 10 * 60 * 1000L);
    }

    /** How long a mailed code stays valid (default 10 minutes). */
    public synchronized void setCodeTtlMillis(long ms) {
        codeTtlMs = ms;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("cloud.port", 8080);
        start(port);
        System.out.println("cloudstub: listening on 127.0.0.1:" + port + ", devices file "
                + DeviceFile.file().getAbsolutePath());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Resp {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body;
        String cookie;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Resp resp;
            Req r = Req.read(ex, PREFIX);
            if (!r.rawPath.startsWith(PREFIX)) {
                resp = json(404, null, 404);
            } else {
                synchronized (this) {
                    resp = route(r);
                }
            }
            if (resp.cookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + resp.cookie + "; Path=/cloud_platform_api");
            }
            ex.getResponseHeaders().set("Content-Type", resp.type);
            if (resp.body == null || resp.body.length == 0 || "HEAD".equals(r.method)) {
                ex.sendResponseHeaders(resp.status, -1);
            } else {
                ex.sendResponseHeaders(resp.status, resp.body.length);
                OutputStream os = ex.getResponseBody();
                os.write(resp.body);
                os.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static Resp json(int result, Object data, int httpStatus) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", result);
        m.put("data", data);
        Resp r = new Resp();
        r.status = httpStatus;
        r.body = GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Resp ok(Object data) {
        return json(0, data, 200);
    }

    private static Resp err(int code) {
        return json(code, null, 200);
    }

    private static Resp bytes(String name, byte[] b) {
        Resp r = new Resp();
        if (b == null) {
            r.status = 404;
            r.type = "text/plain";
            return r;
        }
        r.type = DeviceFile.contentType(name, b);
        r.body = b;
        return r;
    }

    private Resp route(Req r) {
        String p = r.path;
        String[] s = p.split("/");
        switch (p) {
            case "v1/user/regSendCodeToEmail": return sendCode(r, "reg");
            case "v1/user/forgetPwdSendCodeToEmail": return sendCode(r, "forget");
            case "v1/user/checkCode": return checkCode(r);
            case "v1/user/reg": return reg(r);
            case "v1/user/login": return login(r);
            case "v1/user/forget_password": return forgetPassword(r);
            case "sim/media": return simMedia(r);
            case "sim/event": return simEvent(r);
            case "sim/mail": return simMail(r);
            case "sim/firmware": return simFirmware(r);
            case "sim/codettl": setCodeTtlMillis(Long.parseLong(r.p("ms").trim())); return ok(new HashMap<String, Object>());
            case "sim/reset": reset(); return ok(new HashMap<String, Object>());
            default: break;
        }
        if (s.length == 4 && "user".equals(s[1]) && ("doorbell".equals(s[0]) || "camera".equals(s[0]))
                && !"pushmsg".equals(s[2])) {
            return bytes(s[3], files.get(p));
        }
        if (s.length == 2 && ("userlogo".equals(s[0]) || "devlogo".equals(s[0]))) {
            return bytes(s[1], files.get(p));
        }

        // everything below needs a session
        User u = null;
        boolean wasReplaced = false;
        for (String sid : r.sessionIds) {
            String email = sessions.get(sid);
            if (email != null) {
                u = users.get(email);
                break;
            }
            if (replaced.containsKey(sid)) wasReplaced = true;
        }
        if (u == null) return err(wasReplaced ? 520 : 261);

        switch (p) {
            case "v1/user/logout": return logout(r, u);
            case "v1/user/update": return updateUser(r, u);
            case "v1/user/update_password": return updatePassword(r, u);
            case "v1/user/photo": return photo(r, u);
            case "devices/user/info": return deviceInfo(r, u);
            case "devices/user/add": return deviceAdd(u, r.p("sn"), r.p("name"), true);
            case "devices/user/edits": return deviceEdit(r, u);
            case "devices/user/delete": return deviceDelete(r, u);
            case "devices/user/share": return share(r, u);
            case "devices/user/sharedel": return shareDel(r, u);
            case "devices/updateFlag": return updateFlag(r, u);
            case "devices/firmwares/doorbell":
            case "devices/firmwares/camera": return firmware(r);
            case "doorbell/user/add": return deviceAdd(u, r.p("uuid"), r.p("name"), false);
            case "doorbell/user/update": return doorbellUpdate(r, u);
            case "doorbell/devPhoto": return devPhoto(r, u);
            case "doorbell/user/pushmsg":
            case "camera/user/pushmsg": return pushList(r, u);
            case "doorbell/user/pushmsg/update": return pushUpdate(r, u);
            default: return json(404, null, 404);
        }
    }

    // ---------------------------------------------------------------- accounts

    private static String key(String email) {
        return email.trim().toLowerCase();
    }

    private static String now(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static void mail(String to, String what) {
        System.out.println("MAIL to " + to + ": " + what);
        System.out.flush();
    }

    private Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(u.id));
        m.put("username", u.email);
        m.put("email", u.email);
        m.put("nickname", u.nickname);
        m.put("photo", u.photo);
        m.put("pushPirFlag", u.pir);
        m.put("pushButtonFlag", u.button);
        m.put("pushservice", u.pushservice);
        m.put("pushTokenAd", u.pushToken);
        m.put("client", u.client);
        m.put("createTime", now(u.created));
        return m;
    }

    private Resp sendCode(Req r, String purpose) {
        String email = r.p("email").trim();
        if (!EMAIL.matcher(email).matches()) return err(265);
        boolean exists = users.containsKey(key(email));
        if ("reg".equals(purpose) && exists) return err(516);
        if ("forget".equals(purpose) && !exists) return err(517);
        Code c = new Code();
        c.code = String.valueOf(1000 + RANDOM.nextInt(9000));
        c.purpose = purpose;
        c.expires = System.currentTimeMillis() + codeTtlMs;
        codes.put(key(email), c);
        mail(email, "code " + c.code);
        return ok(new HashMap<String, Object>());
    }

    private Resp checkCode(Req r) {
        String email = r.p("email").trim();
        Code c = codes.get(key(email));
        if (c == null) return err(1285);
        if (System.currentTimeMillis() > c.expires) return err(1286);
        if (!c.code.equals(r.p("code").trim())) return err(1285);
        if ("reg".equals(c.purpose) && users.containsKey(key(email))) return err(516);
        c.verified = true;
        return ok(new HashMap<String, Object>());
    }

    /** 0 when email holds a checked, unexpired code for purpose; else the error code. */
    private int verified(String email, String purpose) {
        Code c = codes.get(key(email));
        if (c == null || !purpose.equals(c.purpose)) return 1285;
        if (System.currentTimeMillis() > c.expires) return 1286;
        return c.verified ? 0 : 1285;
    }

    private String newSession(User u) {
        String old = userSession.get(key(u.email));
        if (old != null) {
            sessions.remove(old);
            replaced.put(old, key(u.email));
        }
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        String sid = sb.toString();
        sessions.put(sid, key(u.email));
        userSession.put(key(u.email), sid);
        return sid;
    }

    private void takePush(Req r, User u) {
        if (r.params.containsKey("pushToken")) u.pushToken = r.p("pushToken");
        if (r.params.containsKey("pushservice")) u.pushservice = r.p("pushservice");
        if (r.params.containsKey("client")) u.client = r.p("client");
    }

    private Resp reg(Req r) {
        String email = r.p("username").trim();
        if (!EMAIL.matcher(email).matches() || r.p("password").isEmpty()) return err(265);
        if (users.containsKey(key(email))) return err(516);
        int v = verified(email, "reg");
        if (v != 0) return err(v);
        codes.remove(key(email));
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.password = r.p("password");
        u.nickname = r.p("nickname");
        u.created = System.currentTimeMillis();
        takePush(r, u);
        users.put(key(email), u);
        Resp resp = ok(userJson(u));
        resp.cookie = newSession(u);
        return resp;
    }

    private Resp login(Req r) {
        User u = users.get(key(r.p("username")));
        if (u == null) return err(517);
        if (!u.password.equals(r.p("password"))) return err(513);
        takePush(r, u);
        Resp resp = ok(userJson(u));
        resp.cookie = newSession(u);
        return resp;
    }

    private Resp forgetPassword(Req r) {
        String email = r.p("username").trim();
        User u = users.get(key(email));
        if (u == null) return err(517);
        int v = verified(email, "forget");
        if (v != 0) return err(v);
        codes.remove(key(email));
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        u.password = sb.toString();
        mailedPasswords.put(key(email), u.password);
        mail(u.email, "new password " + u.password);
        return ok(new HashMap<String, Object>());
    }

    private Resp logout(Req r, User u) {
        String sid = userSession.remove(key(u.email));
        if (sid != null) sessions.remove(sid);
        return ok(new HashMap<String, Object>());
    }

    private Resp updateUser(Req r, User u) {
        if (r.params.containsKey("nickname")) {
            if (r.p("nickname").trim().isEmpty()) return err(265);
            u.nickname = r.p("nickname");
        }
        return ok(userJson(u));
    }

    private Resp updatePassword(Req r, User u) {
        if (!u.password.equals(r.p("pwd"))) return err(513);
        if (r.p("newpwd").isEmpty()) return err(265);
        u.password = r.p("newpwd");
        return ok(new HashMap<String, Object>());
    }

    private Resp photo(Req r, User u) {
        if (!"POST".equals(r.method)) {
            if (u.photo.isEmpty()) {
                Resp resp = new Resp();
                resp.status = 204;
                return resp;
            }
            return bytes(u.photo, files.get("userlogo/" + u.photo));
        }
        byte[] b = r.upload();
        if (b.length == 0) return err(265);
        u.photo = u.id + "-" + System.currentTimeMillis() + (DeviceFile.isPng(b) ? ".png" : ".jpg");
        files.put("userlogo/" + u.photo, b);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("photo", u.photo);
        return ok(m);
    }

    // ---------------------------------------------------------------- devices

    private DevExtra extra(String sn) {
        DevExtra x = extras.get(sn);
        if (x == null) {
            x = new DevExtra();
            x.registered = x.updated = System.currentTimeMillis();
            extras.put(sn, x);
        }
        return x;
    }

    private Binding binding(User u, String pkCudevId) {
        for (Binding b : bindings) {
            if (String.valueOf(b.id).equals(pkCudevId.trim()) && b.email.equals(key(u.email))) return b;
        }
        return null;
    }

    /** The user's binding of the device with this sn or uid, or null. */
    private Binding bindingOf(User u, String snOrUid) {
        DeviceFile.Device d = DeviceFile.find(snOrUid.trim());
        String sn = d != null ? d.sn : snOrUid.trim();
        for (Binding b : bindings) {
            if (b.email.equals(key(u.email)) && b.sn.equalsIgnoreCase(sn)) return b;
        }
        return null;
    }

    private Binding owner(String sn) {
        for (Binding b : bindings) if (b.sn.equals(sn) && b.userType == 0) return b;
        return null;
    }

    private Map<String, Object> row(Binding b) {
        DeviceFile.Device d = DeviceFile.find(b.sn);
        if (d == null) {
            d = new DeviceFile.Device();
            d.sn = b.sn;
        }
        DevExtra x = extra(b.sn);
        // the app reads the firmware version as "<hardware>#<software>"
        String fw = d.hardware + "#" + d.firmware;
        Map<String, Object> base = new LinkedHashMap<>();
        base.put("sn", d.sn);
        base.put("subSN", d.uid());
        base.put("devType", d.type);
        base.put("password", x.password != null ? x.password : d.password);
        base.put("macLan", d.mac);
        base.put("firmwareVersion", fw);
        base.put("hardwareVersion", d.hardware);
        base.put("devPhoto", x.devPhoto);
        base.put("regeditTime", now(x.registered));
        base.put("createtime", now(x.registered));
        base.put("updatetime", now(x.updated));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pkCudevId", String.valueOf(b.id));
        m.put("pkCuserId", String.valueOf(users.get(b.email).id));
        m.put("userType", b.userType);
        m.put("devType", String.valueOf(d.type));
        m.put("name", b.name);
        m.put("sn", d.sn);
        m.put("subSN", d.uid());
        m.put("pushPirFlag", b.pir);
        m.put("pushButtonFlag", b.button);
        m.put("devPhoto", x.devPhoto);
        m.put("firmwareVersion", fw);
        m.put("macLan", d.mac);
        m.put("regeditTime", now(x.registered));
        m.put("createTime", now(b.created));
        m.put("updateTime", now(b.updated));
        m.put("baseInfo", base);
        return m;
    }

    private Resp deviceInfo(Req r, User u) {
        String t = r.p("devtype").trim();
        List<Object> out = new ArrayList<>();
        for (Binding b : bindings) {
            if (!b.email.equals(key(u.email))) continue;
            Map<String, Object> row = row(b);
            if (!t.isEmpty() && !"0".equals(t) && !t.equals(row.get("devType"))) continue;
            out.add(row);
        }
        return ok(out);
    }

    /** devices/user/add (answers the device row) and the older doorbell/user/add (answers the doorbell list). */
    private Resp deviceAdd(User u, String snOrUid, String name, boolean rowAnswer) {
        DeviceFile.Device d = DeviceFile.find(snOrUid.trim());
        if (d == null) return err(1284);
        Binding mine = null;
        for (Binding b : bindings) {
            if (!b.sn.equals(d.sn)) continue;
            if (b.email.equals(key(u.email)) && b.userType == 0) mine = b;
            else if (b.userType == 0 || b.email.equals(key(u.email))) return err(1281);
        }
        if (mine == null) {
            mine = new Binding();
            mine.id = nextId++;
            mine.email = key(u.email);
            mine.sn = d.sn;
            mine.userType = 0;
            mine.name = name.trim().isEmpty() ? (d.type == 3 ? "camera" : "doorbell") : name;
            mine.created = mine.updated = System.currentTimeMillis();
            bindings.add(mine);
            extra(d.sn);
        }
        if (rowAnswer) return ok(row(mine));
        List<Object> out = new ArrayList<>();
        for (Binding b : bindings) {
            if (!b.email.equals(key(u.email))) continue;
            DeviceFile.Device bd = DeviceFile.find(b.sn);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", String.valueOf(b.id));
            m.put("userId", String.valueOf(u.id));
            m.put("uuid", bd != null ? bd.uid() : b.sn);
            m.put("name", b.name);
            m.put("createTime", now(b.created));
            out.add(m);
        }
        return ok(out);
    }

    private Resp deviceEdit(Req r, User u) {
        Binding b = binding(u, r.p("pkCudevId"));
        if (b == null) return err(1282);
        if (r.p("name").trim().isEmpty()) return err(265);
        b.name = r.p("name");
        b.updated = System.currentTimeMillis();
        return ok(row(b));
    }

    private Resp deviceDelete(Req r, User u) {
        Binding b = binding(u, r.p("pkCudevId"));
        if (b == null) return err(1282);
        if (b.userType == 0) {
            for (Iterator<Binding> it = bindings.iterator(); it.hasNext(); ) if (it.next().sn.equals(b.sn)) it.remove();
            for (Iterator<Msg> it = msgs.iterator(); it.hasNext(); ) if (it.next().sn.equals(b.sn)) it.remove();
            extras.remove(b.sn);
        } else {
            bindings.remove(b);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pkCudevId", String.valueOf(b.id));
        return ok(m);
    }

    private Map<String, Object> shareJson(Binding b) {
        User x = users.get(b.email);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pkCudevId", String.valueOf(b.id));
        m.put("nickname", x.nickname);
        m.put("email", x.email);
        m.put("photo", x.photo);
        m.put("createTime", now(b.created));
        return m;
    }

    /** GET (or POST without toUserEmail): the share list; POST with toUserEmail: share the device. */
    private Resp share(Req r, User u) {
        Binding mine = bindingOf(u, r.p("sn"));
        if (mine == null) return err(1282);
        String to = r.p("toUserEmail").trim();
        if (!"POST".equals(r.method) || to.isEmpty()) {
            List<Object> out = new ArrayList<>();
            if (mine.userType == 0) {
                for (Binding b : bindings) if (b.sn.equals(mine.sn) && b.userType != 0) out.add(shareJson(b));
            } else {
                Binding o = owner(mine.sn);
                if (o != null) out.add(shareJson(o));
            }
            return ok(out);
        }
        if (mine.userType != 0) return err(262);
        User target = users.get(key(to));
        if (target == null) return err(517);
        for (Binding b : bindings) if (b.sn.equals(mine.sn) && b.email.equals(key(to))) return err(1281);
        Binding s = new Binding();
        s.id = nextId++;
        s.email = key(to);
        s.sn = mine.sn;
        s.userType = 1;
        s.name = mine.name;
        s.created = s.updated = System.currentTimeMillis();
        bindings.add(s);
        return ok(shareJson(s));
    }

    private Resp shareDel(Req r, User u) {
        String id = r.p("pkCudevId").trim();
        for (Binding b : bindings) {
            if (!String.valueOf(b.id).equals(id) || b.userType == 0) continue;
            Binding o = owner(b.sn);
            boolean allowed = b.email.equals(key(u.email)) || (o != null && o.email.equals(key(u.email)));
            if (!allowed) return err(262);
            bindings.remove(b);
            return ok(new HashMap<String, Object>());
        }
        return err(1282);
    }

    private Resp updateFlag(Req r, User u) {
        Binding b = binding(u, r.p("pkCudevId"));
        if (b == null) return err(1282);
        if (r.params.containsKey("pushPirFlag")) b.pir = u.pir = r.p("pushPirFlag").trim();
        if (r.params.containsKey("pushButtonFlag")) b.button = u.button = r.p("pushButtonFlag").trim();
        b.updated = System.currentTimeMillis();
        return ok(row(b));
    }

    private Resp firmware(Req r) {
        DeviceFile.Device d = DeviceFile.find(r.p("sn").trim());
        if (d == null) return err(1024);
        String cur = d.firmware.contains("#") ? d.firmware.substring(d.firmware.indexOf('#') + 1) : d.firmware;
        String[] latest = firmware.get(String.valueOf(d.type));
        boolean newer = latest != null && !latest[0].equals(cur) && !latest[0].equals(d.firmware);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("isNewVersion", newer ? "1" : "0");
        m.put("version", newer ? latest[0] : cur);
        m.put("url", newer ? latest[1] : "");
        return ok(m);
    }

    private Resp doorbellUpdate(Req r, User u) {
        Binding b = bindingOf(u, r.p("uuid"));
        if (b == null) return err(1282);
        if (!r.p("name").trim().isEmpty()) b.name = r.p("name");
        if (!r.p("password").isEmpty()) {
            extra(b.sn).password = r.p("password");
            extra(b.sn).updated = System.currentTimeMillis();
        }
        b.updated = System.currentTimeMillis();
        return ok(row(b));
    }

    private Resp devPhoto(Req r, User u) {
        Binding b = bindingOf(u, r.p("sn"));
        if (b == null) return err(1282);
        byte[] img = r.upload();
        if (img.length == 0) return err(265);
        DevExtra x = extra(b.sn);
        x.devPhoto = b.sn + "-" + System.currentTimeMillis() + (DeviceFile.isPng(img) ? ".png" : ".jpg");
        x.updated = System.currentTimeMillis();
        files.put("devlogo/" + x.devPhoto, img);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("devPhoto", x.devPhoto);
        return ok(m);
    }

    // ---------------------------------------------------------------- events and media

    private Map<String, Object> msgJson(Msg m) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", String.valueOf(m.id));
        o.put("sn", m.uid);
        o.put("devSn", m.sn);
        o.put("devType", m.devType);
        o.put("event", m.event);
        o.put("status", m.status);
        o.put("imgName", m.img);
        o.put("videoName", m.video);
        o.put("createTime", now(m.time));
        o.put("createTimeStamp", m.time);
        return o;
    }

    private Set<String> mySns(User u) {
        Set<String> s = new HashSet<>();
        for (Binding b : bindings) if (b.email.equals(key(u.email))) s.add(b.sn);
        return s;
    }

    /**
     * Push messages of one device (uid = its subSN or sn), filtered by where_event and where_status.
     * Page "page" (from 0) of "pagelen" records counts from the newest; sortdesc=true lists the page
     * newest first, otherwise oldest first.
     */
    private Resp pushList(Req r, User u) {
        String uid = r.p("uid").trim();
        Set<String> mine = mySns(u);
        String ev = r.p("where_event").trim();
        String st = r.p("where_status").trim();
        List<Msg> sel = new ArrayList<>();
        for (Msg m : msgs) {
            if (!mine.contains(m.sn)) continue;
            if (!m.uid.equalsIgnoreCase(uid) && !m.sn.equalsIgnoreCase(uid)) continue;
            if (!ev.isEmpty() && !ev.equals(m.event)) continue;
            if (!st.isEmpty() && !st.equals(String.valueOf(m.status))) continue;
            sel.add(m);
        }
        Collections.sort(sel, (a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : b.id - a.id);
        int page = parse(r.p("page"), 0);
        int len = parse(r.p("pagelen"), 10);
        if (len <= 0) len = Math.max(1, sel.size());
        int from = Math.min(sel.size(), Math.max(0, page) * len);
        List<Msg> part = new ArrayList<>(sel.subList(from, Math.min(sel.size(), from + len)));
        if (!"true".equalsIgnoreCase(r.p("sortdesc").trim())) Collections.reverse(part);
        List<Object> out = new ArrayList<>();
        for (Msg m : part) out.add(msgJson(m));
        return ok(out);
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Resp pushUpdate(Req r, User u) {
        Set<String> mine = mySns(u);
        for (Msg m : msgs) {
            if (String.valueOf(m.id).equals(r.p("pushid").trim()) && mine.contains(m.sn)) {
                m.status = parse(r.p("status"), 1);
                return ok(msgJson(m));
            }
        }
        return err(1282);
    }

    private Resp simMedia(Req r) {
        String dir = r.p("dir").trim();
        String id = r.p("id").trim();
        String file = r.p("file").trim();
        if (!("doorbell".equals(dir) || "camera".equals(dir)) || id.isEmpty() || file.isEmpty()
                || file.contains("/")) return err(265);
        files.put(dir + "/user/" + id + "/" + file, r.upload());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", dir + "/user/" + id + "/" + file);
        return ok(m);
    }

    private Resp simEvent(Req r) {
        DeviceFile.Device d = DeviceFile.find(r.p("sn").trim());
        if (d == null) return err(1024);
        String event = r.p("event").trim();
        if (!"button".equals(event) && !"pir".equals(event)) return err(265);
        Msg m = new Msg();
        m.id = nextId++;
        m.sn = d.sn;
        m.uid = d.uid();
        m.devType = d.type;
        m.event = event;
        m.status = 0;
        m.time = r.params.containsKey("time") ? Long.parseLong(r.p("time").trim()) : System.currentTimeMillis();
        String dir = (d.type == 3 ? "camera" : "doorbell") + "/user/" + m.uid + "/";
        String base = m.time + "-" + m.id;
        byte[] body = r.upload();
        m.video = "";
        if (body.length == 0) {
            m.img = base + ".jpg";
            files.put(dir + m.img, DeviceFile.makeJpeg(event, m.time));
        } else if (DeviceFile.isJpeg(body) || DeviceFile.isPng(body)) {
            m.img = base + (DeviceFile.isPng(body) ? ".png" : ".jpg");
            files.put(dir + m.img, body);
        } else {
            m.video = base + ".mp4";
            files.put(dir + m.video, body);
            m.img = base + ".jpg";
            files.put(dir + m.img, DeviceFile.makeJpeg(event, m.time));
        }
        msgs.add(m);

        Binding o = owner(d.sn);
        String name = o != null ? o.name : d.sn;
        Map<String, String> ex = new LinkedHashMap<>();
        ex.put("time", String.valueOf(m.time));
        ex.put("event", event);
        ex.put("uuid", m.uid);
        ex.put("name", name);
        ex.put("id", String.valueOf(m.id));
        ex.put("img", m.img);
        ex.put("video", m.video);
        Map<String, String> fcm = new LinkedHashMap<>(ex);
        fcm.put("imgs", m.img);
        if (m.video.isEmpty()) fcm.remove("video"); // FCM data holds only keys with a value
        List<Object> to = new ArrayList<>();
        for (Binding b : bindings) {
            if (!b.sn.equals(d.sn)) continue;
            User x = users.get(b.email);
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("username", x.email);
            t.put("pushservice", x.pushservice);
            t.put("pushToken", x.pushToken);
            t.put("notify", "1".equals("button".equals(event) ? b.button : b.pir) && userSession.containsKey(b.email));
            to.add(t);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("message", name + ": " + ("button".equals(event) ? "doorbell call" : "motion detected"));
        data.put("extras", GSON.toJson(ex));
        data.put("fcm", fcm);
        data.put("pushmsg", msgJson(m));
        data.put("recipients", to);
        return ok(data);
    }

    private Resp simMail(Req r) {
        String email = key(r.p("email"));
        Code c = codes.get(email);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", c != null ? c.code : "");
        m.put("purpose", c != null ? c.purpose : "");
        m.put("password", mailedPasswords.containsKey(email) ? mailedPasswords.get(email) : "");
        return ok(m);
    }

    private Resp simFirmware(Req r) {
        String t = r.p("type").trim();
        if (!"2".equals(t) && !"3".equals(t)) return err(265);
        if (r.p("version").trim().isEmpty()) firmware.remove(t);
        else firmware.put(t, new String[]{r.p("version").trim(), r.p("url").trim()});
        return ok(new HashMap<String, Object>());
    }
}
