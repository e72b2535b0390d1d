/*
 * Checks how the Native bridge stores the key and sends generation requests. Each test points
 * MainActivity.apiBase at a local ApiServer before launch, calls http with an id, a model and a
 * JSON body, and waits for the page's window.onHttp with that id, a status and the body.
 */
package in.calleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import generativelanguage.ApiServer;

/** Jobs 7 and 8: the stored key, and asking the generative-language API. */
@RunWith(RobolectricTestRunner.class)
public class KeyHttpTest {
    ActivityController<MainActivity> controller;
    MainActivity.Bridge bridge;

    @Before
    public void launch() throws Exception {
        Phone.setUp();
        // Set before launch so the activity's requests go to the local server.
        MainActivity.apiBase = ApiServer.start();
        controller = Phone.launch();
        bridge = Phone.bridge(controller.get());
    }

    @Test
    public void keyIsKeptTrimmedAcrossRestarts() {
        bridge.setKey("  k1 ");
        controller.pause().stop().destroy();
        // The trimmed key comes back in a new activity, so it is stored outside the destroyed one.
        assertEquals("k1", Phone.bridge(Phone.launch().get()).getKey());
    }

    /** Runs the app's looper until the page gets onHttp for id, for 10 s at most. */
    String answer(String id) throws InterruptedException {
        // The request runs on another thread, so each round both advances the looper and sleeps in
        // real time. 1000 rounds give about 10 s, and "no answer" makes the assertion fail with a
        // readable value.
        for (int i = 0; i < 1000; i++) {
            Phone.idle(10);
            for (String js : Phone.page(controller.get()).calls()) {
                if (js.startsWith("window.onHttp(\"" + id + "\",")) return js;
            }
            Thread.sleep(10);
        }
        return "no answer";
    }

    @Test
    public void askSendsTheKeyAndHandsTheAnswerToThePage() throws Exception {
        bridge.setKey("k1");
        bridge.http("q1", "gemini-2.0-flash", "{\"contents\":[{\"parts\":[{\"text\":\"hi\"}]}]}");
        String js = answer("q1");
        assertTrue(js, js.startsWith("window.onHttp(\"q1\",200,") && js.contains("You said: hi"));
    }

    @Test
    public void errorsReachThePage() throws Exception {
        // No key is set yet, so the server answers 403.
        bridge.http("q2", "gemini-2.0-flash", "{\"contents\":[{\"parts\":[{\"text\":\"hi\"}]}]}");
        String js = answer("q2");
        assertTrue(js, js.startsWith("window.onHttp(\"q2\",403,") && js.contains("PERMISSION_DENIED"));
        bridge.setKey("k1");
        bridge.http("q3", "gemini-2.0-flash", "not json");
        js = answer("q3");
        assertTrue(js, js.startsWith("window.onHttp(\"q3\",400,") && js.contains("INVALID_ARGUMENT"));
        // An unknown scheme fails before any connection, and status 0 carries the exception's
        // message.
        MainActivity.apiBase = "nohttp://models/";
        bridge.http("q4", "gemini-2.0-flash", "{}");
        assertEquals("window.onHttp(\"q4\",0,\"unknown protocol: nohttp\")", answer("q4"));
    }
}
