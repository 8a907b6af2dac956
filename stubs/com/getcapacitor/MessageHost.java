// Stand-in for the Capacitor host object that MessageRunnable reaches: its receiver gets a message's four parts.
package com.getcapacitor;

public final class MessageHost {
    public final Receiver receiver;

    public MessageHost(Receiver receiver) {
        this.receiver = receiver;
    }

    /** Stand-in for the receiving side. */
    public interface Receiver {
        void receive(String key, String value, String type, String detail);
    }
}
