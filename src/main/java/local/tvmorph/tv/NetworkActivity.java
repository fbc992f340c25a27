/*
 * Hosts a bundled web page in a WebView and gives it a JavaScript bridge for local-network work:
 * discovery scans, saved credentials, HTTP fetches, photo loads and starting playback. The page
 * tags each request with an id. The request is run on a background executor, and the answer comes
 * back later through window.networkResult on the UI thread. A semaphore caps pending requests at
 * eight, and a flag allows only one scan at a time; the worker's finally block or the rejection
 * handler returns both. Pausing cancels scan and HTTP work, and destroying marks the activity dead
 * so that late results are dropped.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkActivity extends Activity {
    WebView web;
    /**
     * Set in onDestroy and read from worker and UI threads; once it is true, request ignores new
     * calls and result no longer touches the WebView.
     */
    volatile boolean dead;
    /**
     * Runs every non-scan operation, so at most two of them execute at once while other permitted
     * requests wait in its queue.
     */
    final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Scans run on their own thread, so a long discovery does not hold up fetches on io.
     */
    final ExecutorService discovery = Executors.newSingleThreadExecutor();
    /**
     * Held only during a scan; it is created in the scan worker and dropped by releaseMulticast,
     * either from that worker's finally block or from cancel.
     */
    WifiManager.MulticastLock lock;
    final LanSsdp ssdp = new LanSsdp();
    final AtomicBoolean scanning = new AtomicBoolean();
    /**
     * Counts requests that are accepted but not yet finished, queued or running; request takes a
     * permit without blocking.
     */
    final Semaphore slots = new Semaphore(8);

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Registering here lets NetworkPlayerActivity reach this WebView to change channels;
        // onDestroy clears it only if it still points to this instance.
        NetworkOwner.current = this;
        web = new WebView(this);
        setContentView(web);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        web.setBackgroundColor(0xFF101C35);
        // The page calls the Bridge methods as window.NetworkNative; onDestroy removes this name
        // before destroying the view.
        web.addJavascriptInterface(new Bridge(), "NetworkNative");
        web.setWebViewClient(new WebViewClient(){
            // Any certificate error aborts the load instead of proceeding.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){handler.cancel();}
            // Returning true swallows every navigation, so the WebView stays on the bundled page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){return true;}
        });
        web.loadUrl("file:///android_asset/tv/network/index.html");
    }

    /**
     * Stops any SSDP scan and HTTP requests tied to this activity and drops the multicast lock;
     * called from onPause, onDestroy and the page's cancel.
     */
    void cancel(){ssdp.cancel();LanHttpClient.cancel(this);releaseMulticast();}

    /**
     * The null check and catch let this run more than once from different paths; clearing the
     * field makes later calls do nothing until a new scan sets a lock.
     */
    void releaseMulticast(){if(lock!=null){try{if(lock.isHeld())lock.release();}catch(Exception ignored){}lock=null;}}

    @Override protected void onResume(){super.onResume();if(web!=null)web.evaluateJavascript("window.dispatchEvent(new Event('networkResume'))",null);}

    /**
     * Native work is cancelled before the networkSuspend event is sent, so it has already stopped
     * when the page hears of it.
     */
    @Override protected void onPause(){cancel();if(web!=null)web.evaluateJavascript("window.dispatchEvent(new Event('networkSuspend'))",null);super.onPause();}

    /**
     * dead is set first so that a worker finishing during teardown skips its callback; executors
     * are interrupted, and the WebView is destroyed last.
     */
    @Override protected void onDestroy(){dead=true;if(NetworkOwner.current==this)NetworkOwner.current=null;cancel();io.shutdownNow();discovery.shutdownNow();if(web!=null){web.removeJavascriptInterface("NetworkNative");web.destroy();web=null;}super.onDestroy();}

    /**
     * The page gets the first chance to handle Back; unless the script result is the string
     * "true", including when NetworkUI is absent, the activity finishes.
     */
    @Override public void onBackPressed(){if(web!=null)web.evaluateJavascript("window.NetworkUI&&NetworkUI.back()",value->{if(!"true".equals(value))finish();});else finish();}

    /**
     * Turns value into text that can be spliced into a script: a JSONObject or JSONArray is
     * inserted as it is, and anything else becomes a quoted JSON string, so null arrives as
     * "null". Text over 250,000 characters is swapped for a failure message; a 300,000-character
     * page, for example, arrives as ok=false with that text. This can be called from any thread,
     * and the UI-thread step checks dead and web again because the activity may have ended
     * meanwhile.
     */
    void result(String id, boolean ok, Object value){
        String json=value instanceof JSONObject||value instanceof JSONArray?value.toString():JSONObject.quote(String.valueOf(value));
        if(json.length()>250_000){ok=false;json=JSONObject.quote("Device response too large for this screen. Use a smaller server page/photo.");}
        // The lambda needs effectively final copies of ok and json, which may have been reassigned
        // above.
        final boolean success=ok;final String data=json;
        runOnUiThread(()->{if(!dead&&web!=null){try{web.evaluateJavascript("window.networkResult("+JSONObject.quote(id)+","+success+","+data+")",null);}catch(RuntimeException quoteFailure){web.evaluateJavascript("window.networkResult("+JSONObject.quote(id)+",false,\"Could not display device response.\")",null);}}});
    }

    public final class Bridge{
        /**
         * True for this package name, or when the UI mode manager reports television mode.
         */
        @JavascriptInterface public boolean isTelevision(){
            UiModeManager modes=(UiModeManager)getSystemService(UI_MODE_SERVICE);
            return getPackageName().equals("local.tvmorph.tv")||modes!=null&&modes.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION;
        }
        @JavascriptInterface public void showKeyboard(String field, String type){
            // Only these five element ids are accepted, so the id spliced into the script below
            // always comes from this list.
            if(!Arrays.asList("net-url","net-name","net-streambase","net-user","net-password").contains(field))return;
            runOnUiThread(()->{
                if(web==null)return;
                web.requestFocus();
                // The keyboard is shown only in the callback, after the script has focused the
                // element.
                web.evaluateJavascript("document.getElementById("+JSONObject.quote(field)+").focus()",focused->{
                    InputMethodManager input=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if(input!=null&&web!=null)input.showSoftInput(web,InputMethodManager.SHOW_IMPLICIT);
                });
            });
        }
        @JavascriptInterface public String settingsJson(){
            // Adds the stored appearance, defaulting to "light", to the UI settings; any failure
            // gives the page "{}" rather than an exception.
            try{return UiSettings.get(NetworkActivity.this).put("phoneAppearance",getSharedPreferences("cleartv",MODE_PRIVATE).getString("appearance","light")).toString();}catch(Exception e){return"{}";}
        }
        @JavascriptInterface public String capabilities(){
            return "{\"discovery\":true,\"transport\":true,\"credentials\":true,\"playback\":\"Android native HTTP/HLS; codecs device-dependent\",\"rtsp\":false}";
        }
        @JavascriptInterface public void exit(){runOnUiThread(NetworkActivity.this::finish);}
        @JavascriptInterface public void cancel(){NetworkActivity.this.cancel();}
        @JavascriptInterface public void request(String id,String op,String body){
            // Such requests are dropped silently, and the page gets no networkResult for that id.
            if(dead||body==null||body.length()>131_072||id.length()>80)return;
            // The permit is taken before the scan check, so the duplicate-scan path has to give it
            // back.
            if(!slots.tryAcquire()){result(id,false,"Network is busy. Retry shortly.");return;}
            // compareAndSet admits a single scan; ssdp.cancelled is reset before the new scan is
            // queued.
            if(op.equals("scan")){if(!scanning.compareAndSet(false,true)){slots.release();result(id,false,"A scan is already running.");return;}ssdp.cancelled=false;}
            ExecutorService owner=op.equals("scan")?discovery:io;
            try{ owner.execute(()->{
                try{JSONObject input=new JSONObject(body);Object out;
                    if(op.equals("scan")){
                        WifiManager manager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                        // With reference counting off, one release undoes the acquire.
                        if(manager!=null){lock=manager.createMulticastLock("MorphTV local SSDP");lock.setReferenceCounted(false);lock.acquire();}
                        // The finally block releases the lock even when the scan throws.
                        try{out=new JSONObject().put("items",ssdp.scan());}finally{releaseMulticast();}
                    }else if(op.equals("credentials")){
                        // Credentials are stored under LanPolicy.origin of the validated URL, not
                        // the full URL.
                        URI uri=LanPolicy.validate(input.getString("url"));LanVault.save(NetworkActivity.this,LanPolicy.origin(uri),input.optString("username"),input.optString("password"));out=new JSONObject().put("saved",true);
                    }else if(op.equals("forget")){
                        URI uri=LanPolicy.validate(input.getString("url"));LanVault.remove(NetworkActivity.this,LanPolicy.origin(uri));out=new JSONObject().put("removed",true);
                    }else if(op.equals("fetch")){
                        String method=input.optString("method","GET"),bodyText=input.optString("body"),soap=input.optString("soap");
                        // GET is allowed; POST is allowed only when the SOAP action, quotes
                        // included, names a ContentDirectory Browse of version 1 or above. For
                        // example, "urn:schemas-upnp-org:service:ContentDirectory:2#Browse"
                        // passes, while version 0 or any other action throws.
                        if(!method.equals("GET")&&(!method.equals("POST")||!soap.matches("\"urn:schemas-upnp-org:service:ContentDirectory:[1-9][0-9]*#Browse\"")))throw new Exception("Only media browsing requests are allowed.");
                        boolean probeOnly=input.optBoolean("probe");
                        LanHttpClient.Reply reply=LanHttpClient.request(NetworkActivity.this,input.getString("url"),method,bodyText,soap,probeOnly);
                        // In probe mode text is empty, but bytes still reports the length
                        // received.
                        out=new JSONObject().put("text",probeOnly?"":new String(reply.bytes,"UTF-8")).put("type",reply.type).put("bytes",reply.bytes.length).put("host",reply.host);
                    }else if(op.equals("photo")){
                        LanHttpClient.Reply reply=LanHttpClient.request(NetworkActivity.this,input.getString("url"),"GET","","",false);
                        // The type check ignores case and accepts parameters, so "IMAGE/PNG;
                        // charset=x" passes; the data URL keeps only the part before the first
                        // semicolon.
                        if(!reply.type.matches("(?i)image/(jpeg|png|webp|gif)(;.*)?"))throw new Exception("Unsupported photo format.");
                        out=new JSONObject().put("data","data:"+reply.type.split(";")[0]+";base64,"+Base64.encodeToString(reply.bytes,Base64.NO_WRAP));
                    }else if(op.equals("play")){
                        // The title is cut to 250 characters; the resume key is the hex hash of
                        // the validated URL, so the same URL always gives the same key.
                        URI uri=LanPolicy.validate(input.getString("url"));String title=input.optString("name","Network media").substring(0,Math.min(250,input.optString("name","Network media").length()));boolean live=input.optBoolean("live");String resume="network:"+Integer.toHexString(uri.toString().hashCode());
                        Intent play=new Intent(NetworkActivity.this,NetworkPlayerActivity.class).putExtra("url",uri.toString()).putExtra("name",title).putExtra("live",live).putExtra("resumeKey",resume).putExtra("networkOrigin",LanPolicy.origin(uri)).putExtra("itemKind","network");
                        // startActivity has to run on the UI thread; the reply only confirms that
                        // the intent was sent.
                        runOnUiThread(()->startActivity(play));out=new JSONObject().put("sent",true);
                    }else throw new Exception("Unsupported network operation.");
                    result(id,true,out);
                }catch(Exception e){String msg=e.getMessage();result(id,false,msg==null||msg.contains("://")||msg.length()>220?"Local device request failed. Check connection, credentials and device support.":msg);}finally{slots.release();if(op.equals("scan"))scanning.set(false);}
            });}catch(RejectedExecutionException e){slots.release();if(op.equals("scan"))scanning.set(false);result(id,false,"Network view is closed.");}
        }
    }
}
