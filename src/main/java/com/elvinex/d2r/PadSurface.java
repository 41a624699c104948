/*
 * Runs the pad's drawing on its own HandlerThread so the UI thread only posts work. request
 * coalesces through queued and posts drawNow. The surface callbacks arrive on the UI thread and
 * hand the current Surface, natively wrapped when possible, to adopt on the draw thread.
 * outSurface, outOwned, forced and shownSig are therefore only touched by that thread. drawNow
 * compares the painter's signature under the painter's lock and skips unchanged frames. It waits
 * for a buffer outside that lock, then clears the buffer, paints under the lock and posts.
 * Detaching posts a last release and then quits the thread, so the release runs before it ends.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The pad's own window layer: a SurfaceView drawn from a dedicated draw thread, so the UI thread
 * only schedules frames and never waits for a buffer.
 */
final class PadSurface extends SurfaceView implements SurfaceHolder.Callback {

  /** {@link Painter#paintSignature} value meaning there is nothing to draw yet. */
  static final long NOT_READY = Long.MIN_VALUE;

  /** Test hook: how long the draw thread holds a buffer before painting (0 = off). */
  static volatile int stallMs;

  /**
   * The draw entry point the pad implements; called on the draw thread. {@code paint} runs with
   * {@code paintLock()} held, so it must not wait on a thread that may hold that lock.
   */
  interface Painter {
    /**
     * Both the signature check and the paint take this lock, so the signature always matches the
     * state that was painted.
     */
    Object paintLock();

    /**
     * Equal to the last shown value means the frame would not change; NOT_READY means nothing is
     * drawn.
     */
    long paintSignature();

    void paint(Canvas c);
  }

  private final Painter painter;
  /**
   * True from a post of drawTask until drawNow starts; while it is set, further requests add
   * nothing.
   */
  private final AtomicBoolean queued = new AtomicBoolean();
  /**
   * One shared Runnable, so the queue never holds two different draw tasks from request.
   */
  private final Runnable drawTask = this::drawNow;
  /**
   * Read from the UI thread in request and set to null on detach, after which requests are
   * dropped.
   */
  private volatile Handler handler;
  private HandlerThread thread;

  /** The Surface frames are drawn into. */
  private Surface outSurface;

  /**
   * True when outSurface came from nativeWrap, so adopt must release it when it is replaced.
   */
  private boolean outOwned;

  /** The surface was replaced: the next request draws no matter what the signature says. */
  private boolean forced;

  /**
   * Signature of the last frame that was posted.
   */
  private long shownSig;
  /**
   * Frames posted since the last adopt; only the first is logged.
   */
  private int frames;
  /**
   * When the test stall last ran; 0 means never.
   */
  private long lastStall;
  private long slowTold, slowPaintTold;

  PadSurface(Context context, Painter painter) {
    super(context);
    this.painter = painter;
    // Above the game's surface, below ordinary windows.
    setZOrderMediaOverlay(true);
    // A translucent buffer lets the game show through the pad's empty areas.
    getHolder().setFormat(PixelFormat.TRANSLUCENT);
    getHolder().addCallback(this);
    startThread();
  }

  /** Bring up the draw thread unless it is already running. */
  private void startThread() {
    // Detach clears handler and quits the thread, so a re-attach builds a fresh thread and
    // handler, even while the old thread is still ending; the new one first waits for it to end.
    if (handler != null) return;
    HandlerThread old = thread;
    thread = new HandlerThread("dm-pad-draw", Process.THREAD_PRIORITY_DISPLAY);
    thread.start();
    handler = new Handler(thread.getLooper());
    if (old != null) handler.post(() -> {
      try {
        old.join();
      } catch (InterruptedException ignored) {
      }
    });
  }

