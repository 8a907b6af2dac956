package app.capture;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Formats or parses dates with a caller-selected date/time pattern. */
public final class LocaleDateFormat extends SimpleDateFormat {
  public LocaleDateFormat(String dateTimePattern, Locale locale) {
    // A fixed locale keeps pattern output independent of the device locale. Like any
    // SimpleDateFormat, an instance is not thread-safe.
    super(dateTimePattern, locale);
  }
}
