// Part of the stand-in for the app's backend (the real server can't be had): the API of services, reservations, orders, payment and comments.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

class OrderArea implements Area {
    private final Store store;

    OrderArea(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException {
        switch (path) {
            case "/user/showServiceList":
                return serviceList(params);
            case "/user/showServiceInfo":
                return serviceInfo(params);
            case "/user/showReservationTime":
                return reservationTime(params);
            case "/user/showCommentlist":
                return commentList(params);
            case "/user/showCommentPicList":
                return commentPicList(params);
            case "/user/showCommentInfo":
                JSONObject comment = store.find("comments", "cid", params.optString("cid"));
                if (comment == null) {
                    return Store.status(Store.NOT_FOUND);
                }
                return Store.status(Store.OK).put("data", commentJson(comment)).put("childData", replies(new JSONArray().put(comment)));
            default:
                break;
        }
        if (user == null) {
            return isMine(path) ? Store.status(403) : null;
        }
        switch (path) {
            case "/user/serviceReservation":
            case "/user/grouponReservation":
                return reserve(path, params, user);
            case "/user/showOrderInfo":
                return orderInfo(params, user);
            case "/user/cancelOrder":
                JSONObject order = userOrder(params.optString("orderId"), user);
                if (order == null || order.getInt("status") < -1 || order.getInt("status") > 1) {
                    return Store.status(Store.BAD_DATA);
                }
                order.put("status", 15);
                // 已付的钱退款中
                JSONArray payInfo = order.getJSONArray("payInfo");
                for (int i = 0; i < payInfo.length(); i++) {
                    payInfo.getJSONObject(i).put("status", 3);
                }
                return Store.status(Store.OK);
            case "/charge":
                return charge(params, user);
            case "/verify":
                JSONObject charge = userCharge(params.optString("chargeId"), user);
                if (charge == null) {
                    return Store.status(Store.BAD_DATA);
                }
                charge.put("verified", true);
                return Store.status(Store.OK);
            case "/hospital/reservation/getPay":
                return getPay(params, user);
            case "/user/showReferralInfo":
                JSONArray orders = store.data.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject revisit = item(orders.getJSONObject(i).optJSONArray("recheck"), "id", params.optString("id"));
                    if (revisit != null && orders.getJSONObject(i).getInt("uid") == user.getInt("uid")) {
                        return Store.status(Store.OK).put("data", new JSONObject().put("isPay", revisit.getInt("isPay")));
                    }
                }
                return Store.status(Store.NOT_FOUND);
            case "/user/addComment":
                return addComment(params, user);
            default:
                return null;
        }
    }

    /** the paths of this area that need a user */
    private static boolean isMine(String path) {
        return path.matches("/user/(serviceReservation|grouponReservation|showOrderInfo|cancelOrder|showReferralInfo|addComment)"
                + "|/charge|/verify|/hospital/reservation/getPay");
    }

    // ---- services ----

