// Stand-in for RongCloud's Message (not served by any registry): a received chat message, by its sender.
package io.rong.imlib.model;

public class Message {

    private String strSenderUserId;

    public String getSenderUserId() {
        return strSenderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        strSenderUserId = senderUserId;
    }
}
