/*
 * Carries one payload of any type T, fixed at construction because there is no setter.
 */
package com.wellelia.yyc_patient.event;

public class NotifyEvent<T> {
    private T msg;

    public NotifyEvent(T msg) {
        super();

        this.msg = msg;
    }

    public T getMsg() {
        return this.msg;
    }
}
