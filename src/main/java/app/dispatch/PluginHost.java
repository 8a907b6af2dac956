package app.dispatch;

import app.capture.CharSink;

/**
 * Hands a restore's callbacks to their target: as a CharSink (kind 25) it appends each character
 * to a StringBuilder; otherwise it holds the plug-in that restore progress goes to.
 */
public final class PluginHost implements CharSink {
    public final int kind;
    public final Object target;

    public PluginHost(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void writeChar(char value) {
        ((StringBuilder) target).append(value);
    }
}
