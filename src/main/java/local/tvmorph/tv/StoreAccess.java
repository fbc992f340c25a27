/*
 * Finds which app store the device has (Amazon, Google Play or none) and opens it, trying a search
 * first when a query is given and then the store's launch intents. Each launch attempt goes
 * through `start`, which turns a null intent or a RuntimeException into false, so `open` can move
 * on to the next option.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

final class StoreAccess {
    /**
     * Amazon store packages, checked in this order.
     */
    static final String[] AMAZON = { "com.amazon.venezia", "com.amazon.tv.appstore" };

    static boolean installed(Context context, String packageId) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageId, 0);
            // A disabled package counts as absent, and any lookup failure also gives false.
            return info.enabled;
        } catch (Exception unavailable) { return false; }
    }

    static String kind(Context context) {
        // Amazon hardware is detected first, so a Fire TV reports "amazon" even when Play Store is
        // present.
        if ("Amazon".equalsIgnoreCase(Build.MANUFACTURER) ||
            context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) return "amazon";
        if (installed(context, "com.android.vending")) return "google";
        for (String id : AMAZON) if (installed(context, id)) return "amazon";
        return "none";
    }

    static String packageId(Context context) {
        if (kind(context).equals("google")) return "com.android.vending";
        for (String store : AMAZON) if (installed(context, store)) return store;
        // When no Amazon store package is installed on an Amazon device, this falls back to the
        // first id in the list.
        if (kind(context).equals("amazon")) return AMAZON[0];
        return "local.tvmorph.tv.store";
    }

    static boolean start(Context context, Intent target) {
        if (target == null) return false;
        try {
            // Launch intents for a package can be null; that case returns false above, and
            // failures such as a missing activity return false here.
            if (context instanceof Activity) ExternalLaunch.open((Activity) context, target); else context.startActivity(target);
            return true;
        } catch (RuntimeException unavailable) { return false; }
    }

    static boolean open(Context context, String query) {
        String kind = kind(context);
        if (kind.equals("none")) return false;
        String[] ids = kind.equals("amazon") ? AMAZON : new String[] { "com.android.vending" };
        String search = query == null ? "" : query.trim();
        for (String packageId : ids) {
            if (!installed(context, packageId)) continue;
            if (!search.isEmpty()) {
                Uri uri = Uri.parse(kind.equals("amazon") ? "amzn://apps/android" : "market://search")
                    .buildUpon().appendQueryParameter(kind.equals("amazon") ? "s" : "q", search)
                    .build();
                if (start(context, new Intent(Intent.ACTION_VIEW, uri).setPackage(packageId))) return true;
            }
            // If the search fails or there is no query, tries the TV launcher intent, then the
            // normal launcher intent.
            if (start(context, context.getPackageManager().getLeanbackLaunchIntentForPackage(packageId))) return true;
            if (start(context, context.getPackageManager().getLaunchIntentForPackage(packageId))) return true;
            // Amazon without a query gets one more try through the store's app-browse URI.
            if (search.isEmpty() && kind.equals("amazon") && start(context,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android")).setPackage(packageId))) return true;
        }
        return false;
    }
}
