/*
 * Builds a JSON snapshot of device facts: SDK level, total RAM in MiB, a low-memory flag, whether
 * this app is the current home, overlay permission and the boot preference. bootVerified is always
 * false and liteMode always true.
 */
package local.tvmorph.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

final class DeviceCapabilities {
    static JSONObject info(Context context) throws Exception {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (manager != null) manager.getMemoryInfo(memory);
        return new JSONObject()
                .put("sdk", Build.VERSION.SDK_INT)
                .put("ramMB", memory.totalMem / (1024L * 1024L))
                .put("lowMemory", manager != null && (manager.isLowRamDevice()
                        || memory.totalMem > 0L && memory.totalMem <= 1536L * 1024L * 1024L))
                .put("homeSelected", HomeOverrideService.home(context) != null
                        && HomeOverrideService.home(context).getPackageName().equals(context.getPackageName()))
                .put("overlayGranted", Settings.canDrawOverlays(context))
                .put("bootEnabled", UiSettings.prefs(context).getBoolean("launchAtBoot", false))
                .put("bootVerified", false)
                .put("liteMode", true);
    }
}
