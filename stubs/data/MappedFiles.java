// Stand-in for androidx.core's TypefaceCompatUtil.mmap and emoji2's metadata reader: maps the font
// file (null when it can't be read); the mapped font is its own metadata here.
package data;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class MappedFiles {
    public static MappedByteBuffer mapFont(Context context, File source) {
        try (RandomAccessFile file = new RandomAccessFile(source, "r")) {
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
        } catch (IOException e) {
            return null;
        }
    }

    public static Object readMetadata(MappedByteBuffer buffer) {
        return buffer;
    }
}
