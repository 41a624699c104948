/*
 * Stand-in for the native library "dm", the game engine, which is not rebuilt here. It lets the
 * Java side run under Robolectric: it renders nothing, logs every call through android.util.Log
 * with the tag "engine" and keeps only the state the Java side reads back.
 *
 * Log lines are "<nativeName> <name=value ...>[ -> <result>]": floats with 2 decimals, booleans
 * as true/false (nativeHold: on/off, nativePadKey: down/up), a null string or object as null.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_elvinex_d2r_##cls##_##name
#define ARGS JNIEnv *e, jclass c
#define TF(b) ((b) ? "true" : "false")
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

enum { IDLE, PLANNING, ENCODING, FINISHING, DONE, CANCELLED, FAILED };
enum { TEXTURES = 24, ARCHIVES = 5, UNIT = 100, TEX_BYTES = 1024 };

static JavaVM *vm;
static jclass logClass;        /* global ref: threads of our own cannot look it up */
static jmethodID logI;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static int running, opmode = 1, held, cap, surfW, surfH, menu, map;
static float hz;
static char logPath[1100];
static long cpk[2];
static long astc[12];
static int astcBusy, astcCancel, astcLimit, astcThreads;
static char astcDir[1024];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
  JNIEnv *e;
  vm = v;
  if ((*v)->GetEnv(v, (void **) &e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
  jclass l = (*e)->FindClass(e, "android/util/Log");
  if (!l) return JNI_ERR;
  logClass = (*e)->NewGlobalRef(e, l);
  logI = (*e)->GetStaticMethodID(e, l, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  return logI ? JNI_VERSION_1_6 : JNI_ERR;
}

/* Log.i("engine", formatted line) */
__attribute__((format(printf, 2, 3)))
static void say(JNIEnv *e, const char *fmt, ...) {
  char b[4096];
  va_list a;
  va_start(a, fmt);
  vsnprintf(b, sizeof b, fmt, a);
  va_end(a);
  jstring tag = (*e)->NewStringUTF(e, "engine"), msg = (*e)->NewStringUTF(e, b);
  (*e)->CallStaticIntMethod(e, logClass, logI, tag, msg);
  (*e)->DeleteLocalRef(e, tag);
  (*e)->DeleteLocalRef(e, msg);
}

/* A Java string copied into buf; "null" for null. */
static const char *cs(JNIEnv *e, jstring s, char *buf, size_t n) {
  if (!s) return "null";
  const char *u = (*e)->GetStringUTFChars(e, s, NULL);
  snprintf(buf, n, "%s", u ? u : "");
  if (u) (*e)->ReleaseStringUTFChars(e, s, u);
  return buf;
}

/* The array's length, at most max (0 for null). */
static jsize len(JNIEnv *e, jarray a, jsize max) {
  jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
  return n < max ? n : max;
}

/* A shared int read or written under the lock. */
static int get(const int *p) { LOCK; int v = *p; UNLOCK; return v; }
static void set(int *p, int v) { LOCK; *p = v; UNLOCK; }

/* Logs "<name> -> <v>" and answers v. */
static jint said(JNIEnv *e, const char *name, jint v) {
  say(e, "%s -> %d", name, (int) v);
  return v;
}

static int isDir(const char *p) { struct stat st; return !stat(p, &st) && S_ISDIR(st.st_mode); }

static void nap(long ms) {
  struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
  nanosleep(&t, NULL);
}

static long since(const struct timespec *t0) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return (t.tv_sec - t0->tv_sec) * 1000L + (t.tv_nsec - t0->tv_nsec) / 1000000L;
}

/* ---- DmActivity: start and state read back ---- */

FN(jint, DmActivity, nativeStart)(ARGS, jstring files, jstring external, jstring source,
    jstring lang) {
  char f[1024], x[1024], s[1024], l[64];
  const char *fp = cs(e, files, f, sizeof f), *sp = cs(e, source, s, sizeof s);
  int r = source && isDir(sp) ? 0 : -2;
  if (r == 0) {
    char dir[1070];
    snprintf(dir, sizeof dir, "%s/dm", fp);
    mkdir(dir, 0755);
    const char *om = getenv("DM_OPMODE"), *max = getenv("DM_PRESENT_MAX_HZ");
    LOCK;
    running = 1;
    opmode = om && strcmp(om, "0") == 0 ? 0 : 1; /* docked unless DM_OPMODE=0 */
    cap = max ? atoi(max) : 0;                     /* as nativeSetCap: none when 0 */
    snprintf(logPath, sizeof logPath, "%s/engine.log", dir);
    FILE *o = fopen(logPath, "a");
    if (o) fclose(o);
    UNLOCK;
  }
  say(e, "nativeStart files=%s external=%s source=%s lang=%s -> %d", fp,
      cs(e, external, x, sizeof x), sp, cs(e, lang, l, sizeof l), r);
  return r;
}
/* The host's part under Robolectric (src/test's ShadowHostOs): Os.setenv/unsetenv/getenv on this
 * process's environment, which nativeStart reads. set: a null value unsets; returns the value. */
FN(jstring, ShadowHostOs, nativeEnv)(ARGS, jstring name, jstring value, jboolean set,
    jboolean overwrite) {
  char n[256], v[1024];
  cs(e, name, n, sizeof n);
  if (set && value) setenv(n, cs(e, value, v, sizeof v), overwrite);
  else if (set) unsetenv(n);
  const char *now = getenv(n);
  return now ? (*e)->NewStringUTF(e, now) : NULL;
}
FN(jstring, DmActivity, nativeStartDetail)(ARGS) {
  say(e, "nativeStartDetail -> \"\"");
  return (*e)->NewStringUTF(e, "");
}

FN(void, DmActivity, nativeRefresh)(ARGS, jfloat rate) {
  LOCK; hz = rate; UNLOCK;
  say(e, "nativeRefresh hz=%.2f", rate);
}

/* [0] fps, [1] frame ms, [2] max ms, [3] GPU ms (-1: none) */
FN(void, DmActivity, nativeFrameStats)(ARGS, jfloatArray out) {
  float v[4] = { 0, 0, 0, 0 };
  LOCK;
  if (running && hz > 0) {
    v[0] = hz;
    v[1] = v[2] = 1000.0f / hz;
    v[3] = -1;
  }
  UNLOCK;
  if (out) (*e)->SetFloatArrayRegion(e, out, 0, len(e, out, 4), v);
  say(e, "nativeFrameStats fps=%.2f frame=%.2f max=%.2f gpu=%.2f", v[0], v[1], v[2], v[3]);
}

FN(void, DmActivity, nativeSetOpmode)(ARGS, jint value) {
  set(&opmode, value);
  say(e, "nativeSetOpmode value=%d", value);
}
FN(jint, DmActivity, nativeOpmode)(ARGS) { return said(e, "nativeOpmode", get(&opmode)); }
FN(void, DmActivity, nativeHold)(ARGS, jboolean on) {
  set(&held, on);
  say(e, "nativeHold %s", on ? "on" : "off");
}

FN(jstring, DmActivity, nativeLogPath)(ARGS) {
  char p[1100];
  LOCK; snprintf(p, sizeof p, "%s", logPath); UNLOCK;
  say(e, "nativeLogPath -> %s", p[0] ? p : "null");
  return p[0] ? (*e)->NewStringUTF(e, p) : NULL;
}
FN(void, DmActivity, nativeLog)(ARGS, jstring line) {
  char b[2048];
  const char *s = cs(e, line, b, sizeof b);
  LOCK;
  FILE *o = logPath[0] ? fopen(logPath, "a") : NULL;
  if (o) {
    fprintf(o, "%s\n", s);
    fclose(o);
  }
  UNLOCK;
  say(e, "nativeLog line=%s", s);
}

/* Chosen package (DM_VK_DRIVER), running driver, reason: the stand-in loads no package, so a
 * chosen one fell back to the system driver. */
FN(jstring, DmActivity, nativeDriverStatus)(ARGS) {
  const char *pkg = getenv("DM_VK_DRIVER");
  char s[512];
  snprintf(s, sizeof s, "%s\tsystem\t", pkg ? pkg : "");
  int r = get(&running);
  say(e, "nativeDriverStatus -> %s", r ? "system" : "null");
  return r ? (*e)->NewStringUTF(e, s) : NULL;
}

/* ---- DmActivity: archive check ---- */

FN(jstring, DmActivity, nativeCpkVerify)(ARGS, jstring src, jstring files) {
  char s[1024], f[1024], next[1100];
  const char *fp = cs(e, files, f, sizeof f);
  snprintf(next, sizeof next, "%s/cpk-crc.next", fp);
  unlink(next);
  LOCK; cpk[0] = cpk[1] = 1; UNLOCK;
  say(e, "nativeCpkVerify src=%s files=%s -> nothing bad", cs(e, src, s, sizeof s), fp);
  return (*e)->NewStringUTF(e, "\n\tarchives: stand-in, nothing checked");
}

/* nativeCpkProgress: [0] done, [1] total */
FN(void, DmActivity, nativeCpkProgress)(ARGS, jlongArray out) {
  jlong v[2];
  LOCK; v[0] = cpk[0]; v[1] = cpk[1]; UNLOCK;
  if (out) (*e)->SetLongArrayRegion(e, out, 0, len(e, out, 2), v);
  say(e, "nativeCpkProgress done=%ld total=%ld", (long) v[0], (long) v[1]);
}

/* ---- DmActivity: input and the game's own UI ---- */

FN(void, DmActivity, nativeSurface)(ARGS, jobject surface, jint width, jint height) {
  LOCK; surfW = width; surfH = height; UNLOCK;
  say(e, "nativeSurface surface=%s width=%d height=%d", surface ? "set" : "null", width, height);
}

/* 61 opens a menu, 111 closes it; 41 opens and closes the map (presses only). */
FN(jboolean, DmActivity, nativePadKey)(ARGS, jint device, jint key, jboolean down) {
  LOCK;
  int r = running;
  if (r && down) {
    if (key == 61) menu = 1;
    else if (key == 111) menu = 0;
    else if (key == 41) map = !map;
  }
  UNLOCK;
  say(e, "nativePadKey dev=%d key=%d %s -> %s", device, key, down ? "down" : "up", TF(r));
  return r ? JNI_TRUE : JNI_FALSE;
}

/* Answers whether the menu or the map (*open) takes the call, and logs it. */
__attribute__((format(printf, 3, 4)))
static jboolean ui(JNIEnv *e, const int *open, const char *fmt, ...) {
  char b[256];
  va_list a;
  va_start(a, fmt);
  vsnprintf(b, sizeof b, fmt, a);
  va_end(a);
  int r = get(open);
  say(e, "%s -> %s", b, TF(r));
  return r ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, DmActivity, nativeD3UiMenuOpen)(ARGS) { return ui(e, &menu, "nativeD3UiMenuOpen"); }
FN(jboolean, DmActivity, nativeD3UiMapOpen)(ARGS) { return ui(e, &map, "nativeD3UiMapOpen"); }
FN(jboolean, DmActivity, nativeD3UiTap)(ARGS, jfloat x, jfloat y) {
  return ui(e, &menu, "nativeD3UiTap x=%.2f y=%.2f", x, y);
}
FN(jboolean, DmActivity, nativeD3UiScroll)(ARGS, jfloat x, jfloat y, jfloat delta) {
  return ui(e, &menu, "nativeD3UiScroll x=%.2f y=%.2f delta=%.2f", x, y, delta);
}
FN(jboolean, DmActivity, nativeD3UiMapPan)(ARGS, jfloat dx, jfloat dy) {
  return ui(e, &map, "nativeD3UiMapPan dx=%.2f dy=%.2f", dx, dy);
}
FN(jboolean, DmActivity, nativeD3UiMapZoom)(ARGS, jfloat x, jfloat y, jfloat scale) {
  return ui(e, &map, "nativeD3UiMapZoom x=%.2f y=%.2f scale=%.2f", x, y, scale);
}

/* The minimap sits in the top-right seventh of the surface. */
FN(jboolean, DmActivity, nativeD3UiMinimapHit)(ARGS, jfloat x, jfloat y) {
  LOCK;
  int r = running && surfW > 0 && surfH > 0 && x >= surfW * 6.0f / 7 && y <= surfH / 7.0f;
  if (r) map = 1;
  UNLOCK;
  say(e, "nativeD3UiMinimapHit x=%.2f y=%.2f -> %s", x, y, TF(r));
  return r ? JNI_TRUE : JNI_FALSE;
}

FN(jint, DmActivity, nativeD3Icons)(ARGS, jintArray ids, jintArray states) {
  jint id[6] = { 1, 2, 3, 4, 5, 6 }, st[6] = { 0 };
  if (ids) (*e)->SetIntArrayRegion(e, ids, 0, len(e, ids, 6), id);
  if (states) (*e)->SetIntArrayRegion(e, states, 0, len(e, states, 6), st);
  return said(e, "nativeD3Icons", 6);
}
FN(jint, DmActivity, nativeD3IconSerial)(ARGS) {
  return said(e, "nativeD3IconSerial", get(&running) ? 1 : 0);
}

FN(void, DmActivity, nativePadAxes)(ARGS, jint device, jfloat x, jfloat y, jfloat z, jfloat rz,
    jfloat lt, jfloat rt, jfloat hatX, jfloat hatY) {
  say(e, "nativePadAxes dev=%d x=%.2f y=%.2f z=%.2f rz=%.2f lt=%.2f rt=%.2f hatX=%.2f hatY=%.2f",
      device, x, y, z, rz, lt, rt, hatX, hatY);
}

FN(void, DmActivity, nativeTouch)(ARGS, jint count, jintArray ids, jfloatArray xs,
    jfloatArray ys) {
  char b[1024];
  int p = snprintf(b, sizeof b, "nativeTouch count=%d", count);
  jsize n = len(e, ys, len(e, xs, len(e, ids, count < 10 ? count : 10)));
  jint id[10];
  jfloat x[10], y[10];
  if (n > 0) {
    (*e)->GetIntArrayRegion(e, ids, 0, n, id);
    (*e)->GetFloatArrayRegion(e, xs, 0, n, x);
    (*e)->GetFloatArrayRegion(e, ys, 0, n, y);
  }
  for (jsize i = 0; i < n; i++)
    p += snprintf(b + p, sizeof b - p, " id=%d x=%.2f y=%.2f", (int) id[i], x[i], y[i]);
  say(e, "%s", b);
}

FN(jboolean, DmActivity, nativeLookDelta)(ARGS, jfloat dx, jfloat dy, jfloat gain) {
  say(e, "nativeLookDelta dx=%.2f dy=%.2f gain=%.2f -> false", dx, dy, gain);
  return JNI_FALSE;
}
FN(void, DmActivity, nativeTextResult)(ARGS, jlong id, jboolean ok, jstring text) {
  char b[1024];
  say(e, "nativeTextResult id=%ld ok=%s text=%s", (long) id, TF(ok), cs(e, text, b, sizeof b));
}

/* ---- DmActivity: calls that are only logged ---- */

FN(void, DmActivity, nativeContext)(ARGS, jobject ctx) {
  say(e, "nativeContext context=%s", ctx ? "set" : "null");
}
FN(void, DmActivity, nativeCpuCores)(ARGS, jint mode) { say(e, "nativeCpuCores mode=%d", mode); }
FN(void, DmActivity, nativeFocus)(ARGS, jint state) { say(e, "nativeFocus state=%d", state); }
FN(void, DmActivity, nativePadRemoved)(ARGS, jint dev) { say(e, "nativePadRemoved dev=%d", dev); }
FN(void, DmActivity, nativeQuit)(ARGS) { say(e, "nativeQuit"); }
FN(void, DmActivity, nativeRotation)(ARGS, jint r) { say(e, "nativeRotation rotation=%d", r); }
FN(void, DmActivity, nativeSetAniso)(ARGS, jint l) { say(e, "nativeSetAniso level=%d", l); }
FN(void, DmActivity, nativeSetD3Drs)(ARGS, jboolean on) { say(e, "nativeSetD3Drs on=%s", TF(on)); }
FN(void, DmActivity, nativeSetD3Zoom)(ARGS, jint p) { say(e, "nativeSetD3Zoom percent=%d", p); }
FN(void, DmActivity, nativeSetDrs)(ARGS, jboolean on) { say(e, "nativeSetDrs on=%s", TF(on)); }
FN(void, DmActivity, nativeSetPadLayout)(ARGS, jboolean byLetter) {
  say(e, "nativeSetPadLayout byLetter=%s", TF(byLetter));
}
FN(void, DmActivity, nativeSetUpscale)(ARGS, jint m) { say(e, "nativeSetUpscale mode=%d", m); }

/* ---- GameStateHint, PaceVote, PadSurface ---- */

FN(jint, GameStateHint, nativeGameState)(ARGS) {
  return said(e, "nativeGameState", get(&running) ? 0x20 : -1);
}
FN(void, GameStateHint, nativeGameStateNote)(ARGS, jstring msg) {
  char b[1024];
  say(e, "nativeGameStateNote msg=%s", cs(e, msg, b, sizeof b));
}

FN(void, PaceVote, nativeSetCap)(ARGS, jint value) {
  set(&cap, value);
  say(e, "nativeSetCap hz=%d", value);
}
FN(void, PaceVote, nativeNote)(ARGS, jstring text) {
  char b[1024];
  say(e, "nativeNote text=%s", cs(e, text, b, sizeof b));
}
FN(jfloat, PaceVote, nativeVote)(ARGS, jfloatArray rates) {
  int k = get(&cap);
  float r = k > 0 ? k : 0;
  say(e, "nativeVote rates=%d -> %.2f", rates ? (int) (*e)->GetArrayLength(e, rates) : 0, r);
  return r;
}

FN(jobject, PadSurface, nativeWrap)(ARGS, jobject surface) {
  say(e, "nativeWrap surface=%s -> null", surface ? "set" : "null");
  return NULL;
}

/* ---- D3Textures: a short pretend conversion on a thread of its own ---- */

/* Sets the state slot, then says so outside the lock. */
static void astcState(JNIEnv *e, int st) {
  LOCK;
  astc[0] = st;
  if (st >= DONE) astcBusy = 0;
  long done = astc[1], total = astc[2], ms = astc[5];
  UNLOCK;
  say(e, "astc state=%d textures=%ld/%ld ms=%ld", st, done, total, ms);
}

/* About 0.5 s reading archives, 3 s encoding with every thread (slower under nativeAstcLimit). */
static void *astcRun(void *arg) {
  JNIEnv *e;
  char dir[1100], part[1130], pack[1130], man[1130];
  struct timespec t0;
  FILE *o = NULL;
  int st = DONE;
  (*vm)->AttachCurrentThread(vm, (void **) &e, NULL);
  clock_gettime(CLOCK_MONOTONIC, &t0);
  snprintf(dir, sizeof dir, "%s/astc", astcDir);
  snprintf(part, sizeof part, "%s/d3-astc.pack.part", dir);
  snprintf(pack, sizeof pack, "%s/d3-astc.pack", dir);
  snprintf(man, sizeof man, "%s/manifest.json", dir);
  for (int a = 1; a <= ARCHIVES && st == DONE; a++) {
    nap(100);
    LOCK;
    if (astcCancel) st = CANCELLED;
    astc[9] = a;
    astc[5] = since(&t0);
    UNLOCK;
  }
  mkdir(dir, 0755);
  if (st == DONE && !(o = fopen(part, "wb"))) st = FAILED;
  if (st == DONE) astcState(e, ENCODING);
  static const char tex[TEX_BYTES];
  long work = 0, written = 0;
  while (st == DONE && work < TEXTURES * UNIT) {
    nap(100);
    LOCK;
    int n = astcLimit > 0 && astcLimit < astcThreads ? astcLimit : astcThreads;
    long step = 80L * n / astcThreads;
    if (astcCancel) st = CANCELLED;
    else work += step > 0 ? step : 1;
    if (work > TEXTURES * UNIT) work = TEXTURES * UNIT;
    astc[3] = work;
    astc[1] = work / UNIT;
    astc[5] = since(&t0);
    UNLOCK;
    for (; written < work / UNIT; written++) fwrite(tex, 1, sizeof tex, o);
  }
  if (o) fclose(o);
  if (st == DONE) astcState(e, FINISHING);
  if (st == DONE) {
    struct stat s;
    FILE *m = NULL;
    if (rename(part, pack) != 0 || stat(pack, &s) != 0 || !(m = fopen(man, "w"))) st = FAILED;
    else fprintf(m, "{\"complete\": true, \"pack_bytes\": %ld}\n", (long) s.st_size);
    if (m) fclose(m);
  }
  LOCK; astc[5] = since(&t0); UNLOCK;
  astcState(e, st);
  (*vm)->DetachCurrentThread(vm);
  return arg;
}

FN(jint, D3Textures, nativeAstcStart)(ARGS, jstring dataDir, jint threads) {
  char d[1024];
  const char *dp = cs(e, dataDir, d, sizeof d);
  int r = -1;
  pthread_t t;
  LOCK;
  if (!astcBusy && dataDir) {
    memset(astc, 0, sizeof astc);
    astc[0] = PLANNING;
    astc[2] = TEXTURES;
    astc[4] = TEXTURES * UNIT;
    astc[10] = ARCHIVES;
    astcCancel = astcLimit = 0;
    astcThreads = threads > 0 ? threads : 1;
    snprintf(astcDir, sizeof astcDir, "%s", dp);
    if (pthread_create(&t, NULL, astcRun, NULL) == 0) {
      pthread_detach(t);
      astcBusy = 1;
      r = 0;
    } else astc[0] = FAILED;
  }
  UNLOCK;
  say(e, "nativeAstcStart dataDir=%s threads=%d -> %d", dp, threads, r);
  return r;
}

/* [0] state, [1]/[2] textures done/total, [3]/[4] work done/total, [5] elapsed ms,
 * [9]/[10] archives read/total, [11] failed */
FN(void, D3Textures, nativeAstcProgress)(ARGS, jlongArray out) {
  jlong v[12];
  LOCK;
  for (int i = 0; i < 12; i++) v[i] = astc[i];
  UNLOCK;
  if (out) (*e)->SetLongArrayRegion(e, out, 0, len(e, out, 12), v);
  say(e, "nativeAstcProgress state=%ld textures=%ld/%ld work=%ld/%ld ms=%ld archives=%ld/%ld",
      (long) v[0], (long) v[1], (long) v[2], (long) v[3], (long) v[4], (long) v[5],
      (long) v[9], (long) v[10]);
}

FN(void, D3Textures, nativeAstcLimit)(ARGS, jint n) {
  set(&astcLimit, n);
  say(e, "nativeAstcLimit n=%d", n);
}
FN(void, D3Textures, nativeAstcCancel)(ARGS) {
  set(&astcCancel, 1);
  say(e, "nativeAstcCancel");
}
FN(jint, D3Textures, nativeAstcBigCores)(ARGS) {
  return said(e, "nativeAstcBigCores", (jint) sysconf(_SC_NPROCESSORS_ONLN));
}
FN(jint, D3Textures, nativeAstcEstimateMinutes)(ARGS) {
  return said(e, "nativeAstcEstimateMinutes", 12);
}
