/*
 * Drives Google Mobile Ads for one WebView page from process-wide static state. load() reads the
 * asset config once, initialises MobileAds, loads a rewarded ad and starts the extras: the page
 * WebView, an interstitial and a 300ms poll. Each poll reads the page's view and game request id,
 * writes readiness and connectivity flags back, paces interstitials from view changes and opens
 * the game gate. Rewarded ads report through window.onAdResult when shown by show() and through
 * window.__szCont when shown by the gate. A generation counter and lifecycle callbacks move the
 * poll to a new activity and stop it with its activity.
 */
package in.calleria.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

/*
 * CalleRia AdMob helper.
 *
 * Rewarded ad  = shown on request from the page (show()) and as the game gate
 *                (window.__szReq polled from the WebView).
 * Interstitial = fullscreen ad between practice sessions, paced by maybeInter().
 *
 * JS contract:
 *   - window.toast('...'), window.onAdLoading(), window.onAdResult('earned'|'closed'|'failed')
 *   - window.__szReady : rewarded ad loaded and not showing (1 or 0)
 *   - window.__szNet   : device online (1 or 0)
 *   - window.__szShow / window.__szCont(...) : game gate state and continuation
 */
public final class AdMobRewarded {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private AdMobRewarded() {}

    // ---------------- config (compiled defaults; override via assets/admob.txt) ----------------
    static String unitId  = "ca-app-pub-3940256099942544/5224354917"; // test rewarded
    private static String bannerId = "ca-app-pub-3940256099942544/9214589741"; // test banner
    private static String interId  = "ca-app-pub-3940256099942544/1033173712"; // test interstitial
    /**
     * Prefixed to every log line, which goes out under the fixed Android log tag SZADS; set by the
     * config key tag.
     */
    private static String tag = "ADMOB-TEST";

    // interstitial pacing (seconds / counts)
    private static int interGapSec    = 240;
    /**
     * Seconds after startMs before the first interstitial may show; config key inter_start.
     */
    private static int interStartSec  = 150;
    /**
     * Session exits needed before an interstitial; with 2, the first exit from a lesson is skipped
     * and the second may show one.
     */
    private static int interSessions  = 2;
    /**
     * Daily interstitial cap per UTC day; cfg has no key for it, so it stays at its compiled
     * value.
     */
    private static int interDayMax    = 8;

    // game gate pacing (seconds / counts)
    private static int gameGapSec   = 90;
    private static int gameStartSec = 30;
    private static int gameDayMax   = 15;
    private static int gameToday = 0;
    private static int gameDay = -1;

    // ---------------- state ----------------
    static Activity act;
    private static boolean cfgRead = false;
    /**
     * Set once in the MobileAds initialisation callback and never cleared; doLoad, ready() and the
     * resume callback all wait for it.
     */
    private static volatile boolean inited = false;
    /**
     * True from the start of a rewarded load until its load callback or a throw, so doLoad never
     * overlaps two loads.
     */
    static volatile boolean loading = false;
    /**
     * True while a rewarded ad is on screen on either the show() path or the game gate; it makes
     * ready() false and holds off loads and interstitials.
     */
    static volatile boolean showing = false;
    /**
     * Reward flag for the show() path only; the game gate keeps its own in gateEarned, so the two
     * results never mix.
     */
    static volatile boolean earned = false;
    /**
     * The single loaded rewarded ad; it is nulled after dismissal, a show failure or a throw,
     * because a rewarded ad object shows only once.
     */
    static volatile RewardedAd ad = null;

    /**
     * Consecutive failed rewarded loads, used to index BACKOFF.
     */
    static int retries = 0;
    /**
     * Set when show() finds no ad; cleared by the autoplay in onAdLoaded, by the 30s watcher, or
     * when its activity is destroyed.
     */
    static volatile boolean pendingShow = false;
    /**
     * These are delays in milliseconds between rewarded load retries.
     */
    static final long[] BACKOFF = {5000,10000,20000,40000,60000};

