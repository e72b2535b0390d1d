/*
 * Hosts one WebView page from local assets and gives it native speech recognition, text-to-speech,
 * key storage, HTTP requests and rewarded ads through the Bridge object registered as "Native".
 * Page calls arrive on the WebView's JavaScript thread; most hop to the UI thread with
 * runOnUiThread, while http runs on a thread of its own. Asynchronous results go back through
 * js(), which evaluates a window.* callback in the page, with strings passed through quote() so
 * they arrive as JSON string literals. The recognizer, the TTS engine, lastVoice and the
 * pendingListenLang/pendingStart pair are shared by several of these paths.
 */
package in.calleria.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static final String REWARDED_UNIT =
            "ca-app-pub-3940256099942544/5224354917";

    /** Where http() sends its requests; the start and the tests point it at a stand-in. */
    static String apiBase = "https://generativelanguage.googleapis.com/v1beta/models/";

    WebView web;
    TextToSpeech tts;
    SpeechRecognizer stt;
    SharedPreferences prefs;
    RewardedAd rewarded;
    /**
     * Set by the TextToSpeech init listener; until it is true, speakV reports done at once,
     * hasVoice returns false and voiceInfo returns "TTS not ready".
     */
    boolean ttsReady = false;
    /**
     * Set by onUserEarnedReward and read by FullScreenCallback when the ad is dismissed, to choose
     * 'earned' over 'closed'.
     */
    boolean rewardEarned = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Private preferences file holding the key under "gkey", read by getKey and by every http
        // request.
        prefs = getSharedPreferences("calleria", MODE_PRIVATE);

        // Make the status bar match the app
        getWindow().setStatusBarColor(Color.parseColor("#0f0c2e"));

        web = new WebView(this);
        // The WebView is the whole content view, so the page draws all of the UI.
        setContentView(web);

        WebSettings s = web.getSettings();
        // JavaScript must be on for the page and for the Native bridge to be callable; DOM storage
        // gives the page localStorage.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start media playback without a user tap, for example from a native
        // callback.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        web.setWebViewClient(new SzWebViewClient());
        web.setWebChromeClient(new SzWebChromeClient());
        // Only Bridge methods marked @JavascriptInterface are reachable from the page, as
        // Native.listen(...), Native.http(...) and so on.
        web.addJavascriptInterface(new Bridge(), "Native");
        web.loadUrl("file:///android_asset/index.html");

        // Engine setup is asynchronous; the listener sets ttsReady only when the status is
        // SUCCESS, so a failed engine leaves it false.
        tts = new TextToSpeech(this, st -> ttsReady = (st == TextToSpeech.SUCCESS));
        // after setContentView, so that the ad helper finds this activity's WebView
        AdMobRewarded.load(this);
    }

    private void onSdkInitialized(InitializationStatus status) {
        loadRewarded();
    }

    /**
     * WebView may only be touched on the UI thread, so recognizer, TTS, bridge and http callbacks
     * all go through here; the script's return value is discarded.
     */
    void js(final String code) {
        runOnUiThread(() -> web.evaluateJavascript(code, null));
    }

    /**
     * Produces a JSON string literal with quotes and escapes, so text like say "hi" arrives as
     * "say \"hi\"" and can be spliced into a JS call; null becomes "".
     */
    static String quote(String s) { return JSONObject.quote(s == null ? "" : s); }

    void loadRewarded() {
        runOnUiThread(() -> {

        });
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] p, int[] res) {
        // Only the first entry is checked, which fits both requests since each asks for
        // RECORD_AUDIO alone; an empty result array, as from a cancelled request, counts as
        // denied.
        boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        js("window.onMicPermission(" + ok + ")");
        // Requests 7 and 9 both land here, but only startListen's request 7 resumes with the pending
        // language, so an ensureMic grant just notifies the page.
        if (ok && req == 7 && pendingListenLang != null) {
            String lang = pendingListenLang;
            pendingListenLang = null;
            startListen(lang);
        }
    }

    /**
     * Language held by startListen while permission request 7 is pending; cleared before the
     * restart so the restarted call cannot pick it up again.
     */
    String pendingListenLang = null;
    /**
     * The delayed start last posted to the WebView's queue, kept so removeCallbacks can find and
     * drop it.
     */
    Runnable pendingStart;

    @SuppressWarnings("deprecation")
    void startListen(final String lang) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Save the request, ask for the permission, and start
            // listening by itself once it's granted
            pendingListenLang = lang;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7);
            return;
        }
        // The page gets -1, outside the recognizer's own error codes, when the device has no
        // recognition service.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            js("window.onSttError(-1)"); return;
        }
        if (stt != null) {
            // tear down the old recognizer before creating a fresh one
            try { stt.destroy(); } catch (Exception e) {}
        }
        // A fresh recognizer and listener per listen, so lastRms starts at 0 and the first level
        // is passed on at once.
        stt = SpeechRecognizer.createSpeechRecognizer(this);
        stt.setRecognitionListener(new RecognitionListener() {
            long lastRms = 0;
            public void onReadyForSpeech(Bundle b) { js("window.onListening()"); }
            public void onBeginningOfSpeech() { js("window.onSttDbg('speech begin')"); }
            public void onRmsChanged(float rmsdB) {
                // pass loudness on at most once every 250 ms
                long now = System.currentTimeMillis();
                // Example: levels at 0, 100 and 300 ms after the first; the first passes (lastRms
                // is 0), 100 is within 250 ms and is dropped, 300 passes.
                if (now - lastRms > 250) {
                    lastRms = now;
                    js("window.onRms(" + rmsdB + ")");
                }
            }
            public void onBufferReceived(byte[] buf) {}
            public void onEndOfSpeech() { js("window.onSttEnd()"); }
            // Recognizer error codes reach the page unchanged, on the same channel as -1 for no
            // service and ERROR_CLIENT for a failed start.
            public void onError(int err) { js("window.onSttError(" + err + ")"); }
            public void onResults(Bundle b) {
                ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the top hypothesis is passed on; a missing or empty list still calls
                // onSttFinal with an empty string.
                js("window.onSttFinal(" + quote(r != null && !r.isEmpty() ? r.get(0) : "") + ")");
            }
            public void onPartialResults(Bundle b) {
                ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (r != null && !r.isEmpty()) js("window.onSttPartial(" + quote(r.get(0)) + ")");
            }
            public void onEvent(int t, Bundle b) {}
        });
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Silence lengths are hints in milliseconds: 900 ms of silence ends input, 700 ms marks it
        // possibly complete; a recognizer may ignore them.
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 900);
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 700);
        // start listening after a short delay; a later listen or stopListen drops a start not yet run
        web.removeCallbacks(pendingStart);
        // Assigning pendingStart in the posting statement keeps the stored Runnable identical to
        // the queued one, so the next removeCallbacks matches it.
        web.postDelayed(pendingStart = () -> {
            try {
                // stt is read when the task runs, not when it was posted, so this is whichever
                // recognizer is current after the 250 ms delay.
                stt.startListening(i);
            } catch (Exception e) {
                // Failure to start is reported as the recognizer's client error.
                js("window.onSttError(" + SpeechRecognizer.ERROR_CLIENT + ")");
            }
        }, 250);
    }

    /** Opens the system's speech input dialog.
        The result comes back once via onActivityResult. */
    static final int RC_VOICE_DIALOG = 21;
    @SuppressWarnings("deprecation")
    void startDialog(String lang) {
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            // The prompt text is fixed, whatever lang asks for.
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak English now");
            // If no activity can handle the intent this throws, and the page gets the same empty
            // result a cancelled dialog gives.
            startActivityForResult(i, RC_VOICE_DIALOG);
        } catch (Exception e) {
            js("window.onSttDialog('')");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes are left to the superclass call above.
        if (req != RC_VOICE_DIALOG) return;
        String text = "";
        // A cancelled dialog or missing data leaves text empty, so each finished dialog ends in
        // one onSttDialog call, with text or ''.
        if (res == RESULT_OK && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (r != null && !r.isEmpty()) text = r.get(0);
        }
        js("window.onSttDialog(" + quote(text) + ")");
    }

    /**
     * Fragments matched as substrings of a lowercased voice name to mark it male; the last entry
     * is the plain word male.
     */
    static final String[] MALE = {"-enb-", "-end-", "-gbb-", "-gbd-",
        "-rjs-", "-iol-", "-iom-", "-tpd-", "-ukm", "male"};

    /**
     * Locale.ROOT keeps the lowercasing independent of device language; 'female' is tested first
     * because it contains 'male'. Example: "Voice-Female-1" gives false, "v-iom-local" gives true
     * via "-iom-", and a name matching nothing gives false, so unknown names count as female.
     */
    static boolean isMale(String n) {
        n = n.toLowerCase(Locale.ROOT);
        if (n.contains("female")) return false;
        for (String m : MALE) if (n.contains(m)) return true;
        return false;
    }

    /**
     * Name of the voice last passed to setVoice; applyVoice skips setVoice when the chosen voice
     * has this name.
     */
    String lastVoice = "";
    /** always picks from INSTALLED voices only, since a "not installed"
        one can't be spoken */
    synchronized String applyVoice(String bcp47, int voiceIndex, String gender) {
        try {
            // A null or empty tag falls back to en-IN.
            Locale want = Locale.forLanguageTag(bcp47 == null || bcp47.isEmpty() ? "en-IN" : bcp47);
            List<Voice> installed = new ArrayList<>();
            Set<Voice> all = tts.getVoices();
            if (all != null) {
                for (Voice v : all) {
                    Locale locale = v.getLocale();
                    if (locale == null) continue;
                    // Both language and country must match: a tag without a country such as "hi"
                    // has country "" and matches only voices whose locale also has none.
                    if (!want.getLanguage().equals(locale.getLanguage())) continue;
                    if (!want.getCountry().equalsIgnoreCase(locale.getCountry())) continue;
                    if (v.getFeatures().contains("notInstalled")) continue;
                    installed.add(v);
                }
            }
            // Highest quality first, ties by name, so a given voiceIndex picks the same voice on
            // each call while the installed set stays the same.
            Collections.sort(installed, (a, b) -> {
                int q = Integer.compare(b.getQuality(), a.getQuality());
                return q != 0 ? q : a.getName().compareTo(b.getName());
            });
            // With no matching installed voice the engine picks its own default for the language;
            // if setLanguage reports it missing or unsupported, en-US is used and the returned
            // text says so.
            if (installed.isEmpty()) {
                int rc = tts.setLanguage(want);
                if (rc != TextToSpeech.LANG_AVAILABLE
                        && rc != TextToSpeech.LANG_COUNTRY_AVAILABLE
                        && rc != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                    tts.setLanguage(new Locale("en", "US"));
                    return "NO " + bcp47 + " voice on this phone, using en-US";
                }
                return bcp47 + " default voice";
            }
            // keep the voices of the wanted gender
            boolean wantMale = "m".equals(gender);
            List<Voice> pool = new ArrayList<>();
            for (Voice v : installed) if (isMale(v.getName()) == wantMale) pool.add(v);
            boolean exact = !pool.isEmpty();
            if (!exact) {
                // gender unknown: fall back to all installed voices
                pool = installed;
                // With no voice of the wanted gender, a male request is shifted by one so it lands
                // on a different voice than a female request with the same index, when the pool
                // has more than one.
                voiceIndex += wantMale ? 1 : 0;
            }
            // Floor modulo keeps idx within 0..size-1 for negative input too: with 3 voices, -1
            // gives ((-1 % 3) + 3) % 3 = 2 and 4 gives 1; the pool is never empty here.
            int idx = ((voiceIndex % pool.size()) + pool.size()) % pool.size();
            Voice v = pool.get(idx);
            if (!v.getName().equals(lastVoice)) {
                tts.setVoice(v);
                lastVoice = v.getName();
            }
            // Example result: "hi-IN female voice 2 of 3 (name)", with the gender-unknown note
            // added when the fallback pool was used.
            return bcp47 + (wantMale ? " male" : " female")
                    + " voice " + (idx + 1) + " of " + pool.size()
                    + (exact ? "" : " (gender unknown, pitch used)")
                    + " (" + v.getName() + ")";
        } catch (Exception e) {
            // Any failure comes back as text rather than an exception, so both callers still get a
            // string.
            return "voice error " + e.getMessage();
        }
    }

    @Override
    public void onBackPressed() {
        // the web app handles going back
        js("window.onBack && window.onBack()");
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer and the TTS engine with the activity.
        super.onDestroy();
        if (stt != null) stt.destroy();
        if (tts != null) tts.shutdown();
    }

    /**
     * Does nothing when permission is already held, so the page gets no onMicPermission call in
     * that case.
     */
    void ensureMic() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9);
        }
    }

    /** JS <-> Android bridge */
    class Bridge {
        /**
         * Bridge methods run on the WebView's JavaScript thread, so each one that touches views,
         * the recognizer or the TTS engine is posted to the UI thread.
         */
        @JavascriptInterface
        public void listen(final String lang) {
            runOnUiThread(() -> activity().startListen(lang));
        }
        @JavascriptInterface
        public void listenDialog(final String lang) {
            runOnUiThread(() -> activity().startDialog(lang));
        }
        @JavascriptInterface
        public void stopListen() {
            // Drops a start not yet run and cancels a running session; the recognizer stays
            // allocated until the next startListen or onDestroy destroys it.
            runOnUiThread(() -> { web.removeCallbacks(pendingStart); if (stt != null) try { stt.cancel(); } catch (Exception e) {} });
        }
        @JavascriptInterface
        public void speak(String text, String lang, float rate) {
            // Defaults: normal pitch, first voice, female.
            speakV(text, lang, rate, 1.0f, 0, "f");
        }
        @JavascriptInterface
        public void speakV(String text, String lang, float rate, float pitch, int voiceIndex, String gender) {
            runOnUiThread(() -> {
                // Before the engine is ready the page still gets onSpeakDone, so it does not wait
                // for speech that will never start.
                if (!ttsReady) { js("window.onSpeakDone()"); return; }
                applyVoice(lang, voiceIndex, gender);
                tts.setSpeechRate(rate);
                tts.setPitch(pitch);
                // Each call replaces the previous listener; errors are reported as done, so the
                // page gets one end signal either way.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) { js("window.onSpeakStart()"); }
                    public void onDone(String id) { js("window.onSpeakDone()"); }
                    public void onError(String id) { js("window.onSpeakDone()"); }
                });
                // QUEUE_FLUSH drops anything still being spoken; the nanoTime-based id gives each
                // utterance a distinct id.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "u" + System.nanoTime());
            });
        }
        @JavascriptInterface
        public boolean hasVoice(String lang) {
            // Same filter as applyVoice (language, country, installed) with no fallback, answered
            // directly on the bridge thread; any exception, such as from a null lang, gives false.
            if (!ttsReady) return false;
            try {
                Locale want = Locale.forLanguageTag(lang);
                Set<Voice> all = tts.getVoices();
                if (all == null) return false;
                for (Voice v : all) {
                    Locale locale = v.getLocale();
                    if (locale == null) continue;
                    if (!want.getLanguage().equals(locale.getLanguage())) continue;
                    if (!want.getCountry().equalsIgnoreCase(locale.getCountry())) continue;
                    if (v.getFeatures().contains("notInstalled")) continue;
                    return true;
                }
            } catch (Exception e) {}
            return false;
        }
        @JavascriptInterface
        public String voiceInfo(String lang, int voiceIndex, String gender) {
            if (!ttsReady) return "TTS not ready";
            // Runs applyVoice on the bridge thread, so it also switches the engine's voice, not
            // just reports the choice.
            return applyVoice(lang, voiceIndex, gender);
        }
        @JavascriptInterface
        public void stopSpeak() {
            runOnUiThread(() -> { if (tts != null) tts.stop(); });
        }

        @JavascriptInterface
        public String getKey() {
            // Returns "" when no key has been saved.
            return prefs.getString("gkey", "");
        }
        @JavascriptInterface
        public void setKey(String k) {
            // Null is stored as "" and other keys trimmed; apply() writes to disk in the
            // background.
            prefs.edit().putString("gkey", k == null ? "" : k.trim()).apply();
        }

        private void onUserEarnedReward(RewardItem item) {
            // Sets the flag FullScreenCallback reads when the ad closes.
            rewardEarned = true;
        }

        @JavascriptInterface
        public boolean adReady() { return AdMobRewarded.ready(); }

        @JavascriptInterface
        public void openAd(String url) {
            // open the given link in an outside app
            try {
                // A malformed link or no app to open it is caught and ignored, so the page gets no
                // signal of failure.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {}
        }

        @JavascriptInterface
        public void mic() {
            // ask for the mic permission ahead of time
            runOnUiThread(() -> activity().ensureMic());
        }

        @JavascriptInterface
        public void showRewarded() {
            // Posted to the UI thread because showing a full-screen ad needs the activity.
            runOnUiThread(() -> AdMobRewarded.show(MainActivity.this));
        }

        @JavascriptInterface
        public void http(String id, String model, String body) {
            // A new thread per call keeps network I/O off the UI thread; the page matches each
            // reply to its request by id. The URL is apiBase + model + ":generateContent", so
            // model "m1" posts to apiBase + "m1:generateContent".
            new Thread(() -> {
                try {
                    URL u = new URL(apiBase + model + ":generateContent");
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("POST");
                    // Connect timeout 15 s, read timeout 40 s; hitting either throws and is
                    // reported with code 0.
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(40000);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    // the API key is sent in a header, not in the URL
                    c.setRequestProperty("x-goog-api-key", prefs.getString("gkey", ""));
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(body.getBytes("UTF-8"));
                    }
                    int code = c.getResponseCode();
                    // Status 400 and above is read from the error stream so the page receives the
                    // error body; that stream can be null, which gives an empty body.
                    InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while (is != null && (n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    if (is != null) is.close();
                    // The page receives onHttp(id, status, body), with id and body as JSON string
                    // literals.
                    js("window.onHttp(" + quote(id) + "," + code + "," + quote(bo.toString("UTF-8")) + ")");
                } catch (Exception e) {
                    // Any failure, such as no network or a timeout, is reported as code 0 with the
                    // exception message; a null message becomes "null".
                    js("window.onHttp(" + quote(id) + ",0," + quote(String.valueOf(e.getMessage())) + ")");
                }
            }).start();
        }

        /**
         * Gives bridge code and FullScreenCallback the enclosing activity.
         */
        MainActivity activity() { return MainActivity.this; }
    }
}
