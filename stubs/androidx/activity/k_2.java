// Stand-in for androidx.activity's executor that holds one pending task (O).
package androidx.activity;

public class k_2 {
    public Runnable O;
}
