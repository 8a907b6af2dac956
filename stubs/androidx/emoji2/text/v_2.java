// Stand-in for emoji2's FontRequestMetadataLoader: its context (a), lock (d), callback (h), the font
// request (d()) and the cleanup (b()) that drops the callback.
package androidx.emoji2.text;

import android.content.Context;

import typefaces.FontInfo;

public class v_2 {
    public final Context a;
    public final Object d = new Object();
    public Callback h;
    private final FontInfo info;

    public v_2(Context context, FontInfo info, Callback callback) {
        this.a = context;
        this.info = info;
        this.h = callback;
    }

    public FontInfo d() {
        return info;
    }

    public void b() {
        synchronized (d) {
            h = null;
        }
    }

    /** Stand-in for emoji2's MetadataRepoLoaderCallback. */
    public interface Callback {
        void complete(y_2 repo);

        void fail(Throwable error);
    }
}
