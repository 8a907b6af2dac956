// Stand-in for the Capacitor host object that z_2 reaches: c receives a message's four parts.
package com.getcapacitor;

public final class a0_2 {
    public final Receiver c;

    public a0_2(Receiver c) {
        this.c = c;
    }

    /** Stand-in for the receiving side of c. */
    public interface Receiver {
        void a(String key, String value, String type, String detail);
    }
}
