/*
 * Checks the rules of the small helpers with plain calls on the Robolectric application.
 * AdrenoModel reads a model number from a GPU name, and TextInputRules cleans input and grades
 * names. Ui and GearText pick the language from the ui_lang pref, or from the system locale when
 * it is unset.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules of the small classes the activity leans on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  @Test
  public void adrenoModelReadsKgslNamesAndTurnipStartsAt6xx() {
    // The number is read both with spaces and "(TM)" and when it is glued to the word with a
    // suffix after it.
    assertEquals(740, AdrenoModel.of("Adreno (TM) 740"));
    assertEquals(740, AdrenoModel.of("Adreno740v2"));
    // A name that is not Adreno gives 0.
    assertEquals(0, AdrenoModel.of("Mali-G710"));
    // 540 is too old, 610 is not.
    assertTrue(AdrenoModel.tooOldForTurnip(540));
    assertFalse(AdrenoModel.tooOldForTurnip(610));
  }

  @Test
  public void textInputFoldsClampsAndCuts() {
    // The newline becomes a space; a cap of -1 applies no number limit here.
    assertEquals("ab cd", TextInputRules.normalize("ab\ncd", 10, false, -1));
    // The digits of "1x23" make 123, which is clamped to the cap of 99.
    assertEquals("99", TextInputRules.normalize("1x23", 5, false, 99));
    // Leading zeros go: "007" becomes "7".
    assertEquals("7", TextInputRules.normalize("007", 5, false, 99));
    // With the letters flag set, only letters are kept ("Anne"), then cut to length 3.
    assertEquals("Ann", TextInputRules.normalize("A n-n1 e", 3, true, -1));
  }

  @Test
  public void namesNeedTwoLettersAndLetterEdges() {
    // Blank input gives no error, 0, just as a good name does.
    assertEquals(0, TextInputRules.nameError("  "));
    assertEquals(0, TextInputRules.nameError("Leah"));
    // A single letter is error 1; a non-letter at either end is 2.
    assertEquals(1, TextInputRules.nameError("L"));
    assertEquals(2, TextInputRules.nameError("Leah-"));
    assertEquals(2, TextInputRules.nameError("1eah"));
  }

  @Test
  @Config(qualifiers = "ru")
  public void uiLanguageFollowsTheSettingThenTheSystem() {
    Context c = RuntimeEnvironment.getApplication();
    assertEquals("ru", Ui.t(c, "ru", "en"));
    c.getSharedPreferences("doom_graphics", 0).edit().putString("ui_lang", "en").commit();
    assertEquals("en", Ui.t(c, "ru", "en"));
    // The en setting also reaches GearText, which fills "x" into its English template.
    assertEquals("Running now: x", GearText.s(c, "gear_driver_active", "x"));
  }
}
