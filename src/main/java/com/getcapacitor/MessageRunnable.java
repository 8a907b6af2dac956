package com.getcapacitor;

/**
 * Holds the arguments so the call to host.receiver.receive can run later, in the constructor's
 * order.
 */
public final class MessageRunnable implements Runnable {

    public final MessageHost host;
    public final String key;
    public final String value;
    public final String type;
    public final String detail;

    public MessageRunnable(MessageHost host, String key, String value, String type, String detail) {
        this.host = host;
        this.key = key;
        this.value = value;
        this.type = type;
        this.detail = detail;
    }

    @Override
    public final void run() {
        host.receiver.receive(key, value, type, detail);
    }
}
