package app.capture;

import java.io.IOException;

/** Consumes one character from metadata while scanning a backup photo. */
public interface CharSink {
  /**
   * Throwing IOException stops the scan at the offending character.
   */
  void writeChar(char value) throws IOException;
}
