// Stand-in for the library holder that TaskRunnable's kind 0 is posted with: its content is a Container.
package app.dispatch;

public final class Holder {
    public final Object content;

    public Holder(Object content) {
        this.content = content;
    }
}
