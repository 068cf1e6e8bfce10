// Stand-in for the app's backend server (auth, sync, access, billing) for runs and tests on this machine.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** In-memory accounts, tokens and per-user sync data; access is always unpaid. */
public final class BackendStandIn {
    static final long HOUR_MS = 3_600_000L;
    static final String LINK = "lornerel://auth/callback?code=";

    /** When set, sync_strategy and sync_offer answer 429 PT429. */
    public volatile boolean rateLimitSync;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();
    private final Map<String, List<String>> mail = new HashMap<>();
    private long lastCreatedAt;

    static final class Account {
        final String id = UUID.randomUUID().toString();
        final String email;
        String password;
        boolean confirmed;
        final Map<String, JSONObject> strategies = new LinkedHashMap<>();
        final Map<String, Offer> offers = new LinkedHashMap<>();
        Account(String email) { this.email = email; }
    }

    static final class Offer {
        final String id;
        final long createdAt;
        JSONObject data;
        Offer(String id, long createdAt, JSONObject data) { this.id = id; this.createdAt = createdAt; this.data = data; }
    }

    static final class Code {
        final Account account;
        final String challenge;
        final long issuedAt = System.currentTimeMillis();
        Code(Account account, String challenge) { this.account = account; this.challenge = challenge; }
    }

    static final class Session {
        final Account account;
        final String accessToken;
        final String refreshToken;
        final long expiresAt;
        Session(Account account, String accessToken, String refreshToken, long expiresAt) {
            this.account = account; this.accessToken = accessToken; this.refreshToken = refreshToken; this.expiresAt = expiresAt;
        }
    }

    static final class Failure extends RuntimeException {
        final int status;
        final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private BackendStandIn(int port) throws IOException {
        // Binds only to the loopback address, so nothing off this machine can reach it, and all
        // accounts, sessions and synced rows live in memory until stop().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::route);
        server.start();
    }

    /** Port 0 picks a free port. */
    public static BackendStandIn start(int port) throws IOException { return new BackendStandIn(port); }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    /**
     * Lets a test answer one path with its own handler (the longest matching path wins); null
     * gives the path back to the stand-in's own routes.
     */
    public void handle(String path, HttpHandler handler) {
        try { server.removeContext(path); } catch (IllegalArgumentException none) { }
        if (handler != null) server.createContext(path, handler);
    }

    /** The last link recorded for an address, or null. */
    public synchronized String lastLink(String email) {
        List<String> links = mail.get(email.toLowerCase());
        return links == null || links.isEmpty() ? null : links.get(links.size() - 1);
    }

