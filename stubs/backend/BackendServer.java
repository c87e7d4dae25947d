/*
 * Runs an HTTP server on the loopback address that answers the app's user-center, OAuth token, SMS
 * code, upload, QR login, ticket, maintenance and version requests from in-memory maps that seed()
 * fills at construction. Each exchange is parsed into a Req, whose p() looks a name up in the
 * query, then the form, then the multipart text fields, then the JSON body. The request is then
 * routed by method and path while the object's lock is held, the same monitor that guards the
 * public synchronized setters tests call. An unmatched path gives a 404 JSON body, and any
 * exception from parsing or routing gives a 500 JSON body. Paths under /odms/api/ need an
 * unexpired Bearer access token. Tokens, SMS codes and QR sessions carry expiry times checked
 * against the clock, and an SMS code is removed once it is accepted.
 */
package backend;

/*
 * Stand-in for the app's own backend (user center, OAuth token service, SMS, file upload, QR login,
 * ticket query, maintenance config and version service), not served: the real one cannot be had.
 * Written from the app's callers (api.ApiService, ApiClient's URLs, HomeActivity's maintenance check):
 * it keeps accounts, companies, tokens with expiry, SMS codes, uploads, QR sessions, tickets,
 * maintenance and version state in memory and computes every answer from that state.
 *
 * Run:   java -cp <classes + gson> backend.BackendServer [port]      (serves on 127.0.0.1 until killed)
 * App:   -Dnssa.server=http://127.0.0.1:<port>   (ApiClient derives every URL from it)
 * Tests: BackendServer s = new BackendServer(); s.start(0); System.setProperty("nssa.server", s.url());
 *        ... s.lastSms(mobile) ... s.stop();
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    static class Company {
        String code, name;
        boolean unavailable;
        long expireAt;
    }

    static class Account {
        String id, loginName, mobile, areaCode, password, name, companyCode;
        boolean complete = true, phoneVerified = true;
    }

    static class Token {
        String value, accountId;
        long expireAt;
    }

    static class SmsCode {
        String code, areaCode;
        long expireAt;
    }

    static class Upload {
        String key, id, contentType;
        byte[] bytes;
    }

    static class QrSession {
        String uuid, status = "pending", accountId;
        long expireAt;
    }

    static class Ticket {
        String code, orgId, data, url;
        boolean used;
    }

    static class Maintenance {
        boolean on;
        String times = "", date = "", entimes = "", endate = "";
    }

    /** A parsed request. */
    static class Req {
        String method, path, lang = "";
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        Map<String, Part> parts = new HashMap<>();
        JsonObject json;
        HttpExchange ex;

        String p(String name) {
            if (query.containsKey(name)) return query.get(name);
            if (form.containsKey(name)) return form.get(name);
            if (parts.containsKey(name) && parts.get(name).fileName == null)
                return new String(parts.get(name).bytes, StandardCharsets.UTF_8);
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) return json.get(name).getAsString();
            return null;
        }

        boolean en() {
            return lang.startsWith("en");
        }

        String host() {
            String h = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort());
        }
    }

    static class Part {
        String fileName, contentType;
        byte[] bytes;
    }

    static class Res {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        /** sent without a Content-Length, as a file store streams it */
        boolean chunked;
    }

    private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    /** Token lifetimes in seconds; tests may change them. */
    public long accessTtlSeconds = 30L * 24 * 3600, refreshTtlSeconds = 90L * 24 * 3600;

    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<String, SmsCode> smsCodes = new HashMap<>();
    final Map<String, String> lastSms = new HashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final Map<String, QrSession> qrSessions = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, Maintenance> maintenance = new HashMap<>();
    final Map<String, String[]> versions = new HashMap<>();
    final List<String[]> countries = new ArrayList<>();
    private int nextId = 1000;

    public BackendServer() {
        seed();
    }

    /** Start-up data: a few companies, accounts, country codes and the current version. */
    private void seed() {
        long now = System.currentTimeMillis();
        addCompany("nssa", "NSSA", false, now + 365 * DAY);
        addCompany("stopped", "停用企业", true, now + 365 * DAY);
        addCompany("overdue", "过期企业", false, now - DAY);
        addAccount("13800000000", "86", "Test1234", "测试用户", null);
        addAccount("13800000001", "86", "Test1234", "资料未完善", null).complete = false;
        addAccount("13800000002", "86", "Test1234", "手机未验证", null).phoneVerified = false;
        addAccount("admin", "86", "Test1234", "企业管理员", "nssa").mobile = "13900000000";
        addAccount("admin", "86", "Test1234", "停用企业管理员", "stopped").mobile = "13900000001";
        addAccount("admin", "86", "Test1234", "过期企业管理员", "overdue").mobile = "13900000002";
        String[][] c = {{"86", "中国", "China", "11"}, {"852", "中国香港", "Hong Kong, China", "8"},
                {"853", "中国澳门", "Macao, China", "8"}, {"886", "中国台湾", "Taiwan, China", "9"},
                {"60", "马来西亚", "Malaysia", "10"}, {"65", "新加坡", "Singapore", "8"},
                {"1", "美国", "United States", "10"}, {"44", "英国", "United Kingdom", "10"}};
        for (String[] row : c) countries.add(row);
        setVersion("1", "group_9", "1.0.0", "0");
    }

    // ---- state operations (also used by tests directly) ----

    public synchronized void addCompany(String code, String name, boolean unavailable, long expireAt) {
        Company co = new Company();
        co.code = code;
        co.name = name;
        co.unavailable = unavailable;
        co.expireAt = expireAt;
        companies.put(code, co);
    }

    /** Adds an account; companyCode null makes a local account whose mobile is its login name. */
    public synchronized Account addAccount(String loginName, String areaCode, String password, String name, String companyCode) {
        Account a = new Account();
        a.id = String.valueOf(++nextId);
        a.loginName = loginName;
        a.mobile = loginName;
        a.areaCode = areaCode;
        a.password = password;
        a.name = name;
        a.companyCode = companyCode;
        accounts.put(a.id, a);
        return a;
    }

    /** The last SMS code sent to this mobile, or null. */
    public synchronized String lastSms(String mobile) {
        return lastSms.get(mobile);
    }

    public synchronized void setMaintenance(String env, boolean on, String times, String date, String entimes, String endate) {
        Maintenance m = new Maintenance();
        m.on = on;
        m.times = times;
        m.date = date;
        m.entimes = entimes;
        m.endate = endate;
        maintenance.put(env, m);
    }

    public synchronized void setVersion(String platform, String orgType, String versionNumber, String minVersionNumber) {
        versions.put(platform + "|" + orgType, new String[]{versionNumber, minVersionNumber});
    }

    /** A ticket answers data once ("mpmsell#200#data"), or, with a url, sends the app to that page. */
    public synchronized void addTicket(String orgId, String code, String data, String url) {
        Ticket t = new Ticket();
        t.orgId = orgId;
        t.code = code;
        t.data = data;
        t.url = url;
        tickets.put(code, t);
    }

    public synchronized byte[] uploadedBytes(String ossKey) {
        Upload u = uploads.get(ossKey);
        return u == null ? null : u.bytes;
    }

    // ---- server ----

    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.url() + " (run the app with -Dnssa.server=" + server.url() + ")");
        Thread.currentThread().join();
    }

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = parse(ex);
            synchronized (this) {
                res = route(req);
            }
        } catch (Exception e) {
            res = json(500, obj("error", "server_error", "error_description", String.valueOf(e)));
        }
        if (res == null) res = json(404, obj("error", "not_found", "error_description", ex.getRequestURI().getPath()));
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.chunked ? 0 : res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Res route(Req r) {
        String m = r.method, path = r.path;
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (post && path.equals("/oauth/token")) return token(r);
        if (path.equals("/oauth/check_token")) return checkToken(r);
        if (post && path.equals("/usercenter/authenticate/isOneLogin")) return isOneLogin(r);
        if (get && path.equals("/usercenter/common/countryCode")) return countryCodes(r);
        // register: code for a new phone, then the account
        if (get && (path.equals("/odms/common/member/activate/verify") || path.equals("/odms/common/member/phonecodeNew")))
            return sendCode(r, "register", r.p("areaCode"), r.p("mobile"), false);
        if (post && path.equals("/odms/common/member/activate/saveNew")) return register(r);
        // forgotten password (login screen) and change of password (web page): code to a registered phone
        if (post && path.equals("/usercenter/authenticate/phonecodeNew"))
            return sendCode(r, "password", r.p("areaCode"), r.p("phone"), true);
        if (get && path.equals("/usercenter/authenticate/modifyPassword/phonecode"))
            return sendCode(r, "password", null, r.p("phone"), true);
        if (post && (path.equals("/usercenter/authenticate/forgotPasswordNew") || path.equals("/usercenter/authenticate/modifyPassword")))
            return resetPassword(r);
        // change of phone
        if (get && path.equals("/odms/common/updatephone/phonecodeNew"))
            return sendCode(r, "phone", r.p("areaCode"), r.p("mobile"), false);
        if (path.startsWith("/odms/api/") && user(r) == null) return unauthorized();
        if (post && path.equals("/odms/api/account/checkpassword")) return checkPassword(r);
        if (post && path.equals("/odms/api/account/updatephoneNew")) return updatePhone(r);
        if (get && path.equals("/odms/api/ticket/query")) return ticket(r);
        if (post && path.endsWith("/upload")) return upload(r);
        if (get && path.startsWith("/oss/")) return download(path.substring(5));
        if (get && path.equals("/usercenter/authenticate/fastLogin/qrcode")) return qrCreate(r);
        if (post && path.equals("/usercenter/authenticate/fastLogin/confirm")) return qrConfirm(r);
        if (get && path.equals("/usercenter/authenticate/fastLogin/status")) return qrStatus(r);
        if (get && path.equals("/api/fetch_all_configs")) return maintenanceStatus(r);
        if (get && path.equals("/api/fetch_all_app_address")) return maintenancePage(r);
        if (get && path.equals("/open/platform/version")) return version(r);
        return null;
    }

    // ---- accounts and tokens ----

    /** "local:<user>[:<areaCode>]" or "enterprise:<code>:<user>" (no prefix: local). */
    private Account findAccount(String username) {
        if (username == null) return null;
        String[] s = username.split(":");
        if (s[0].equals("enterprise")) {
            if (s.length < 3) return null;
            for (Account a : accounts.values())
                if (s[1].equals(a.companyCode) && s[2].equals(a.loginName)) return a;
            return null;
        }
        int i = s[0].equals("local") ? 1 : 0;
        if (s.length <= i) return null;
        String user = s[i], area = s.length > i + 1 ? s[i + 1] : null;
        for (Account a : accounts.values())
            if (a.companyCode == null && (user.equals(a.loginName) || user.equals(a.mobile))
                    && (area == null || area.equals(a.areaCode))) return a;
        return null;
    }

    private Account findByPhone(String areaCode, String mobile) {
        for (Account a : accounts.values())
            if (a.companyCode == null && a.mobile.equals(mobile) && (areaCode == null || areaCode.equals(a.areaCode))) return a;
        return null;
    }

    /** null when the account's company may log in, else the OAuth error. */
    private String companyError(Account a) {
        if (a.companyCode == null) return null;
        Company co = companies.get(a.companyCode);
        if (co == null) return "company_not_found";
        if (co.unavailable) return "company_unavailable";
        if (co.expireAt < System.currentTimeMillis()) return "company_expired";
        return null;
    }

    private Res token(Req r) {
        String grant = r.p("grant_type");
        Account a;
        if ("password".equals(grant)) {
            String username = r.p("username");
            if (username != null && username.startsWith("enterprise:") && username.split(":").length >= 3
                    && !companies.containsKey(username.split(":")[1])) return oauthError("company_not_found", "Company not found");
            a = findAccount(username);
            if (a == null) return oauthError("user_not_found", "User not found");
            if (!a.password.equals(r.p("password"))) return oauthError("invalid_grant", "Bad credentials");
        } else if ("refresh_token".equals(grant)) {
            Token t = refreshTokens.remove(String.valueOf(r.p("refresh_token")));
            if (t == null || t.expireAt < System.currentTimeMillis())
                return oauthError("invalid_grant", "Invalid refresh token");
            a = accounts.get(t.accountId);
            if (a == null) return oauthError("invalid_grant", "Invalid refresh token");
        } else {
            return oauthError("unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        String err = companyError(a);
        if (err != null) return oauthError(err, err);
        Token access = newToken(a, accessTtlSeconds, accessTokens), refresh = newToken(a, refreshTtlSeconds, refreshTokens);
        JsonObject o = obj("access_token", access.value, "token_type", "bearer", "refresh_token", refresh.value,
                "scope", "all", "user_id", a.id, "login_name", a.loginName,
                "login_type", a.companyCode == null ? "local" : "enterprise", "name", a.name);
        o.addProperty("expires_in", accessTtlSeconds);
        if (a.companyCode != null) o.addProperty("company_code", a.companyCode);
        return json(200, o);
    }

    private Token newToken(Account a, long ttlSeconds, Map<String, Token> into) {
        Token t = new Token();
        t.value = UUID.randomUUID().toString();
        t.accountId = a.id;
        t.expireAt = System.currentTimeMillis() + ttlSeconds * 1000;
        into.put(t.value, t);
        return t;
    }

    private Res checkToken(Req r) {
        Token t = accessTokens.get(String.valueOf(r.p("token")));
        if (t == null) return json(400, obj("error", "invalid_token", "error_description", "Token was not recognised"));
        if (t.expireAt < System.currentTimeMillis()) {
            accessTokens.remove(t.value);
            return json(400, obj("error", "invalid_token", "error_description", "Token has expired"));
        }
        Account a = accounts.get(t.accountId);
        JsonObject o = obj("user_name", a.loginName, "user_id", a.id, "client_id", "app_mpm_android");
        o.addProperty("active", true);
        o.addProperty("exp", t.expireAt / 1000);
        return json(200, o);
    }

    /** The account of the request's Bearer token, or null. */
    private Account user(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        Token t = accessTokens.get(h.substring(7).trim());
        return t == null || t.expireAt < System.currentTimeMillis() ? null : accounts.get(t.accountId);
    }

    private Res isOneLogin(Req r) {
        String username = r.p("username");
        Account a = findAccount(username);
        if (a == null) return base(r, 1, "账号不存在", "Account not found", null);
        if (!a.password.equals(r.p("password"))) return base(r, 2, "密码错误", "Wrong password", null);
        String err = companyError(a);
        if ("company_unavailable".equals(err)) return base(r, 3, "软件已停用", "Software is disabled", null);
        if ("company_expired".equals(err)) return base(r, 4, "软件已过期", "Software has expired", null);
        if (err != null) return base(r, 1, "企业不存在", "Company not found", null);
        JsonObject d = obj("usercenterUrl", r.host() + "/usercenter", "id", a.id, "mobile", a.mobile);
        if (!a.complete) return base(r, 11, "请完善账号信息", "Please complete your account", d);
        if (!a.phoneVerified) return base(r, 12, "请验证手机号", "Please verify your phone", d);
        return base(r, 200, "成功", "Success", d);
    }

    private Res countryCodes(Req r) {
        JsonArray list = new JsonArray();
        for (String[] c : countries) {
            JsonObject o = obj("countryCode", c[0], "countryName", r.en() ? c[2] : c[1]);
            o.addProperty("phoneLength", Integer.parseInt(c[3]));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        JsonObject o = obj("code", "200", "message", "success");
        o.add("resultData", data);
        return json(200, o);
    }

    // ---- SMS codes ----

    /** Issues a code for (purpose, mobile); registered says whether the phone must already have an account. */
    private Res sendCode(Req r, String purpose, String areaCode, String mobile, boolean registered) {
        if (mobile == null || mobile.isEmpty()) return base(r, 400, "请输入手机号", "Phone number required", null);
        Account a = findByPhone(areaCode, mobile);
        if (registered && a == null) return base(r, 6008, "该手机号未注册", "This phone number is not registered", null);
        if (!registered && a != null) return base(r, 6007, "该手机号已被注册", "This phone number is already registered", null);
        SmsCode c = new SmsCode();
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.areaCode = areaCode != null ? areaCode : a.areaCode;
        c.expireAt = System.currentTimeMillis() + 5 * MINUTE;
        smsCodes.put(purpose + "|" + mobile, c);
        lastSms.put(mobile, c.code);
        System.out.println("[backend] SMS to +" + c.areaCode + " " + mobile + " (" + purpose + "): " + c.code);
        return base(r, 200, "验证码已发送", "Verification code sent", null);
    }

    /** Accepts a code once. */
    private boolean useCode(String purpose, String mobile, String code) {
        SmsCode c = smsCodes.get(purpose + "|" + mobile);
        if (c == null || c.expireAt < System.currentTimeMillis() || !c.code.equals(code)) return false;
        smsCodes.remove(purpose + "|" + mobile);
        return true;
    }

    private Res register(Req r) {
        String phone = r.p("phone"), areaCode = r.p("areaCode"), pwd = r.p("pwd");
        if (findByPhone(areaCode, phone) != null) return base(r, 6007, "该手机号已被注册", "This phone number is already registered", null);
        if (!useCode("register", phone, r.p("code"))) return base(r, 6003, "验证码错误或已过期", "Wrong or expired verification code", null);
        if (pwd == null || pwd.isEmpty()) return base(r, 400, "请输入密码", "Password required", null);
        Account a = addAccount(phone, areaCode, pwd, "", null);
        return base(r, 200, "注册成功", "Registered", obj("userId", a.id, "mobile", a.mobile, "areaCode", a.areaCode));
    }

    private Res resetPassword(Req r) {
        String phone = r.p("phone"), pwd = r.p("newPwd");
        Account a = findByPhone(r.p("areaCode"), phone);
        if (a == null) return base(r, 6008, "该手机号未注册", "This phone number is not registered", null);
        if (!useCode("password", phone, r.p("phoneCode"))) return base(r, 6003, "验证码错误或已过期", "Wrong or expired verification code", null);
        if (pwd == null || pwd.isEmpty()) return base(r, 400, "请输入密码", "Password required", null);
        a.password = pwd;
        return base(r, 200, "密码修改成功", "Password changed", null);
    }

    private Res checkPassword(Req r) {
        Account a = accounts.get(String.valueOf(r.p("userId")));
        if (a == null) return base(r, 6008, "账号不存在", "Account not found", null);
        if (!a.password.equals(r.p("password"))) return base(r, 6010, "密码错误", "Wrong password", null);
        return base(r, 200, "成功", "Success", null);
    }

    private Res updatePhone(Req r) {
        Account me = user(r);
        String phone = r.p("phone"), areaCode = r.p("areaCode");
        if (!me.id.equals(r.p("userId"))) return base(r, 403, "无权修改该账号", "Not allowed for this account", null);
        if (findByPhone(areaCode, phone) != null) return base(r, 6007, "该手机号已被注册", "This phone number is already registered", null);
        if (!useCode("phone", phone, r.p("code"))) return base(r, 6003, "验证码错误或已过期", "Wrong or expired verification code", null);
        if (me.loginName.equals(me.mobile)) me.loginName = phone;
        me.mobile = phone;
        me.areaCode = areaCode;
        me.phoneVerified = true;
        return base(r, 200, "手机号修改成功", "Phone number changed", null);
    }

    // ---- tickets, uploads, QR login ----

    private Res ticket(Req r) {
        Ticket t = tickets.get(String.valueOf(r.p("code")));
        String text;
        if (t == null) text = "mpmsell#404#" + (r.en() ? "Ticket not found" : "票据不存在");
        else if (!t.orgId.equals(r.p("orgId"))) text = "mpmsell#403#" + (r.en() ? "Ticket belongs to another organization" : "该票据不属于当前组织");
        else if (t.url != null) text = t.url;
        else if (t.used) text = "mpmsell#409#" + (r.en() ? "Ticket already used" : "票据已使用");
        else {
            t.used = true;
            text = "mpmsell#200#" + t.data;
        }
        Res res = new Res();
        res.type = "text/plain; charset=utf-8";
        res.body = text.getBytes(StandardCharsets.UTF_8);
        return res;
    }

    private Res upload(Req r) {
        Part file = r.parts.get("multipartFile");
        if (file == null || file.fileName == null || file.bytes.length == 0) return base(r, 400, "缺少上传文件", "No file uploaded", null);
        Upload u = new Upload();
        u.id = String.valueOf(++nextId);
        String name = file.fileName, ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        u.key = "img/" + UUID.randomUUID().toString().replace("-", "") + ext;
        u.contentType = file.contentType != null ? file.contentType : "application/octet-stream";
        u.bytes = file.bytes;
        uploads.put(u.key, u);
        return base(r, 200, "上传成功", "Uploaded", obj("ossKey", u.key, "ossUrl", r.host() + "/oss/" + u.key, "id", u.id));
    }

    private Res download(String key) {
        Upload u = uploads.get(key);
        if (u == null) return null;
        Res res = new Res();
        res.type = u.contentType;
        res.body = u.bytes;
        res.chunked = true;
        return res;
    }

    /** The web login page asks for a QR code; the app scans it and confirms. */
    private Res qrCreate(Req r) {
        QrSession s = new QrSession();
        s.uuid = UUID.randomUUID().toString().replace("-", "");
        s.expireAt = System.currentTimeMillis() + 5 * MINUTE;
        qrSessions.put(s.uuid, s);
        String text = r.host() + "/usercenter/fastLogin?uuid=" + s.uuid + "&loginType=scan";
        return base(r, 200, "成功", "Success", obj("uuid", s.uuid, "qrText", text));
    }

    private Res qrConfirm(Req r) {
        Account me = user(r);
        if (me == null) return unauthorized();
        Matcher mt = Pattern.compile("uuid=([0-9a-zA-Z]+)").matcher(String.valueOf(r.p("data")));
        QrSession s = mt.find() ? qrSessions.get(mt.group(1)) : null;
        if (s == null || s.expireAt < System.currentTimeMillis()) return base(r, 4004, "二维码已失效", "QR code expired", null);
        if (!s.status.equals("pending")) return base(r, 4009, "二维码已使用", "QR code already used", null);
        s.status = "confirmed";
        s.accountId = me.id;
        return base(r, 200, "登录成功", "Login confirmed", null);
    }

    /** Polled by the web page: once confirmed it gets a token for the confirming account, once. */
    private Res qrStatus(Req r) {
        QrSession s = qrSessions.get(String.valueOf(r.p("uuid")));
        if (s == null || (s.expireAt < System.currentTimeMillis() && s.status.equals("pending")))
            return base(r, 4004, "二维码已失效", "QR code expired", null);
        JsonObject d = obj("status", s.status);
        if (s.status.equals("confirmed")) {
            Account a = accounts.get(s.accountId);
            d.addProperty("access_token", newToken(a, accessTtlSeconds, accessTokens).value);
            d.addProperty("user_id", a.id);
            s.status = "done";
        }
        return base(r, 200, "成功", "Success", d);
    }

    // ---- maintenance and version ----

    private Res maintenanceStatus(Req r) {
        if (!"maintain_status".equals(r.p("appName"))) return json(200, obj("code", "404"));
        Maintenance m = maintenance.get(String.valueOf(r.p("env")));
        return json(200, obj("code", m != null && m.on ? "200" : "1000"));
    }

    private Res maintenancePage(Req r) {
        if (!"maintain_page".equals(r.p("appName"))) return json(200, obj("code", "404"));
        Maintenance m = maintenance.get(String.valueOf(r.p("env")));
        if (m == null) m = new Maintenance();
        return json(200, obj("isupdate", m.on ? "yes" : "no", "times", m.times, "date", m.date,
                "entimes", m.entimes, "endate", m.endate));
    }

    private Res version(Req r) {
        String[] v = versions.get(r.p("releasePlatformType") + "|" + r.p("organizationTypeValue"));
        if (v == null) return base(r, 404, "暂无版本信息", "No version information", null);
        return base(r, 200, "成功", "Success", obj("versionNumber", v[0], "minVersionNumber", v[1]));
    }

    // ---- answers ----

    private Res base(Req r, int code, String zh, String en, JsonObject datas) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", r.en() ? en : zh);
        if (datas != null) o.add("datas", datas);
        return json(200, o);
    }

    private Res oauthError(String error, String description) {
        return json(400, obj("error", error, "error_description", description));
    }

    private Res unauthorized() {
        return json(401, obj("error", "invalid_token", "error_description", "Full authentication is required"));
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private Res json(int status, JsonElement body) {
        Res res = new Res();
        res.status = status;
        res.body = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        return res;
    }

    // ---- request parsing ----

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        String lang = ex.getRequestHeaders().getFirst("lang");
        r.lang = lang != null ? lang : "";
        decodeForm(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return r;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), r.form);
        } else if (type.startsWith("application/json")) {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) r.json = e.getAsJsonObject();
        } else if (type.startsWith("multipart/form-data")) {
            Matcher mt = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (mt.find()) parseMultipart(body, ("--" + mt.group(1)).getBytes(StandardCharsets.ISO_8859_1), r.parts);
        }
        return r;
    }

    private static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, byte[] boundary, Map<String, Part> into) {
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2; // skip CRLF after the boundary
            int next = indexOf(body, boundary, start);
            if (next < 0 || start >= body.length) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            int dataStart = headerEnd + 4, dataEnd = next - 2; // CRLF before the next boundary
            p.bytes = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher ctype = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            if (file.find()) p.fileName = file.group(1);
            if (ctype.find()) p.contentType = ctype.group(1).trim();
            if (name.find()) into.put(name.group(1), p);
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
