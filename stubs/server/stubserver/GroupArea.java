// Part of the stand-in for the app's backend (the real server can't be had): the API of group buying and sharing.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 拼团 (groups of "groupNum" people buying a service at its price: a member order is made unpaid,
 * paid through /charge, /verify and getPay, then reserved) and 团购 (groupons: discounted services).
 * A group succeeds (status 1) once its paid members fill it, and fails (2) when its end_time passes first.
 */
class GroupArea implements Area {
    /** a new group stays open this long */
    private static final long GROUP_OPEN_MILLIS = 24L * 3600 * 1000;

    private final Store store;

    GroupArea(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException {
        switch (path) {
            case "/user/showGroupList":
                return serviceList(params, "group");
            case "/user/showGrouponList":
                return serviceList(params, "groupon");
            case "/user/showGroupInfo":
                return serviceInfo(params, "group");
            case "/user/showGrouponInfo":
                return serviceInfo(params, "groupon");
            case "/user/addUserGroupInfo":
                return user == null ? Store.status(403) : addUserGroupInfo(params, user);
            case "/user/showUserGroupInfo":
                return showUserGroupInfo(params, user);
            case "/user/showUserGroupList":
                return showUserGroupList(params);
            case "/user/updReservationTime":
                return user == null ? Store.status(403) : updReservationTime(params, user);
            case "/charge":
                return "3".equals(params.optString("type")) ? charge(params, user) : null;
            case "/verify":
                return verify(params, user);
            case "/hospital/reservation/getPay":
                return getPay(params, user);
            default:
                return null;
        }
    }

    // ---- 拼团 and 团购 services ----

    /** the services with the flag, of the category asked (0 all), sorted by orderBy, one page */
    private JSONObject serviceList(JSONObject params, String flag) throws JSONException {
        int intCategory = Integer.parseInt(params.optString("category", "0"));
        final double lat = Double.parseDouble(params.optString("lat", "0"));
        final double lng = Double.parseDouble(params.optString("lng", "0"));
        boolean booHotOnly = "1".equals(params.optString("isShow"));
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray services = store.data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (service.optInt(flag) == 1 && (intCategory == 0 || service.optInt("category") == intCategory)
                    && (!booHotOnly || service.optInt("isShow") == 1)) {
                JSONObject clinic = store.find("clinics", "hid", service.getInt("hid"));
                JSONObject item = new JSONObject(service, new String[]{"sid", "hid", "title", "price", "originalPrice",
                        "filename", "star"});
                item.put("name", clinic.getString("name"));
                item.put("juli", Store.distance(lat, lng, clinic));
                if ("group".equals(flag)) {
                    item.put("maxNum", service.getInt("groupNum"));
                    item.put("comnum", new OrderArea(store).topComments("sid", service.getInt("sid")).length());
                } else {
                    item.put("maxNum", service.getInt("maxNum"));
                    item.put("endTime", service.getString("endTime"));
                    item.put("isCoupon", service.getInt("isCoupon"));
                    item.put("appointNum", service.getInt("appointNum"));
                    item.put("completedNum", service.getInt("completedNum"));
                }
                list.add(item);
            }
        }
        final int intOrderBy = Integer.parseInt(params.optString("orderBy", "0"));
        if (intOrderBy != 0) {
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    switch (intOrderBy) {
                        case 1:
                            return Double.compare(a.optDouble("juli"), b.optDouble("juli"));
                        case 2:
                            return b.optInt("price") - a.optInt("price");
                        case 3:
                            return a.optInt("price") - b.optInt("price");
                        default:
                            return b.optInt("star") - a.optInt("star");
                    }
                }
            });
        }
        for (JSONObject item : list) {
            item.remove("star");
        }
        JSONArray page = Store.page(new JSONArray(list), params);
        if (page.length() == 0) {
            return Store.status(Store.NOT_FOUND);
        }
        return Store.status(Store.OK).put("data", page);
    }

    /** one service with its clinic and comments; a 拼团 adds its open groups, a 团购 its doctor */
    private JSONObject serviceInfo(JSONObject params, String flag) throws JSONException {
        JSONObject service = store.find("services", "sid", params.optString("sid"));
        if (service == null || service.optInt(flag) != 1) {
            return Store.status(Store.NOT_FOUND);
        }
        JSONObject clinic = store.find("clinics", "hid", service.getInt("hid"));
        JSONObject data = new JSONObject(service, new String[]{"hid", "title", "price", "originalPrice", "isCoupon", "category",
                "star", "appointNum", "completedNum", "beginTime", "endTime", "description", "filenames"});
        data.put("maxNum", "group".equals(flag) ? service.getInt("groupNum") : service.getInt("maxNum"));
        data.put("name", clinic.getString("name"));
        data.put("address", clinic.getString("address"));
        data.put("tel", clinic.getString("tel"));
        data.put("worktime", clinic.getString("worktime"));
        data.put("latitude", clinic.getDouble("lat"));
        data.put("longitude", clinic.getDouble("lng"));
        // the comments as the orders' area answers them
        OrderArea orders = new OrderArea(store);
        JSONArray top = orders.topComments("sid", service.getInt("sid"));
        JSONArray comments = new JSONArray();
        for (int i = 0; i < top.length(); i++) {
            comments.put(orders.commentJson(top.getJSONObject(i)));
        }
        data.put("commentNum", comments.length());
        data.put("commentList", comments);
        data.put("commentChildList", orders.replies(top));
        if ("group".equals(flag)) {
            JSONArray groups = new JSONArray();
            JSONArray all = store.data.getJSONArray("groups");
            for (int i = 0; i < all.length(); i++) {
                JSONObject group = all.getJSONObject(i);
                if (group.getInt("sid") == service.getInt("sid") && groupStatus(group) == 0 && paidMembers(group).length() > 0) {
                    JSONObject leader = store.find("users", "uid", group.getInt("uid"));
                    groups.put(new JSONObject(group, new String[]{"gid", "add_time", "end_time"})
                            .put("filename", leader.optString("filename")).put("name", leader.optString("name"))
                            .put("tel", leader.optString("tel")).put("now_time", Store.utcNow())
                            .put("surplusNum", service.getInt("groupNum") - paidMembers(group).length()));
                }
            }
            data.put("groupList", groups);
        } else {
            JSONObject doctor = store.find("doctors", "mdid", service.optInt("mdid"));
            data.put("doctorInfo", doctor == null ? new JSONObject().put("name", "")
                    : new JSONObject(doctor, new String[]{"name", "description", "filename"}));
        }
        return Store.status(Store.OK).put("data", data);
    }

    // ---- groups ----

    /** starts a group (no gid) or joins one; either way an unpaid member order of the user */
    private JSONObject addUserGroupInfo(JSONObject params, JSONObject user) throws JSONException {
        if (user.optString("name").isEmpty()) {
            // 个人信息未完善
            return Store.status(Store.NOT_FOUND);
        }
        JSONObject service = store.find("services", "sid", params.optString("sid"));
        if (service == null || service.optInt("group") != 1) {
            return Store.status(Store.BAD_DATA);
        }
        JSONObject group;
        if (params.has("gid")) {
            group = store.find("groups", "gid", params.getString("gid"));
            if (group == null || groupStatus(group) != 0) {
                // 已满或已结束
                return Store.status(Store.BAD_DATA);
            }
            JSONObject mine = memberOf(group, user.getInt("uid"));
            if (mine != null) {
                return mine.optBoolean("paid") ? Store.status(Store.REPEAT)
                        : Store.status(Store.OK).put("groupinfo_id", mine.getInt("groupinfo_id")).put("gid", group.getInt("gid"));
            }
        } else {
            long now = System.currentTimeMillis();
            group = new JSONObject().put("gid", store.nextId("groups", "gid")).put("sid", service.getInt("sid"))
                    .put("uid", user.getInt("uid")).put("add_time", utc(now)).put("end_time", utc(now + GROUP_OPEN_MILLIS));
            store.data.getJSONArray("groups").put(group);
        }
        JSONObject member = new JSONObject().put("groupinfo_id", store.nextId("groupMembers", "groupinfo_id"))
                .put("gid", group.getInt("gid")).put("uid", user.getInt("uid")).put("paid", false);
        store.data.getJSONArray("groupMembers").put(member);
        return Store.status(Store.OK).put("groupinfo_id", member.getInt("groupinfo_id")).put("gid", group.getInt("gid"));
    }

    /** a group as its page shows it: paid members only, the viewer's own order, the clinic's booked hours */
    private JSONObject showUserGroupInfo(JSONObject params, JSONObject user) throws JSONException {
        JSONObject own = params.has("groupinfo_id") ? store.find("groupMembers", "groupinfo_id", params.getString("groupinfo_id")) : null;
        JSONObject group = store.find("groups", "gid", params.optString("gid"));
        if (group == null && own != null) {
            group = store.find("groups", "gid", own.getInt("gid"));
        }
        if (group == null) {
            return Store.status(Store.NOT_FOUND);
        }
        if ((own == null || own.getInt("gid") != group.getInt("gid")) && user != null) {
            own = memberOf(group, user.getInt("uid"));
        }
        JSONObject service = store.find("services", "sid", group.getInt("sid"));
        JSONObject clinic = store.find("clinics", "hid", service.getInt("hid"));
        JSONArray userList = new JSONArray();
        JSONArray paid = paidMembers(group);
        for (int i = 0; i < paid.length(); i++) {
            JSONObject member = paid.getJSONObject(i);
            userList.put(new JSONObject(member, new String[]{"groupinfo_id", "uid"})
                    .put("filename", store.find("users", "uid", member.getInt("uid")).optString("filename")));
        }
        JSONObject data = new JSONObject(group, new String[]{"gid", "sid", "end_time"});
        data.put("hospitalData", new JSONObject().put("flow", clinic.getInt("flow")).put("worktime", clinic.getString("worktime")));
        data.put("endTime", service.getString("endTime"));
        data.put("userList", userList);
        data.put("surplusNum", service.getInt("groupNum") - paid.length());
        data.put("status", groupStatus(group));
        data.put("title", service.getString("title"));
        data.put("price", service.getInt("price"));
        data.put("filename", service.getString("filename"));
        data.put("maxNum", service.getInt("groupNum"));
        data.put("now_time", Store.utcNow());
        data.put("treatment_id", own == null ? 0 : own.optInt("treatment_id"));
        data.put("oid", own == null ? 0 : own.optInt("oid"));
        data.put("timeData", clinic.has("closed") ? clinic.getJSONArray("closed") : new JSONArray());
        JSONArray booked = new JSONArray();
        JSONArray members = store.data.getJSONArray("groupMembers");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            JSONObject memberService = store.find("services", "sid", store.find("groups", "gid", member.getInt("gid")).getInt("sid"));
            if (member.has("reservationTime") && memberService.getInt("hid") == clinic.getInt("hid")) {
                booked.put(new JSONObject().put("reservationTime", member.getString("reservationTime")));
            }
        }
        data.put("orderData", booked);
        return Store.status(Store.OK).put("data", data);
    }

    /** the user's member orders */
    private JSONObject showUserGroupList(JSONObject params) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray members = store.data.getJSONArray("groupMembers");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (String.valueOf(member.getInt("uid")).equals(params.optString("uid"))) {
                JSONObject group = store.find("groups", "gid", member.getInt("gid"));
                JSONObject service = store.find("services", "sid", group.getInt("sid"));
                list.put(new JSONObject(member, new String[]{"gid", "groupinfo_id"}).put("sid", service.getInt("sid"))
                        .put("title", service.getString("title")).put("filename", service.getString("filename"))
                        .put("name", store.find("clinics", "hid", service.getInt("hid")).getString("name"))
                        .put("end_time", group.getString("end_time")).put("status", groupStatus(group)));
            }
        }
        if (list.length() == 0) {
            return Store.status(Store.NOT_FOUND);
        }
        return Store.status(Store.OK).put("data", list);
    }

    /** a paid member of a group that succeeded books a visit: an order for it is made */
    private JSONObject updReservationTime(JSONObject params, JSONObject user) throws JSONException {
        JSONObject member = store.find("groupMembers", "groupinfo_id", params.optString("groupinfo_id"));
        JSONObject patient = store.find("patients", "treatment_id", params.optString("treatment_id"));
        if (member == null || member.getInt("uid") != user.getInt("uid") || !member.optBoolean("paid")
                || groupStatus(store.find("groups", "gid", member.getInt("gid"))) != 1 || patient == null || patient.getInt("uid") != user.getInt("uid")) {
            return Store.status(Store.BAD_DATA);
        }
        if (member.has("oid")) {
            return Store.status(Store.REPEAT);
        }
        JSONObject service = store.find("services", "sid", store.find("groups", "gid", member.getInt("gid")).getInt("sid"));
        // 不带秒的时间存为该分钟整
        String time = params.getString("reservationTime").replaceFirst("^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d)$", "$1:00");
        // 团员已付了团购价
        JSONObject order = new OrderArea(store).newOrder(user, service, patient, 1, service.getInt("price"), time)
                .put("status", 1);
        order.getJSONArray("payInfo").put(new JSONObject().put("payMoney", service.getInt("price")).put("status", 1));
        store.data.getJSONArray("orders").put(order);
        member.put("reservationTime", time);
        member.put("treatment_id", Integer.parseInt(params.getString("treatment_id")));
        member.put("oid", order.getInt("oid"));
        return Store.status(Store.OK).put("orderId", order.getInt("oid"));
    }

    // ---- paying a member order (charge type 3) ----

    private JSONObject charge(JSONObject params, JSONObject user) throws JSONException {
        JSONObject member = store.find("groupMembers", "groupinfo_id", params.optString("orderNo"));
        if (user == null || member == null || member.getInt("uid") != user.getInt("uid")) {
            return Store.status(Store.BAD_DATA);
        }
        JSONObject group = store.find("groups", "gid", member.getInt("gid"));
        if (member.optBoolean("paid")) {
            return Store.status(Store.REPEAT);
        }
        if (groupStatus(group) != 0 || !params.optString("amount").equals(String.valueOf(store.find("services", "sid", group.getInt("sid")).getInt("price")))) {
            return Store.status(Store.BAD_DATA);
        }
        JSONObject charge = new JSONObject().put("id", "ch_" + (store.data.getJSONArray("charges").length() + 1)).put("type", 3)
                .put("orderNo", member.getInt("groupinfo_id")).put("amount", Integer.parseInt(params.getString("amount")))
                .put("uid", user.getInt("uid")).put("paid", false);
        store.data.getJSONArray("charges").put(charge);
        return Store.status(Store.OK).put("data", new JSONObject().put("id", charge.getString("id")).put("object", "charge")
                .put("channel", params.optString("channel")).put("order_no", params.optString("orderNo"))
                .put("amount", charge.getInt("amount")).put("subject", params.optString("subject")));
    }

    /** the payment of a type-3 charge is confirmed */
    private JSONObject verify(JSONObject params, JSONObject user) throws JSONException {
        JSONObject charge = store.find("charges", "id", params.optString("chargeId"));
        if (charge == null || charge.getInt("type") != 3) {
            return null;
        }
        if (user == null || charge.getInt("uid") != user.getInt("uid")) {
            return Store.status(Store.BAD_DATA);
        }
        charge.put("paid", true);
        return Store.status(Store.OK);
    }

    /** a confirmed type-3 charge pays its member order: the member joins the group's userList */
    private JSONObject getPay(JSONObject params, JSONObject user) throws JSONException {
        JSONObject charge = store.find("charges", "id", params.optString("payExtraInfo"));
        if (charge == null || charge.getInt("type") != 3) {
            return null;
        }
        if (user == null || charge.getInt("uid") != user.getInt("uid") || !charge.getBoolean("paid")
                || !String.valueOf(charge.getInt("orderNo")).equals(params.optString("orderId"))) {
            return Store.status(Store.BAD_DATA);
        }
        JSONObject member = store.find("groupMembers", "groupinfo_id", charge.getInt("orderNo"));
        member.put("paid", true);
        member.put("payMethod", params.optString("payMethod"));
        return Store.status(Store.OK);
    }

    // ---- helpers ----

    /** 0 grouping, 1 filled by paid members, 2 ended before it filled */
    private int groupStatus(JSONObject group) throws JSONException {
        JSONObject service = store.find("services", "sid", group.getInt("sid"));
        if (paidMembers(group).length() >= service.getInt("groupNum")) {
            return 1;
        }
        return millis(group.getString("end_time")) <= System.currentTimeMillis() ? 2 : 0;
    }

    private JSONArray paidMembers(JSONObject group) throws JSONException {
        JSONArray paid = new JSONArray();
        JSONArray members = children("groupMembers", "gid", group.getInt("gid"));
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).optBoolean("paid")) {
                paid.put(members.get(i));
            }
        }
        return paid;
    }

    private JSONObject memberOf(JSONObject group, int intUid) throws JSONException {
        JSONArray members = children("groupMembers", "gid", group.getInt("gid"));
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getInt("uid") == intUid) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** every object of a collection whose key has the value */
    private JSONArray children(String collection, String key, int value) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray all = store.data.getJSONArray(collection);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt(key, -1) == value) {
                found.put(all.get(i));
            }
        }
        return found;
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static long millis(String utc) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(utc).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
