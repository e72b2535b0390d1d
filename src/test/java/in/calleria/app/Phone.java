/*
 * Sets up the Robolectric device around MainActivity and plays its user. setUp adds voices, a
 * recognition service and an internet-capable network; launch builds the activity and completes
 * TTS init; the other helpers answer dialogs, speak, move time and switch the network. Page is the
 * WebView shadow: it records every evaluated script and answers the ad helper's poll from its view
 * and req fields, which the tests and Start set directly. When out is set, loaded URLs and scripts
 * are also printed.
 */
package in.calleria.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone and the page around the app, played for the start and the tests: the host's part,
 * nothing of the app's.
 */
public final class Phone {
    private Phone() {}

    /** Where the start prints what the page gets; null in the tests. */
    static PrintStream out;

    /** A new app process on a phone with its voices, a speech service and a network. */
    static void setUp() throws Exception {
        // Reruns AdMobRewarded's static initializer so its static fields start afresh for each
        // test or start.
        RobolectricInternals.performStaticInitialization(AdMobRewarded.class);
        voice("en-in-x-ena-local", "en-IN");
        voice("en-in-x-end-local", "en-IN");
        voice("en-in-x-enc-network", "en-IN");
        voice("en-us-x-sfg-local", "en-US");
        // A network en-IN voice flagged notInstalled, beside three installed en-IN voices and one
        // en-US voice.
        voice("en-in-x-enb-network", "en-IN", "notInstalled");
        // SpeechTest removes this entry to make listen report onSttError(-1).
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is given the internet capability; online() then switches only whether
        // the default network is active.
        shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork()))
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    static void voice(String name, String tag, String... features) {
        ShadowTextToSpeech.addVoice(new Voice(name, Locale.forLanguageTag(tag), Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, new HashSet<>(Arrays.asList(features))));
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Android starts MainActivity; its TTS engine then reports success. */
    static ActivityController<MainActivity> launch() {
        // setup() runs create, start and resume; the TTS engine reports back only when onInit is
        // called here.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(c.get().tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Runs whatever the activity posted while starting.
        idle(0);
        return c;
    }

    /**
     * The cast holds only while Page is the shadow in use for WebView.
     */
    static Page page(MainActivity a) { return (Page) Shadow.extract(a.web); }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) page(a).getJavascriptInterface("Native");
    }

    /** The user answers the permission dialog that the app opened last. */
    static void answer(MainActivity a, boolean ok) {
        // Granting at the app level too keeps later permission checks in line with the dialog's
        // answer.
        if (ok) shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent dialog = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(a.getPackageManager().getPermissionControllerPackageName());
        // Sent back as the permission controller's reply: the names from the last request and one
        // result code, so only single-permission requests are answered correctly.
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Lets ms pass for the app's main looper. */
    static void idle(long ms) {
        // Virtual time: messages due within ms run, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(on);
    }

    /** The user speaks to the recognizer that the app started last. */
    static void say(String text) {
        ShadowSpeechRecognizer r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        r.triggerOnReadyForSpeech(new Bundle());
        r.triggerOnRmsChanged(4.5f);
        // The partial result is the first word; "good morning" gives "good".
        r.triggerOnPartialResults(results(text.split(" ")[0]));
        r.triggerOnEndOfSpeech();
        r.triggerOnResults(results(text));
    }

    /** The speech dialog that the app opened last returns text, or is cancelled when text is null. */
    static void dialog(MainActivity a, String text) {
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancel still sends a list holding null, and RESULT_CANCELED is what marks it.
        shadowOf(a).receiveResult(request, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                        new ArrayList<>(Collections.singletonList(text))));
    }

    static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return b;
    }

    /**
     * The page in the WebView: keeps each JavaScript that the app evaluates and answers the ad
     * helper's poll with its view and __szReq.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        String view = "home";
        long req = 0;
        final List<String> js = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (out != null) out.println("page: " + url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The poll script is answered at once with the JSON string of view|req, e.g. "home|5",
            // and is neither recorded nor printed.
            if (script.contains("window.__szReq||0")) {
                callback.onReceiveValue(JSONObject.quote(view + "|" + req));
                return;
            }
            // Other scripts are only recorded; their callback is never called.
            js.add(script);
            if (out != null) out.println("js: " + script);
        }

        /** What the app called in the page, less the ad helper's poll writes. */
        List<String> calls() {
            List<String> calls = new ArrayList<>();
            // Drops the ready and network flags the poll writes, so assertions see only the app's
            // calls.
            for (String s : js) if (!s.startsWith("window.__szReady") && !s.startsWith("window.__szNet")) calls.add(s);
            return calls;
        }
    }
}
