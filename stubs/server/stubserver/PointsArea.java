// Part of the stand-in for the app's backend (the real server can't be had): the API of points shop, exchanges, gift package, coupons and ad pages.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Goods and gifts live in "shops" (a gift has "gift":1 and a price in "money"); an exchange of
 * either is one item of "exchanges" (a gift order stays at exchange_status -1 until paid); every
 * change of a user's points is one item of "integralLogs"; the gift payments are "charges" of
 * type 2; coupon codes to bind are "couponCodes".
 */
class PointsArea implements Area {
    /** a gift order not paid yet */
    private static final int UNPAID = -1;

    private final Store store;

    PointsArea(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException {
        switch (path) {
            case "/user/showShopList":
                return showShopList(params);
            case "/user/showShopInfo":
                return showShopInfo(params, user);
            case "/charge":
                return "2".equals(params.optString("type")) ? charge(params, user) : null;
            case "/verify":
                return verify(params);
            case "/hospital/reservation/getPay":
                return getPay(params);
        }
        if (!path.matches("/user/(exchangeCommodity|showExchangeList|showExchangeInfo|showIntegralList|showCouponList|exchangeCoupon)"
                + "|/integral/urlEncrypt|/shop/exchangeLimitCommodity")) {
            return null;
        }
        if (user == null) {
            return Store.status(403);
        }
        switch (path) {
            case "/user/exchangeCommodity":
                return exchangeCommodity(params, user);
            case "/user/showExchangeList":
                return showExchangeList(user);
            case "/user/showExchangeInfo":
                return showExchangeInfo(params, user);
            case "/user/showIntegralList":
                return showIntegralList(user);
            case "/integral/urlEncrypt":
                return urlEncrypt(params, user);
            case "/shop/exchangeLimitCommodity":
                return exchangeLimitCommodity(params, user);
            case "/user/showCouponList":
                return showCouponList(user);
            default:
                return exchangeCoupon(params, user);
        }
    }

    // ---- shop ----

    private JSONObject showShopList(JSONObject params) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray shops = store.data.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject shop = shops.getJSONObject(i);
            if (shop.optInt("gift") == 0) {
                list.put(new JSONObject(shop, new String[]{"shop_id", "shop_type", "integral", "filename", "name"}));
            }
        }
        JSONArray page = Store.page(list, params);
        return page.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", page);
    }

    private JSONObject showShopInfo(JSONObject params, JSONObject user) throws JSONException {
        JSONObject shop = store.find("shops", "shop_id", params.optString("shopId"));
        if (shop == null) {
            return Store.status(Store.NOT_FOUND);
        }
        JSONObject receiver = user == null ? null : user.optJSONObject("receiver");
        JSONObject data = new JSONObject(shop, new String[]{"filename", "name", "content", "shop_type", "integral", "exchangeNum", "maxNum", "money"});
        data.put("uName", receiver == null ? "" : receiver.getString("uName"));
        data.put("tel", receiver == null ? "" : receiver.getString("tel"));
        data.put("address", receiver == null ? "" : receiver.getString("address"));
        JSONObject reply = Store.status(Store.OK).put("data", data);
        if (shop.optInt("gift") == 1) {
            // the user's order of this gift: paid ones count, the last one is handed back
            int count = 0;
            JSONObject order = null;
            for (JSONObject exchange : exchanges(user)) {
                if (exchange.getInt("shop_id") == shop.getInt("shop_id")) {
                    order = exchange;
                    count += exchange.getInt("exchange_status") == UNPAID ? 0 : 1;
                }
            }
            data.put("count", count);
            if (order != null) {
                reply.put("exchange_id", order.getInt("exchange_id"));
            }
        }
        return reply;
    }

    private JSONObject exchangeCommodity(JSONObject params, JSONObject user) throws JSONException {
        JSONObject shop = store.find("shops", "shop_id", params.optString("shopId"));
        if (shop == null || shop.optInt("gift") == 1) {
            return Store.status(Store.NOT_FOUND);
        }
        if (shop.getInt("exchangeNum") >= shop.getInt("maxNum")) {
            return Store.status(1022);
        }
        JSONObject receiver = user.optJSONObject("receiver");
        if (shop.getInt("shop_type") == 1 && receiver == null) {
            return Store.status(Store.BAD_DATA);
        }
        int price = shop.getInt("integral");
        if (user.getInt("integral") < price) {
            return Store.status(0);
        }
        user.put("integral", user.getInt("integral") - price);
        shop.put("exchangeNum", shop.getInt("exchangeNum") + 1);
        JSONObject exchange = newExchange(shop, user, receiver);
        exchange.put("exchange_integral", price).put("exchange_status", 0);
        store.logIntegral(user, "兑换" + shop.getString("name"), -price);
        JSONObject reply = Store.status(Store.OK).put("exchangeId", exchange.getInt("exchange_id"));
        if (shop.getInt("shop_type") == 0) {
            reply.put("couponInfo", newCoupon(shop.getJSONObject("coupon"), user));
        }
        return reply;
    }

    private JSONObject showExchangeList(JSONObject user) throws JSONException {
        // the points exchanges; gift orders are paid in money and shown by the gift page
        JSONArray list = new JSONArray();
        for (JSONObject exchange : exchanges(user)) {
            if (!exchange.has("money")) {
                list.put(new JSONObject(exchange, new String[]{"exchange_id", "exchange_integral", "exchange_status", "filename", "name", "shop_type"}));
            }
        }
        return list.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", list);
    }

    private JSONObject showExchangeInfo(JSONObject params, JSONObject user) throws JSONException {
        JSONObject exchange = store.find("exchanges", "exchange_id", params.optString("exchangeId"));
        if (exchange == null || exchange.getInt("uid") != user.getInt("uid")) {
            return Store.status(Store.NOT_FOUND);
        }
        return Store.status(Store.OK).put("data", new JSONObject(exchange, new String[]{"shop_id", "name", "exchange_integral", "money",
                "createTime", "exchange_status", "exchange_name", "exchange_tel", "exchange_address", "logistics", "wayBill"}));
    }

    private JSONObject showIntegralList(JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray logs = store.data.getJSONArray("integralLogs");
        // newest first
        for (int i = logs.length() - 1; i >= 0; i--) {
            JSONObject entry = logs.getJSONObject(i);
            if (entry.getInt("uid") == user.getInt("uid")) {
                list.put(new JSONObject(entry, new String[]{"changeReason", "integral", "createTime"}));
            }
        }
        return list.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", list);
    }

    private JSONObject urlEncrypt(JSONObject params, JSONObject user) throws JSONException {
        if (!String.valueOf(user.getInt("uid")).equals(params.optString("uid"))) {
            return Store.status(Store.BAD_DATA);
        }
        String sign = Integer.toHexString((user.getString("token") + ":" + user.getInt("integral")).hashCode());
        return Store.status(Store.OK).put("jdUrl", "http://jd.dental.example/bean/exchange?uid=" + user.getInt("uid") + "&sign=" + sign);
    }

    // ---- gift package and its payment ----

    private JSONObject exchangeLimitCommodity(JSONObject params, JSONObject user) throws JSONException {
        JSONObject gift = store.find("shops", "shop_id", params.optString("shopId"));
        if (gift == null || gift.optInt("gift") == 0) {
            return Store.status(Store.NOT_FOUND);
        }
        for (JSONObject exchange : exchanges(user)) {
            if (exchange.getInt("shop_id") == gift.getInt("shop_id") && exchange.getInt("exchange_status") != UNPAID) {
                return Store.status(Store.REPEAT);
            }
        }
        JSONObject receiver = null;
        if (gift.getInt("shop_type") == 1) {
            if (params.optString("name").isEmpty() || params.optString("tel").isEmpty() || params.optString("address").isEmpty()) {
                return Store.status(Store.BAD_DATA);
            }
            receiver = new JSONObject().put("uName", params.getString("name")).put("tel", params.getString("tel"))
                    .put("address", params.getString("address"));
        }
        JSONObject exchange = newExchange(gift, user, receiver);
        exchange.put("money", gift.getDouble("money")).put("exchange_status", UNPAID);
        return Store.status(Store.OK).put("exchangeId", exchange.getInt("exchange_id"));
    }

    private JSONObject charge(JSONObject params, JSONObject user) throws JSONException {
        if (user == null) {
            return Store.status(403);
        }
        JSONObject exchange = store.find("exchanges", "exchange_id", params.optString("exchangeId"));
        if (exchange == null || exchange.getInt("uid") != user.getInt("uid") || exchange.getInt("exchange_status") != UNPAID
                || Double.parseDouble(params.optString("amount", "0")) != exchange.getDouble("money")) {
            return Store.status(Store.BAD_DATA);
        }
        JSONArray charges = store.data.getJSONArray("charges");
        String id = "ch_gift_" + (charges.length() + 1);
        charges.put(new JSONObject().put("id", id).put("type", 2).put("orderNo", params.getString("orderNo"))
                .put("amount", exchange.getDouble("money")).put("uid", user.getInt("uid")).put("paid", false));
        return Store.status(Store.OK).put("data", new JSONObject().put("id", id).put("object", "charge")
                .put("channel", params.optString("channel")).put("order_no", params.getString("orderNo"))
                .put("amount", Math.round(exchange.getDouble("money") * 100)));
    }

    /** the app verifies only after Ping++ told it "success": the charge is taken as paid */
    private JSONObject verify(JSONObject params) throws JSONException {
        JSONObject charge = store.find("charges", "id", params.optString("chargeId"));
        if (charge == null || charge.getInt("type") != 2) {
            return null;
        }
        charge.put("paid", true);
        return Store.status(Store.OK);
    }

    private JSONObject getPay(JSONObject params) throws JSONException {
        JSONObject charge = store.find("charges", "id", params.optString("payExtraInfo"));
        if (charge == null || charge.getInt("type") != 2) {
            return null;
        }
        JSONObject exchange = store.find("exchanges", "exchange_id", params.optString("orderId"));
        if (!charge.getBoolean("paid") || exchange == null || !charge.getString("orderNo").equals(params.optString("orderId"))) {
            return Store.status(Store.BAD_DATA);
        }
        if (exchange.getInt("exchange_status") == UNPAID) {
            exchange.put("exchange_status", 0).put("createTime", now());
            JSONObject gift = store.find("shops", "shop_id", exchange.getInt("shop_id"));
            if (gift.has("coupon")) {
                newCoupon(gift.getJSONObject("coupon"), store.find("users", "uid", charge.getInt("uid")));
            }
        }
        return Store.status(Store.OK);
    }

    // ---- coupons ----

    private JSONObject showCouponList(JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray coupons = store.data.getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            if (coupon.getInt("uid") == user.getInt("uid")) {
                list.put(new JSONObject(coupon, new String[]{"coupon_code_id", "enough_money", "face_value", "coupon_category", "corres_clinic",
                        "valid_days", "is_used", "service_category", "coupon_type", "name", "hosName", "add_time"}));
            }
        }
        return list.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", list);
    }

    private JSONObject exchangeCoupon(JSONObject params, JSONObject user) throws JSONException {
        JSONObject code = store.find("couponCodes", "secret", params.optString("secret"));
        if (code == null) {
            return Store.status(Store.NOT_FOUND);
        }
        if (code.getInt("bound_uid") != 0) {
            return Store.status(Store.REPEAT);
        }
        code.put("bound_uid", user.getInt("uid"));
        JSONObject coupon = newCoupon(code.getJSONObject("coupon"), user);
        return Store.status(Store.OK).put("data", new JSONObject().put("name", coupon.getString("name")));
    }

    // ---- helpers ----

    /** the user's exchanges, oldest first; none for an anonymous caller */
    private JSONObject[] exchanges(JSONObject user) throws JSONException {
        JSONArray all = store.data.getJSONArray("exchanges");
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (int i = 0; user != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("uid") == user.getInt("uid")) {
                mine.add(all.getJSONObject(i));
            }
        }
        return mine.toArray(new JSONObject[mine.size()]);
    }

    private JSONObject newExchange(JSONObject shop, JSONObject user, JSONObject receiver) throws JSONException {
        JSONArray exchanges = store.data.getJSONArray("exchanges");
        int id = 1;
        for (int i = 0; i < exchanges.length(); i++) {
            id = Math.max(id, exchanges.getJSONObject(i).getInt("exchange_id") + 1);
        }
        JSONObject exchange = new JSONObject(shop, new String[]{"shop_id", "name", "filename", "shop_type"});
        exchange.put("exchange_id", id).put("uid", user.getInt("uid")).put("createTime", now())
                .put("exchange_name", receiver == null ? "" : receiver.getString("uName"))
                .put("exchange_tel", receiver == null ? "" : receiver.getString("tel"))
                .put("exchange_address", receiver == null ? "" : receiver.getString("address"))
                .put("logistics", "").put("wayBill", "");
        exchanges.put(exchange);
        return exchange;
    }

    /** a coupon of the template given to the user, valid from today */
    private JSONObject newCoupon(JSONObject template, JSONObject user) throws JSONException {
        JSONArray coupons = store.data.getJSONArray("coupons");
        int id = 1;
        for (int i = 0; i < coupons.length(); i++) {
            id = Math.max(id, coupons.getJSONObject(i).getInt("coupon_code_id") + 1);
        }
        JSONObject coupon = new JSONObject(template.toString());
        coupon.put("coupon_code_id", id).put("uid", user.getInt("uid")).put("is_used", 0).put("is_know", 1).put("add_time", now());
        coupons.put(coupon);
        return coupon;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