    static long lastReq = 0;   // last game request id seen from the page
    private static long startMs = System.currentTimeMillis();
    private static long lastInterMs = 0;
    /**
     * Completed practice sessions since the last interstitial or NOADS transition; compared with
     * interSessions.
     */
    private static int sessionsDone = 0;
    /**
     * Interstitials shown on interDay; capped by interDayMax.
     */
    private static int interToday = 0;
    /**
     * The UTC day interToday counts for; -1 forces a reset on the first check.
     */
    private static int interDay = -1;
    /**
     * Last non-empty view; starting empty means the first view seen is a change but never counts
     * as leaving a session.
     */
    private static String prevView = "";

    // generation counter: old per-activity polling loops stop themselves on bump
    static int gen = 0;

    // the activity the extras (poll + interstitial) were started for
    private static Activity extrasAct = null;
    /**
     * Stays true while the poll runs for extrasAct; cleared on an activity change or destroy so
     * startExtras runs again.
     */
    private static boolean extrasStarted = false;

    // ---------------- interstitial ----------------
    static boolean interLoading = false;
    /**
     * Guards against a second interstitial show and makes maybeInter return while one is up.
     */
    private static boolean interShowing = false;
    /**
     * The loaded interstitial; nulled after it is dismissed or fails, then loadInter fetches the
     * next one.
     */
    static InterstitialAd inter = null;

    // ---------------- banner ----------------
    private static AdView banner = null;
    private static FrameLayout bannerHolder = null;
    /**
     * The page WebView found by startExtras; tick and jsEval read it, and it is cleared whenever
     * gen is bumped.
     */
    private static WebView webView = null;

    // views that count as a practice session
    private static final HashSet<String> SESSION = new HashSet<>(Arrays.asList("lesson", "intv", "role",
            "pron", "gram", "daily"));
    /**
     * Views during which bannerHolder is visible; every other view hides it.
     */
    private static final HashSet<String> BANNER_VIEWS = new HashSet<>(Arrays.asList("home", "hist"));
    // views during which no interstitial may follow
    private static final HashSet<String> NOADS = new HashSet<>(Arrays.asList("call", "live"));

    /**
     * Last connectivity seen by the poll, kept only to log transitions.
     */
    static boolean lastNet = true;
    /**
     * Keeps registerCallbacks to one registration per process.
     */
    private static boolean callbacksRegistered = false;
    /**
     * Reward flag for the game gate ad, read when that ad is dismissed.
     */
    static volatile boolean gateEarned = false;
    /**
     * True while the gate waits for an ad; gateWait stops once it is false.
     */
    static volatile boolean gatePending = false;

