package com.elvinex.d2r;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Adreno model number in a kgsl gpu_model string. */
final class AdrenoModel {
  private static final Pattern NUMBER = Pattern.compile("Adreno\\D{0,8}?(\\d{3,4})",
      Pattern.CASE_INSENSITIVE);

  private AdrenoModel() {}

  /** "Adreno (TM) 740" or "Adreno740v2" → 740; 0 when there is none. */
  static int of(String gpuModel) {
    if (gpuModel == null) return 0;
    Matcher m = NUMBER.matcher(gpuModel);
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  /** Turnip runs from the 6xx series on. */
  static boolean tooOldForTurnip(int model) {
    return model < 600;
  }
}
