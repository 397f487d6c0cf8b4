// Part of the stand-in for the app's backend (the real server can't be had): the API of knowledge, diseases, questions, messages and free checks.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

class KnowledgeArea implements Area {
    private final Store store;

    KnowledgeArea(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException {
        switch (path) {
            default:
                return null;
        }
    }
}
