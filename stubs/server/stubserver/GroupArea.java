// Part of the stand-in for the app's backend (the real server can't be had): the API of group buying and sharing.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

class GroupArea implements Area {
    private final Store store;

    GroupArea(Store store) {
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
