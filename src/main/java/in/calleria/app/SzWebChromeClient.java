/*
 * Lets the WebView page use the microphone and camera only when a file-scheme origin asks for
 * audio or video capture alone, denying every other request.
 */
package in.calleria.app;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.Arrays;
import java.util.List;

/** Custom WebChromeClient: app ke apne page ki mic/camera permission request ko grant karta hai. */
public class SzWebChromeClient extends WebChromeClient {
  static final List<String> MEDIA = Arrays.asList(
      PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
  // mic/camera ka dialog: grant karo taaki browser level gate bhi khule; sirf apna page
  // (file:///android_asset) aur sirf mic/camera, baaki sab deny
  public void onPermissionRequest(PermissionRequest req) {
    // A request for audio alone passes; audio plus any other resource fails containsAll and is
    // denied in full.
    if ("file".equals(req.getOrigin().getScheme()) && MEDIA.containsAll(Arrays.asList(req.getResources())))
      req.grant(req.getResources());
    else req.deny();
  }
}
