/*
 * Keeps one process-wide flag saying whether unread system messages exist, shared through a single
 * eagerly created instance.
 */
package com.wellelia.yyc_patient.model;

/**
 * Des: 系统消息
 */
public class SystemMessageModel {

    private static final SystemMessageModel singlePerson = new SystemMessageModel();

    /**
     * Starts false and changes only through setBooMessageUnRead.
     */
    private boolean booMessageUnRead = false;


    private SystemMessageModel() {

    }

    public static SystemMessageModel getInstance() {
        return singlePerson;
    }

    public boolean isBooMessageUnRead() {
        return booMessageUnRead;
    }

    public void setBooMessageUnRead(boolean booMessageUnRead) {
        this.booMessageUnRead = booMessageUnRead;
    }
}
