package com.elvinex.d2r;

import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;

/**
 * The host's part under Robolectric, beside StartApp's device part: what the app sets with
 * {@code Os.setenv}/{@code unsetenv} reaches this process's environment, where the engine
 * stand-in reads it with getenv, and {@code Os.getenv} reads it back. It takes {@link Os} over
 * from Robolectric's {@link ShadowOs} (robolectric.properties), so sysconf and lseek are handed on
 * to that one.
 */
@Implements(Os.class)
public class ShadowHostOs {
  static {
    System.loadLibrary("dm"); // the stand-in's library holds the entry to libc
  }

  /** Sets the variable when set is true (a null value unsets it); returns its value now. */
  private static native String nativeEnv(String name, String value, boolean set,
      boolean overwrite);

  @Implementation
  protected static void setenv(String name, String value, boolean overwrite) {
    nativeEnv(name, value, true, overwrite);
  }

  @Implementation
  protected static void unsetenv(String name) {
    nativeEnv(name, null, true, true);
  }

  @Implementation
  protected static String getenv(String name) {
    return nativeEnv(name, null, false, false);
  }

  @Implementation
  protected static long sysconf(int name) throws ErrnoException {
    return (Long) robolectric("sysconf", new Class<?>[] {int.class}, name);
  }

  @Implementation
  protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
    return (Long) robolectric("lseek",
        new Class<?>[] {FileDescriptor.class, long.class, int.class}, fd, offset, whence);
  }

  private static Object robolectric(String name, Class<?>[] types, Object... args)
      throws ErrnoException {
    try {
      Method m = ShadowOs.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof ErrnoException) throw (ErrnoException) e.getCause();
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
