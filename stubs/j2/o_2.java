// Stand-in for the capture-callback proxy that BundledCallbacks forwards capture events to.
package j2;

public interface o_2 {
    void b();

    void c(q_2 result);

    void d();

    void e(q_2 result);

    void f(q_2 result);
}
