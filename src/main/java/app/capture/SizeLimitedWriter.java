/*
 * Counts characters forwarded to the wrapped writer and fails once the total passes the limit;
 * every write overload routes through the char-array one.
 */
package app.capture;

import java.io.BufferedWriter;
import java.io.FilterWriter;
import java.io.IOException;

/** Forwards JSON text while keeping a hard limit on backup metadata size. */
public final class SizeLimitedWriter extends FilterWriter {
  public long written;
  public final long limit;

  public SizeLimitedWriter(BufferedWriter inner, long limit) {
    super(inner);
    this.limit = limit;
  }

  @Override
  public void write(int ch) throws IOException {
    write(new char[] {(char) ch}, 0, 1);
  }

  @Override
  public void write(String value, int offset, int count) throws IOException {
    write(value.substring(offset, offset + count).toCharArray(), 0, count);
  }

  @Override
  public void write(char[] buffer, int offset, int count) throws IOException {
    // Counting before the check means the write that crosses the limit is rejected whole: with a
    // limit of 10 and 8 written, a 3-character write fails and forwards nothing.
    written += count;
    if (written > limit) {
      throw new IOException("Backup metadata is too large");
    }
    out.write(buffer, offset, count);
  }
}
