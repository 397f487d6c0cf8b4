// Stand-in for the app's backend data and logic (the real server can't be had): an in-memory store seeded from seed.json, each reply computed from the request.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The API of config/Url.java on one store. The user of a request is the one its "token" header
 * names; an unknown token gets status 403, no token is an anonymous caller.
 */
public class Store {
    public static final int OK = 1;
    public static final int NOT_FOUND = 1004;
    public static final int REPEAT = 1012;
    public static final int BAD_DATA = 1003;

    /** the collections of seed.json, changed by the calls */
    public final JSONObject data;

    /** the other parts of the API, by area of the app */
    private final Area[] areas;

    Store(JSONObject data) {
        this.data = data;
        // group buys and gifts answer the payments of their own types before the orders' area
        areas = new Area[]{new AccountArea(this), new ClinicArea(this), new GroupArea(this), new PointsArea(this),
                new OrderArea(this), new KnowledgeArea(this), new FamilyArea(this)};
    }

    static Store seeded() throws IOException, JSONException {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new Store(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
    }

    public synchronized JSONObject userConfig() throws JSONException {
        return new JSONObject().put("homePageBanner", data.getJSONArray("banners"));
    }

    /** one POST of the JSON API */
    public synchronized JSONObject api(String path, JSONObject params, String token) throws JSONException {
        JSONObject user = null;
        if (token != null && !token.isEmpty()) {
            user = find("users", "token", token);
            if (user == null) {
                return status(403);
            }
        }
        switch (path) {
            case "/user/showHomePage":
                return showHomePage(user);
            case "/user/showTeethPage":
                return showTeethPage(params);
            case "/user/showOrderList":
                return showOrderList(params, user);
            case "/user/checkIn":
                return user == null ? status(403) : checkIn(user);
            case "/user/inquireIntegral":
                return user == null ? status(403) : status(OK).put("data", new JSONObject().put("integral", user.getInt("integral")));
            case "/user/addHeadImg":
                if (user == null) {
                    return status(403);
                }
                user.put("filename", params.getString("filename"));
                return status(OK).put("filename", user.getString("filename"));
            case "/user/addFirstIntegral":
                if (user == null) {
                    return status(403);
                }
                if (user.optBoolean("shareRewarded")) {
                    return status(REPEAT);
                }
                user.put("shareRewarded", true);
                user.put("integral", user.getInt("integral") + Integer.parseInt(params.getString("integral")));
                logIntegral(user, "首次分享", Integer.parseInt(params.getString("integral")));
                return status(OK);
            default:
                for (Area area : areas) {
                    JSONObject reply = area.api(path, params, user);
                    if (reply != null) {
                        return reply;
                    }
                }
                return status(NOT_FOUND);
        }
    }

    private JSONObject showHomePage(JSONObject user) throws JSONException {
        JSONObject reply = status(OK);
        reply.put("senseData", data.getJSONArray("senses"));
        reply.put("entryData", data.getJSONArray("entries"));
        if (user != null) {
            JSONObject userData = new JSONObject(user, new String[]{"sex", "birthday", "name", "filename", "uid",
                    "parent_uid", "tel", "password", "level", "integral", "alldays", "lastCheckinTime"});
            JSONArray coupons = new JSONArray();
            JSONArray all = data.getJSONArray("coupons");
            for (int i = 0; i < all.length(); i++) {
                JSONObject coupon = all.getJSONObject(i);
                if (coupon.getInt("uid") == user.getInt("uid")) {
                    coupons.put(coupon);
                    // shown once: the next homepage says it is known
                    if (coupon.getInt("is_know") == 0) {
                        coupons.put(coupons.length() - 1, new JSONObject(coupon.toString()));
                        coupon.put("is_know", 1);
                    }
                }
            }
            userData.put("couponData", coupons);
            reply.put("userData", userData);
            JSONArray questions = new JSONArray();
            JSONArray allQuestions = data.getJSONArray("questions");
            for (int i = 0; i < allQuestions.length(); i++) {
                JSONObject question = allQuestions.getJSONObject(i);
                if (question.getInt("uid") == user.getInt("uid") && question.optInt("newReply") == 1) {
                    questions.put(new JSONObject().put("qid", String.valueOf(question.getInt("qid"))));
                }
            }
            reply.put("questionData", questions);
        }
        return reply;
    }

    private JSONObject showTeethPage(JSONObject params) throws JSONException {
        JSONArray groupons = new JSONArray();
        JSONArray services = data.getJSONArray("services");
        double lat = Double.parseDouble(params.optString("lat", "0"));
        double lng = Double.parseDouble(params.optString("lng", "0"));
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (service.optInt("groupon") == 1) {
                JSONObject clinic = find("clinics", "hid", service.getInt("hid"));
                JSONObject item = new JSONObject(service, new String[]{"sid", "hid", "title", "price", "originalPrice",
                        "endTime", "isCoupon", "appointNum", "maxNum", "completedNum", "filename"});
                item.put("name", clinic.getString("name"));
                item.put("juli", distance(lat, lng, clinic));
                groupons.put(item);
            }
        }
        if (groupons.length() == 0) {
            return status(NOT_FOUND);
        }
        JSONArray groups = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (service.optInt("group") == 1) {
                groups.put(new JSONObject(service, new String[]{"sid", "title", "price", "filename"}));
            }
        }
        return status(OK).put("pageData", data.getJSONObject("teethPage")).put("grouponData", page(groupons, params))
                .put("groupData", groups);
    }

    private JSONObject showOrderList(JSONObject params, JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        if (user != null) {
            JSONArray orders = data.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (order.getInt("uid") == user.getInt("uid") && (!params.has("status")
                        || "100".equals(params.getString("status")) || params.getString("status").equals(String.valueOf(order.getInt("status"))))) {
                    list.put(new JSONObject(order, new String[]{"status", "hName", "sName", "hid", "sid", "name", "filename"})
                            .put("id", order.getInt("oid")));
                }
            }
        }
        return status(OK).put("data", page(list, params));
    }

    private JSONObject checkIn(JSONObject user) throws JSONException {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String last = user.optString("lastCheckinTime", "");
        if (!last.isEmpty() && localDate(last).equals(today)) {
            return status(REPEAT);
        }
        int gained = 10;
        user.put("alldays", user.getInt("alldays") + 1);
        user.put("integral", user.getInt("integral") + gained);
        user.put("lastCheckinTime", utcNow());
        logIntegral(user, "每日签到", gained);
        return status(OK).put("data", new JSONObject().put("alldays", user.getInt("alldays"))
                .put("lastCheckinTime", user.getString("lastCheckinTime")).put("integral", gained));
    }

    // ---- helpers ----

    /** one line of the user's points history (/user/showIntegralList) */
    void logIntegral(JSONObject user, String reason, int integral) throws JSONException {
        data.getJSONArray("integralLogs").put(new JSONObject().put("uid", user.getInt("uid")).put("changeReason", reason)
                .put("integral", integral).put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }

    static JSONObject status(int code) throws JSONException {
        return new JSONObject().put("status", code);
    }

    /** the first object of a collection whose key has the value */
    public synchronized JSONObject find(String collection, String key, Object value) throws JSONException {
        JSONArray array = data.getJSONArray(collection);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            if (String.valueOf(object.opt(key)).equals(String.valueOf(value))) {
                return object;
            }
        }
        return null;
    }

    /** the id after the largest of a collection */
    public synchronized int nextId(String collection, String key) throws JSONException {
        int max = 0;
        JSONArray all = data.getJSONArray(collection);
        for (int i = 0; i < all.length(); i++) {
            max = Math.max(max, all.getJSONObject(i).optInt(key));
        }
        return max + 1;
    }

    /** the page the request asks for ("page" counts from 0, "limit" items a page); all without them */
    static JSONArray page(JSONArray list, JSONObject params) throws JSONException {
        if (!params.has("limit")) {
            return list;
        }
        int limit = Integer.parseInt(params.getString("limit"));
        int from = Integer.parseInt(params.optString("page", "0")) * limit;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(list.length(), from + limit); i++) {
            page.put(list.get(i));
        }
        return page;
    }

    /** km between the point sent and a clinic; far off when the app sent no location */
    static double distance(double lat, double lng, JSONObject clinic) throws JSONException {
        if (lat == 0 && lng == 0) {
            return 1000;
        }
        double dLat = Math.toRadians(clinic.getDouble("lat") - lat);
        double dLng = Math.toRadians(clinic.getDouble("lng") - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(clinic.getDouble("lat"))) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 100) / 100.0;
    }

    public static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static String localDate(String utc) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat("yyyy-MM-dd").format(format.parse(utc));
        } catch (java.text.ParseException e) {
            return "";
        }
    }

    /** a small solid PNG for the image hosts */
    static byte[] placeholderPng() throws IOException {
        int size = 8;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(0x5b);
                raw.write(0x9b);
                raw.write(0xd5);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[1024];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        byte[] idat = new byte[length];
        System.arraycopy(buffer, 0, idat, 0, length);
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(new byte[]{(byte) (body.length >>> 24), (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length});
        png.write(typeBytes);
        png.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        long value = crc.getValue();
        png.write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }
}
