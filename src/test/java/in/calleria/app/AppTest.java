/*
 * Covers MainActivity's own lifecycle work: the WebView and its bridge at start, the back key,
 * opening an ad link, page permission requests, recovery after a renderer crash, and release of
 * speech resources at destroy. Each test runs Phone.setUp, launches through Phone, and reads
 * results from the Page shadow's record of scripts or from Robolectric's shadows.
 */
package in.calleria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Jobs 1, 13-15 and 17: the activity's own life. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void phone() throws Exception { Phone.setUp(); }

    @Test
    public void startShowsThePageWithItsBridge() throws Exception {
        MainActivity a = Phone.launch().get();
        Phone.Page page = Phone.page(a);
        // Launch has loaded the app's bundled index page and registered the bridge under the name
        // Native.
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        WebSettings s = a.web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        assertTrue(page.getWebViewClient() instanceof SzWebViewClient);
        assertTrue(page.getWebChromeClient() instanceof SzWebChromeClient);
        assertTrue(page.getJavascriptInterface("Native") instanceof MainActivity.Bridge);
        assertSame(a.web, shadowOf(a).getContentView());
        assertEquals(Color.parseColor("#0f0c2e"), a.getWindow().getStatusBarColor());
        // ttsReady follows Phone.launch reporting TTS success; act shows the ad helper is bound to
        // this activity.
        assertTrue(a.ttsReady);
        assertSame(a, AdMobRewarded.act);
        // read returns -1 for an empty asset, so a value above zero shows the page has content.
        assertTrue(a.getAssets().open("index.html").read() > 0);
        assertNotNull(a.getDrawable(R.drawable.ic_launcher));
    }

    @Test
    public void backGoesToThePageAndTheActivityStays() {
        MainActivity a = Phone.launch().get();
        // Down and up are both sent, as in a real press; the press goes to the page, and the
        // activity doesn't close.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Collections.singletonList("window.onBack && window.onBack()"), Phone.page(a).calls());
        assertFalse(a.isFinishing());
    }

    @Test
    public void openAdStartsAViewIntent() {
        Phone.bridge(Phone.launch().get()).openAd("https://example.com/offer");
        Intent i = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/offer", i.getDataString());
    }

    /** What SzWebChromeClient grants when a page of that origin asks for the resources; {} when it
     *  denies. */
    static String[] ask(MainActivity a, String origin, String... resources) {
        // A one-slot array lets the anonymous request write its answer out. The slot stays null if
        // the client neither grants nor denies before returning, and a denial shows as an empty
        // array.
        String[][] granted = new String[1][];
        Phone.page(a).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] r) { granted[0] = r; }
            @Override public void deny() { granted[0] = new String[0]; }
        });
        return granted[0];
    }

    @Test
    public void pagePermissionsAreGrantedToTheAppsPageOnly() {
        MainActivity a = Phone.launch().get();
        String mic = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        assertArrayEquals(new String[] {mic}, ask(a, "file:///android_asset/", mic));
        assertArrayEquals(new String[0], ask(a, "https://example.com/", mic));
        // A mixed request from the app's own origin is denied as a whole, not granted in part.
        assertArrayEquals(new String[0], ask(a, "file:///android_asset/", mic, PermissionRequest.RESOURCE_MIDI_SYSEX));
    }

    @Test
    public void aRendererCrashReplacesTheDeadWebView() {
        ActivityController<MainActivity> c = Phone.launch();
        WebView dead = c.get().web;
        // Returning true tells the WebView the app handled the crash.
        assertTrue(Phone.page(c.get()).getWebViewClient().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        // recreate is posted, so idle(0) lets the new activity and its WebView be built.
        Phone.idle(0);
        assertTrue(shadowOf(dead).wasDestroyCalled() && dead.getParent() == null);
        assertNotSame(dead, c.get().web);
        assertEquals("file:///android_asset/index.html", Phone.page(c.get()).getLastLoadedUrl());
    }

    @Test
    public void closeReleasesRecognizerAndTts() {
        // Granting first lets listen start a recognizer without a dialog; the 300 ms idle runs any
        // posted start before the activity is destroyed.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> c = Phone.launch();
        Phone.bridge(c.get()).listen("en-IN");
        Phone.idle(300);
        c.pause().stop().destroy();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertTrue(shadowOf(c.get().tts).isShutdown());
    }
}
