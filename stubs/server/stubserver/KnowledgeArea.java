// Part of the stand-in for the app's backend (the real server can't be had): the API of knowledge, diseases, questions, messages and free checks.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

class KnowledgeArea implements Area {
    private static final List<String> USER_PATHS = Arrays.asList("/user/showQuestionList", "/user/showChatList",
            "/user/addQuestion", "/user/delQuestion", "/user/showNewMessage", "/user/showMessageList", "/user/delMessage",
            "/user/showFreecheckList");
    private final Store store;

    KnowledgeArea(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException {
        switch (path) {
            case "/user/showArticleList":
                return showArticleList(params);
            case "/user/showArticleInfo":
                return info(store.find("articles", "senseId", params.optString("senseId")), "article", "title");
            case "/user/showEntryInfo":
                return info(store.find("entries", "eid", params.optString("eid")), "title", "content");
            case "/user/showDiseaseArticleInfo":
                return info(store.find("diseaseArticles", "aid", params.optString("aid")), "title", "content");
            case "/user/showDiseaseArticleList":
                return showDiseaseArticleList(params);
            case "/user/showDiseaseConsultingList":
                return list(pageOfDisease("consultings", params), "qid", "content", "scontent");
            case "/user/showMessageInfo":
                return info(store.find("messages", "id", params.optString("message_id")), "title", "content", "url", "image");
        }
        if (user == null) {
            // 以下都是用户自己的数据
            return USER_PATHS.contains(path) ? Store.status(403) : null;
        }
        int uid = user.getInt("uid");
        switch (path) {
            case "/user/showQuestionList":
                return showQuestionList(uid);
            case "/user/showChatList":
                return showChatList(params, user);
            case "/user/addQuestion":
                return addQuestion(params, uid);
            case "/user/delQuestion":
                return delQuestion(params, uid);
            case "/user/showNewMessage":
                return showNewMessage(uid);
            case "/user/showMessageList":
                return showMessageList(params, uid);
            case "/user/delMessage":
                return delMessage(params, uid);
            case "/user/showFreecheckList":
                return list(mine("freechecks", uid), "title", "name", "age", "sex", "type", "tooth_bitmap", "description", "create_time");
            default:
                return null;
        }
    }

    /** 牙科知识: category 0 is all */
    private JSONObject showArticleList(JSONObject params) throws JSONException {
        String category = params.optString("category", "0");
        JSONArray articles = store.data.getJSONArray("articles");
        JSONArray list = new JSONArray();
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            if ("0".equals(category) || category.equals(String.valueOf(article.getInt("category")))) {
                list.put(new JSONObject(article, new String[]{"senseId", "title", "category", "filename", "description", "createTime"}));
            }
        }
        return Store.status(Store.OK).put("data", Store.page(list, params));
    }

    /** the disease's articles, one page; the disease's own title comes as entry[0] */
    private JSONObject showDiseaseArticleList(JSONObject params) throws JSONException {
        JSONObject reply = list(pageOfDisease("diseaseArticles", params), "aid", "title", "description", "content");
        JSONObject entry = store.find("entries", "eid", params.optString("eid"));
        if (entry != null) {
            reply.put("entry", new JSONArray().put(new JSONObject(entry, new String[]{"title"})));
        }
        return reply;
    }