    private JSONObject serviceList(JSONObject params) throws JSONException {
        String category = params.optString("category", "0");
        double lat = Double.parseDouble(params.optString("lat", "0"));
        double lng = Double.parseDouble(params.optString("lng", "0"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray services = store.data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            JSONObject clinic = store.find("clinics", "hid", service.getInt("hid"));
            if ((!"0".equals(category) && !category.equals(service.optString("category")))
                    || (params.has("areaId") && !params.getString("areaId").equals(clinic.optString("areaId")))
                    || (params.has("streetId") && !params.getString("streetId").equals(clinic.optString("streetId")))) {
                continue;
            }
            JSONArray comments = topComments("sid", service.getInt("sid"));
            int stars = 0;
            for (int c = 0; c < comments.length(); c++) {
                stars += comments.getJSONObject(c).getInt("star");
            }
            rows.add(new JSONObject(service, new String[]{"title", "price", "hid", "sid", "filename", "originalPrice"})
                    .put("address", clinic.getString("address")).put("name", clinic.getString("name"))
                    .put("juli", Store.distance(lat, lng, clinic)).put("comnum", comments.length())
                    .put("star", comments.length() == 0 ? 0 : Math.round((float) stars / comments.length())));
        }
        final String orderBy = params.optString("orderBy", "0");
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                switch (orderBy) {
                    case "1":
                        return Double.compare(a.optDouble("juli"), b.optDouble("juli"));
                    case "2":
                        return b.optInt("price") - a.optInt("price");
                    case "3":
                        return a.optInt("price") - b.optInt("price");
                    case "4":
                        return b.optInt("star") - a.optInt("star");
                    default:
                        return a.optInt("sid") - b.optInt("sid");
                }
            }
        });
        JSONArray page = Store.page(new JSONArray(rows), params);
        return page.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", page);
    }

    private JSONObject serviceInfo(JSONObject params) throws JSONException {
        JSONObject service = store.find("services", "sid", params.optString("sid"));
        if (service == null) {
            return Store.status(Store.NOT_FOUND);
        }
        JSONObject clinic = store.find("clinics", "hid", service.getInt("hid"));
        JSONObject data = new JSONObject(service, new String[]{"hid", "price", "originalPrice", "prepayment", "category", "isCoupon",
                "title", "beginTime", "endTime", "description", "bookingTips"});
        data.put("name", clinic.getString("name")).put("worktime", clinic.getString("worktime")).put("address", clinic.getString("address"))
                .put("tel", clinic.getString("tel")).put("latitude", clinic.getDouble("lat")).put("longitude", clinic.getDouble("lng"));
        int orderNum = 0;
        JSONArray orders = store.data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).optInt("sid") == service.getInt("sid")) {
                orderNum++;
            }
        }
        JSONArray comments = topComments("sid", service.getInt("sid"));
        JSONArray commentList = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            commentList.put(commentJson(comments.getJSONObject(i)));
        }
        return Store.status(Store.OK).put("data", data.put("orderNum", orderNum).put("commentNum", comments.length())
                .put("commentList", commentList).put("commentChildList", replies(comments)));
    }

    // ---- reservations and orders ----

    private JSONObject reservationTime(JSONObject params) throws JSONException {
        JSONObject clinic = store.find("clinics", "hid", params.optString("hid"));
        if (clinic == null) {
            return Store.status(Store.NOT_FOUND);
        }
        JSONArray booked = new JSONArray();
        JSONArray orders = store.data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (booking(order, clinic.getInt("hid"))) {
                booked.put(new JSONObject().put("reservationTime", order.getString("reservationTime")));
            }
        }
        return Store.status(Store.OK).put("data", new JSONObject()
                .put("hospitalData", new JSONObject().put("flow", clinic.getInt("flow")).put("worktime", clinic.getString("worktime")))
                .put("timeData", clinic.getJSONArray("rests")).put("orderData", booked));
    }

    /** an order that holds a slot of the clinic (not yet visited, not cancelled) */
    private static boolean booking(JSONObject order, int hid) throws JSONException {
        return order.optInt("hid") == hid && order.getInt("status") >= -1 && order.getInt("status") <= 1 && order.has("reservationTime");
    }

    private JSONObject reserve(String path, JSONObject params, JSONObject user) throws JSONException {
        JSONObject service = store.find("services", "sid", params.optString("sid"));
        JSONObject patient = store.find("patients", "treatment_id", params.optString("treatment_id"));
        if (service == null || patient == null || patient.getInt("uid") != user.getInt("uid")) {
            return Store.status(Store.BAD_DATA);
        }
        JSONObject clinic = store.find("clinics", "hid", service.getInt("hid"));
        String time = params.optString("reservationTime");
        int taken = 0;
        JSONArray orders = store.data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            // 同一服务还有未付预付款的订单
            if (order.getInt("uid") == user.getInt("uid") && order.optInt("sid") == service.getInt("sid") && order.getInt("status") == -1) {
                return Store.status(Store.REPEAT);
            }
            if (booking(order, clinic.getInt("hid")) && order.getString("reservationTime").equals(time)) {
                taken++;
            }
        }
        if (taken >= clinic.getInt("flow")) {
            return Store.status(1032);
        }
        // 单独购买等表单送来的价格为准
        JSONObject order = newOrder(user, service, patient, path.contains("groupon") ? 1 : 0, params.optInt("price", service.getInt("price")), time);
        if (params.has("couponId") && !useCoupon(order, params.getString("couponId"), user)) {
            return Store.status(Store.BAD_DATA);
        }
        orders.put(order);
        return Store.status(Store.OK).put("orderId", order.getInt("oid"));
    }

    /** a new order of the patient for the service at that price, its prepayment not yet paid */
    JSONObject newOrder(JSONObject user, JSONObject service, JSONObject patient, int type, int price, String time) throws JSONException {
        JSONObject clinic = store.find("clinics", "hid", service.getInt("hid"));
        return new JSONObject().put("oid", store.nextId("orders", "oid")).put("uid", user.getInt("uid")).put("status", -1)
                .put("sid", service.getInt("sid")).put("hid", clinic.getInt("hid")).put("hName", clinic.getString("name"))
                .put("sName", service.getString("title")).put("name", patient.getString("name")).put("treatment_id", patient.getInt("treatment_id"))
                .put("filename", clinic.getString("filename")).put("type", type)
                .put("price", price).put("realPrice", price).put("prepayment", service.getInt("prepayment"))
                .put("createTime", Store.utcNow()).put("reservationTime", time).put("payInfo", new JSONArray()).put("recheck", new JSONArray())
                .put("commentNum", 0).put("usedCouponId", 0).put("coupon_type", 0).put("couponPrice", 0).put("ticket", "");
    }

    /** takes the user's unused coupon off the order's price (and its prepayment) */
    private boolean useCoupon(JSONObject order, String couponId, JSONObject user) throws JSONException {
        JSONObject coupon = store.find("coupons", "coupon_code_id", couponId);
        if (coupon == null || coupon.getInt("uid") != user.getInt("uid") || coupon.getInt("is_used") != 0) {
            return false;
        }
        coupon.put("is_used", 1);
        int value = coupon.getInt("face_value");
        order.put("usedCouponId", coupon.getInt("coupon_code_id")).put("coupon_type", coupon.getInt("coupon_type"))
                .put("couponPrice", value).put("realPrice", Math.max(order.getInt("price") - value, 0));
        if (order.getInt("status") == -1) {
            order.put("prepayment", Math.max(order.getInt("prepayment") - value, 0));
        }
        return true;
    }

    private JSONObject orderInfo(JSONObject params, JSONObject user) throws JSONException {
        JSONObject order = userOrder(params.optString("orderId"), user);
        if (order == null) {
            return Store.status(Store.NOT_FOUND);
        }
        JSONObject clinic = store.find("clinics", "hid", order.getInt("hid"));
        JSONObject service = store.find("services", "sid", order.getInt("sid"));
        JSONObject data = new JSONObject(order, new String[]{"hName", "sName", "price", "type", "sid", "hid", "filename", "status",
                "usedCouponId", "createTime", "ticket", "coupon_type", "couponPrice", "commentNum", "payInfo", "realPrice", "prepayment", "recheck"});
        return Store.status(Store.OK).put("data", data.put("id", order.getInt("oid")).put("address", clinic.getString("address"))
                .put("tel", clinic.getString("tel")).put("isCoupon", service.getInt("isCoupon")).put("category", service.getInt("category"))
                .put("reservationTime", utc(order.optString("reservationTime"))));
    }

    private JSONObject userOrder(String oid, JSONObject user) throws JSONException {
        JSONObject order = store.find("orders", "oid", oid);
        return order != null && order.getInt("uid") == user.getInt("uid") ? order : null;
    }

    // ---- payment (Ping++ charge, its verification, the payment's result) ----

    /**
     * what a payment is for, looked up by what the request sends: type "1" an order (orderNo),
     * "4" a revisit (referralId) of an order; other types are other parts' (group buys, gifts)
     */
    private JSONObject payable(JSONObject request, JSONObject user) throws JSONException {
        JSONObject order = userOrder(request.optString("orderNo"), user);
        switch (request.optString("type")) {
            case "1":
                return order;
            case "4":
                return order == null ? null : item(order.getJSONArray("recheck"), "id", request.optString("referralId"));
            default:
                return null;
        }
    }

    private JSONObject charge(JSONObject params, JSONObject user) throws JSONException {
        if (payable(params, user) == null) {
            return Store.status(Store.NOT_FOUND);
        }
        if (!store.data.has("charges")) {
            store.data.put("charges", new JSONArray());
        }
        String id = "ch_" + (store.data.getJSONArray("charges").length() + 1);
        // the charge keeps what it was asked for, getPay finds the order through it
        store.data.getJSONArray("charges").put(new JSONObject(params.toString()).put("id", id).put("uid", user.getInt("uid")).put("verified", false));
        return Store.status(Store.OK).put("data", new JSONObject().put("id", id).put("object", "charge").put("channel", params.optString("channel"))
                .put("order_no", params.optString("orderNo")).put("amount", params.optString("amount")).put("subject", params.optString("subject"))
                .put("body", params.optString("paybody")).put("paid", false));
    }

    private JSONObject userCharge(String id, JSONObject user) throws JSONException {
        JSONObject charge = store.data.has("charges") ? store.find("charges", "id", id) : null;
        return charge != null && charge.getInt("uid") == user.getInt("uid") ? charge : null;
    }

    private JSONObject getPay(JSONObject params, JSONObject user) throws JSONException {
        JSONObject charge = userCharge(params.optString("payExtraInfo"), user);
        int money = (int) Double.parseDouble(params.optString("payMoney", "0"));
        // 有金额的支付须经 /verify 确认过的凭证
        if (money != 0 && (charge == null || !charge.getBoolean("verified"))) {
            return Store.status(Store.BAD_DATA);
        }
        JSONObject request = charge != null ? charge : new JSONObject().put("type", "1").put("orderNo", params.optString("orderId"));
        JSONObject target = payable(request, user);
        if (target == null) {
            return Store.status(Store.NOT_FOUND);
        }
        if (request.getString("type").equals("4")) {
            if (target.getInt("isPay") != 0) {
                return Store.status(Store.REPEAT);
            }
            target.put("isPay", 1);
            return Store.status(Store.OK);
        }
        int status = target.getInt("status");
        if (status != -1 && status != 1) {
            return Store.status(Store.REPEAT);
        }
        String couponId = params.optString("couponId", request.optString("couponId"));
        // 预约时已用在本订单上的券不再扣
        if (!couponId.isEmpty() && !couponId.equals(target.optString("usedCouponId")) && !useCoupon(target, couponId, user)) {
            return Store.status(Store.BAD_DATA);
        }
        target.getJSONArray("payInfo").put(new JSONObject().put("payMoney", money).put("status", 1));
        // 付了预付款待派单, 付了余款为已付款
        target.put("status", status == -1 ? 0 : 2);
        return Store.status(Store.OK);
    }

    // ---- comments ----

    private JSONObject addComment(JSONObject params, JSONObject user) throws JSONException {
        JSONObject comment = new JSONObject().put("cid", store.nextId("comments", "cid")).put("uid", user.getInt("uid"))
                .put("content", params.optString("content")).put("createTime", Store.utcNow());
        if (params.has("parentCid")) {
            JSONObject parent = store.find("comments", "cid", params.getString("parentCid"));
            if (parent == null || params.optString("content").isEmpty()) {
                return Store.status(Store.BAD_DATA);
            }
            comment.put("sid", parent.getInt("sid")).put("hid", parent.getInt("hid")).put("oid", 0).put("star", 0).put("files", new JSONArray())
                    .put("parentCid", parent.getInt("cid")).put("replyUid", Integer.parseInt(params.optString("replyUid", "0")));
        } else {
            JSONObject order = userOrder(params.optString("oid"), user);
            if (order == null || order.getInt("commentNum") != 0) {
                return Store.status(Store.BAD_DATA);
            }
            // the app joins the photo names with ###
            JSONArray files = new JSONArray();
            for (String name : params.optString("files").split("###")) {
                if (!name.isEmpty()) {
                    files.put(name);
                }
            }
            comment.put("sid", order.getInt("sid")).put("hid", order.getInt("hid")).put("oid", order.getInt("oid"))
                    .put("star", Integer.parseInt(params.optString("star", "0"))).put("files", files).put("parentCid", 0).put("replyUid", 0);
            order.put("commentNum", 1);
        }
        store.data.getJSONArray("comments").put(comment);
        return Store.status(Store.OK);
    }

    private JSONObject commentList(JSONObject params) throws JSONException {
        JSONArray comments = Store.page(params.has("serviceId") ? topComments("sid", params.get("serviceId"))
                : topComments("hid", params.opt("hid")), params);
        if (comments.length() == 0) {
            return Store.status(Store.NOT_FOUND);
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            data.put(commentJson(comments.getJSONObject(i)));
        }
        return Store.status(Store.OK).put("data", data).put("childData", replies(comments));
    }

    private JSONObject commentPicList(JSONObject params) throws JSONException {
        JSONArray comments = params.has("serviceId") ? topComments("sid", params.get("serviceId")) : topComments("hid", params.opt("hid"));
        JSONArray pictures = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            JSONArray files = comments.getJSONObject(i).getJSONArray("files");
            for (int f = 0; f < files.length(); f++) {
                pictures.put(files.getString(f));
            }
        }
        return Store.status(Store.OK).put("data", pictures);
    }

    /** the reviews (not replies) whose key has the value, newest first */
    JSONArray topComments(String key, Object value) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray all = store.data.getJSONArray("comments");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject comment = all.getJSONObject(i);
            if (comment.getInt("parentCid") == 0 && String.valueOf(comment.opt(key)).equals(String.valueOf(value))) {
                list.put(comment);
            }
        }
        return list;
    }

    JSONObject commentJson(JSONObject comment) throws JSONException {
        JSONObject author = store.find("users", "uid", comment.getInt("uid"));
        JSONArray files = comment.getJSONArray("files");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            names.append(i == 0 ? "" : ",").append(files.getString(i));
        }
        return new JSONObject(comment, new String[]{"content", "star", "cid", "createTime"}).put("name", author.getString("name"))
                .put("headImg", author.getString("filename")).put("filenames", names.toString());
    }

    /** the replies to the given comments, oldest first */
    JSONArray replies(JSONArray comments) throws JSONException {
        List<Integer> cids = new ArrayList<Integer>();
        for (int i = 0; i < comments.length(); i++) {
            cids.add(comments.getJSONObject(i).getInt("cid"));
        }
        JSONArray list = new JSONArray();
        JSONArray all = store.data.getJSONArray("comments");
        for (int i = 0; i < all.length(); i++) {
            JSONObject reply = all.getJSONObject(i);
            if (cids.contains(reply.getInt("parentCid"))) {
                JSONObject replied = store.find("users", "uid", reply.getInt("replyUid"));
                list.put(new JSONObject(reply, new String[]{"content", "replyUid", "parentCid", "uid"})
                        .put("name", store.find("users", "uid", reply.getInt("uid")).getString("name"))
                        .put("replyName", replied == null ? "" : replied.getString("name")));
            }
        }
        return list;
    }

    // ---- helpers ----

    private static JSONObject item(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (String.valueOf(array.getJSONObject(i).opt(key)).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** a local "yyyy-MM-dd HH:mm:ss" as the UTC text the app converts back */
    private static String utc(String local) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(local));
        } catch (ParseException e) {
            return "";
        }
    }
}
