/*
 * Runs MainActivity interactively, taking each line from standard input as one action by the page
 * or the user. Actions include setting the polled view or request, waiting, answering a permission
 * or speech dialog, switching the network, pressing back, relaunching or calling a Native method.
 * After every line it prints what TTS spoke and which activities were started, then runs due
 * looper work. Scripts and SZADS info logs reach standard output through Phone.out and
 * ShadowLog.stream, and input ends at end of stream or at quit.
 */
package in.calleria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import generativelanguage.ApiServer;

/**
 * The start: runs the real MainActivity under Robolectric and plays the page and the phone's user
 * from standard input, one line at a time (see the README). Not a test: surefire doesn't pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        Phone.out = System.out;
        // Keeps only info lines tagged SZADS; substring(9) cuts the 9-character "I/SZADS: "
        // prefix.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override public void println(String line) {
                if (line.startsWith("I/SZADS: ")) super.println("log: " + line.substring(9));
            }
        };
        MainActivity.apiBase = ApiServer.start();
        Phone.setUp();
        controller = Phone.launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Blank lines still print speech and intents and run the looper.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (!line.isEmpty()) step(line);
            spoke();
            intents();
            Phone.idle(0);
        }
    }

    MainActivity app() { return controller.get(); }

    void step(String line) throws Exception {
        // Splits at the first space or '=': "req=5" gives word "req" and rest "=5", so view and
        // req drop that first character, while "wait 250" gives rest "250".
        String word = line.split("[ =]")[0], rest = line.substring(word.length()).trim();
        Phone.Page page = Phone.page(app());
        switch (word) {
            case "view": page.view = rest.substring(1); break;
            case "req": page.req = Long.parseLong(rest.substring(1)); break;
            case "wait":
                // the looper runs in 100 ms steps, and the app's own threads (HTTP) get real time
                for (long t = Long.parseLong(rest); t > 0; t -= 100) {
                    // "wait 250" idles 100, 100 and then 50 ms.
                    Phone.idle(Math.min(t, 100));
                    Thread.sleep(10);
                }
                break;
            case "grant": case "deny":
                // Ignored until the app has asked for a permission.
                if (shadowOf(app()).getLastRequestedPermission() != null) Phone.answer(app(), word.equals("grant"));
                break;
            case "say": Phone.say(rest); break;
            // "dialog" alone cancels the dialog.
            case "dialog": Phone.dialog(app(), rest.isEmpty() ? null : rest); break;
            case "offline": case "online": Phone.online(word.equals("online")); break;
            case "back":
                app().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                app().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "relaunch":
                // The old activity is destroyed before the new one starts, as in a real relaunch.
                controller.pause().stop().destroy();
                controller = Phone.launch();
                break;
            default:
                if (!line.startsWith("Native.")) {
                    System.out.println("? " + line);
                    return;
                }
                // "Native." is 7 characters long.
                call(line.substring(7));
        }
    }

    /** Native.method(json args): calls the object that the app registered as Native. */
    void call(String call) throws Exception {
        int open = call.indexOf('(');
        String name = call.substring(0, open);
        // The text inside the outer parentheses becomes a JSON array; setKey("k1") gives the name
        // setKey and args ["k1"].
        JSONArray args = new JSONArray("[" + call.substring(open + 1, call.lastIndexOf(')')) + "]");
        Object bridge = Phone.page(app()).getJavascriptInterface("Native");
        for (Method m : bridge.getClass().getMethods()) {
            // The first public method with this name and argument count is used; overloads with
            // the same count are not told apart.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
            Object[] values = new Object[args.length()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                // Parameters of any other type get the raw JSON value.
                values[i] = types[i] == String.class ? args.getString(i)
                        : types[i] == float.class ? (float) args.getDouble(i)
                        : types[i] == int.class ? args.getInt(i) : args.get(i);
            }
            Object result = m.invoke(bridge, values);
            // Prints the return value of non-void methods.
            if (m.getReturnType() != void.class) System.out.println("=> " + result);
            return;
        }
        System.out.println("? no Native." + name + " with " + args.length() + " arguments");
    }

    void intents() {
        // Drains every activity started since the last line; a view intent shows its data, and any
        // other shows its extras.
        for (Intent i; (i = shadowOf(Phone.app()).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + i.getAction() + " "
                    + (i.getData() != null ? i.getDataString() : i.getExtras()));
        }
    }

    void spoke() {
        ShadowTextToSpeech t = shadowOf(app().tts);
        if (t.getLastSpokenText() != null) {
            System.out.println("spoke: " + t.getLastSpokenText() + " [" + t.getCurrentVoice().getName() + "]");
            // Cleared so the same speech isn't printed again after the next line.
            t.clearLastSpokenText();
        }
    }
}
