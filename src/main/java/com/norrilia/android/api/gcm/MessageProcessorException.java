/*
 * A checked exception that keeps its text in the public msg field rather than in the base message,
 * and shows it through toString.
 */
package com.norrilia.android.api.gcm;

public class MessageProcessorException extends Exception {

    public final String msg;

    public MessageProcessorException(String msg){
        super();
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "MessageProcessorException{" +
                "msg='" + msg + '\'' +
                '}';
    }
}
