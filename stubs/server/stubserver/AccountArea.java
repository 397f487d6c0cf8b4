// Part of the stand-in for the app's backend (the real server can't be had): the API of accounts, profile and settings.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.TimeZone;

/**
 * Verification codes (no SMS gateway) are kept in data "codes" by phone and printed; a code is
 * used up by the sign-up, sign-in or reset that takes it. Passwords are kept as the app sends them.
 */
class AccountArea implements Area {
    static final int USER_EXISTS = 3001;
    static final int USER_UNKNOWN = 3003;
    static final int CODE_WRONG = 3004;

    private final Store store;
    private final Random random = new Random();

    AccountArea(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException {
        switch (path) {
            case "/user/getCode":
                return getCode(params.getString("tel"));
            case "/user/signUp":
                return signUp(params);
            case "/user/signIn":
                return signIn(params);
            case "/user/resetPassword":
                return resetPassword(params, user);
            case "/rongcloudToken":
                // the chat service's token of the session's user; this reply has "code", not "status"
                return user == null ? new JSONObject().put("code", 401) : new JSONObject().put("code", 200).put("token", user.getString("rongToken"));
        }
        if (user == null && path.matches("/user/(prefectData|setJpushid|saveJpushid|updReceiverInfo|addFeedback)")) {
            return Store.status(403);
        }
        switch (path) {
            case "/user/prefectData":
                return prefectData(params, user);
            case "/user/setJpushid":
            case "/user/saveJpushid":
                user.put("jpushId", params.getString("jpushId"));
                return Store.status(Store.OK);
            case "/user/updReceiverInfo":
                user.put("receiver", new JSONObject().put("uName", params.getString("name"))
                        .put("tel", params.getString("tel")).put("address", params.getString("address")));
                return Store.status(Store.OK);
            case "/user/addFeedback":
                if (params.optString("content").trim().isEmpty()) {
                    return Store.status(Store.BAD_DATA);
                }
                feedbacks().put(new JSONObject().put("uid", user.getInt("uid"))
                        .put("content", params.getString("content")).put("add_time", Store.utcNow()));
                return Store.status(Store.OK);
            default:
                return null;
        }
    }

    private JSONObject getCode(String tel) throws JSONException {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes().put(tel, code);
        System.out.println("verification code for " + tel + ": " + code);
        return Store.status(Store.OK);
    }

    /** true when the code is the one last sent to the phone; it is then used up */
    private boolean takeCode(String tel, String code) throws JSONException {
        if (code == null || !code.equals(codes().optString(tel, null))) {
            return false;
        }
        codes().remove(tel);
        return true;
    }

    private JSONObject signUp(JSONObject params) throws JSONException {
        String tel = params.getString("tel");
        if (store.find("users", "tel", tel) != null) {
            return Store.status(USER_EXISTS);
        }
        if (!takeCode(tel, params.optString("code"))) {
            return Store.status(CODE_WRONG);
        }
        JSONArray users = store.data.getJSONArray("users");
        int uid = users.getJSONObject(users.length() - 1).getInt("uid") + 1;
        users.put(new JSONObject().put("uid", uid).put("parent_uid", 0).put("tel", tel)
                .put("password", params.getString("password")).put("token", "token-" + tel)
                .put("rongToken", "rong-" + uid).put("name", "").put("sex", 0).put("birthday", "")
                .put("filename", "").put("level", 1).put("integral", 0).put("alldays", 0)
                .put("lastCheckinTime", "").put("jpushId", params.optString("jpushId")));
        return Store.status(Store.OK);
    }

    /** way "1": by the code sent to the phone; way "0": by password */
    private JSONObject signIn(JSONObject params) throws JSONException {
        JSONObject user = store.find("users", "tel", params.getString("tel"));
        if (user == null) {
            return Store.status(USER_UNKNOWN);
        }
        if ("1".equals(params.getString("way"))) {
            if (!takeCode(user.getString("tel"), params.optString("code"))) {
                return Store.status(CODE_WRONG);
            }
        } else if (!user.getString("password").equals(params.optString("password"))) {
            return Store.status(Store.NOT_FOUND);
        }
        user.put("jpushId", params.optString("jpushId"));
        JSONObject data = new JSONObject(user, new String[]{"tel", "password", "sex", "birthday", "name", "level",
                "filename", "integral", "alldays", "uid", "parent_uid", "lastCheckinTime"});
        data.put("tokenId", user.getString("token"));
        JSONArray coupons = new JSONArray();
        JSONArray all = store.data.getJSONArray("coupons");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("uid") == user.getInt("uid")) {
                coupons.put(all.getJSONObject(i));
            }
        }
        return Store.status(Store.OK).put("data", data.put("couponData", coupons));
    }

    /** by the code sent to the phone, or without one by the logged-in owner of the phone */
    private JSONObject resetPassword(JSONObject params, JSONObject session) throws JSONException {
        String tel = params.getString("tel");
        JSONObject user = store.find("users", "tel", tel);
        if (user == null) {
            return Store.status(USER_UNKNOWN);
        }
        if (params.has("code") ? !takeCode(tel, params.getString("code")) : session != user) {
            return Store.status(CODE_WRONG);
        }
        user.put("password", params.getString("password"));
        return Store.status(Store.OK);
    }

    /** the birthday comes as the picker writes it ("yyyy-M-d") and is kept as sign-in sends it: UTC of local midnight */
    private JSONObject prefectData(JSONObject params, JSONObject user) throws JSONException {
        String sex = params.getString("sex");
        if (!sex.equals("1") && !sex.equals("2")) {
            return Store.status(Store.BAD_DATA);
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            user.put("birthday", utc.format(new SimpleDateFormat("yyyy-M-d").parse(params.getString("birthday"))));
        } catch (ParseException e) {
            return Store.status(Store.BAD_DATA);
        }
        user.put("name", params.getString("name"));
        user.put("sex", Integer.parseInt(sex));
        return Store.status(Store.OK);
    }

    private JSONObject codes() throws JSONException {
        if (!store.data.has("codes")) {
            store.data.put("codes", new JSONObject());
        }
        return store.data.getJSONObject("codes");
    }

    private JSONArray feedbacks() throws JSONException {
        if (!store.data.has("feedbacks")) {
            store.data.put("feedbacks", new JSONArray());
        }
        return store.data.getJSONArray("feedbacks");
    }
}
