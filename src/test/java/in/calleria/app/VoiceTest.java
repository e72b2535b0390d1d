/*
 * Robolectric tests that launch MainActivity through Phone, drive its Bridge, and check three
 * things: what reaches the shadow TextToSpeech, which script calls the page receives, and which
 * installed voice is chosen for a locale, gender and index.
 */
package in.calleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 5 and 6: speaking, and the voice queries. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    MainActivity a;
    MainActivity.Bridge bridge;

    @Before
    public void launch() throws Exception {
        Phone.setUp();
        a = Phone.launch().get();
        bridge = Phone.bridge(a);
    }

    @Test
    public void speakUsesTheChosenVoiceAndTellsThePage() {
        bridge.speakV("Hello there", "en-IN", 1.2f, 0.9f, 0, "m");
        ShadowTextToSpeech tts = shadowOf(a.tts);
        assertEquals("Hello there", tts.getLastSpokenText());
        // With "en-IN", index 0 and "m", the expected voice is the only installed male en-IN one.
        assertEquals("en-in-x-end-local", tts.getCurrentVoice().getName());
        // The page calls are read only after Phone.idle(0), and the start and done callbacks must
        // arrive in that order.
        Phone.idle(0);
        assertEquals(Arrays.asList("window.onSpeakStart()", "window.onSpeakDone()"), Phone.page(a).calls());
    }

    @Test
    public void speakBeforeTtsIsReadyEndsAtOnce() {
        // With ttsReady false, speak must say nothing but still send onSpeakDone alone, and both
        // voice queries report that TTS isn't ready.
        a.ttsReady = false;
        bridge.speak("Hello", "en-IN", 1f);
        assertNull(shadowOf(a.tts).getLastSpokenText());
        assertEquals(Collections.singletonList("window.onSpeakDone()"), Phone.page(a).calls());
        assertEquals("TTS not ready", bridge.voiceInfo("en-IN", 0, "f"));
        assertFalse(bridge.hasVoice("en-IN"));
    }

    @Test
    public void voicesArePickedByLocaleGenderAndIndexAmongInstalledOnes() {
        assertTrue(bridge.hasVoice("en-IN"));
        assertFalse(bridge.hasVoice("en-GB"));
        // Indexes wrap around the matching voices: with two female en-IN voices, -1 picks the
        // second and 2 picks the first.
        assertEquals("en-IN female voice 2 of 2 (en-in-x-enc-network)", bridge.voiceInfo("en-IN", -1, "f"));
        assertEquals("en-IN female voice 1 of 2 (en-in-x-ena-local)", bridge.voiceInfo("en-IN", 2, "f"));
        // the male en-IN voice that isn't installed is never picked
        assertEquals("en-IN male voice 1 of 1 (en-in-x-end-local)", bridge.voiceInfo("en-IN", 1, "m"));
        // The expected text marks an en-US voice whose gender isn't known, so pitch is used
        // instead.
        assertEquals("en-US male voice 1 of 1 (gender unknown, pitch used) (en-us-x-sfg-local)",
                bridge.voiceInfo("en-US", 0, "m"));
        assertEquals("NO fr-FR voice on this phone, using en-US", bridge.voiceInfo("fr-FR", 0, "f"));
    }

    @Test
    public void femaleNamesAreNotReadAsMale() {
        // This name holds "male" inside "Female" yet must not count as male.
        assertFalse(MainActivity.isMale("en-GB-Female-1"));
        assertTrue(MainActivity.isMale("en-gb-x-gbd-network"));
    }
}
