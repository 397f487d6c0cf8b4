// Part of the stand-in for the app's backend (the real server can't be had): one area of its API.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

/** answers the paths of one area of the app; null for a path it doesn't know */
interface Area {
    JSONObject api(String path, JSONObject params, JSONObject user) throws JSONException;
}
