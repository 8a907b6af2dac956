// Stand-in for Capacitor's CapConfig: l is whether logging is on.
package com.getcapacitor;

public final class r_2 {
    public boolean l;

    public r_2(boolean loggingEnabled) {
        this.l = loggingEnabled;
    }
}
