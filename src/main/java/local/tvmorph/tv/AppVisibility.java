/*
 * Counts started activities through lifecycle callbacks to tell when the app goes to the
 * background and returns, and weakly remembers the last resumed activity. install registers this
 * once per process and also overwrites the performance preferences each time it registers.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/** Tracks foreground/background transitions and the last resumed activity. */
public final class AppVisibility {
 /**
  * The count rises in onActivityStarted and falls in onActivityStopped, and it is clamped so it
  * never goes negative.
  */
 private static int started;
 private static boolean background, installed;
 /**
  * This is fixed when the class loads, so it stays the same for the whole process.
  */
 private static final long SESSION = SystemClock.elapsedRealtimeNanos();
 private static WeakReference<Activity> lastResumed = new WeakReference<>(null);
 static long session(){return SESSION;}
 static boolean resumedSame(Activity a){return lastResumed.get() == a;}
 public static boolean install(Application app){
  // This guard stops the callbacks from being registered twice; later calls return false.
  if(installed)return false; installed=true;
  // Force the lightest performance settings with all visual effects off.
  UiSettings.prefs(app).edit().putString("performanceTier", "performance")
   .putString("performanceMode", "light")
   .putString("visualEffects", "{\"blur\":false,\"glow\":false,\"motion\":false}").apply();
app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
  @Override public void onActivityStarted(Activity a){
   // This is true only for the first start after the app was marked background.
   boolean activate=background && started==0; started++; background=false;
   // Flag a return from background for an activity that had already resumed.
   if(activate && a instanceof IptvActivity){
    IptvActivity iptv=(IptvActivity)a;
    // Only an IptvActivity that has already resumed once and is not an explicit re-entry is
    // flagged.
    if(iptv.hasResumed && !iptv.explicitReentry)iptv.returnFromBackground=true;
   }
  }
  @Override public void onActivityResumed(Activity a){lastResumed=new WeakReference<>(a);}
  // Stops caused by a configuration change leave background false, so recreating an activity is
  // not treated as a return.
  @Override public void onActivityStopped(Activity a){started=Math.max(0,started-1); if(started==0&&!a.isChangingConfigurations())background=true;}
  @Override public void onActivityPaused(Activity a){} @Override public void onActivityCreated(Activity a,Bundle b){} @Override public void onActivitySaveInstanceState(Activity a,Bundle b){} @Override public void onActivityDestroyed(Activity a){}
 });
 return true; }
 private AppVisibility(){}
}
