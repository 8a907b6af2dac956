package app.capture;

/**
 * Preserves number text for JSON output.
 *
 * <p>This keeps numeric fields in their text form instead of rewriting them through a
 * floating-point conversion.
 */
public final class StringNumber extends Number {
  public final String text;

  /**
   * Creates a number wrapper around decimal text.
   *
   * @param text decimal number text
   */
  public StringNumber(String text) {
    this.text = text;
  }

  @Override
  public double doubleValue() {
    // The text is parsed on every call. Non-numeric text throws NumberFormatException.
    return Double.parseDouble(text);
  }

  @Override
  public float floatValue() {
    return Float.parseFloat(text);
  }

  @Override
  public int intValue() {
    // Integer values go through double and truncate toward zero. For example, "12.9" gives 12.
    return (int) Double.parseDouble(text);
  }

  @Override
  public long longValue() {
    return (long) Double.parseDouble(text);
  }

  @Override
  public String toString() {
    // The original text is returned unchanged, so JSON output keeps its exact digits.
    return text;
  }
}
