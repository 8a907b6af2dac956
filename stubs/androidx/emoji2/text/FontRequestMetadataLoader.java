// Stand-in for emoji2's FontRequestMetadataLoader: its context, lock and callback, the font request
// (retrieveFontInfo()) and the cleanup (cleanUp()) that drops the callback.
package androidx.emoji2.text;

import android.content.Context;

import typefaces.FontInfo;

public class FontRequestMetadataLoader {
    public final Context context;
    public final Object lock = new Object();
    public Callback callback;
    private final FontInfo info;

    public FontRequestMetadataLoader(Context context, FontInfo info, Callback callback) {
        this.context = context;
        this.info = info;
        this.callback = callback;
    }

    public FontInfo retrieveFontInfo() {
        return info;
    }

    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }

    /** Stand-in for emoji2's MetadataRepoLoaderCallback. */
    public interface Callback {
        void complete(MetadataRepo repo);

        void fail(Throwable error);
    }
}