    /** the items of a disease, page "min" (from 0) of "max" items */
    private JSONArray pageOfDisease(String collection, JSONObject params) throws JSONException {
        JSONArray items = store.data.getJSONArray(collection);
        JSONArray all = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (params.optString("eid").equals(String.valueOf(items.getJSONObject(i).getInt("eid")))) {
                all.put(items.getJSONObject(i));
            }
        }
        int max = Integer.parseInt(params.optString("max", "10"));
        int from = Integer.parseInt(params.optString("min", "0")) * max;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(all.length(), from + max); i++) {
            page.put(all.get(i));
        }
        return page;
    }

    // ---- 我的咨询 ----

    /** the user's own questions (not the follow-ups), newest first; status 1 once someone else replied */
    private JSONObject showQuestionList(int uid) throws JSONException {
        JSONArray questions = store.data.getJSONArray("questions");
        JSONArray list = new JSONArray();
        for (int i = questions.length() - 1; i >= 0; i--) {
            JSONObject question = questions.getJSONObject(i);
            if (question.getInt("uid") == uid && question.optInt("parentQid") == 0) {
                JSONObject item = new JSONObject(question, new String[]{"qid", "parentQid", "content", "createTime"});
                item.put("status", answered(question.getInt("qid"), uid) ? 1 : 0);
                list.put(item);
            }
        }
        return list(list);
    }

    private boolean answered(int qid, int uid) throws JSONException {
        JSONArray questions = store.data.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject reply = questions.getJSONObject(i);
            if (reply.optInt("parentQid") == qid && reply.getInt("uid") != uid) {
                return true;
            }
        }
        return false;
    }

    /** a question and its replies in order; the asker has now seen the new replies */
    private JSONObject showChatList(JSONObject params, JSONObject user) throws JSONException {
        JSONObject question = store.find("questions", "qid", params.optString("qid"));
        if (question == null || question.getInt("uid") != user.getInt("uid")) {
            return Store.status(Store.NOT_FOUND);
        }
        question.put("newReply", 0);
        JSONArray chat = new JSONArray().put(new JSONObject(question, new String[]{"qid", "uid", "content", "createTime"}));
        String answerHeadImg = "";
        JSONArray questions = store.data.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject reply = questions.getJSONObject(i);
            if (reply.optInt("parentQid") == question.getInt("qid")) {
                chat.put(new JSONObject(reply, new String[]{"qid", "uid", "content", "createTime"}));
                if (reply.getInt("uid") != user.getInt("uid")) {
                    answerHeadImg = reply.optString("filename");
                }
            }
        }
        return Store.status(Store.OK).put("userHeadImg", user.optString("filename")).put("answerHeadImg", answerHeadImg)
                .put("data", chat);
    }

    /** a new question, or with parentQid a follow-up in one of the user's questions */
    private JSONObject addQuestion(JSONObject params, int uid) throws JSONException {
        int parentQid = Integer.parseInt(params.optString("parentQid", "0"));
        if (parentQid != 0) {
            JSONObject parent = store.find("questions", "qid", parentQid);
            if (parent == null || parent.getInt("uid") != uid) {
                return Store.status(Store.NOT_FOUND);
            }
        }
        if (params.optString("content").isEmpty()) {
            return Store.status(Store.BAD_DATA);
        }
        JSONArray questions = store.data.getJSONArray("questions");
        int qid = 1;
        for (int i = 0; i < questions.length(); i++) {
            qid = Math.max(qid, questions.getJSONObject(i).getInt("qid") + 1);
        }
        questions.put(new JSONObject().put("qid", qid).put("uid", uid).put("parentQid", parentQid)
                .put("content", params.getString("content")).put("createTime", Store.utcNow()));
        return Store.status(Store.OK).put("qid", qid);
    }

    /** qid "12,7": the user's questions with their replies */
    private JSONObject delQuestion(JSONObject params, int uid) throws JSONException {
        List<String> qids = Arrays.asList(params.optString("qid").split(","));
        JSONArray questions = store.data.getJSONArray("questions");
        JSONArray kept = new JSONArray();
        int deleted = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            JSONObject top = question.optInt("parentQid") == 0 ? question : store.find("questions", "qid", question.getInt("parentQid"));
            if (top != null && top.getInt("uid") == uid && qids.contains(String.valueOf(top.getInt("qid")))) {
                deleted++;
            } else {
                kept.put(question);
            }
        }
        if (deleted == 0) {
            return Store.status(Store.NOT_FOUND);
        }
        store.data.put("questions", kept);
        return Store.status(Store.OK);
    }

    // ---- 消息 ----

    /** the newest message of each type; is_read 0 while any of that type is unread */
    private JSONObject showNewMessage(int uid) throws JSONException {
        JSONArray messages = mine("messages", uid);
        JSONArray list = new JSONArray();
        for (int type = 101; type <= 103; type++) {
            JSONObject newest = null;
            int read = 1;
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.getInt("type_id") == type) {
                    newest = message;
                    read = Math.min(read, message.getInt("is_read"));
                }
            }
            if (newest != null) {
                list.put(new JSONObject(newest, new String[]{"type_id", "title", "content", "create_time"}).put("is_read", read));
            }
        }
        return list(list);
    }

    /** the messages of one type, newest first; listed means read */
    private JSONObject showMessageList(JSONObject params, int uid) throws JSONException {
        JSONArray messages = mine("messages", uid);
        JSONArray list = new JSONArray();
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if (params.optString("type_id").equals(String.valueOf(message.getInt("type_id")))) {
                message.put("is_read", 1);
                list.put(new JSONObject(message, new String[]{"id", "title", "content", "item_id", "symbol_id", "url", "image",
                        "link", "filename", "create_time"}));
            }
        }
        return list(list);
    }

    private JSONObject delMessage(JSONObject params, int uid) throws JSONException {
        JSONArray messages = store.data.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getInt("uid") == uid && params.optString("id").equals(String.valueOf(message.getInt("id")))) {
                messages.remove(i);
                return Store.status(Store.OK);
            }
        }
        return Store.status(Store.NOT_FOUND);
    }

    // ---- helpers ----

    /** the items of a collection that belong to the user, in store order */
    private JSONArray mine(String collection, int uid) throws JSONException {
        JSONArray items = store.data.getJSONArray(collection);
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("uid") == uid) {
                list.put(items.getJSONObject(i));
            }
        }
        return list;
    }

    /** data[] of the named fields; 1004 when there is nothing */
    private static JSONObject list(JSONArray items, String... fields) throws JSONException {
        if (items.length() == 0) {
            return Store.status(Store.NOT_FOUND);
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            data.put(fields.length == 0 ? items.getJSONObject(i) : new JSONObject(items.getJSONObject(i), fields));
        }
        return Store.status(Store.OK).put("data", data);
    }

    /** data{} of the named fields of one item; 1004 when there is none */
    private static JSONObject info(JSONObject item, String... fields) throws JSONException {
        if (item == null) {
            return Store.status(Store.NOT_FOUND);
        }
        return Store.status(Store.OK).put("data", new JSONObject(item, fields));
    }
}