  /** Ask for one frame; requests coalesce until the draw thread picks one up. */
  void request() {
    Handler h = handler;
    // A later request rides on the queued one, since drawNow reads the newest signature. If the
    // post fails, the flag is reset so future requests are not blocked for good.
    if (h != null && queued.compareAndSet(false, true)) {
      if (!h.post(drawTask)) queued.set(false);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The surface is adopted in surfaceChanged, once its size is known.
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Surface s = holder.getSurface();
    // A natively wrapped Surface is ours to release; without one, draw on SurfaceView's own.
    Surface wrapped = null;
    // The missing native method is found once per process and never called again.
    if (!wrapMissing) {
      try {
        wrapped = nativeWrap(s);
      } catch (UnsatisfiedLinkError e) {
        wrapMissing = true;
        Log.i("dm", "[java] pad surface: no nativeWrap in the library, drawing on SurfaceView's own Surface");
      }
    }
    final Surface use = wrapped != null ? wrapped : s;
    final boolean owned = wrapped != null;
    Handler h = handler;
    // Adopted on the draw thread, after any frame already running finishes with the old surface.
    if (h != null) h.post(() -> adopt(use, owned, width, height));
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Handler h = handler;
    // drawNow's isValid check covers frames that run before this release is processed.
    if (h != null) h.post(() -> adopt(null, false, 0, 0));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startThread(); // a view re-attaching to a window gets the thread back
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Handler h = handler;
    // Cleared first so requests made during detach no longer post; queued is reset so the next
    // attach can request again.
    handler = null;
    queued.set(false);
    if (h != null) h.post(() -> adopt(null, false, 0, 0)); // release before quit (in-queue last task)
    // quitSafely still runs the queued release before the looper stops.
    if (thread != null) thread.quitSafely();
  }

  /** Runs on the draw thread: keeps the surface for drawing, releases the old one if it was ours. */
  private void adopt(Surface surface, boolean owned, int w, int h) {
    // A surface we own is released only when a different one replaces it, never when the same one
    // comes back.
    if (outSurface != null && outSurface != surface && outOwned) {
      try {
        outSurface.release();
      } catch (RuntimeException ignored) {
      }
    }
    outSurface = surface;
    outOwned = owned;
    forced = true; // the new buffers are empty: paint regardless of what was on the old ones
    frames = 0;
    if (surface != null) {
      Log.i("dm", "[java] pad surface " + w + "x" + h + " (draw thread dm-pad-draw"
          + (owned ? "" : ", SurfaceView's Surface") + ")");
      // A new surface gets a frame at once instead of waiting for a request.
      drawNow();
    }
  }

  private void drawNow() {
    queued.set(false); // before any early-out, so a failed frame can be asked for again
    Surface s = outSurface;
    if (s == null || !s.isValid()) return;
    Object lock = painter.paintLock();
    synchronized (lock) {
      long sig = painter.paintSignature();
      // Returning inside the block releases the lock on every path.
      if (sig == NOT_READY) return;
      if (!forced && sig == shownSig) return;
    }
    long t0 = SystemClock.uptimeMillis();
    Canvas c;
    try {
      // Done outside the painter's lock, so waiting for a buffer never holds the pad lock.
      c = s.lockCanvas(null);
    } catch (RuntimeException e) {
      Log.i("dm", "[java] pad surface: lockCanvas failed (" + e + ")");
      return;
    }
    long waited = SystemClock.uptimeMillis() - t0;
    // Logs waits of 500 ms or more, at most once every 5 s.
    if (waited >= 500 && t0 - slowTold >= 5_000) {
      slowTold = t0;
      Log.i("dm", "[java] pad draw thread waited " + waited
          + " ms for a buffer (the compositor / GPU was stalled; the UI thread did not wait)");
    }
    // Test hook: hold the dequeued buffer for stallMs, at most once every 15 s.
    int st = stallMs;
    if (st > 0 && (lastStall == 0 || t0 - lastStall >= 15_000)) {
      lastStall = t0;
      Log.i("dm", "[java] pad draw thread: test stall " + st + " ms holding a buffer (dmPadStallMs)");
      SystemClock.sleep(st);
    }
    long sig, p0, p1;
    try {
      // Buffers can still hold an older frame; CLEAR makes them fully transparent before painting.
      c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      synchronized (lock) {
        p0 = SystemClock.uptimeMillis();
        // Read again under the same lock as paint, since it may have changed since the check
        // above; this is the value recorded as shown.
        sig = painter.paintSignature();
        if (sig != NOT_READY) painter.paint(c);
        p1 = SystemClock.uptimeMillis();
      }
    } finally {
      try {
        // Posted in finally so the buffer goes back even when paint throws.
        s.unlockCanvasAndPost(c);
      } catch (RuntimeException e) {
        Log.i("dm", "[java] pad surface: post failed (" + e + ")");
        // A failed post leaves shownSig and forced as they were, so the next request draws again.
        sig = NOT_READY;
      }
    }
    // Slow paints hold the pad lock; log them at most every 10 s.
    if (p1 - p0 >= 8 && p0 - slowPaintTold >= 10_000) {
      slowPaintTold = p0;
      Log.i("dm", "[java] pad paint took " + (p1 - p0) + " ms under the pad lock");
    }
    if (sig == NOT_READY) return;
    // Only reached after a successful post, so forced stays set until a new surface really shows a
    // frame.
    shownSig = sig;
    forced = false;
    // The post-increment makes this true only for the first frame after each adopt.
    if (frames++ == 0) {
      Log.i("dm", "[java] pad surface: first frame in " + (SystemClock.uptimeMillis() - t0)
          + " ms (paint " + (p1 - p0) + " ms)");
    }
  }

  private static boolean wrapMissing; // warned once per process, not per surface

  /** Wraps the pad's Surface on the native side; null keeps SurfaceView's own Surface. */
  static native Surface nativeWrap(Surface surface);
}
