package com.elvinex.d2r;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Moves the game's saves (files/save) to and from the player's copy in Download/&lt;dataDir&gt;/saves.
 * An import is taken into files/save.import while the game runs and put in place at the next start.
 */
final class SaveTransfer implements FrontMenu.Saves {
  private final Context ctx;
  private final File save, pending, backup, copy;

  private SaveTransfer(Context c, String dataDir) {
    ctx = c;
    File files = c.getFilesDir();
    save = new File(files, "save");
    pending = new File(files, "save.import");
    backup = new File(files, "save.bak");
    copy = new File(new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS), dataDir), "saves");
  }

  static SaveTransfer forGame(Activity a, String dataDir) { return new SaveTransfer(a, dataDir); }

  /** Whether the app may read and write all of shared storage. */
  static boolean allFilesAccess(Context c) { return Environment.isExternalStorageManager(); }

  /** Puts a pending import in place of the saves; its message, or null with nothing pending. */
  String applyPending() {
    if (!pending.exists()) return null;
    try {
      delete(backup);
    } catch (IOException e) {
      return "!" + e.getMessage();
    }
    if (save.exists() && !save.renameTo(backup)) {
      return "!" + Ui.t(ctx, "Не удалось отложить старые сохранения: ",
          "Could not move the old saves aside: ") + save;
    }
    if (!pending.renameTo(save)) {
      backup.renameTo(save);
      return "!" + Ui.t(ctx, "Не удалось подставить загруженные сохранения: ",
          "Could not put the imported saves in place: ") + pending;
    }
    try {
      delete(backup);
    } catch (IOException ignored) {
      // The swap has worked; a leftover backup is replaced next time.
    }
    return Ui.t(ctx, "Сохранения загружены из ", "Saves imported from ") + copy;
  }

  @Override
  public String exportNow() {
    if (empty(save)) return "!" + Ui.t(ctx, "Сохранений пока нет", "No saves yet");
    try {
      delete(copy);
      copyTree(save, copy);
    } catch (IOException e) {
      return "!" + Ui.t(ctx, "Выгрузка не удалась: ", "Export failed: ") + e.getMessage();
    }
    return Ui.t(ctx, "Сохранения выгружены в ", "Saves exported to ") + copy;
  }

  @Override
  public String importNext() {
    if (empty(copy)) return "!" + Ui.t(ctx, "Нет сохранений в ", "No saves in ") + copy;
    try {
      delete(pending);
      copyTree(copy, pending);
    } catch (IOException e) {
      return "!" + Ui.t(ctx, "Загрузка не удалась: ", "Import failed: ") + e.getMessage();
    }
    return Ui.t(ctx, "Сохранения будут загружены при следующем запуске",
        "The saves are imported at the next start");
  }

  private static boolean empty(File dir) {
    String[] names = dir.list();
    return names == null || names.length == 0;
  }

  private static void copyTree(File from, File to) throws IOException {
    if (from.isDirectory()) {
      if (!to.mkdirs() && !to.isDirectory()) throw new IOException("cannot make " + to);
      for (File f : from.listFiles()) copyTree(f, new File(to, f.getName()));
    } else {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void delete(File f) throws IOException {
    File[] in = f.listFiles();
    if (in != null) for (File c : in) delete(c);
    if (f.exists() && !f.delete()) throw new IOException("cannot delete " + f);
  }
}
