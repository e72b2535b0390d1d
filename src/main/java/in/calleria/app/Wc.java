package in.calleria.app;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

/** Custom WebChromeClient: page ki har permission request (mic/camera) ko grant karta hai. */
public class Wc extends WebChromeClient {
  // mic/camera ka dialog: grant karo taaki browser level gate bhi khule
  public void onPermissionRequest(PermissionRequest req) {
    req.grant(req.getResources());
  }
}
