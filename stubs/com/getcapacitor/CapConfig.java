// Stand-in for Capacitor's CapConfig: whether logging is on.
package com.getcapacitor;

public final class CapConfig {
    private final boolean loggingEnabled;

    public CapConfig(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
