package com.getcapacitor;

/**
 * Holds the arguments so the call to N.c.a can run later, in the constructor's order.
 */
public final class z_2 implements Runnable {

    public final a0_2 N;
    public final String O;
    public final String P;
    public final String Q;
    public final String R;

    public z_2(a0_2 host, String key, String value, String type, String detail) {
        this.N = host;
        this.O = key;
        this.P = value;
        this.Q = type;
        this.R = detail;
    }

    @Override
    public final void run() {
        N.c.a(O, P, Q, R);
    }
}
