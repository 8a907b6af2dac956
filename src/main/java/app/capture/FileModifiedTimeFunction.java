package app.capture;

import java.io.File;
import java.util.function.ToLongFunction;

/** Reads file modification times for sorting. */
public final class FileModifiedTimeFunction implements ToLongFunction<File> {
  @Override
  public long applyAsLong(File file) {
    // lastModified returns 0 for a missing or unreadable file, so such files sort as the oldest.
    return file.lastModified();
  }
}
