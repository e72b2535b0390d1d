/*
 * Wraps Unity Ads rewarded video for an Activity that hosts a web page. load() reads optional
 * settings once, initializes the SDK and, when initialization completes, preloads one ad. show()
 * plays that ad when ready and reports the outcome to the page as window.onAdResult with 'earned',
 * 'closed' or 'failed'. Static volatile flags are shared by the public calls and the SDK listeners
 * and gate each step, so only one init or load runs at a time. Failures are recorded for a status
 * string and retried after 15 seconds.
 */
package in.calleria.app;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class SzUnity {
  // ===== Yahan apna value daalo =====
  private static String gameId = "YOUR_UNITY_GAME_ID";
  private static String placement = "rewardedVideo";
  private static boolean testMode = true;   // LIVE me "false" kar dena
  // ----- Diagnostics (yahan humein pata chalega real error kya hai) -----
  private static Activity act;
  private static boolean cfgRead = false;
  // assets/unityads.txt se key=value settings padho (gameId, placement, testMode)
  private static void cfg(Context c) {
    // cfgRead is set before the asset is opened, so the file is read at most once per process,
    // even if it is missing or fails part way.
    if (cfgRead) return; cfgRead = true;
    try {
      java.io.InputStream in = c.getAssets().open("unityads.txt");
      BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      String l;
      while ((l = r.readLine()) != null) {
        // Lines with no '=' or with '=' first (an empty key) are skipped;
        // "placement=rewardedVideo" gives k="placement" and v="rewardedVideo".
        l = l.trim(); int eq = l.indexOf('='); if (eq < 1) continue;
        String k = l.substring(0, eq).trim(), v = l.substring(eq + 1).trim();
        // An empty value keeps the current default instead of blanking it.
        if (v.length() == 0) continue;
        // For testMode, any value other than exactly "false" turns test mode on, so "False" or "0"
        // still mean true.
        if (k.equals("gameId")) gameId = v; else if (k.equals("placement")) placement = v;
        else if (k.equals("testMode")) testMode = !v.equals("false");
      }
      r.close();
    } catch (Throwable e) { }
  }


  /**
   * These flags are read by ready() and doLoad() and written from the SDK listener callbacks.
   */
  private static volatile boolean inited = false, initing = false;
  private static volatile boolean loaded = false, loading = false, showing = false;
  // live status: error ko caption me dikhane ke liye (taaki error dekh sakein)
  private static int retries = 0;                 // dead-end se bachne ke liye retry counter
  private static String lastErr = "none yet";
  /**
   * Only the first init failure is stored, and status() shows it in preference to lastErr.
   */
  private static String firstErr = null;          // PEHLA init error yahan rehta hai (peeche dabega nahi)
  private static int initCalls = 0;               // kitni baar initialize call hua
  private static long initT = 0;                  // kab initialize call hua (sec mapping)
  /**
   * lastErr keeps a copy with characters other than letters, digits, space and _.:,- stripped,
   * while diag receives the raw text.
   */
  private static void note(String s) { lastErr = clean(s); diag(s); }

  // error se /*...*/ hatao taaki caption ka JS comment na tootey
  private static String clean(String s) { return s == null ? "" : s.replaceAll("[^A-Za-z0-9 _.:,-]", "").trim(); }


  // diagnostics hook (abhi khaali)
  private static void diag(final String m) { }

  /**
   * One counter serves both init and load retries and is reset only when an ad loads, so six
   * failures of either kind in total stop further retries. The counter is incremented even when no
   * Activity is stored.
   */
  private static void retryLater(final boolean init) {
    if (retries >= 6) return; retries++;  // max 6 baar, har baar 15s baad
    final Activity a = act;
    if (a == null) return;
    // Runs on the main looper after 15000 ms; an init retry repeats the whole load(a) path, while
    // a load retry only calls doLoad().
    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
      public void run() { if (init) load(a); else doLoad(); }
    }, 15000);
  }

  private SzUnity() {}

  // ---- JS bridge back to index.html already listens to window.onAdResult ----
  private static void js(final String code) {
    final Activity a = act;
    if (a == null) return;
    a.runOnUiThread(new Runnable() {
      public void run() {
        try {
          // getDeclaredMethod looks only at the activity's own class, not its superclasses. Any
          // failure is swallowed, so the page then gets no callback.
          java.lang.reflect.Method m = a.getClass().getDeclaredMethod("js", String.class);
          m.setAccessible(true);
          m.invoke(a, code);
        } catch (Throwable t) { }
      }
    });
  }

  // ---- Unity listeners ----
  private static final IUnityAdsInitializationListener INIT = new IUnityAdsInitializationListener() {
    public void onInitializationComplete() {
      inited = true; initing = false;
      // Initialization leads straight into preloading, so the first ad starts loading without
      // another call.
      doLoad(); // initialize hote hi ad load karna shuru kar do
    }
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError e, String msg) {
      inited = false; initing = false;
      if (firstErr == null) { firstErr = "FIRST init fail: " + e + " " + msg; note(firstErr); }
      retryLater(true); // 15s baad dobara initialize
    }
  };
  private static final IUnityAdsLoadListener LOAD = new IUnityAdsLoadListener() {
    public void onUnityAdsAdLoaded(String id) {
      // A successful load clears the retry budget for later failures.
      loaded = true; loading = false; retries = 0;
    }
    public void onUnityAdsFailedToLoad(String id, UnityAds.UnityAdsLoadError e, String msg) {
      loaded = false; loading = false;
      note("Unity load failed: " + e + " " + msg);
      retryLater(false);
    }
  };
  private static final IUnityAdsShowListener SHOW = new IUnityAdsShowListener() {
    public void onUnityAdsShowFailure(String id, UnityAds.UnityAdsShowError e, String msg) {
      // The ad is treated as used up even on failure, so a fresh one is loaded.
      showing = false; loaded = false;
      js("window.onAdResult('failed')");
      doLoad(); // next ad pre-load
    }
    public void onUnityAdsShowStart(String id) { }
    public void onUnityAdsShowClick(String id) { }
    public void onUnityAdsShowComplete(String id, UnityAds.UnityAdsShowCompletionState s) {
      showing = false; loaded = false;
      // Only COMPLETED reports 'earned'; every other completion state, such as a skip, reports
      // 'closed'.
      if (s == UnityAds.UnityAdsShowCompletionState.COMPLETED) js("window.onAdResult('earned')");
      else js("window.onAdResult('closed')");
      doLoad(); // agle ad ke liye taiyaar
    }
  };

  private static void doLoad() {
    // Nothing happens before init, while an ad is already waiting, while a load is in flight, or
    // during playback.
    if (!inited || loaded || loading || showing) return;
    loading = true;
    // If load throws synchronously, loading is reset so a later call can try again.
    try { UnityAds.load(placement, LOAD); } catch (Throwable t) { loading = false; }
  }

  // logcat se WebView/Unity crash lines dhoondho (chup-chaap fail) -> caption me dikhao
  private static String logs = ""; private static boolean logDone = false;
  /**
   * Dumps logcat once on a background thread and keeps lines mentioning unity, webview or chromium
   * together with an error marker.
   */
  private static void grabLogs() {
    if (logDone) return; logDone = true;
    new Thread(new Runnable() { public void run() {
      try {
        Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "brief"});
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        ArrayList<String> keep = new ArrayList<String>(); String ln;
        while ((ln = r.readLine()) != null) {
          String lower = ln.toLowerCase();
          if ((lower.contains("unity") || lower.contains("webview") || lower.contains("chromium")) &&
              (lower.contains("error") || lower.contains("fail") || lower.contains("timeout") || lower.contains("exception") || ln.contains("E/") || ln.contains("W/")))
            keep.add(ln);
        }
        StringBuilder b = new StringBuilder();
        // Only the last four matches are kept; with 10 matches, from is 6 and indices 6 to 9 are
        // appended.
        int from = Math.max(0, keep.size() - 4);
        for (int i = from; i < keep.size(); i++) b.append(" || ").append(keep.get(i));
        logs = b.length() == 0 ? " || nologs" : b.toString();
      } catch (Throwable t) { logs = " || logfail " + t; }
    }}).start();
  }

  // caption se pata chalega WebView engine kaunsa load hua
  private static String webViewPackage() {
    try {
      Class<?> c = Class.forName("android.webkit.WebView");
      // Calls the static WebView.getCurrentWebViewPackage by reflection; any exception gives
      // "wv=?".
      Object pi = c.getMethod("getCurrentWebViewPackage").invoke(null);
      if (pi == null) return "wv=none";
      android.content.pm.PackageInfo p = (android.content.pm.PackageInfo) pi;
      return "wv=" + p.packageName + " " + p.versionName;
    } catch (Throwable t) { return "wv=?"; }
  }

  private static String status() {
    // secs is -1 until initialize has been called, otherwise the whole seconds since the last
    // call.
    return webViewPackage() + " | init=" + inited + " initing=" + initing + " loaded=" + loaded
      + " calls=" + initCalls + " secs=" + (initT == 0 ? -1 : (System.currentTimeMillis() - initT) / 1000)
      + " " + probe + " err=" + (firstErr == null ? lastErr : firstErr) + logs; }

  private static boolean tick = false; private static String probe = "probe=wait";
  private static void startTicker() {
  }
  public static void load(final Activity a) {
    // act is replaced on every call, so callbacks and retries use the most recent Activity.
    act = a;
    startTicker();
    try {
      cfg(a);
      if (inited) { doLoad(); return; }
      // While an init is in flight, repeated calls return without starting another.
      if (initing) return; // pehla error firstErr me hi rehta hai, naya init phir bhi ho sakta hai
      initing = true; initCalls++; initT = System.currentTimeMillis();
      UnityAds.setDebugMode(false);
      // The application context is passed so the SDK does not hold this Activity.
      UnityAds.initialize(a.getApplicationContext(), gameId, testMode, INIT);
    } catch (Throwable t) { initing = false; if (firstErr == null) { firstErr = "init threw: " + t; note(firstErr); } }
  }

  public static boolean ready() { return inited && loaded && !showing; }

  public static void show(final Activity a) {
    act = a;
    // When no ad is ready, the page gets a toast and loading is started; the caller must call show
    // again later.
    if (!ready()) {
      diag("init=" + inited + " initing=" + initing + " initCalls=" + initCalls + " secs=" + (initT==0?-1:(System.currentTimeMillis()-initT)/1000) + " game=" + gameId + " test=" + testMode + " err=" + firstErr);
      js("window.toast&&toast('Ad is getting ready, please try again in a few seconds')");
      load(a); // preload shuru karo; agli baar ready milega
      return;
    }
    // Setting showing first makes ready() false and keeps doLoad() idle during playback.
    showing = true;
    try { UnityAds.show(a, placement, new UnityAdsShowOptions(), SHOW); }
    catch (Throwable t) {
      // A synchronous throw is reported to the page as 'failed' and the init and load path is
      // restarted.
      showing = false; loaded = false; js("window.onAdResult('failed')"); load(a);
    }
  }
}