    // reads key=value lines from assets/admob.txt once per process
    private static void cfg(Context c) {
        // The flag is set before reading, so a missing file is not retried. A bad integer throws
        // and ends parsing, and values read before it are kept.
        if (cfgRead) return;
        cfgRead = true;
        // A missing asset throws here and leaves every default; try-with-resources closes the
        // stream.
        try (InputStream in = c.getAssets().open("admob.txt")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // Whitespace around the line and around key and value is trimmed, so "unit = x"
                // and "unit=x" read alike.
                line = line.trim();
                int eq = line.indexOf('=');
                // Lines without '=' or with an empty key are skipped, and so are empty values, so
                // those defaults stay. Unknown keys are ignored, and a repeated key takes its last
                // value.
                if (eq < 1) continue;
                String k = line.substring(0, eq).trim();
                String v = line.substring(eq + 1).trim();
                if (v.length() == 0) continue;
                // Keys compare case-sensitively, so "Unit=x" is an unknown key and ignored.
                if (k.equals("unit")) unitId = v;
                else if (k.equals("tag")) tag = v;
                else if (k.equals("banner")) bannerId = v;
                else if (k.equals("inter")) interId = v;
                else if (k.equals("inter_gap")) interGapSec = Integer.parseInt(v);
                else if (k.equals("inter_start")) interStartSec = Integer.parseInt(v);
                else if (k.equals("inter_sessions")) interSessions = Integer.parseInt(v);
                else if (k.equals("game_gap")) gameGapSec = Integer.parseInt(v);
                else if (k.equals("game_start")) gameStartSec = Integer.parseInt(v);
                else if (k.equals("game_daymax")) gameDayMax = Integer.parseInt(v);
            }
            r.close();
        } catch (Throwable ignored) {}
    }

    // calls the activity's private js(String) bridge on the UI thread
    static void js(final String s) {
        // act is read once, so the call reaches the activity current now even if act changes
        // before it runs.
        final Activity a = act;
        if (a == null) return;
        // The call runs on the UI thread; from another thread it is posted, so js may return
        // before the page sees it.
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                // getDeclaredMethod only finds js(String) declared on the activity's own class,
                // not on a superclass. Any failure is swallowed, and the page call is then lost
                // without notice.
                Method m = a.getClass().getDeclaredMethod("js", String.class);
                m.setAccessible(true); m.invoke(a, s);
            } catch (Throwable ignored) {}
        }});
    }

    static void log(String s) {
        // Example: with the default tag, a successful load logs "ADMOB-TEST LOADED" under SZADS.
        Log.i("SZADS", tag + " " + s);
    }

    /**
     * Reports connectivity for window.__szNet and is called on every poll.
     */
    static boolean isOnline() {
        try {
            Activity a = act;
            Context c = a != null ? a.getApplicationContext() : null;
            // With no activity, the device is assumed online. Any failure below also reports
            // online.
            if (c == null) return true;
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // getActiveNetwork is looked up by reflection. Where it is missing, the throw
                // falls back to NetworkInfo.
                Object net = cm.getClass().getMethod("getActiveNetwork").invoke(cm);
                // No active network means offline.
                if (net == null) return false;
                Object caps = cm.getClass()
                        .getMethod("getNetworkCapabilities", Class.forName("android.net.Network"))
                        .invoke(cm, net);
                if (caps == null) return false;
                // Only NET_CAPABILITY_INTERNET is checked; no other capability is tested.
                return (Boolean) caps.getClass().getMethod("hasCapability", int.class)
                        .invoke(caps, NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } catch (Throwable e) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                return info != null && info.isConnected();
            }
        } catch (Throwable e) {
            return true;
        }
    }

    static void doLoad() {
        final Activity a = act;
        // Only one load runs at a time. No load starts while an ad is held or showing, or before
        // MobileAds finished initialising. A failed load schedules its own retry.
        if (a == null || !inited || loading || showing || ad != null) return;
        loading = true;
        // The SDK load is started on the UI thread, and its callbacks come back on the main
        // thread.
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                // A fresh AdRequest with no extras is built for every load.
                RewardedAd.load(a, unitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd loaded) {
                        // The ad is stored before pendingShow is checked, so the show() call below
                        // finds ready() true and plays it.
                        ad = loaded;
                        loading = false;
                        retries = 0;
                        log("LOADED");
                        if (pendingShow) {
                            pendingShow = false;
                            log("PENDING_AUTOPLAY");
                            // act, not the loading activity a, receives the autoplay, so it goes
                            // to whichever activity is current now.
                            show(act);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError e) {
                        ad = null;
                        loading = false;
                        log("LOAD_FAILED " + e.getCode() + " " + e.getMessage());
                        retries++;
                        // retries is raised before indexing, so the first failure waits 5000ms and
                        // every failure from the fifth on stays at 60000ms. Example: failures 1, 3
                        // and 7 wait 5s, 20s and 60s. A successful load resets retries to 0.
                        long delay = BACKOFF[Math.min(retries, BACKOFF.length) - 1];
                        log("LOAD_RETRY in " + delay / 1000L + "s");
                        // The retry goes through doLoad, so it is skipped if another load started
                        // or an ad arrived meanwhile.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() { doLoad(); }
                        }, delay);
                    }
                });
            } catch (Throwable e) {
                // A throw schedules no retry; the next doLoad from load(), a dismissal or a show
                // failure tries again.
                loading = false;
                log("LOAD_THREW " + e);
            }
        }});
    }

    /**
     * Can be called repeatedly; each step returns early when its work is already done.
     */
    public static void load(Activity a) {
        // act is replaced first, so the reset check, cfg and every later step use this activity.
        act = a;
        // A different activity has the old WebView and poll loop. Bumping gen stops that loop, and
        // clearing the views makes startExtras look them up again in the new activity.
        if (extrasStarted && extrasAct != a) {
            extrasStarted = false;
            gen++;
            bannerHolder = null;
            banner = null;
            webView = null;
        }
        try {
            // cfg runs before MobileAds.initialize, so the unit ids from the asset file are in
            // place before the first load.
            cfg(a);
            if (!inited) {
                MobileAds.initialize(a.getApplicationContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus status) {
                        // inited is set before doLoad, which returns early without it.
                        inited = true;
                        log("INIT_DONE");
                        doLoad();
                        startExtras();
                    }
                });
            } else {
                // When already initialised, loads and extras start at once, each returning early
                // if already running.
                doLoad();
                startExtras();
            }
        } catch (Throwable e) {
            log("INIT_THREW " + e);
        }
    }

    public static boolean ready() {
        // The game gate, show() and the page's __szReady all decide on this value.
        return inited && ad != null && !showing;
    }

    public static void show(final Activity a) {
        // act is updated so js, the autoplay and later loads use the activity that asked.
        act = a;
        if (!ready()) {
            // The pending show is used either by onAdLoaded, which autoplays, or by watchPending
            // after 30s, whichever comes first.
            pendingShow = true;
            log("PENDING_SHOW ad loading");
            js("window.toast&&toast('Ad loading...')");
            js("window.onAdLoading&&onAdLoading()");
            // load() restarts the extras if needed and starts a load when none is running.
            load(a);
            watchPending();
            return;
        }
        // The ad is captured in a local before any callback can null the static field.
        final RewardedAd r = ad;
        showing = true;
        // earned is reset for each show. Dismissal reports whatever earned holds at that moment.
        earned = false;
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                // The callback is attached before show() so that dismissal and show failure reach
                // it.
                r.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Both fields are cleared before doLoad, which refuses to start while
                        // either is set.
                        showing = false;
                        ad = null;
                        log("DISMISSED earned=" + earned);
                        js(earned ? "window.onAdResult('earned')" : "window.onAdResult('closed')");
                        doLoad();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError e) {
                        showing = false;
                        ad = null;
                        log("SHOW_FAILED " + e.getCode() + " " + e.getMessage());
                        js("window.onAdResult('failed')");
                        doLoad();
                    }
                });
                r.show(a, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem item) {
                        // Sets the flag the dismissal reads to choose between 'earned' and
                        // 'closed'.
                        earned = true;
                        log("EARNED");
                    }
                });
            } catch (Throwable e) {
                showing = false;
                ad = null;
                log("SHOW_THREW " + e);
                js("window.onAdResult('failed')");
                // load() rather than doLoad(), so the extras are checked for this activity as
                // well.
                load(a);
            }
        }});
    }

    // gives up on a pending show if no ad arrived within 30s
    private static void watchPending() {
        // Each pending show() posts its own watcher on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // If the ad loaded in time, onAdLoaded already cleared pendingShow and this does
                // nothing.
                if (pendingShow) {
                    pendingShow = false;
                    log("PENDING_TIMEOUT");
                    js("window.toast&&toast('Ad is not available right now, please try again in a minute')");
                    js("window.onAdResult&&window.onAdResult('failed')");
                }
            }
        }, 30000L);
    }

    /**
     * Returns the first WebView in depth-first child order; a null view or a non-WebView leaf
     * gives null.
     */
    private static WebView findWeb(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWeb(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static int dp(Activity a, int v) {
        // The value is rounded to the nearest pixel. Example: 3dp at density 1.5 gives 4.5 + 0.5,
        // which is 5px.
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    // restarts the extras when a new MainActivity instance comes to the foreground, and stops
    // them when their activity is destroyed
    private static void registerCallbacks(Activity a) {
        // This is registered once per process, and the callbacks live as long as the Application.
        if (callbacksRegistered) return;
        callbacksRegistered = true;
        try {
            // Registered on the Application, so it sees every activity of the process.
            a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    // Only an initialised SDK and a different activity whose class name ends in
                    // "MainActivity" restart the extras. Other activities leave them alone.
                    if (inited && activity != extrasAct
                            && activity.getClass().getName().endsWith("MainActivity")) {
                        log("ACTIVITY_CHANGED");
                        // act moves to the resumed activity before startExtras, which reads it.
                        act = activity;
                        extrasStarted = false;
                        gen++;
                        bannerHolder = null;
                        banner = null;
                        webView = null;
                        startExtras();
                    }
                }

                @Override public void onActivityCreated(Activity activity, Bundle b) {}
                @Override public void onActivityStarted(Activity activity) {}
                @Override public void onActivityPaused(Activity activity) {}
                @Override public void onActivityStopped(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle b) {}
                // A destroyed activity's poll stops, and its WebView and the activity itself are
                // let go; the next load() starts them again.
                @Override public void onActivityDestroyed(Activity activity) {
                    if (activity == extrasAct) {
                        extrasStarted = false;
                        extrasAct = null;
                        gen++;
                        bannerHolder = null;
                        banner = null;
                        webView = null;
                    }
                    // pendingShow is dropped, since its autoplay would be aimed at this activity.
                    if (activity == act) {
                        act = null;
                        pendingShow = false;
                    }
                }
            });
        } catch (Throwable e) {
            log("CB_THREW " + e);
        }
    }

    /**
     * Registers the lifecycle callbacks, then, once per activity, finds the WebView, loads an
     * interstitial and starts the poll.
     */
    private static void startExtras() {
        if (act != null) registerCallbacks(act);
        if (extrasStarted) return;
        final Activity a = act;
        if (a == null) return;
        // Both flags are set before posting, so a second call in between does not start a second
        // poll loop.
        extrasStarted = true;
        extrasAct = a;
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                // The first WebView found depth-first in the content view is used. If none is
                // found, webView stays null, tick() returns at once and jsEval does nothing.
                webView = findWeb(a.findViewById(android.R.id.content));
                log(webView != null ? "NO_BANNER_MODE" : "EXTRAS_NO_WEBVIEW");
                loadInter();
                // tick() captures the current gen and webView, so this starts the loop for this
                // generation.
                tick();
            } catch (Throwable e) {
                log("EXTRAS_THREW " + e);
            }
        }});
    }

    /**
     * Loads one interstitial; skipped while one is held or loading, or when there is no activity.
     */
    static void loadInter() {
        Activity a = act;
        if (a == null || inter != null || interLoading) return;
        interLoading = true;
        try {
            InterstitialAd.load(a, interId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd loaded) {
                    inter = loaded;
                    interLoading = false;
                    log("INTER_LOADED");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError e) {
                    inter = null;
                    interLoading = false;
                    log("INTER_LOAD_FAILED " + e.getCode() + " " + e.getMessage());
                    // Failed interstitial loads retry every 60s with no cap.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() { loadInter(); }
                    }, 60000L);
                }
            });
        } catch (Throwable e) {
            interLoading = false;
            log("INTER_THREW " + e);
        }
    }

    // polls the page every 300ms for "view|__szReq" while this generation is current
    static void tick() {
        // A new Handler is made for each step, always bound to the main looper.
        Handler h = new Handler(Looper.getMainLooper());
        final WebView w = webView;
        // gen is captured when the step is scheduled and compared when it runs 300ms later.
        final int g = gen;
        // Without a WebView no loop starts; a later startExtras that finds a WebView starts one.
        if (w == null) return;
        h.postDelayed(new Runnable() { public void run() {
            // A newer generation started in another activity, or this one was destroyed, so this
            // loop ends without rescheduling. This is the only way a running loop stops.
            if (g != gen) return;
            try {
                ValueCallback<String> cb = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript hands back a JSON string literal, so the quotes are
                        // stripped. Example: "\"lesson|7\"" gives view "lesson" and req 7. Without
                        // a bar the whole string is the view and req is 0, and an unparsable req
                        // also stays 0.
                        String s = (value == null ? "" : value).replace("\"", "");
                        int bar = s.indexOf('|');
                        String view = bar >= 0 ? s.substring(0, bar) : s;
                        long req = 0;
                        try { req = Long.parseLong(bar >= 0 ? s.substring(bar + 1) : "0"); } catch (Throwable ignored) {}
                        // The view change is handled before the request check, so interstitial
                        // pacing runs first within one poll.
                        onView(view);
                        // __szReady and __szNet are written on every tick, even when they have not
                        // changed.
                        jsEval("window.__szReady=" + (ready() ? 1 : 0));
                        boolean online = isOnline();
                        jsEval("window.__szNet=" + (online ? 1 : 0));
                        if (online != lastNet) {
                            lastNet = online;
                            log(online ? "NET_ONLINE" : "NET_OFFLINE");
                        }
                        // A request id opens the gate once. The page must set __szReq to a new
                        // non-zero value to ask again, and 0 means no request.
                        if (req != 0 && req != lastReq) {
                            lastReq = req;
                            onGameReq();
                        }
                        // The page cleared __szReq while the gate was still waiting for an ad.
                        // Clearing gatePending makes the next gateWait step stop.
                        if (req == 0 && gatePending && !showing) {
                            gatePending = false;
                            log("GAME_GATE_ABORTED");
                        }
                    }
                };
                // evaluateJavascript is found by reflection; the script returns the page's global
                // view and window.__szReq joined by a bar, or "|0" if it throws.
                WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class)
                        .invoke(w,
                        "(function(){try{return String(typeof view!=='undefined'?view:'')+'|'+String(window.__szReq||0)}catch(e){return '|0'}})()",
                        cb);
            } catch (Throwable ignored) {}
            // The loop reschedules even after an exception, so polling keeps running every 300ms
            // until gen changes. The next call picks up gen and webView again.
            tick();
        }}, 300L);
    }

    /**
     * Called from the poll with each view read from the page.
     */
    static void onView(String view) {
        // An empty view means the page has no view variable or the script threw. It is ignored so
        // prevView is not lost.
        if (view.length() == 0) return;
        // Repeated polls of the same view return here, so only transitions count.
        if (view.equals(prevView)) return;
        log("VIEW " + prevView + " -> " + view);
        FrameLayout holder = bannerHolder;
        // With no holder set, banner visibility is left alone.
        if (holder != null) holder.setVisibility(BANNER_VIEWS.contains(view) ? View.VISIBLE : View.GONE);
        // wasSession is taken before prevView is overwritten at the end.
        boolean wasSession = SESSION.contains(prevView);
        // Any move into or out of a NOADS view resets the session count. Example: lesson -> home
        // counts one session, but lesson -> call -> home counts none. Moving between two SESSION
        // views counts nothing.
        if (!NOADS.contains(prevView) && !NOADS.contains(view)) {
            // leaving a practice session counts as one completed session
            if (wasSession && !SESSION.contains(view)) {
                sessionsDone++;
                maybeInter();
            }
        } else {
            sessionsDone = 0;
        }
        // prevView is updated on every non-empty change, NOADS or not.
        prevView = view;
    }

    /**
     * Decides on each session exit whether to show an interstitial, checking sessions, start
     * delay, gap, daily cap, screen state and readiness in that order.
     */
    private static void maybeInter() {
        long now = System.currentTimeMillis();
        // This is the day number since the epoch in UTC, so the daily cap resets at UTC midnight,
        // not local midnight. Example: 19000 days plus 5ms gives day 19000.
        int day = (int) (now / DateUtils.DAY_IN_MILLIS);
        // The first check of a new UTC day resets the daily count.
        if (day != interDay) {
            interDay = day;
            interToday = 0;
        }
        if (sessionsDone < interSessions) {
            log("INTER_SKIP sessions=" + sessionsDone);
            return;
        }
        // startMs is set when this class is first initialised, so the delay counts from then and
        // not from each activity.
        if (now - startMs < interStartSec * 1000L) {
            log("INTER_SKIP too_early");
            return;
        }
        long last = lastInterMs;
        // lastInterMs of 0 means no interstitial has been shown in this process, so the gap check
        // is skipped.
        if (last != 0 && now - last < interGapSec * 1000L) {
            log("INTER_SKIP gap");
            return;
        }
        // Example: with interDayMax 8, the ninth eligible exit on the same UTC day is skipped.
        if (interToday >= interDayMax) {
            log("INTER_SKIP daymax");
            return;
        }
        // Nothing is logged and sessionsDone is kept here, so the next session exit tries again.
        if (showing || interShowing) return;
        InterstitialAd i = inter;
        Activity a = act;
        // A missing ad or activity skips this exit and starts a new interstitial load.
        if (i == null || a == null) {
            log("INTER_SKIP not_ready");
            loadInter();
            return;
        }
        // interShowing is set before show() so the next session exit cannot show a second one.
        interShowing = true;
        i.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interShowing = false;
                inter = null;
                log("INTER_DISMISSED");
                loadInter();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError e) {
                interShowing = false;
                inter = null;
                log("INTER_SHOW_FAILED " + e.getCode());
                loadInter();
            }
        });
        // The pacing counters are updated before show(). A show that later fails still counts
        // toward the gap and the daily cap.
        lastInterMs = now;
        interToday++;
        // Sessions restart from 0, so another interSessions exits are needed before the next
        // interstitial.
        sessionsDone = 0;
        log("INTER_SHOWING");
        // Runs on the main thread, since onView is reached from the poll's evaluateJavascript
        // callback.
        i.show(a);
    }

    /**
     * Posts to the WebView so the script runs on its thread; its result is discarded.
     */
    static void jsEval(final String code) {
        final WebView w = webView;
        // Without a WebView the script is dropped.
        if (w == null) return;
        w.post(new Runnable() { public void run() {
            try {
                WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class)
                        .invoke(w, code, null);
            } catch (Throwable ignored) {}
        }});
    }

    // game gate: the game opens via window.__szCont once the rewarded ad finishes
    static void onGameReq() {
        if (act == null) {
            // With no activity there is no way to show an ad, so the gate opens at once.
            jsEval("window.__szShow=0;window.__szCont&&window.__szCont(true)");
            return;
        }
        // With no ad yet the gate waits, and tick keeps reporting __szReady 0 meanwhile.
        if (!ready()) {
            log("GAME_GATE_WAIT not_ready");
            gatePending = true;
            load(act);
            gateWait(0);
            return;
        }
        // A wait started earlier is ended, since this call shows the ad itself.
        gatePending = false;
        final Activity a = act;
        final RewardedAd r = ad;
        // showing is set before posting to the UI thread. ready() then turns false at once,
        // __szReady reports 0, and a second request goes to the wait path instead of reusing this
        // ad.
        showing = true;
        gateEarned = false;
        // __szShow 1 tells the page the gate ad is on its way; every exit path below sets it back
        // to 0.
        jsEval("window.__szShow=1");
        // r and a are captured, so the runnable shows the ad fetched here even if the fields
        // change.
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                r.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        showing = false;
                        ad = null;
                        log("GAME_GATE_DISMISSED earned=" + gateEarned);
                        // The page receives true or false from the reward. Show failures pass true
                        // so the game opens anyway, and a load timeout passes 'noload'.
                        jsEval("window.__szShow=0;window.__szCont&&window.__szCont(" + gateEarned + ")");
                        // Dismissal clears ad, so doLoad can fetch the next gate ad.
                        doLoad();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError e) {
                        showing = false;
                        ad = null;
                        log("GAME_GATE_SHOW_FAILED " + e.getCode() + " (game opens normally)");
                        jsEval("window.__szShow=0;window.__szCont&&window.__szCont(true)");
                        doLoad();
                    }
                });
                log("GAME_GATE_SHOWING");
                r.show(a, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem item) {
                        gateEarned = true;
                        log("GAME_GATE_EARNED");
                    }
                });
            } catch (Throwable e) {
                showing = false;
                ad = null;
                log("GAME_GATE_THREW " + e);
                // A throw also opens the game with true, as a show failure does.
                jsEval("window.__szShow=0;window.__szCont&&window.__szCont(true)");
                doLoad();
            }
        }});
    }

    // waits up to 28s (500ms steps) for the rewarded ad before releasing the gate
    private static void gateWait(final int waited) {
        // tick() clears gatePending when the page withdraws its request.
        if (!gatePending) {
            log("GAME_GATE_CANCELLED");
            return;
        }
        // Checked at each step, so an ad that loads between steps is used at the next one.
        if (ready()) {
            gatePending = false;
            log("GAME_GATE_READY after " + waited + "ms");
            // onGameReq checks ready() again and shows the ad itself.
            onGameReq();
            return;
        }
        // The first check runs at 0ms. Checks then run every 500ms up to 28000ms, which is 57
        // checks in total.
        if (waited >= 28000) {
            gatePending = false;
            log("GAME_GATE_NOLOAD (game stays closed)");
            // The string 'noload' lets the page tell a load timeout apart from a reward result.
            jsEval("window.__szShow=0;window.__szCont&&window.__szCont('noload')");
            return;
        }
        // Steps run on the main looper, so gateWait and tick never run at the same time.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() { gateWait(waited + 500); }
        }, 500L);
    }
}
