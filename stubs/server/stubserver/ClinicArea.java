// Part of the stand-in for the app's backend (the real server can't be had): the API of clinics, experts, search and maps.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ClinicArea implements Area {
    private final Store store;

    ClinicArea(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException {
        switch (path) {
            case "/user/showClinicList":
                return showClinicList(params);
            case "/user/showClinicInfo":
                return showClinicInfo(params);
            case "/user/showClinicAdressList":
                return showClinicAdressList(params);
            case "/user/showExpertInfo":
                JSONObject expert = store.find("senses", "senseId", params.optString("expertId"));
                return expert == null ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", expert);
            case "/user/userSearch":
                return userSearch(params);
            case "/user/clinicRecommended":
                return clinicRecommended(params);
            default:
                return null;
        }
    }

    /** area, street and insurance filters; orderBy 1 by distance, 4 by rating, none as stored; pages */
    private JSONObject showClinicList(JSONObject params) throws JSONException {
        List<JSONObject> clinics = new ArrayList<JSONObject>();
        JSONArray all = store.data.getJSONArray("clinics");
        for (int i = 0; i < all.length(); i++) {
            JSONObject clinic = all.getJSONObject(i);
            if ((!params.has("areaId") || params.getString("areaId").equals(clinic.optString("areaId")))
                    && (!params.has("streetId") || params.getString("streetId").equals(clinic.optString("streetId")))
                    && (!params.has("insurance") || clinic.optInt("insurance") == 1)) {
                clinics.add(listItem(clinic, params));
            }
        }
        final String strOrderBy = params.optString("orderBy");
        Collections.sort(clinics, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if ("1".equals(strOrderBy)) {
                    return Double.compare(a.optDouble("juli"), b.optDouble("juli"));
                } else if ("4".equals(strOrderBy)) {
                    return b.optInt("star") - a.optInt("star");
                }
                return 0;
            }
        });
        JSONArray page = Store.page(new JSONArray(clinics), params);
        return page.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", page);
    }

    private JSONObject listItem(JSONObject clinic, JSONObject params) throws JSONException {
        return new JSONObject(clinic, new String[]{"hid", "name", "filename", "address", "goodAt", "star"})
                .put("juli", distance(params, clinic));
    }

    private JSONObject showClinicInfo(JSONObject params) throws JSONException {
        JSONObject clinic = store.find("clinics", "hid", params.optString("hid"));
        if (clinic == null) {
            return Store.status(Store.NOT_FOUND);
        }
        JSONObject data = new JSONObject(clinic, new String[]{"name", "address", "description", "tel", "worktime"});
        data.put("latitude", clinic.getDouble("lat")).put("longitude", clinic.getDouble("lng"));
        data.put("fileData", clinic.has("files") ? clinic.getJSONArray("files") : new JSONArray());
        JSONArray services = new JSONArray();
        JSONArray groupons = new JSONArray();
        JSONArray allServices = store.data.getJSONArray("services");
        for (int i = 0; i < allServices.length(); i++) {
            JSONObject service = allServices.getJSONObject(i);
            if (service.getInt("hid") == clinic.getInt("hid")) {
                services.put(new JSONObject(service, new String[]{"sid", "title", "originalPrice", "price", "completedNum"}));
                if (service.optInt("groupon") == 1) {
                    groupons.put(new JSONObject(service, new String[]{"price", "originalPrice", "endTime", "title", "sid", "hid",
                            "appointNum", "maxNum", "completedNum"}).put("name", clinic.getString("name")));
                }
            }
        }
        // the comments as the orders' area answers them
        OrderArea orders = new OrderArea(store);
        JSONArray top = orders.topComments("hid", clinic.getInt("hid"));
        JSONArray comments = new JSONArray();
        for (int i = 0; i < top.length(); i++) {
            comments.put(orders.commentJson(top.getJSONObject(i)));
        }
        data.put("commentNum", comments.length()).put("serviceData", services).put("grouponData", groupons)
                .put("commentList", comments).put("commentChildList", orders.replies(top));
        return Store.status(Store.OK).put("data", data);
    }

    /** every clinic on the map, nearest to the point sent first */
    private JSONObject showClinicAdressList(final JSONObject params) throws JSONException {
        List<JSONObject> clinics = new ArrayList<JSONObject>();
        JSONArray all = store.data.getJSONArray("clinics");
        for (int i = 0; i < all.length(); i++) {
            JSONObject clinic = all.getJSONObject(i);
            clinics.add(new JSONObject(clinic, new String[]{"name", "hid", "address"}).put("latitude", clinic.getDouble("lat"))
                    .put("longitude", clinic.getDouble("lng")).put("juli", distance(params, clinic)));
        }
        Collections.sort(clinics, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.optDouble("juli"), b.optDouble("juli"));
            }
        });
        return Store.status(Store.OK).put("data", new JSONArray(clinics));
    }

    /** clinics whose name and services whose title hold the keyword */
    private JSONObject userSearch(JSONObject params) throws JSONException {
        String strKeyword = params.optString("keyword");
        JSONArray hospitals = new JSONArray();
        JSONArray all = store.data.getJSONArray("clinics");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").contains(strKeyword)) {
                hospitals.put(listItem(all.getJSONObject(i), params));
            }
        }
        JSONArray services = new JSONArray();
        JSONArray allServices = store.data.getJSONArray("services");
        for (int i = 0; i < allServices.length(); i++) {
            JSONObject service = allServices.getJSONObject(i);
            if (service.getString("title").contains(strKeyword)) {
                JSONObject clinic = store.find("clinics", "hid", service.getInt("hid"));
                int intComments = 0;
                JSONArray comments = store.data.getJSONArray("comments");
                for (int j = 0; j < comments.length(); j++) {
                    if (comments.getJSONObject(j).optInt("sid") == service.getInt("sid") && comments.getJSONObject(j).optInt("parentCid") == 0) {
                        intComments++;
                    }
                }
                services.put(new JSONObject(service, new String[]{"title", "price", "hid", "sid", "filename", "originalPrice"})
                        .put("address", clinic.getString("address")).put("name", clinic.getString("name"))
                        .put("star", clinic.optInt("star")).put("comnum", intComments));
            }
        }
        if (hospitals.length() == 0 && services.length() == 0) {
            return Store.status(Store.NOT_FOUND);
        }
        return Store.status(Store.OK).put("hospitalData", hospitals).put("serviceData", services);
    }

    /** the group deals of the recommended clinics, clinic by clinic; pages */
    private JSONObject clinicRecommended(JSONObject params) throws JSONException {
        JSONArray deals = new JSONArray();
        JSONArray clinics = store.data.getJSONArray("clinics");
        JSONArray services = store.data.getJSONArray("services");
        for (int i = 0; i < clinics.length(); i++) {
            JSONObject clinic = clinics.getJSONObject(i);
            for (int j = 0; clinic.optInt("recommend") == 1 && j < services.length(); j++) {
                JSONObject service = services.getJSONObject(j);
                if (service.getInt("hid") == clinic.getInt("hid") && service.optInt("groupon") == 1) {
                    deals.put(new JSONObject(service, new String[]{"price", "originalPrice", "endTime", "title", "hid", "isCoupon", "sid",
                            "maxNum", "appointNum", "completedNum"}).put("name", clinic.getString("name"))
                            .put("star", clinic.optInt("star")).put("filename", clinic.optString("filename"))
                            .put("juli", distance(params, clinic)));
                }
            }
        }
        JSONArray page = Store.page(deals, params);
        return page.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", page);
    }

    private static double distance(JSONObject params, JSONObject clinic) throws JSONException {
        return Store.distance(Double.parseDouble(params.optString("lat", "0")), Double.parseDouble(params.optString("lng", "0")), clinic);
    }
}
