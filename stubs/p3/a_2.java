// Stand-in for material's AbsoluteCornerSize.
package p3;

public final class a_2 {
    public final int a;

    public a_2(int size) {
        this.a = size;
    }
}
