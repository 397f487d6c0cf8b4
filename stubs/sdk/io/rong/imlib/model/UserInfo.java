// Stand-in for RongCloud's UserInfo (not served by any registry): a chat user's id, name and portrait.
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

    private String strUserId;
    private String strName;
    private Uri mPortraitUri;

    public UserInfo(String userId, String name, Uri portraitUri) {
        strUserId = userId;
        strName = name;
        mPortraitUri = portraitUri;
    }

    public String getUserId() {
        return strUserId;
    }

    public String getName() {
        return strName;
    }

    public Uri getPortraitUri() {
        return mPortraitUri;
    }
}