    private void route(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
            synchronized (this) {
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), body.isEmpty() ? new JSONObject() : new JSONObject(body), bearer);
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.code, failure.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error("bad_json", "Invalid request body");
        } catch (Exception e) {
            status = 500;
            reply = error("unexpected_failure", String.valueOf(e));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private Object answer(String method, String path, Map<String, String> query, JSONObject body, String bearer) throws Exception {
        String route = method + " " + path;
        switch (route) {
            case "POST /auth/v1/signup": return signup(body);
            case "POST /auth/v1/otp": return otp(body);
            case "POST /auth/v1/recover": return recover(body);
            case "POST /auth/v1/token": return token(query.get("grant_type"), body);
            case "PUT /auth/v1/user": {
                Account account = user(bearer);
                account.password = body.getString("password");
                return userJson(account);
            }
            case "POST /auth/v1/logout": {
                Session session = byAccessToken.remove(bearer);
                if (session != null) byRefreshToken.remove(session.refreshToken);
                return new JSONObject();
            }
            case "GET /__standin/mail": {
                List<String> links = mail.get(String.valueOf(query.get("email")).toLowerCase());
                return new JSONObject().put("links", new JSONArray(links == null ? List.of() : links));
            }
        }
        if (path.startsWith("/rest/") || path.startsWith("/functions/")) {
            Account account = user(bearer);
            switch (route) {
                // Accepts any body and stores nothing for the profile.
                case "POST /rest/v1/rpc/sync_profile": return new JSONObject();
                case "POST /rest/v1/rpc/sync_strategy": return syncStrategy(account, body);
                case "POST /rest/v1/rpc/sync_offer": return syncOffer(account, body);
                case "GET /rest/v1/offers": return offers(account, query);
                // The stand-in never grants a trial or a paid lease.
                case "POST /rest/v1/rpc/gw_offer_access":
                case "POST /rest/v1/rpc/gw_access_status":
                    return new JSONObject().put("allowed", false).put("kind", "not_started").put("leaseSeconds", 0)
                            .put("testMode", true).put("cancelAtPeriodEnd", false);
            }
            String[] parts = path.split("/");
            // The billing function: /functions/v1/<name>/checkout or /portal.
            if (method.equals("POST") && parts.length == 5 && parts[1].equals("functions") && parts[2].equals("v1")) {
                if (parts[4].equals("checkout"))
                    return new JSONObject().put("url", "https://checkout.stripe.com/c/pay/" + account.id);
                if (parts[4].equals("portal"))
                    throw new Failure(400, "no_subscription", "This account has no subscription to manage.");
            }
        }
        throw new Failure(404, "not_found", "No route for " + route);
    }

    private Object signup(JSONObject body) throws Exception {
        String email = email(body);
        Account account = accountsByEmail.get(email);
        if (account != null && account.confirmed) throw new Failure(400, "user_already_exists", "User already registered");
        if (account == null) accountsByEmail.put(email, account = new Account(email));
        account.password = body.getString("password");
        sendLink(account, body);
        return userJson(account);
    }

    private Object otp(JSONObject body) throws Exception {
        Account account = accountsByEmail.get(email(body));
        if (account == null) throw new Failure(400, "user_not_found", "User not found");
        sendLink(account, body);
        return new JSONObject();
    }

    private Object recover(JSONObject body) throws Exception {
        Account account = accountsByEmail.get(email(body));
        if (account != null) sendLink(account, body);
        return new JSONObject();
    }

    private Object token(String grantType, JSONObject body) throws Exception {
        if ("pkce".equals(grantType)) {
            Code code = codes.get(body.optString("auth_code"));
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(body.optString("code_verifier").getBytes(StandardCharsets.US_ASCII));
            if (code == null || System.currentTimeMillis() - code.issuedAt > HOUR_MS
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(hash).equals(code.challenge))
                throw new Failure(400, "bad_code_verifier", "Invalid or expired sign-in link");
            codes.remove(body.optString("auth_code"));
            code.account.confirmed = true;
            return newSession(code.account);
        }
        if ("password".equals(grantType)) {
            Account account = accountsByEmail.get(email(body));
            if (account == null || !account.password.equals(body.optString("password")))
                throw new Failure(400, "invalid_credentials", "Invalid login credentials");
            if (!account.confirmed) throw new Failure(400, "email_not_confirmed", "Email not confirmed");
            return newSession(account);
        }
        if ("refresh_token".equals(grantType)) {
            // The old refresh token is removed before the new session is made, so each refresh
            // token works once.
            Session old = byRefreshToken.remove(body.optString("refresh_token"));
            if (old == null) throw new Failure(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found");
            return newSession(old.account);
        }
        throw new Failure(400, "unsupported_grant_type", "Unsupported grant type");
    }

    private void syncAllowed() {
        // Sync is limited only while a test sets rateLimitSync; requests are never counted.
        if (rateLimitSync) throw new Failure(429, "PT429", "Too many sync requests");
    }

    private Object syncStrategy(Account account, JSONObject body) throws Exception {
        syncAllowed();
        JSONObject strategy = body.optJSONObject("strategy");
        if (strategy == null || strategy.optString("id").isEmpty()) throw new Failure(422, "PT422", "Invalid strategy");
        account.strategies.put(strategy.getString("id"), strategy);
        return new JSONObject();
    }

    private Object syncOffer(Account account, JSONObject body) throws Exception {
        syncAllowed();
        String id = body.optString("observation_id");
        JSONObject record = body.optJSONObject("record");
        if (!id.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}") || record == null
                || !record.has("timestamp") || !record.has("fare"))
            throw new Failure(422, "PT422", "Invalid offer record");
        Offer offer = account.offers.get(id);
        if (offer != null) offer.data = record;
        else {
            // Strictly increasing, so later receipts always sort after earlier ones.
            lastCreatedAt = Math.max(System.currentTimeMillis(), lastCreatedAt + 1);
            account.offers.put(id, new Offer(id, lastCreatedAt, record));
        }
        return new JSONObject();
    }

    private Object offers(Account account, Map<String, String> query) throws Exception {
        JSONArray rows = new JSONArray();
        String owner = query.get("user_id");
        // Only the user_id filter, offset and limit are read; any other query parameter, such as a
        // column selection or an ordering, is ignored, and rows always come in creation order.
        if (owner != null && !owner.equals("eq." + account.id)) return rows;
        List<Offer> sorted = new ArrayList<>(account.offers.values());
        sorted.sort((a, b) -> a.createdAt != b.createdAt ? Long.compare(a.createdAt, b.createdAt) : a.id.compareTo(b.id));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        for (int i = offset; i < sorted.size() && rows.length() < limit; i++)
            rows.put(new JSONObject().put("id", sorted.get(i).id).put("extracted_data", sorted.get(i).data));
        return rows;
    }

    private Account user(String bearer) {
        Session session = bearer == null ? null : byAccessToken.get(bearer);
        if (session == null || System.currentTimeMillis() >= session.expiresAt)
            throw new Failure(401, "invalid_token", "Invalid or expired access token");
        return session.account;
    }

    private void sendLink(Account account, JSONObject body) {
        // No mail is sent: the sign-in link is only appended to the in-memory list that lastLink
        // and GET /__standin/mail read, and the code challenge is stored as given, even when it is
        // empty.
        String code = randomToken();
        codes.put(code, new Code(account, body.optString("code_challenge")));
        mail.computeIfAbsent(account.email, k -> new ArrayList<>()).add(LINK + code);
    }

    private JSONObject newSession(Account account) throws JSONException {
        // Every session lasts one hour from issue.
        Session session = new Session(account, randomToken(), randomToken(), System.currentTimeMillis() + HOUR_MS);
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
        return new JSONObject().put("access_token", session.accessToken).put("token_type", "bearer")
                .put("expires_in", HOUR_MS / 1000).put("expires_at", session.expiresAt / 1000)
                .put("refresh_token", session.refreshToken).put("user", userJson(account));
    }

    private static JSONObject userJson(Account account) throws JSONException {
        return new JSONObject().put("id", account.id).put("email", account.email);
    }

    private static String email(JSONObject body) throws JSONException {
        return body.getString("email").trim().toLowerCase();
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
