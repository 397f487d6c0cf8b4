// Part of the stand-in for the app's backend (the real server can't be had): the API of patients, family members, case records and doctors.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * 就诊人 (collection "patients", owned by "uid"), 病历 ("records": a new-format case has an empty
 * "checkResult" and tooth-position entries in "data", an old-format one has "checkResult" and
 * "filenames") and the doctors of the user's cases ("doctors").
 */
class FamilyArea implements Area {
    private static final List<String> PATHS = Arrays.asList("/user/showTreatmentList", "/user/addTreatment",
            "/user/updTreatment", "/user/delTreatment", "/user/showRecordList", "/user/showRecordInfo", "/user/showDoctorList");
    private final Store store;

    FamilyArea(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException {
        if (!PATHS.contains(path)) {
            return null;
        }
        if (user == null) {
            return Store.status(403);
        }
        int uid = user.getInt("uid");
        switch (path) {
            case "/user/showTreatmentList":
                JSONArray patients = owned("patients", uid);
                return patients.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", patients);
            case "/user/addTreatment":
                return addTreatment(params, uid);
            case "/user/updTreatment":
                return updTreatment(params, uid);
            case "/user/delTreatment":
                JSONObject gone = ownedItem("patients", "treatment_id", params.optString("treatment_id"), uid);
                if (gone == null) {
                    return Store.status(Store.NOT_FOUND);
                }
                store.data.getJSONArray("patients").remove(indexOf("patients", gone));
                return Store.status(Store.OK);
            case "/user/showRecordList":
                return showRecordList(uid);
            case "/user/showRecordInfo":
                JSONObject record = ownedItem("records", "id", params.optString("id"), uid);
                if (record == null) {
                    return Store.status(Store.NOT_FOUND);
                }
                return record.optString("checkResult").isEmpty() ? newRecordInfo(record, user) : oldRecordInfo(record, user);
            default:
                return showDoctorList(uid);
        }
    }

    private JSONObject addTreatment(JSONObject params, int uid) throws JSONException {
        String birthday = utcOf(params.optString("birthday"));
        if (params.optString("name").isEmpty() || birthday == null) {
            return Store.status(Store.BAD_DATA);
        }
        JSONObject patient = new JSONObject();
        patient.put("treatment_id", store.nextId("patients", "treatment_id"));
        patient.put("uid", uid);
        patient.put("aid", store.nextId("patients", "aid"));
        patient.put("headImg", params.optString("filename"));
        fill(patient, params, birthday);
        store.data.getJSONArray("patients").put(patient);
        return Store.status(Store.OK);
    }

    private JSONObject updTreatment(JSONObject params, int uid) throws JSONException {
        JSONObject patient = ownedItem("patients", "treatment_id", params.optString("treatment_id"), uid);
        if (patient == null) {
            return Store.status(Store.NOT_FOUND);
        }
        String birthday = utcOf(params.optString("birthday"));
        if (params.optString("name").isEmpty() || birthday == null) {
            return Store.status(Store.BAD_DATA);
        }
        // a new photo replaces the one under the patient's picture id
        if (params.has("fileName") && params.optString("aid").equals(String.valueOf(patient.getInt("aid")))) {
            patient.put("headImg", params.getString("fileName"));
        }
        fill(patient, params, birthday);
        return Store.status(Store.OK);
    }

    private static void fill(JSONObject patient, JSONObject params, String birthday) throws JSONException {
        patient.put("name", params.getString("name"));
        patient.put("type", Integer.parseInt(params.optString("type", "0")));
        patient.put("sex", Integer.parseInt(params.optString("sex", "0")));
        patient.put("birthday", birthday);
    }

    private JSONObject showRecordList(int uid) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray records = owned("records", uid);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            JSONObject doctor = store.find("doctors", "did", record.getInt("did"));
            list.put(new JSONObject().put("id", record.getInt("id")).put("name", patientOf(record).optString("name"))
                    .put("hName", store.find("clinics", "hid", doctor.getInt("hid")).getString("name"))
                    .put("dName", doctor.getString("name")).put("checkResult", record.optString("checkResult"))
                    .put("createTime", record.getString("createTime")));
        }
        return list.length() == 0 ? Store.status(Store.NOT_FOUND) : Store.status(Store.OK).put("data", list);
    }

    /** the new format: the tooth-position entries, and the ids of the patient's other new-format cases */
    private JSONObject newRecordInfo(JSONObject record, JSONObject user) throws JSONException {
        JSONObject data = new JSONObject(record, new String[]{"describes", "history", "pastHistory", "medicalAdvice",
                "allergy", "createTime", "data"});
        putPatient(data, record, user);
        // the case asked for first: the app shows it under the first button
        JSONArray ids = new JSONArray().put(record.getInt("id"));
        JSONArray records = owned("records", user.getInt("uid"));
        for (int i = 0; i < records.length(); i++) {
            JSONObject other = records.getJSONObject(i);
            if (other.optString("checkResult").isEmpty() && other.getInt("treatment_id") == record.getInt("treatment_id")
                    && other.getInt("id") != record.getInt("id")) {
                ids.put(other.getInt("id"));
            }
        }
        data.put("record", ids);
        return Store.status(Store.OK).put("data", data);
    }

    /** the old format: flat text fields, and the pictures in "files" beside "data" */
    private JSONObject oldRecordInfo(JSONObject record, JSONObject user) throws JSONException {
        JSONObject data = new JSONObject(record, new String[]{"createTime", "diagnosis", "history", "treatMedthod",
                "describes", "pastHistory", "checkResult", "treatPlan", "ethicals", "medicalAdvice"});
        putPatient(data, record, user);
        return Store.status(Store.OK).put("data", data)
                .put("files", new JSONArray().put(new JSONObject().put("filenames", record.optString("filenames"))));
    }

    private void putPatient(JSONObject data, JSONObject record, JSONObject user) throws JSONException {
        JSONObject patient = patientOf(record);
        data.put("name", patient.optString("name")).put("sex", patient.optInt("sex"))
                .put("birthday", patient.optString("birthday")).put("tel", user.getString("tel"));
    }

    /** the doctors of the user's cases, once each, with the patient they saw */
    private JSONObject showDoctorList(int uid) throws JSONException {
        JSONArray list = new JSONArray();
        List<Integer> seen = new ArrayList<Integer>();
        JSONArray records = owned("records", uid);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (seen.contains(record.getInt("did"))) {
                continue;
            }
            seen.add(record.getInt("did"));
            JSONObject doctor = store.find("doctors", "did", record.getInt("did"));
            JSONObject item = new JSONObject(doctor, new String[]{"did", "name", "title", "mobilePhone", "filename"});
            item.put("hName", store.find("clinics", "hid", doctor.getInt("hid")).getString("name"));
            item.put("uName", patientOf(record).optString("name"));
            list.put(item);
        }
        return Store.status(Store.OK).put("data", list);
    }

    // ---- helpers ----

    private JSONArray owned(String collection, int uid) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray all = store.data.getJSONArray(collection);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("uid") == uid) {
                list.put(all.getJSONObject(i));
            }
        }
        return list;
    }

    private JSONObject ownedItem(String collection, String key, String value, int uid) throws JSONException {
        JSONObject item = store.find(collection, key, value);
        return item != null && item.getInt("uid") == uid ? item : null;
    }

    private JSONObject patientOf(JSONObject record) throws JSONException {
        JSONObject patient = store.find("patients", "treatment_id", record.getInt("treatment_id"));
        return patient == null ? new JSONObject() : patient;
    }

    private int indexOf(String collection, JSONObject item) throws JSONException {
        JSONArray all = store.data.getJSONArray(collection);
        for (int i = 0; i < all.length(); i++) {
            if (all.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** a birthday as the app sends it ("1990-1-5" or "1990-01-05", local) as the UTC time the list sends back */
    private static String utcOf(String date) {
        try {
            SimpleDateFormat local = new SimpleDateFormat("yyyy-M-d");
            local.setLenient(false);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(local.parse(date));
        } catch (ParseException e) {
            return null;
        }
    }
}
