// Stand-in for the library object that holds a Controller (kind 0) and a WorkerMap (kind 18).
package app.dispatch;

public final class Container {
    public Object controller;
    public Object registry;
}
