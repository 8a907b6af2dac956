package app.capture;

import java.io.Writer;

/** A writer that discards everything written to it. */
public final class NullWriter extends Writer {
  @Override
  public void write(char[] characters, int offset, int count) {}

  @Override
  public void flush() {}

  @Override
  public void close() {}
}
