/*
 * Drives the rewarded, interstitial and game-gate ad paths of MainActivity through its Native
 * bridge and the Phone page. It checks two outputs: the scripts the page received and the lines
 * logged under SZADS. Each test starts with Phone.setUp, which reruns AdMobRewarded's static
 * initializer, and launch sets the network before the activity exists so the first ad load sees
 * it. Time moves only through Phone.idle, so every wait and retry below is counted in looper
 * milliseconds.
 */
package in.calleria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowLog;

/** Jobs 9-12 and 16: the ad helper, through the ad SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Prefix of the game gate's answer to the page; the tests append its argument, true when the
     * ad ran and 'noload' when none could load.
     */
    static final String CONT = "window.__szShow=0;window.__szCont&&window.__szCont(";

    ActivityController<MainActivity> controller;
    MainActivity a;
    Phone.Page page;

    @Before
    public void phone() throws Exception { Phone.setUp(); }

    void launch(boolean online) {
        Phone.online(online);
        controller = Phone.launch();
        a = controller.get();
        page = Phone.page(a);
    }

    /** The ad helper's log lines, less its tag. */
    static List<String> log() {
        List<String> lines = new ArrayList<>();
        // Drops the first 11 characters of each message, the "ADMOB-TEST " prefix that every SZADS
        // line is expected to carry.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("SZADS")) lines.add(i.msg.substring("ADMOB-TEST ".length()));
        return lines;
    }

    @Test
    public void rewardedAdIsEarnedAndTheNextOneLoads() {
        launch(true);
        MainActivity.Bridge bridge = Phone.bridge(a);
        assertTrue(bridge.adReady());
        bridge.showRewarded();
        // The shown ad is used up, so readiness stays false until a new one loads.
        assertFalse(bridge.adReady());
        // Zero ms is enough, because idle runs callbacks that are already posted: the reward
        // report and the next load.
        Phone.idle(0);
        assertEquals(Arrays.asList("window.onAdResult('earned')"), page.calls());
        assertTrue(bridge.adReady());
    }

    @Test
    public void showWithNoAdWaits30sThenFails() {
        launch(false);
        Phone.bridge(a).showRewarded();
        // 29900 ms is just short of the 30 s wait, so only the two loading calls have reached the
        // page.
        Phone.idle(29900);
        assertEquals(Arrays.asList("window.toast&&toast('Ad loading...')", "window.onAdLoading&&onAdLoading()"),
                page.calls());
        // The last 100 ms reach 30000 ms; the failure toast and result follow the loading calls,
        // at indexes 2 and 3.
        Phone.idle(100);
        assertEquals(Arrays.asList("window.toast&&toast('Ad is not available right now, please try again in a minute')",
                "window.onAdResult&&window.onAdResult('failed')"), page.calls().subList(2, 4));
    }

    @Test
    public void showWithNoAdPlaysOnceTheNetworkIsBack() {
        launch(false);
        Phone.bridge(a).showRewarded();
        Phone.online(true);
        // Once back online a retry loads an ad and the waiting show plays it; index 2 follows the
        // two loading calls.
        Phone.idle(20000);
        assertEquals("window.onAdResult('earned')", page.calls().get(2));
        assertTrue(log().contains("PENDING_AUTOPLAY"));
    }

    @Test
    public void loadRetriesBackOffUpTo60s() {
        launch(false);
        // Offline for 200 s, delays double from 5 s and stop at 60 s: 5+10+20+40+60+60 = 195 s, so
        // six retries fit.
        Phone.idle(200000);
        List<String> retries = new ArrayList<>();
        for (String l : log()) if (l.startsWith("LOAD_RETRY")) retries.add(l);
        assertEquals(Arrays.asList("LOAD_RETRY in 5s", "LOAD_RETRY in 10s", "LOAD_RETRY in 20s", "LOAD_RETRY in 40s",
                "LOAD_RETRY in 60s", "LOAD_RETRY in 60s"), retries.subList(0, 6));
    }

    @Test
    public void gameGateShowsTheAdThenOpensTheGame() {
        launch(true);
        // A 300 ms idle lets a poll read the new request number through Page, which asks the
        // helper to open the gate.
        page.req = 5;
        Phone.idle(300);
        assertEquals(Arrays.asList("window.__szReady=1", "window.__szNet=1", "window.__szShow=1",
                CONT + "true)"), page.js);
        Phone.idle(300);
        // After one more poll, __szShow=1 is still only at index 2, so a request number already
        // served is not served again.
        assertEquals("the same request opens the gate once", 2, page.js.lastIndexOf("window.__szShow=1"));
    }

    @Test
    public void gameGateWithNoAdGivesUpAfter28sOrWhenWithdrawn() {
        launch(false);
        page.req = 5;
        // 300 ms lets the poll see the request, and 28 s of waiting for an ad that can't load then
        // ends the gate with 'noload'.
        Phone.idle(300 + 28000);
        assertEquals(CONT + "'noload')", page.calls().get(0));
        assertTrue(page.js.contains("window.__szNet=0"));
        // A new request number starts a fresh wait. Setting req back to 0 below withdraws it, so
        // 28 s later no second answer has come and the cancellation is logged.
        page.req = 6;
        Phone.idle(1000);
        page.req = 0;
        Phone.idle(28000);
        assertEquals(1, page.calls().size());
        assertTrue(log().contains("GAME_GATE_CANCELLED"));
    }

    /** The page's user finishes a practice session in view v. */
    void session(String v) {
        // 300 ms in each view lets a poll see the practice view and then the return home, which
        // ends the session.
        page.view = v;
        Phone.idle(300);
        page.view = "home";
        Phone.idle(300);
    }

    @Test
    public void interstitialsArePacedBetweenPracticeSessions() {
        launch(true);
        session("lesson");
        session("gram");
        assertTrue(log().contains("INTER_SKIP too_early"));
        assertTrue(log().contains("INTER_SKIP sessions=1"));
        Phone.idle(150000);
        // the sessions done too early still count
        session("pron");
        // After 150 s the next session shows an interstitial.
        assertEquals("INTER_SHOWING", last());
        session("lesson");
        session("lesson");
        // Two sessions straight after a show are refused for the gap since that show.
        assertEquals("INTER_SKIP gap", last());
        // Seven more rounds, each 240 s apart with two sessions, bring the shows to 1 + 7 = 8.
        for (int shown = 1; shown < 8; shown++) {
            Phone.idle(240000);
            session("daily");
            session("role");
        }
        assertEquals(8, Collections.frequency(log(), "INTER_SHOWING"));
        Phone.idle(240000);
        session("daily");
        session("role");
        // A ninth round is refused by daymax, so at most 8 interstitials show in this run.
        assertEquals("INTER_SKIP daymax", last());
    }

    static String last() {
        List<String> skipsAndShows = new ArrayList<>();
        for (String l : log()) if (l.startsWith("INTER_S")) skipsAndShows.add(l);
        // Throws when no line starting with INTER_S was logged.
        return skipsAndShows.get(skipsAndShows.size() - 1);
    }

    @Test
    public void callViewResetsTheSessionCount() {
        launch(true);
        Phone.idle(150000);
        session("lesson");
        // The call view clears the count, so the lesson after it is logged as sessions=1 and shows
        // no ad.
        session("call");
        session("lesson");
        assertEquals("INTER_SKIP sessions=1", last());
    }

    @Test
    public void settingsFileOverridesTheCompiledDefaults() throws Exception {
        launch(true);
        // Reruns AdMobRewarded's static initializer; load then replaces the assigned unitId with
        // the value from the app's settings file.
        RobolectricInternals.performStaticInitialization(AdMobRewarded.class);
        AdMobRewarded.unitId = "compiled";
        AdMobRewarded.load(a);
        assertEquals("ca-app-pub-3940256099942544/5224354917", AdMobRewarded.unitId);
    }

    @Test
    public void aDestroyedActivityStopsThePollAndANewOneTakesItOver() {
        launch(true);
        controller.pause().stop().destroy();
        Phone.Page old = page;
        old.req = 5;
        // The old page's request goes unserved because the destroyed activity's poll has stopped,
        // and the helper no longer holds that activity.
        Phone.idle(1000);
        assertFalse("the poll stops with its activity", log().contains("GAME_GATE_SHOWING"));
        assertNull(AdMobRewarded.act);
        launch(true);
        int before = old.js.size();
        page.req = 5;
        Phone.idle(1000);
        // The new activity's poll writes only to its own page, so the old page's list doesn't
        // grow.
        assertEquals(before, old.js.size());
        assertTrue(page.js.contains(CONT + "true)"));
    }
}
