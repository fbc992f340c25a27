/*
 * Finds system activities that can show or switch TV inputs, and launches one of them. choices
 * gathers candidates in three passes into an insertion-ordered map keyed by "system-inputs:" plus
 * the flattened component name. preferred scores that map, list turns its first entries into JSON
 * for a UI, and open and openPicker look an id up in a freshly built map and launch it. Every
 * public method rebuilds the map, so an id only stays valid while the same activities remain
 * installed, enabled and permitted.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class InputSources {
    /**
     * Entries resolved for this action get the fixed top score of 100 in preferred.
     */
    static final String VIEW_INPUTS = "com.android.tv.action.VIEW_INPUTS";
    static final String PREFIX = "system-inputs:";

    /**
     * Candidates come first from VIEW_INPUTS handlers, then from system-package activities whose
     * class name passes SourceSelectorPolicy.matches, then from LIVE_TV launchers. Later passes
     * use putIfAbsent, so a component found earlier keeps its first intent and its position. Each
     * pass swallows RuntimeException, so a failing query only drops that pass; the map is never
     * null but may be empty.
     */
    @SuppressWarnings("deprecation")
    static Map<String, Intent> choices(Activity activity) {
        LinkedHashMap<String, Intent> output = new LinkedHashMap<>();
        PackageManager packages = activity.getPackageManager();
        try {
            Intent base = new Intent(VIEW_INPUTS).addCategory(Intent.CATEGORY_DEFAULT);
            for (ResolveInfo info : packages.queryIntentActivities(base, 0)) {
                ActivityInfo activityInfo = info.activityInfo;
                // Only exported, enabled activities from system apps are kept, and one guarded by
                // a non-empty permission is dropped unless this app holds that permission.
                if (activityInfo == null || !activityInfo.exported || !activityInfo.enabled
                        || activityInfo.applicationInfo == null
                        || (activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        || (activityInfo.permission != null && !activityInfo.permission.isEmpty()
                        && activity.checkSelfPermission(activityInfo.permission) != PackageManager.PERMISSION_GRANTED))
                    continue;
                ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
                // The stored intent copies the VIEW_INPUTS action and default category and pins
                // the component, so it opens exactly that activity.
                output.put(PREFIX + component.flattenToString(), new Intent(base).setComponent(component));
            }
        } catch (RuntimeException ignored) {
        }
        try {
            // Scans every activity of every system package; activities that pass the checks get a
            // plain ACTION_MAIN intent.
            for (PackageInfo pkg : packages.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
                if (pkg.applicationInfo == null || (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        || pkg.activities == null) continue;
                for (ActivityInfo activityInfo : pkg.activities) {
                    String name = activityInfo.name.toLowerCase(Locale.ROOT);
                    if (!activityInfo.exported || !activityInfo.enabled
                            || (activityInfo.permission != null
                            && activity.checkSelfPermission(activityInfo.permission) != PackageManager.PERMISSION_GRANTED)
                            || !SourceSelectorPolicy.matches(activityInfo.name)) continue;
                    ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
                    output.putIfAbsent(PREFIX + component.flattenToString(), new Intent(Intent.ACTION_MAIN)
                            .setComponent(component));
                }
            }
        } catch (RuntimeException ignored) {
        }
        try {
            // The third pass accepts any exported, enabled LIVE_TV launcher, whether or not it
            // comes from a system app.
            Intent base = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.LIVE_TV");
            for (ResolveInfo info : packages.queryIntentActivities(base, 0)) {
                ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo == null || !activityInfo.exported || !activityInfo.enabled
                        || (activityInfo.permission != null
                        && activity.checkSelfPermission(activityInfo.permission) != PackageManager.PERMISSION_GRANTED))
                    continue;
                ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
                output.putIfAbsent(PREFIX + component.flattenToString(), new Intent(base).setComponent(component));
            }
        } catch (RuntimeException ignored) {
        }
        return output;
    }

    /**
     * Returns the key of the highest-scoring choice, or null when none scores above zero. Only a
     * strictly higher score replaces the pick, so on a tie the earlier map entry wins; for
     * example, a VIEW_INPUTS entry found first beats a later entry ranked 100.
     */
    static String preferred(Activity activity) {
        String selected = null;
        int score = 0;
        for (Map.Entry<String, Intent> entry : choices(activity).entrySet()) {
            ComponentName component = entry.getValue().getComponent();
            if (component == null) continue;
            int candidate = VIEW_INPUTS.equals(entry.getValue().getAction())
                    ? 100 : SourceSelectorPolicy.rank(component.getClassName());
            if (candidate > score) {
                score = candidate;
                selected = entry.getKey();
            }
        }
        return selected;
    }

    static boolean openPicker(Activity activity) {
        String preferred = preferred(activity);
        // A null preference short-circuits to false without launching anything.
        return preferred != null && open(activity, preferred);
    }

    static JSONArray list(Activity activity) throws Exception {
        JSONArray entries = new JSONArray();
        int count = 0;
        for (Map.Entry<String, Intent> entry : choices(activity).entrySet()) {
            // At most eight entries are emitted: count is 0 to 7 for those, and the ninth
            // iteration sees 8 and breaks.
            if (count++ >= 8) break;
            String title = UiSettings.text(activity, "قائمة مصادر التلفزيون",
                    "TV source selector");
            if (entry.getKey().equals(PREFIX + "settings")) {
                title = UiSettings.text(activity, "مصادر التلفزيون من إعدادات الجهاز",
                        "TV sources in device settings");
            } else {
                try {
                    // Appends the activity's label after a middle dot; if the lookup fails, the
                    // generic title is kept.
                    title += " · " + activity.getPackageManager().getActivityInfo(entry.getValue().getComponent(), 0)
                            .loadLabel(activity.getPackageManager());
                } catch (Exception ignored) {
                }
            }
            // Every entry is a SOURCE with number 0, systemPicker true and connected set to JSON
            // null.
            entries.put(new JSONObject()
                    .put("id", entry.getKey()).put("type", "SOURCE").put("number", 0)
                    .put("title", title).put("systemPicker", true).put("connected", JSONObject.NULL));
        }
        return entries;
    }

    static boolean open(Activity activity, String id) {
        // The map is rebuilt here, so an unknown or stale id returns false before any side effect.
        Intent intent = choices(activity).get(id);
        if (intent == null) return false;
        // The audio handoff is prepared before the launch, so it has already run even when the
        // launch then fails.
        InputAudioHandoff.prepare(activity);
        try {
            ExternalLaunch.open(activity, intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
