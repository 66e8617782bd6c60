/*
 * Stand-in for the app's REST backend (stubs/rest-server). A plain JDK HTTP server holding real
 * state in memory: accounts, sub-users, settings and contacts, measurements, professionals (from
 * professionals.json), the company's users (from company-users.json), DKV sessions (OAuth
 * access/refresh tokens) and the mails it would send, which go to an outbox. It serves only the
 * endpoints es.zenravia.daga.service.RESTManager calls, answering the JSON that
 * BaseFlavorMapperManager reads.
 */
package es.zenravia.daga.restserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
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
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RestServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String PROFESSIONALS_FILE = "stubs/rest-server/professionals.json";
    public static final String COMPANY_USERS_FILE = "stubs/rest-server/company-users.json";
    static final long ACCESS_TOKEN_SECONDS = 3600;
    private static final String UPDATE_USER_PREFIX = "api/v2/app/patient/";
    private static final String[] RECORD_NAMES = {"", "Blood pressure", "Steps", "Sleep",
            "Baby temperature", "Temperature", "Weight scale", "Oximeter", "Pill taker", "Heart rate"};

    /** A main user or a sub-user; owner is the account it belongs to (itself for a main user). */
    public static class Profile {
        public String token, name, surname = "";
        public int height, gender;
        public double weight;
        public long birthday;
        public Account owner;
        public final Map<String, Object> config = newBlock(), bracelet = newBlock();
        /** The other settings, {key, value, type} entries by key. */
        public final Map<String, Object> settings = new LinkedHashMap<String, Object>();
        public Map<String, Object> professional;
    }

    public static class Account extends Profile {
        public String mail, password, dkvUser;
        public final List<Profile> users = new ArrayList<Profile>();
    }

    public static class Mail {
        public final String to, subject, body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private static class Session {
        final Account account;
        long expiresAt;

        Session(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static class Unauthorized extends RuntimeException {
    }

    private final HttpServer http;
    private final Path outboxFile;
    private final SecureRandom random = new SecureRandom();
    private final List<Object> professionals;
    private final Map<Object, Map<String, Object>> companyUsers = new HashMap<Object, Map<String, Object>>();
    private final Map<String, Account> accountsByMail = new HashMap<String, Account>();
    private final Map<String, Account> accountsByDkvUser = new HashMap<String, Account>();
    private final Map<String, Profile> profilesByToken = new HashMap<String, Profile>();
    private final Map<String, List<Map<String, Object>>> records = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Account> refreshTokens = new HashMap<String, Account>();
    private final List<Mail> outbox = new ArrayList<Mail>();
    private int nextRecordId = 1, nextAssignmentId = 1;

    @SuppressWarnings("unchecked")
    private RestServer(int port, Path outboxFile) throws IOException {
        this.outboxFile = outboxFile;
        Path file = Paths.get(System.getProperty("rest.professionals", PROFESSIONALS_FILE));
        professionals = (List<Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        file = Paths.get(System.getProperty("rest.companyUsers", COMPANY_USERS_FILE));
        for (Object user : (List<Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))) {
            companyUsers.put(((Map<?, ?>) user).get("userId"), (Map<String, Object>) user);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static RestServer start(int port) throws IOException {
        return new RestServer(port, null);
    }

    public static RestServer start(int port, Path outboxFile) throws IOException {
        return new RestServer(port, outboxFile);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- inspection for tests ----

    public synchronized List<Mail> outbox() {
        return new ArrayList<Mail>(outbox);
    }

    public synchronized List<Map<String, Object>> measurements(String token) {
        List<Map<String, Object>> list = records.get(token);
        return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(list);
    }

    public synchronized Account account(String mail) {
        return mail == null ? null : accountsByMail.get(mail.toLowerCase());
    }

    /** Makes every DKV access token stale, so the next call answers 401 until a refresh. */
    public synchronized void expireSessions() {
        for (Session session : sessions.values()) session.expiresAt = 0;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path outbox = args.length > 1 ? Paths.get(args[1]) : null;
        RestServer server = start(port, outbox);
        System.out.println("REST stand-in listening on http://127.0.0.1:" + server.port() + "/"
                + (outbox != null ? " (outbox: " + outbox + ")" : ""));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String body = read(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, body, auth);
            }
        } catch (Unauthorized e) {
            reply = new Reply(401, result(-3, "Session not valid"));
        } catch (RuntimeException e) {
            reply = new Reply(400, result(-1, "Bad request: " + e));
        }
        byte[] bytes = Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Reply route(String method, String path, String text, String auth) throws IOException {
        if (path.equals("io/getProfessionals")) {
            return new Reply(200, professionals);
        }
        if (!"POST".equals(method)) {
            return new Reply(405, result(-1, "POST expected"));
        }
        if (path.equals("oauth/token")) {
            return refreshToken(form(text));
        }
        Map<String, Object> body = text.trim().isEmpty() ? new HashMap<String, Object>() : Json.parseObject(text);
        if (path.startsWith(UPDATE_USER_PREFIX)) {
            return updateUser(authorize(path.substring(UPDATE_USER_PREFIX.length()), auth), body);
        }
        switch (path) {
            case "client/login": return login(body);
            case "loginDKV": return loginDkv(body);
            case "client/register": return register(body);
            case "password/client/recover": return recoverPassword(body);
            case "password/updatePost": return updatePassword(authorize(body, auth), body);
            case "add/subuser": return addSubuser(authorize(body, auth), body);
            case "remove": return removeUser(authorize(body, auth));
            case "settings/set": return setSettings(authorize(body, auth), body);
            case "settings/get": return ok(new ArrayList<Object>(authorize(body, auth).settings.values()));
            case "professional/update": return updateProfessional(authorize(body, auth), body);
            case "measurement": return addRecord(authorize(body, auth), body);
            case "measurement/stats": return ok(new ArrayList<Object>(records(authorize(body, auth).token)));
            case "send/historic": return sendHistory(authorize(body, auth));
            case "send/weight":
            case "send/stat": return sendRecord(authorize(body, auth), body);
            default: return new Reply(404, result(-1, "Unknown path " + path));
        }
    }

    // ---- accounts ----

    private Reply login(Map<String, Object> body) {
        Account account = account(string(body, "mail"));
        if (account == null || !account.password.equals(string(body, "password"))) {
            return new Reply(200, result(-3, "Wrong e-mail or password"));
        }
        return ok(userJson(account));
    }

    private Reply loginDkv(Map<String, Object> body) {
        Object userId = body.get("userId");
        if (!companyUsers.containsKey(userId)) {
            Map<String, Object> code = new LinkedHashMap<String, Object>();
            code.put("Code", -3);
            code.put("Message", "Unknown user");
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("Result", code);
            return new Reply(200, answer);
        }
        Account account = accountsByDkvUser.get(userId);
        if (account == null) {
            // A company user's first login opens the account with the profile the company holds.
            account = new Account();
            account.dkvUser = (String) userId;
            setProfile(account, companyUsers.get(userId));
            addAccount(account);
            accountsByDkvUser.put(account.dkvUser, account);
        }
        Map<String, Object> code = new LinkedHashMap<String, Object>();
        code.put("Code", 0);
        code.put("Message", "OK");
        Map<String, Object> answer = newSession(account);
        answer.put("Result", code);
        answer.put("object", userJson(account));
        return new Reply(200, answer);
    }

    private Reply register(Map<String, Object> body) {
        String mail = string(body, "mail").trim();
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new Reply(200, result(-1, "Invalid e-mail address"));
        }
        if (account(mail) != null) {
            return new Reply(200, result(-1, "This e-mail is already registered"));
        }
        if (string(body, "password").length() < 2 || string(body, "name").trim().isEmpty()) {
            return new Reply(200, result(-1, "Name and password are required"));
        }
        Account account = new Account();
        account.mail = mail;
        account.password = string(body, "password");
        setProfile(account, body);
        addAccount(account);
        accountsByMail.put(mail.toLowerCase(), account);
        return ok(userJson(account));
    }

    private Reply recoverPassword(Map<String, Object> body) {
        Account account = account(string(body, "mail"));
        if (account == null) {
            return new Reply(200, result(-1, "No account with this e-mail"));
        }
        account.password = newToken().substring(0, 10);
        send(account.mail, "Password recovery", "Hello " + account.name + ",\n\nyour new password is: "
                + account.password + "\nYou can change it in the app.\n");
        return ok("A new password has been sent to " + account.mail);
    }

    private Reply updatePassword(Profile profile, Map<String, Object> body) {
        String password = string(body, "password");
        if (password.length() < 2) {
            return new Reply(200, result(-1, "Password too short"));
        }
        profile.owner.password = password;
        return ok("Password updated");
    }

    private Reply updateUser(Profile profile, Map<String, Object> body) {
        setProfile(profile, body);
        return ok(profileJson(profile));
    }

    private Reply addSubuser(Profile parent, Map<String, Object> body) {
        if (string(body, "name").trim().isEmpty()) {
            return new Reply(200, result(-1, "The name is required"));
        }
        Profile sub = new Profile();
        sub.owner = parent.owner;
        sub.token = newToken();
        setProfile(sub, body);
        parent.owner.users.add(sub);
        profilesByToken.put(sub.token, sub);
        return ok(profileJson(sub));
    }

    private Reply removeUser(Profile profile) {
        if (profile == profile.owner) {
            return new Reply(200, result(-1, "The account holder can not be removed"));
        }
        profile.owner.users.remove(profile);
        profilesByToken.remove(profile.token);
        records.remove(profile.token);
        return ok("User removed");
    }

    @SuppressWarnings("unchecked")
    private Reply setSettings(Profile profile, Map<String, Object> body) {
        if (body.get("config") != null) profile.config.putAll((Map<String, Object>) body.get("config"));
        if (body.get("bracelet") != null) profile.bracelet.putAll((Map<String, Object>) body.get("bracelet"));
        if (body.get("settings") != null) {
            for (Object entry : (List<Object>) body.get("settings")) profile.settings.put(string((Map<String, Object>) entry, "key"), entry);
        }
        return ok("Settings saved");
    }

    private Reply updateProfessional(Profile profile, Map<String, Object> body) {
        Object uuid = body.get("professional");
        if (uuid == null) {
            profile.professional = null;
            return ok("Professional removed");
        }
        for (Object item : professionals) {
            Map<?, ?> pro = (Map<?, ?>) item;
            if (String.valueOf(pro.get("id")).equals(String.valueOf(uuid))) {
                Map<String, Object> assigned = new LinkedHashMap<String, Object>();
                assigned.put("id", nextAssignmentId++);
                assigned.put("name", pro.get("firstName"));
                assigned.put("surname", pro.get("lastName"));
                assigned.put("account", pro.get("account"));
                assigned.put("phone", pro.get("phone"));
                assigned.put("uuid", String.valueOf(pro.get("id")));
                assigned.put("address1", pro.get("address1"));
                assigned.put("address2", pro.get("address2"));
                assigned.put("postalCode", pro.get("zipCode"));
                assigned.put("city", pro.get("city"));
                assigned.put("province", pro.get("province"));
                assigned.put("country", pro.get("country"));
                profile.professional = assigned;
                // A positive code is the id of the new assignment.
                return new Reply(200, result((Integer) assigned.get("id"), assigned));
            }
        }
        return new Reply(200, result(-1, "Unknown professional"));
    }

    // ---- measurements and mails ----

    private Reply addRecord(Profile profile, Map<String, Object> body) {
        int type = ((Number) body.get("type")).intValue();
        if (type < 1 || type >= RECORD_NAMES.length) {
            return new Reply(200, result(-1, "Unknown measurement type " + type));
        }
        Json.parseObject(string(body, "value"));
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("id", nextRecordId++);
        record.put("type", type);
        record.put("date", ((Number) body.get("date")).longValue());
        record.put("value", string(body, "value"));
        List<Map<String, Object>> list = records(profile.token);
        list.add(record);
        list.sort((a, b) -> Long.compare((Long) a.get("date"), (Long) b.get("date")));
        return ok(record.get("id"));
    }

    private Reply sendHistory(Profile profile) {
        StringBuilder text = new StringBuilder("Measurements of " + profile.name + ":\n\n");
        for (Map<String, Object> record : records(profile.token)) {
            text.append(describe(record)).append('\n');
        }
        if (records(profile.token).isEmpty()) text.append("(no measurements)\n");
        return mailTo(profile, "Measurement history", text.toString());
    }

    private Reply sendRecord(Profile profile, Map<String, Object> body) {
        Map<String, Object> record = new LinkedHashMap<String, Object>(body);
        Json.parseObject(string(body, "value"));
        return mailTo(profile, RECORD_NAMES[((Number) body.get("type")).intValue()] + " measurement",
                "Measurement of " + profile.name + ":\n\n" + describe(record) + '\n');
    }

    private Reply mailTo(Profile profile, String subject, String body) {
        if (profile.owner.mail == null) {
            return new Reply(200, result(-1, "This account has no e-mail address"));
        }
        send(profile.owner.mail, subject, body);
        return ok("Mail sent to " + profile.owner.mail);
    }

    private String describe(Map<String, Object> record) {
        StringBuilder line = new StringBuilder(new SimpleDateFormat("dd/MM/yyyy HH:mm")
                .format(new Date(((Number) record.get("date")).longValue())));
        line.append("  ").append(RECORD_NAMES[((Number) record.get("type")).intValue()]).append(':');
        for (Map.Entry<String, Object> value : Json.parseObject((String) record.get("value")).entrySet()) {
            line.append(' ').append(value.getKey()).append('=').append(value.getValue());
        }
        return line.toString();
    }

    private void send(String to, String subject, String body) {
        outbox.add(new Mail(to, subject, body));
        if (outboxFile != null) {
            try {
                Files.write(outboxFile, ("To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n----\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("Outbox file not written: " + e.getMessage());
            }
        }
    }

    // ---- DKV sessions (OAuth) ----

    private Reply refreshToken(Map<String, String> form) {
        Account account = "refresh_token".equals(form.get("grant_type")) ? refreshTokens.remove(form.get("refresh_token")) : null;
        if (account == null) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("error", "invalid_grant");
            return new Reply(400, error);
        }
        return new Reply(200, newSession(account));
    }

    private Map<String, Object> newSession(Account account) {
        String access = newToken(), refresh = newToken();
        sessions.put(access, new Session(account, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000));
        refreshTokens.put(refresh, account);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("access_token", access);
        answer.put("token_type", "bearer");
        answer.put("expires_in", ACCESS_TOKEN_SECONDS);
        answer.put("refresh_token", refresh);
        return answer;
    }

    private Profile authorize(Map<String, Object> body, String auth) {
        Object token = body.get("token");
        return authorize(token instanceof String ? (String) token : "", auth);
    }

    /** The profile of a token; a DKV account also needs a live access token ("Bearer ..."). */
    private Profile authorize(String token, String auth) {
        Profile profile = profilesByToken.get(token);
        if (profile == null) throw new Unauthorized();
        if (profile.owner.dkvUser != null) {
            // Only the exact prefix "Bearer " is taken, though HTTP and the OAuth bearer-token
            // standard treat the scheme name case-insensitively; so "bearer abc" finds no session
            // and the call answers 401.
            Session session = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
            if (session == null || session.account != profile.owner || session.expiresAt < System.currentTimeMillis()) {
                throw new Unauthorized();
            }
        }
        return profile;
    }

    // ---- helpers ----

    private void addAccount(Account account) {
        account.owner = account;
        account.token = newToken();
        profilesByToken.put(account.token, account);
    }

    private List<Map<String, Object>> records(String token) {
        List<Map<String, Object>> list = records.get(token);
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            records.put(token, list);
        }
        return list;
    }

    private static void setProfile(Profile profile, Map<String, Object> body) {
        if (body.get("name") != null) profile.name = string(body, "name");
        if (body.get("surname") != null) profile.surname = string(body, "surname");
        if (body.get("height") != null) profile.height = ((Number) body.get("height")).intValue();
        if (body.get("weight") != null) profile.weight = ((Number) body.get("weight")).doubleValue();
        if (body.get("birthday") != null) profile.birthday = ((Number) body.get("birthday")).longValue();
        if (body.get("gender") != null) profile.gender = ((Number) body.get("gender")).intValue();
    }

    private static Map<String, Object> profileJson(Profile profile) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("name", profile.name);
        json.put("surname", profile.surname);
        json.put("token", profile.token);
        json.put("height", profile.height);
        json.put("weight", profile.weight);
        json.put("birthday", profile.birthday);
        json.put("gender", profile.gender);
        return json;
    }

    private static Map<String, Object> userJson(Account account) {
        Map<String, Object> json = profileJson(account);
        json.put("nickname", account.mail != null ? account.mail : account.dkvUser);
        List<Object> users = new ArrayList<Object>();
        for (Profile sub : account.users) users.add(profileJson(sub));
        json.put("users", users);
        json.put("config", account.config);
        json.put("bracelet", account.bracelet);
        if (account.professional != null) json.put("professional", account.professional);
        return json;
    }

    private static Map<String, Object> newBlock() {
        Map<String, Object> block = new LinkedHashMap<String, Object>();
        block.put("contacts", new ArrayList<Object>());
        return block;
    }

    private static Map<String, Object> result(int error, Object object) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("error", error);
        json.put("object", object);
        return json;
    }

    private static Reply ok(Object object) {
        return new Reply(200, result(0, object));
    }

    private static String string(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("missing " + key);
        return (String) value;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
