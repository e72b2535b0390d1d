/*
 * Checks speech input through the Native bridge. listen asks for the microphone, and the
 * recognizer's callbacks then reach the page as window calls; listenDialog starts the system
 * speech activity and hands back its text; mic only asks for the permission. Phone.answer and
 * Phone.dialog play the user's replies, and Phone.say plays the recognizer.
 */
package in.calleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Jobs 2-4: live recognition, the speech dialog and the mic permission. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    MainActivity a;
    Phone.Page page;
    MainActivity.Bridge bridge;

    @Before
    public void launch() throws Exception {
        Phone.setUp();
        a = Phone.launch().get();
        page = Phone.page(a);
        bridge = Phone.bridge(a);
    }

    @Test
    public void listenAsksForTheMicThenHandsOnWhatIsSaid() {
        bridge.listen("en-IN");
        // 7 is the request code listen uses for the microphone; mic below uses 9 and the dialog
        // uses 21.
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        Phone.answer(a, true);
        // The 300 ms idle lets the recognizer start after the grant.
        Phone.idle(300);
        Phone.say("good morning");
        assertEquals(Arrays.asList("window.onMicPermission(true)", "window.onListening()", "window.onRms(4.5)",
                "window.onSttPartial(\"good\")", "window.onSttEnd()", "window.onSttFinal(\"good morning\")"),
                page.calls());
    }

    @Test
    public void deniedMicOrNoServiceStartsNoRecognizer() {
        bridge.listen("en-IN");
        Phone.answer(a, false);
        Phone.idle(300);
        // After a denial no recognizer was ever created.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // With the recognition service gone, a granted listen reports onSttError(-1) instead of
        // starting.
        shadowOf(a.getPackageManager()).removeResolveInfosForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), "com.example.speech");
        bridge.listen("en-IN");
        assertEquals(Arrays.asList("window.onMicPermission(false)", "window.onMicPermission(true)",
                "window.onSttError(-1)"), answerAndCalls());
    }

    private java.util.List<String> answerAndCalls() {
        Phone.answer(a, true);
        Phone.idle(300);
        return page.calls();
    }

    @Test
    public void loudnessReachesThePageAtMostEvery250ms() {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.listen("en-IN");
        Phone.idle(300);
        ShadowSpeechRecognizer r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        for (float db : new float[] {1, 2, 3}) {
            // Events arrive at 0, 200 and 400 ms. 2.0 comes 200 ms after the last value sent and
            // is dropped; 3.0 comes 400 ms after it and passes.
            r.triggerOnRmsChanged(db);
            Phone.idle(200);
        }
        assertEquals(Arrays.asList("window.onRms(1.0)", "window.onRms(3.0)"), page.calls());
    }

    @Test
    public void speechDialogReturnsTheTextOrEmptyOnCancel() {
        bridge.listenDialog("en-IN");
        ShadowActivity.IntentForResult dialog = shadowOf(a).peekNextStartedActivityForResult();
        assertEquals(21, dialog.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dialog.intent.getAction());
        Phone.dialog(a, "how are you");
        bridge.listenDialog("en-IN");
        // A null text plays a cancel, which the page gets as an empty string.
        Phone.dialog(a, null);
        Phone.idle(0);
        assertEquals(Arrays.asList("window.onSttDialog(\"how are you\")", "window.onSttDialog(\"\")"), page.calls());
    }

    @Test
    public void micAheadOfTimeOnlyTellsThePage() {
        bridge.mic();
        assertEquals(9, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList("window.onMicPermission(true)"), answerAndCalls());
        // mic creates no recognizer.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
