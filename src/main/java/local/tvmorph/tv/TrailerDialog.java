/*
 * Plays a YouTube trailer inside a dialog that holds a close button and a WebView, or shows a
 * message when the video id is missing or malformed. The page is an inline HTML iframe loaded
 * under an https base URL. Back, Escape and the close button all dismiss the dialog, and
 * dismissing stops and destroys the WebView.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.Window;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

final class TrailerDialog {
    static void open(Activity activity, String videoId) {
        // Exactly 11 characters from letters, digits, '_' and '-', so the id cannot carry quotes
        // or markup into the HTML built below.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
            new AlertDialog.Builder(activity)
                .setMessage(UiSettings.text(activity,
                        "المزوّد لم يوفّر رابط تريلر مباشر لهذا العنوان.",
                        "The provider has not supplied a direct trailer for this title."))
                .setPositiveButton(UiSettings.text(activity, "إغلاق", "Close"), null).show();
            return;
        }
        Dialog dialog = new Dialog(activity) {
            @Override public boolean dispatchKeyEvent(KeyEvent event) {
                int key = event.getKeyCode();
                if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) {
                    // Both down and up are consumed so the WebView never handles back; the dialog
                    // closes only on an uncanceled key-up.
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) dismiss();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            @Override public void onBackPressed() { dismiss(); }
        };
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff101c35);
        Button close = new Button(activity);
        close.setText(UiSettings.text(activity, "إغلاق التريلر", "Close trailer"));
        close.setTextColor(Color.WHITE);
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(48 * activity.getResources().getDisplayMetrics().density)));
        WebView web = new WebView(activity);
        web.setBackgroundColor(0xff101c35);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Any TLS error cancels the load rather than proceeding.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
            // Returning true blocks top-level navigation away from the page, while iframe
            // navigations still load.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return request.isForMainFrame(); }
        });
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        close.setOnClickListener(v -> dialog.dismiss());
        // Stop, blank, then destroy, so playback ends before the WebView is released.
        dialog.setOnDismissListener(d -> { web.stopLoading(); web.loadUrl("about:blank"); web.destroy(); });
        dialog.show();
        Window window = dialog.getWindow();
        // Sized after show(): 90% by 84% of the screen; e.g. 1920x1080 gives 1728x907.
        window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.84f));
        String page = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
            + "<style>html,body,iframe{width:100%;height:100%;margin:0;border:0;background:#101c35}</style></head><body>"
            + "<iframe referrerpolicy='strict-origin-when-cross-origin' "
            + "src='https://www.youtube.com/embed/" + videoId + "?autoplay=1&amp;playsinline=1' "
            + "allow='autoplay; encrypted-media; fullscreen' allowfullscreen></iframe></body></html>";
        // The https base URL gives the page an origin, so the referrer policy sends YouTube only
        // that origin.
        web.loadDataWithBaseURL("https://" + activity.getPackageName() + "/", page, "text/html", "UTF-8", null);
        // Focuses the close button so a D-pad select closes the trailer.
        close.requestFocus();
    }
}
