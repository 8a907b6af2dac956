// Stand-in for emoji2's MetadataRepo: the emoji typeface and its metadata.
package androidx.emoji2.text;

import android.graphics.Typeface;

public final class y_2 {
    public final Typeface a;
    public final Object b;

    public y_2(Typeface typeface, Object metadata) {
        this.a = typeface;
        this.b = metadata;
    }
}
