package com.elvinex.d2r;

/** The rules of the game's text dialog: names and quantities. */
final class TextInputRules {
  private TextInputRules() {}

  /**
   * Folds the text to one line; with numericMax >= 0 keeps the digits only, clamped to
   * numericMax; with the name rule keeps letters only; then cuts it to maxChars.
   */
  static String normalize(String text, int maxChars, boolean nameRule, int numericMax) {
    if (text == null) return "";
    String s = text.replaceAll("[\\r\\n\\t]+", " ");
    if (numericMax >= 0) {
      s = s.replaceAll("[^0-9]", "").replaceFirst("^0+(?=\\d)", "");
      if (!s.isEmpty() && (s.length() > 10 || Long.parseLong(s) > numericMax)) {
        s = String.valueOf(numericMax);
      }
    } else if (nameRule) {
      StringBuilder b = new StringBuilder();
      s.codePoints().filter(Character::isLetter).forEach(b::appendCodePoint);
      s = b.toString();
    }
    if (maxChars > 0 && s.codePointCount(0, s.length()) > maxChars) {
      s = s.substring(0, s.offsetByCodePoints(0, maxChars));
    }
    return s;
  }

  /**
   * 0: a valid name, or a blank one (the game makes a random one); 1: too short (one letter);
   * 2: it starts or ends with a character a name cannot.
   */
  static int nameError(String name) {
    String s = name == null ? "" : name;
    if (s.trim().isEmpty()) return 0;
    if (s.codePointCount(0, s.length()) < 2) return 1;
    if (!Character.isLetter(s.codePointAt(0))
        || !Character.isLetter(s.codePointBefore(s.length()))) return 2;
    return 0;
  }
}
