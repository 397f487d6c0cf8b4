/*
 * Counts received chat messages per sender in a static map that other code can read or replace
 * through the getter and setter. Each incoming message adds one to its sender's count.
 */
package com.wellelia.yyc_patient.receiver;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.HashMap;

public class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener{
    private static  HashMap<String,Integer> msgList = new HashMap<>();

    public static HashMap<String, Integer> getMsgList() {
        return msgList;
    }

    public static void setMsgList(HashMap<String, Integer> msgList) {
        MyReceiveMessageListener.msgList = msgList;
    }

    @Override
    public boolean onReceived(Message message, int left) {
        HashMap<String,Integer> list = getMsgList();
        // Concatenating with "" turns a null sender id into the key "null" instead of throwing.
        String userId = message.getSenderUserId()+"";
        if(list.containsKey(userId)){
            int num = list.get(userId);
            // Removing and then putting has the same effect as overwriting, for example a count of
            // 2 becomes 3.
            list.remove(userId);
            num ++;
            list.put(userId,num);
        }else{
            list.put(userId,1);
        }
        setMsgList(list);
        return false;
    }
}
