/*
 * Moves saves between the app's files/save folder and the saves folder under Download's data dir,
 * through the front menu rows. menuRow opens the menu, clicks a row and returns the latest toast,
 * so each test checks the files and the message. An export copies the tree at once. An import only
 * stages the copy and swaps it in at the next launch, leaving no working folders behind.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class SaveTransferTest {
  /** The player's copy (Download is another folder in each test). */
  private static File copy() {
    // Built from StartApp.downloads() on each call, so it follows whatever the Download folder is
    // in the current test.
    return new File(new File(StartApp.downloads(), DmActivity.DATA_DIR), "saves");
  }

  private static void write(File f, String s) throws Exception {
    // Creates the parents, so nested save paths can be written.
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), s);
  }

  private static String menuRow(DmActivity a, String label) {
    a.frontMenu().open();
    FrontMenuTest.row(a, label).performClick();
    // The toast is the row's only report, success or error.
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void exportsTheSavesToDownload() throws Exception {
    DmActivity a = StartApp.start().get();
    write(new File(a.getFilesDir(), "save/hero/slot1.sav"), "mine");
    String said = menuRow(a, "Export saves");
    // The nested folder under save is kept in the copy.
    assertEquals("mine", Files.readString(new File(copy(), "hero/slot1.sav").toPath()));
    assertEquals("Saves exported to " + copy(), said);
  }

  @Test
  public void anImportIsSwappedInAtTheNextStart() throws Exception {
    DmActivity a = StartApp.start().get();
    File save = new File(a.getFilesDir(), "save/slot1.sav");
    write(save, "old");
    write(new File(copy(), "slot1.sav"), "new");
    assertEquals("The saves are imported at the next start", menuRow(a, "Import saves"));
    // Nothing changes until the next start.
    assertEquals("old", Files.readString(save.toPath()));
    // A fresh launch performs the swap.
    StartApp.launch();
    assertEquals("new", Files.readString(save.toPath()));
    // The staging folders are gone once the swap is done.
    assertFalse(new File(a.getFilesDir(), "save.import").exists());
    assertFalse(new File(a.getFilesDir(), "save.bak").exists());
    assertEquals("Saves imported from " + copy(), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void nothingToMoveIsAnError() {
    DmActivity a = StartApp.start().get();
    // Each direction with nothing to move reports an error and leaves the menu open.
    assertEquals("No saves in " + copy(), menuRow(a, "Import saves"));
    assertEquals("No saves yet", menuRow(a, "Export saves"));
    assertTrue(a.frontMenu().isOpen());
  }
}
