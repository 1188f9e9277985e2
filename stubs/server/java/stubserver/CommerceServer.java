/*
 * Stand-in for the shop's commerce server that the app talks to, for tests and local runs: the REST
 * API under <website>/occ/v2/<site>/ and the OAuth token endpoint at
 * <website>/authorizationserver/oauth/token. It answers the calls built in
 * helpers/NetworkCallsHelper (all but carts and titles, which no screen reaches) in the JSON shapes
 * that the app's parsers read, and keeps its state in memory, loaded from seed.json beside it. Every
 * product image address that it hands out (images[].url, under /medias/) serves product.png beside it.
 * Only the JDK's HTTP server and Gson are used. Start: CommerceServer.start(0), or main [port].
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class CommerceServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    private record Reply(int status, String body) {}

    private final HttpServer http;
    private final JsonObject seed;
    private final byte[] picture;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();      // lower-case uid -> user
    private final Map<String, String> tokens = new HashMap<>();               // token -> lower-case uid
    private final Map<String, JsonObject> products = new LinkedHashMap<>();   // code -> product
    private final Map<String, JsonObject> stores = new LinkedHashMap<>();     // name -> store
    private final Map<String, Set<String>> categoryScope = new HashMap<>();   // id -> itself and all below
    private final List<JsonObject> printJobs = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextReviewId = 1;

    private CommerceServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(CommerceServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        picture = CommerceServer.class.getResourceAsStream("product.png").readAllBytes();
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.put(str(u.getAsJsonObject(), "uid").toLowerCase(Locale.ROOT), u.getAsJsonObject().deepCopy());
        }
        for (JsonElement s : seed.getAsJsonArray("stores")) stores.put(str(s.getAsJsonObject(), "name"), s.getAsJsonObject());
        for (JsonElement c : seed.getAsJsonArray("categories")) scope(c.getAsJsonObject());
        // A series is a run of similar products made at load time: code, name (%d) and price count up.
        for (JsonElement e : seed.getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject();
            for (int i = 0; i < s.get("count").getAsInt(); i++) {
                JsonObject p = s.deepCopy();
                p.addProperty("code", String.valueOf(s.get("codeFrom").getAsInt() + i));
                p.addProperty("name", String.format(Locale.ROOT, str(s, "name"), i + 1));
                p.addProperty("price", round(s.get("price").getAsDouble() + i * s.get("priceStep").getAsDouble(), 100));
                addProduct(p);
            }
        }
        for (JsonElement p : seed.getAsJsonArray("products")) addProduct(p.getAsJsonObject().deepCopy());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
    }

    public static CommerceServer start(int port) {
        try {
            CommerceServer server = new CommerceServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        CommerceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9002);
        System.out.println("Commerce server stand-in on " + server.url() + " (HYBRIS_PREFS CLIENT_WEBSITE)");
    }

    // ---- accessors for tests ----

    /** Each recorded print job: its query values (userId, shopid, labelType, printType, formatType, targetDate, printerId) and products. */
    public synchronized List<JsonObject> printJobs() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject job : printJobs) copy.add(job.deepCopy());
        return copy;
    }

    /** The user as employees/<uid> serves it, or null where that call gives "No result for the given query". */
    public synchronized JsonObject employee(String uid) {
        JsonObject u = users.get(uid.toLowerCase(Locale.ROOT));
        return u == null || !u.has("employee") ? null : userJson(u);
    }

    public synchronized String password(String uid) {
        JsonObject u = users.get(uid.toLowerCase(Locale.ROOT));
        return u == null ? null : str(u, "password");
    }

    /** A product's reviews as served, or null for an unknown code. */
    public synchronized List<JsonObject> reviews(String productCode) {
        JsonObject p = products.get(productCode);
        if (p == null) return null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement r : p.getAsJsonArray("reviews")) list.add(r.getAsJsonObject().deepCopy());
        return list;
    }

    /** A fresh token for a known user, as a sign-in would give it (for tests that start past the login). */
    public synchronized String token(String uid) {
        return users.containsKey(uid.toLowerCase(Locale.ROOT)) ? issueToken(uid) : null;
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("GET") && servesImage(ex.getRequestURI().getPath().replaceAll("/+", "/"))) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, picture.length);
            ex.getResponseBody().write(picture);
            ex.close();
            return;
        }
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (RuntimeException e) {
            reply = error(500, "ServerError", String.valueOf(e));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** True for an address that a product's images[].url hands out; other media paths get a 404. */
    private synchronized boolean servesImage(String path) {
        int dash = path.indexOf('-');
        JsonObject p = path.startsWith("/medias/") && dash > 0 ? products.get(path.substring(8, dash)) : null;
        if (p != null) {
            for (JsonElement image : images(p)) {
                if (str(image.getAsJsonObject(), "url").equals(path)) return true;
            }
        }
        return false;
    }

    private Reply route(HttpExchange ex, String body) {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override.toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> query = params(rawQuery);
        if (path.equals("/authorizationserver/oauth/token")) {
            Map<String, String> form = params(body);
            form.putAll(query);
            return method.equals("POST") ? oauthToken(form) : error(405, "MethodNotAllowedError", method + " not allowed");
        }
        String[] seg = path.startsWith("/occ/v2/") ? path.substring(8).split("/") : new String[0];
        if (seg.length < 2) return error(404, "UnknownResourceError", "There is no resource for path " + path);
        if (!seg[0].equals(str(seed, "site"))) return error(400, "InvalidResourceError", "Base site " + seg[0] + " doesn't exist");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = method + " " + seg[1] + "/" + (seg.length > 2 ? "*" : "") + (seg.length > 3 ? "/" + seg[3] : "");
        if (seg.length == 3 && seg[1].equals("employees") && seg[2].equals("print-label")) key = method + " print-label";
        if (seg.length == 3 && seg[1].equals("products") && seg[2].equals("search")) key = method + " search";
        if (seg.length > 4) key = "";
        switch (key) {
            case "GET catalogs/": return ok(catalogs());
            case "GET employees/*": return employeeCall(auth, seg[2]);
            case "POST print-label": return printLabel(auth, rawQuery, body);
            case "GET search": return search(auth, query);
            case "GET products/*": return product(auth, seg[2]);
            case "GET products/*/reviews": return reviewsCall(seg[2]);
            case "POST products/*/reviews": return addReview(seg[2], withQuery(params(body), query));
            case "GET products/*/stock": return stock(auth, seg[2], query);
            case "PUT users/*/password": return changePassword(auth, seg[2], withQuery(params(body), query));
            case "PATCH users/*": return changeDetails(auth, seg[2], withQuery(params(body), query));
            default: return error(404, "UnknownResourceError", "There is no resource for " + method + " " + path);
        }
    }

    /** Splits a form body or query string; values are URL-decoded ('+' and %20 give a space), undecodable ones kept raw. */
    private static Map<String, String> params(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> withQuery(Map<String, String> form, Map<String, String> query) {
        query.forEach(form::putIfAbsent);
        return form;
    }

    private static Reply ok(Object json) {
        return new Reply(200, GSON.toJson(json));
    }

    private static Reply error(int status, String type, String message) {
        return new Reply(status, GSON.toJson(obj("errors", arr(obj("message", message, "type", type)))));
    }

    private static final Reply DENIED = error(401, "AccessDeniedError", "Access is denied");

    /** The lower-case uid that the bearer token belongs to, or null. */
    private String tokenUser(String auth) {
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    }

    private String issueToken(String uid) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), uid.toLowerCase(Locale.ROOT));
        return token.toString();
    }

    // ---- sign-in and users ----

    private Reply oauthToken(Map<String, String> form) {
        String clientId = form.getOrDefault("client_id", ""), grant = form.getOrDefault("grant_type", "");
        JsonObject clients = seed.getAsJsonObject("clients");
        if (!clients.has(clientId) || !str(clients, clientId).equals(form.get("client_secret"))) {
            return new Reply(401, GSON.toJson(obj("error", "invalid_client", "error_description", "Bad client credentials")));
        }
        if (!grant.equals("password")) {
            return new Reply(400, GSON.toJson(obj("error", "unsupported_grant_type", "error_description", "Unsupported grant type: " + grant)));
        }
        JsonObject u = users.get(form.getOrDefault("username", "").toLowerCase(Locale.ROOT));
        if (u == null || !str(u, "password").equals(form.get("password"))) {
            return new Reply(400, GSON.toJson(obj("error", "invalid_grant", "error_description", "Bad credentials")));
        }
        // Tokens issued here never lapse. The reply gives expires_in 43199, which in an OAuth 2.0
        // token reply is the number of seconds the token stays valid, but nothing ever removes an
        // entry from tokens, so every token is accepted until the server stops.
        return ok(obj("access_token", issueToken(str(u, "uid")), "token_type", "bearer", "expires_in", 43199, "scope", "basic openid"));
    }

    private JsonObject userJson(JsonObject u) {
        String titleCode = str(u, "titleCode");
        boolean employee = u.get("employee").getAsBoolean();
        return obj("type", "userWsDTO", "uid", str(u, "uid"), "displayUid", str(u, "uid"),
                "name", str(u, "firstName") + " " + str(u, "lastName"), "firstName", str(u, "firstName"), "lastName", str(u, "lastName"),
                "titleCode", titleCode.isEmpty() ? null : titleCode,
                "title", titleCode.isEmpty() ? null : str(seed.getAsJsonObject("titles"), titleCode),
                "currency", seed.get("currency"), "language", seed.get("language"), "isEmployee", employee,
                "pointOfServiceName", employee ? str(u, "pointOfService") : null, "printer", employee ? str(u, "printer") : null);
    }

    /** Users without an "employee" value in the seed have no employee record at all. */
    private Reply employeeCall(String auth, String uid) {
        if (tokenUser(auth) == null) return DENIED;
        JsonObject u = users.get(uid.toLowerCase(Locale.ROOT));
        return u == null || !u.has("employee") ? error(400, "UnknownIdentifierError", "No result for the given query") : ok(userJson(u));
    }

    /** The user of a users/<uid> call, which only that user's own token may change; else the reply to send. */
    private Object ownUser(String auth, String uid) {
        String owner = tokenUser(auth);
        if (owner == null) return DENIED;
        if (!owner.equals(uid.toLowerCase(Locale.ROOT))) return error(403, "AccessDeniedError", "Access is denied");
        return users.get(owner);
    }

    private Reply changePassword(String auth, String uid, Map<String, String> form) {
        Object found = ownUser(auth, uid);
        if (found instanceof Reply r) return r;
        JsonObject u = (JsonObject) found;
        if (!str(u, "password").equals(form.get("old"))) return error(400, "PasswordMismatchError", "Old password is invalid");
        String newPassword = form.getOrDefault("new", "");
        if (newPassword.isBlank()) return error(400, "ValidationError", "New password must not be empty");
        u.addProperty("password", newPassword);
        return new Reply(200, "");
    }

    private Reply changeDetails(String auth, String uid, Map<String, String> form) {
        Object found = ownUser(auth, uid);
        if (found instanceof Reply r) return r;
        JsonObject u = (JsonObject) found;
        String title = form.getOrDefault("titleCode", "");
        String titleCode = null;
        // The title may come as its code ("mr") or as the name the employee call serves ("Mr.").
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("titles").entrySet()) {
            if (t.getKey().equalsIgnoreCase(title) || t.getValue().getAsString().equalsIgnoreCase(title)) titleCode = t.getKey();
        }
        if (!title.isEmpty() && titleCode == null) return error(400, "ValidationError", "Unknown title: " + title);
        for (String field : new String[]{"firstName", "lastName"}) {
            if (form.containsKey(field) && form.get(field).isBlank()) return error(400, "ValidationError", field + " must not be empty");
        }
        if (titleCode != null) u.addProperty("titleCode", titleCode);
        if (form.containsKey("firstName")) u.addProperty("firstName", form.get("firstName").trim());
        if (form.containsKey("lastName")) u.addProperty("lastName", form.get("lastName").trim());
        return new Reply(200, "");
    }

    // ---- catalog and products ----

    private Set<String> scope(JsonObject cat) {
        Set<String> ids = new HashSet<>();
        ids.add(str(cat, "id"));
        if (cat.has("sub")) for (JsonElement c : cat.getAsJsonArray("sub")) ids.addAll(scope(c.getAsJsonObject()));
        categoryScope.put(str(cat, "id"), ids);
        return ids;
    }

    private static JsonArray categoriesJson(JsonArray cats) {
        JsonArray list = new JsonArray();
        for (JsonElement e : cats) {
            JsonObject c = e.getAsJsonObject();
            list.add(obj("id", str(c, "id"), "name", str(c, "name"), "url", "/c/" + str(c, "id"),
                    "subcategories", categoriesJson(c.has("sub") ? c.getAsJsonArray("sub") : new JsonArray())));
        }
        return list;
    }

    private JsonObject catalogs() {
        JsonObject c = seed.getAsJsonObject("catalog");
        String id = str(c, "id"), version = str(c, "version");
        return obj("catalogs", arr(obj("id", id, "name", str(c, "name"), "url", "/" + id, "catalogVersions",
                arr(obj("id", version, "url", "/" + id + "/" + version, "categories", categoriesJson(seed.getAsJsonArray("categories")))))));
    }

    private void addProduct(JsonObject p) {
        String code = str(p, "code");
        if (!p.has("ean")) {
            String ean = "380000" + code;
            int sum = 0;
            for (int i = 0; i < 12; i++) sum += (ean.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            p.addProperty("ean", ean + (10 - sum % 10) % 10);
        }
        if (!p.has("reviews")) p.add("reviews", new JsonArray());
        for (JsonElement r : p.getAsJsonArray("reviews")) r.getAsJsonObject().addProperty("id", String.valueOf(nextReviewId++));
        products.put(code, p);
    }

    private JsonObject price(double value) {
        JsonObject currency = seed.getAsJsonObject("currency");
        return obj("currencyIso", str(currency, "isocode"), "value", value,
                "formattedValue", String.format(Locale.ROOT, "%.2f %s", value, str(currency, "symbol")), "priceType", "BUY");
    }

    private static String stockStatus(int level) {
        return level == 0 ? "outOfStock" : level < 10 ? "lowStock" : "inStock";
    }

    private static JsonObject stockJson(JsonObject p) {
        int level = 0;
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("stock").entrySet()) level += e.getValue().getAsInt();
        return obj("stockLevelStatus", stockStatus(level), "stockLevel", level);
    }

    private static JsonObject image(String code, String format, String type, int index) {
        return obj("altText", code, "format", format, "imageType", type, "url", "/medias/" + code + "-" + format
                + (index > 0 ? "-" + index : "") + ".png", "galleryIndex", type.equals("GALLERY") ? index : null);
    }

    /** A product's images: the primary picture and thumbnail, then its gallery. */
    private static JsonArray images(JsonObject p) {
        String code = str(p, "code");
        JsonArray images = arr(image(code, "product", "PRIMARY", 0), image(code, "thumbnail", "PRIMARY", 0));
        for (int i = 0; i < (p.has("gallery") ? p.get("gallery").getAsInt() : 1); i++) images.add(image(code, "zoom", "GALLERY", i));
        return images;
    }

    /** The search-result form of a product; full adds what products/<code>?fields=FULL serves. */
    private JsonObject productJson(JsonObject p, boolean full) {
        String code = str(p, "code");
        JsonArray images = images(p);
        JsonArray reviews = p.getAsJsonArray("reviews");
        double sum = 0;
        for (JsonElement r : reviews) sum += r.getAsJsonObject().get("rating").getAsDouble();
        JsonObject o = obj("code", code, "name", str(p, "name"), "url", "/p/" + code, "summary", str(p, "summary"),
                "price", price(p.get("price").getAsDouble()),
                "strikePrice", p.has("strikePrice") ? price(p.get("strikePrice").getAsDouble()) : null,
                "stock", stockJson(p), "images", images,
                "averageRating", reviews.size() > 0 ? round(sum / reviews.size(), 10) : null, "numberOfReviews", reviews.size());
        if (!full) return o;
        o.addProperty("description", str(p, "description"));
        o.add("reviews", reviews.deepCopy());
        o.addProperty("unit", p.has("unit") ? str(p, "unit") : "pcs");
        o.addProperty("sapEAN", str(p, "ean"));
        if (p.has("status")) o.addProperty("productStatus", str(p, "status"));
        o.add("categories", arr(obj("code", str(p, "category"), "url", "/c/" + str(p, "category"))));
        if (p.has("features")) o.add("classifications", classifications(p));
        if (p.has("family")) variants(p, o);
        return o;
    }

    private static JsonArray classifications(JsonObject p) {
        String classCode = str(p, "classification").toLowerCase(Locale.ROOT).replace(' ', '-');
        JsonArray features = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("features")) {
            JsonArray f = e.getAsJsonArray();
            String name = f.get(0).getAsString(), unit = f.size() > 2 ? f.get(2).getAsString() : null;
            features.add(obj("code", classCode + "." + name.toLowerCase(Locale.ROOT).replace(' ', '-'), "name", name,
                    "comparable", true, "range", false, "featureValues", arr(obj("value", f.get(1).getAsString())),
                    "featureUnit", unit == null ? null : obj("symbol", unit, "name", unit)));
        }
        return arr(obj("code", classCode, "name", str(p, "classification"), "features", features));
    }

    /** One variant of a family as option data: a colour (style) product, or a size product with its colour and size. */
    private JsonObject option(JsonObject p) {
        JsonArray qualifiers = arr(obj("qualifier", "style", "name", "Colour", "value", str(p, "colour")));
        if (p.has("size")) qualifiers.add(obj("qualifier", "size", "name", "Size", "value", str(p, "size")));
        return obj("code", str(p, "code"), "url", "/p/" + str(p, "code"), "priceData", price(p.get("price").getAsDouble()),
                "stock", stockJson(p), "variantOptionQualifiers", qualifiers);
    }

    /**
     * A colour product gets the colours of its family as baseOptions (itself selected) and its
     * sizes as variantOptions; a size product gets the colours and the sizes of its colour as two
     * baseOptions groups, itself selected in the second.
     */
    private void variants(JsonObject p, JsonObject o) {
        JsonArray colours = new JsonArray(), sizes = new JsonArray();
        JsonObject colourProduct = p;
        for (JsonObject v : products.values()) {
            if (!str(v, "family").equals(str(p, "family"))) continue;
            if (!v.has("size")) colours.add(option(v));
            else if (str(v, "colour").equals(str(p, "colour"))) sizes.add(option(v));
            if (!v.has("size") && str(v, "colour").equals(str(p, "colour"))) colourProduct = v;
        }
        JsonArray base = arr(obj("variantType", "StyleVariantProduct", "options", colours, "selected", option(colourProduct)));
        if (p.has("size")) base.add(obj("variantType", "SizeVariantProduct", "options", sizes, "selected", option(p)));
        else o.add("variantOptions", sizes);
        o.add("baseOptions", base);
    }

    private Reply product(String auth, String code) {
        if (tokenUser(auth) == null) return DENIED;
        JsonObject p = products.get(code);
        return p == null ? notFound(code) : ok(productJson(p, true));
    }

    private static Reply notFound(String code) {
        return error(400, "UnknownIdentifierError", "Product with code '" + code + "' not found!");
    }

    /** query = free text, optionally followed by ":sort:facet:value..." (only the category facet filters). */
    private Reply search(String auth, Map<String, String> q) {
        if (tokenUser(auth) == null) return DENIED;
        String[] parts = q.getOrDefault("query", "").split(":", -1);
        String text = parts[0].trim().toLowerCase(Locale.ROOT);
        Set<String> scope = null;
        for (int i = 2; i + 1 < parts.length; i += 2) {
            if (parts[i].equals("category")) scope = categoryScope.getOrDefault(parts[i + 1], Set.of());
        }
        int page, size;
        try {
            page = Integer.parseInt(q.getOrDefault("currentPage", "0"));
            size = Integer.parseInt(q.getOrDefault("pageSize", "20"));
        } catch (NumberFormatException e) {
            return error(400, "ValidationError", "currentPage and pageSize must be numbers");
        }
        if (page < 0 || size < 1) return error(400, "ValidationError", "currentPage must be >= 0 and pageSize >= 1");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : products.values()) {
            if (scope != null && !scope.contains(str(p, "category"))) continue;
            String haystack = (str(p, "name") + " " + str(p, "code") + " " + str(p, "ean")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String term : text.split("\\s+")) match &= haystack.contains(term);
            if (match) hits.add(p);
        }
        JsonArray list = new JsonArray();
        for (int i = page * size; i < Math.min(hits.size(), (page + 1) * size); i++) list.add(productJson(hits.get(i), false));
        return ok(obj("freeTextSearch", parts[0], "pagination", obj("currentPage", page, "pageSize", size,
                "totalPages", (hits.size() + size - 1) / size, "totalResults", hits.size(), "sort", "relevance"), "products", list));
    }

    // ---- reviews ----

    private Reply reviewsCall(String code) {
        JsonObject p = products.get(code);
        if (p == null) return notFound(code);
        return ok(obj("reviews", p.getAsJsonArray("reviews")));
    }

    private Reply addReview(String code, Map<String, String> form) {
        JsonObject p = products.get(code);
        if (p == null) return notFound(code);
        String headline = form.getOrDefault("headline", "").trim(), comment = form.getOrDefault("comment", "").trim();
        if (headline.isEmpty() || comment.isEmpty()) return error(400, "ValidationError", "headline and comment are required");
        double rating;
        try {
            rating = Double.parseDouble(form.getOrDefault("rating", ""));
        } catch (NumberFormatException e) {
            rating = -1;
        }
        if (!(rating >= 0 && rating <= 5)) return error(400, "ValidationError", "rating must be a number from 0 to 5");
        String alias = form.getOrDefault("alias", "").trim();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject r = obj("id", String.valueOf(nextReviewId++), "headline", headline, "comment", comment, "rating", rating,
                "alias", alias.isEmpty() ? null : alias, "date", df.format(new Date()),
                "principal", obj("uid", "anonymous", "name", "Anonymous"));
        p.getAsJsonArray("reviews").add(r);
        return new Reply(201, GSON.toJson(r));
    }

    // ---- store stock ----

    private Reply stock(String auth, String code, Map<String, String> q) {
        if (tokenUser(auth) == null) return DENIED;
        JsonObject p = products.get(code);
        if (p == null) return notFound(code);
        double lat, lng;
        try {
            lat = Double.parseDouble(q.get("latitude"));
            lng = Double.parseDouble(q.get("longitude"));
        } catch (NullPointerException | NumberFormatException e) {
            return error(400, "ValidationError", "latitude and longitude are required numbers");
        }
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("stock").entrySet()) {
            JsonObject s = stores.get(e.getKey());
            if (s != null && e.getValue().getAsInt() > 0) list.add(storeJson(s, e.getValue().getAsInt(), lat, lng));
        }
        list.sort(Comparator.comparingDouble(s -> s.get("distanceKm").getAsDouble()));
        return ok(obj("stores", list));
    }

    private static JsonObject storeJson(JsonObject s, int level, double lat, double lng) {
        double sLat = s.get("lat").getAsDouble(), sLng = s.get("lng").getAsDouble();
        double a = Math.pow(Math.sin(Math.toRadians(sLat - lat) / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(sLat)) * Math.pow(Math.sin(Math.toRadians(sLng - lng) / 2), 2);
        double km = 6371 * 2 * Math.asin(Math.sqrt(a));
        JsonObject address = obj("id", str(s, "name"), "country", obj("isocode", "BG", "name", "Bulgaria"));
        for (String f : new String[]{"line1", "line2", "postalCode", "town", "phone"}) if (s.has(f)) address.addProperty(f, str(s, f));
        JsonArray days = new JsonArray();
        for (String day : DAYS) {
            String[] hours = str(s, day.equals("Sun") ? "sunday" : "hours").split("-");
            days.add(obj("weekDay", day, "closed", false, "openingTime", time(hours[0]), "closingTime", time(hours[1])));
        }
        return obj("name", str(s, "name"), "displayName", str(s, "displayName"),
                "formattedDistance", String.format(Locale.ROOT, "%.1f km", km), "distanceKm", round(km, 1000), "address", address,
                "geoPoint", obj("latitude", sLat, "longitude", sLng),
                "stockInfo", obj("stockLevel", level, "stockLevelStatus", stockStatus(level), "stockLevelStatusText", level < 10 ? "Low stock" : "In stock"),
                "openingHours", obj("code", str(s, "name") + "-hours", "name", str(s, "displayName"), "weekDayOpeningList", days));
    }

    private static JsonObject time(String hhmm) {
        return obj("formattedHour", hhmm, "hour", Integer.parseInt(hhmm.substring(0, 2)), "minute", Integer.parseInt(hhmm.substring(3)));
    }

    // ---- label printing ----

    private Reply printLabel(String auth, String rawQuery, String body) {
        String owner = tokenUser(auth);
        if (owner == null) return DENIED;
        // A "/" after the last value is accepted too.
        if (rawQuery != null && rawQuery.endsWith("/")) rawQuery = rawQuery.substring(0, rawQuery.length() - 1);
        Map<String, String> q = params(rawQuery);
        String userId = q.getOrDefault("userId", ""), shop = q.getOrDefault("shopid", "");
        String labelType = q.getOrDefault("labelType", ""), printType = q.getOrDefault("printType", "");
        String format = q.getOrDefault("formatType", ""), date = q.getOrDefault("targetDate", "");
        JsonObject u = users.get(userId.toLowerCase(Locale.ROOT));
        if (u == null || !u.has("employee") || !u.get("employee").getAsBoolean()) return error(400, "UnknownIdentifierError", "No employee with id '" + userId + "'");
        if (!owner.equals(userId.toLowerCase(Locale.ROOT))) return error(403, "AccessDeniedError", "Access is denied");
        if (!stores.containsKey(shop)) return error(400, "UnknownIdentifierError", "No shop with id '" + shop + "'");
        JsonObject formats = seed.getAsJsonObject("labelFormats");
        if (!formats.has(labelType)) return error(400, "ValidationError", "Unknown label type '" + labelType + "'");
        if (!printType.isEmpty()) return error(400, "ValidationError", "Unknown print type '" + printType + "'");
        if (!formats.getAsJsonArray(labelType).contains(GSON.toJsonTree(format))) {
            return error(400, "ValidationError", "Format '" + format + "' is not valid for label type '" + labelType + "'");
        }
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
        df.setLenient(false);
        ParsePosition end = new ParsePosition(0);
        if (df.parse(date, end) == null || end.getIndex() != date.length()) {
            return error(400, "ValidationError", "targetDate '" + date + "' is not dd/MM/yyyy");
        }
        if (q.containsKey("printerId") && !q.get("printerId").equals(str(u, "printer"))) {
            return error(400, "UnknownIdentifierError", "No printer with id '" + q.get("printerId") + "' for this employee");
        }
        JsonArray items;
        try {
            items = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("products");
        } catch (RuntimeException e) {
            items = null;
        }
        if (items == null || items.size() == 0) return error(400, "ValidationError", "The body must be {\"products\":[{\"productCode\":..,\"quantity\":..}]} with at least one product");
        StringBuilder line = new StringBuilder();
        for (JsonElement e : items) {
            String code = "";
            double quantity;
            try {
                code = e.getAsJsonObject().get("productCode").getAsString();
                quantity = e.getAsJsonObject().get("quantity").getAsDouble();
            } catch (RuntimeException bad) {
                quantity = 0;
            }
            if (!products.containsKey(code)) return notFound(code);
            if (!(quantity > 0)) return error(400, "ValidationError", "Quantity of product '" + code + "' must be above 0");
            line.append(' ').append(code).append('x').append(quantity);
        }
        JsonObject job = new JsonObject();
        q.forEach(job::addProperty);
        job.add("products", items.deepCopy());
        printJobs.add(job);
        System.out.println("print-label job " + printJobs.size() + ": " + labelType + (format.isEmpty() ? "" : "/" + format)
                + " for " + userId + " at " + shop + " printer " + q.getOrDefault("printerId", "-") + " date " + date + ":" + line);
        return ok(obj("jobId", String.valueOf(printJobs.size()), "products", items.size()));
    }

    // ---- small helpers ----

    /** A JSON object from key, value pairs; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(GSON.toJsonTree(item));
        return a;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static double round(double value, int scale) {
        return Math.round(value * scale) / (double) scale;
    }
}
