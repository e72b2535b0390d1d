/*
 * Keeps the app running when the WebView's renderer process dies: it logs the cause, detaches and
 * destroys the dead view, and recreates the activity so a fresh WebView and page are built.
 * onPageFinished only defers to the base class.
 */
package in.calleria.app;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Custom WebViewClient: renderer crash ko SAMBHALTA hai (warna poora app khud band ho jaata hai).
 *  onRenderProcessGone return true => app survive karti hai. */
public class SzWebViewClient extends WebViewClient {
    public void onPageFinished(WebView view, String url) { super.onPageFinished(view, url); }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        String why = "WEBVIEW RENDERER GONE (phone ne WebView ko band kar diya - low memory ya WebView crash). didCrash=" + detail.didCrash() + "\nCheckpoint: \nCheckpoint: ";
        Log.e("SzWebViewClient", why);
        // mari hui WebView dobara use nahi ho sakti: hatao, destroy karo, activity nayi banao
        ((ViewGroup) view.getParent()).removeView(view);
        // Destroyed only after removal from its parent, and not touched again. The casts need a
        // ViewGroup parent and an Activity context.
        view.destroy();
        ((Activity) view.getContext()).recreate();
            // return true => app crash nahi hogi
        return true;
    }
}
