/*
 * Shows a localized menu of Android settings shortcuts plus a home diagnostics report, then
 * searches the device for activities that open the chosen settings area. find gathers candidates
 * from two sources: activities resolving the matching settings action, and exported, enabled
 * activities in system packages whose names suggest that area. Candidates are keyed by label and
 * component, so the same screen found twice appears once. The result opens directly, goes into a
 * picker, or becomes a message when nothing is found; each failure path returns to the picker or
 * the menu.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.LinkedHashMap;
import java.util.Locale;

final class SystemSettingsTools {
    private static String t(Activity activity, String en, String ar, String fr, String zh, String ja) {
        String language = UiSettings.language(activity);
        // Any language other than these four falls back to English.
        return language.equals("fr") ? fr : language.equals("zh") ? zh : language.equals("ja") ? ja : language.equals("ar") ? ar : en;
    }

    static void show(Activity activity) {
        String[] labels = {
            t(activity, "Home / Launcher settings", "إعدادات الواجهة الرئيسية", "Écran d’accueil", "主屏幕设置", "ホーム設定"),
            t(activity, "Accessibility settings", "تسهيلات الاستخدام", "Accessibilité", "无障碍设置", "ユーザー補助"),
            t(activity, "Developer settings", "إعدادات المطوّر", "Options développeur", "开发者设置", "開発者設定"),
            t(activity, "System settings", "إعدادات النظام", "Réglages système", "系统设置", "システム設定"),
            t(activity, "Home diagnostics", "تشخيص الواجهة الرئيسية", "Diagnostic de l’accueil", "主屏幕诊断", "ホーム診断")
        };
        new AlertDialog.Builder(activity).setTitle(t(activity, "Android settings tools", "أدوات إعدادات أندرويد", "Outils de réglages Android", "Android 设置工具", "Android 設定ツール"))
                .setItems(labels, (d, which) -> {
                    // Index 4 is diagnostics; indexes 0 to 3 pass straight to find as its type, so
                    // the label order must match find's mapping.
                    if (which == 4) new AlertDialog.Builder(activity).setTitle(t(activity, "Home diagnostics", "تشخيص الواجهة الرئيسية", "Diagnostic de l’accueil", "主屏幕诊断", "ホーム診断"))
                            .setMessage(HomeOverrideService.diagnostics(activity)).setPositiveButton("OK", null).show();
                    else find(activity, which);
                })
                .setNegativeButton(t(activity, "Back", "رجوع", "Retour", "返回", "戻る"), null).show();
    }

    /**
     * Type 3 is the general system settings screen.
     */
    static void openSystem(Activity activity) { find(activity, 3); }

    private static void find(Activity activity, int type) {
        // 0 home, 1 accessibility, 2 developer options, anything else general settings.
        String action = type == 0 ? "android.settings.HOME_SETTINGS" :
                type == 1 ? "android.settings.ACCESSIBILITY_SETTINGS" :
                type == 2 ? "android.settings.APPLICATION_DEVELOPMENT_SETTINGS" : "android.settings.SETTINGS";
        // Insertion order fixes the picker order. A key found again by the second loop keeps its
        // first position but takes the ACTION_MAIN intent.
        LinkedHashMap<String, Intent> results = new LinkedHashMap<>();
        PackageManager pm = activity.getPackageManager();

        for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
            ActivityInfo item = info.activityInfo;
            // Placeholder activities such as empty stubs and fallback home screens are skipped,
            // since they are not real settings pages.
            if (item == null || !item.exported || !item.enabled ||
                    item.name.contains("EmptyStub") || item.name.contains("FallbackHome")) continue;
            ComponentName component = new ComponentName(item.packageName, item.name);
            results.put(item.loadLabel(pm) + "\n" + component.flattenToShortString(), new Intent(action).setComponent(component));
        }

        for (PackageInfo pack : pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
            if (pack.activities == null || pack.applicationInfo == null ||
                    (pack.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) continue;
            for (ActivityInfo item : pack.activities) {
                String name = item.name.toLowerCase(Locale.US), owner = item.packageName.toLowerCase(Locale.US);
                // The owning package must mention "setting" or "system", and names hinting at
                // factory reset, recovery, wiping or engineering modes are never offered.
                if (!item.exported || !item.enabled || !(owner.contains("setting") || owner.contains("system")) ||
                        name.matches(".*(factory|reset|recovery|format|wipe|engineering).*")) continue;
                boolean match = type == 0 ? name.contains("home") || name.contains("defaultapp")
                        : type == 1 ? name.contains("accessibility")
                        : type == 2 ? name.contains("development") || name.contains("developer")
                        : (name.endsWith(".settings") || name.endsWith(".mainsettings") || name.endsWith(".settingsactivity") || name.endsWith(".mainactivity"));
                if (!match) continue;
                // Screens guarded by a permission this app lacks are dropped, since starting them
                // would throw a SecurityException.
                if (item.permission != null && activity.checkSelfPermission(item.permission) != PackageManager.PERMISSION_GRANTED) continue;
                ComponentName component = new ComponentName(item.packageName, item.name);
                results.put(item.loadLabel(pm) + "\n" + component.flattenToShortString(), new Intent(Intent.ACTION_MAIN).setComponent(component));
            }
        }
        // With nothing found, OK returns to the main menu rather than ending the flow.
        if (results.isEmpty()) {
            new AlertDialog.Builder(activity).setTitle(t(activity, "No accessible settings screen", "صفحة الإعدادات غير متاحة", "Aucun écran accessible", "设置页面不可用", "設定画面がありません"))
                    .setMessage(t(activity, "No accessible system screen for this option. Developer/ADB access may be needed.", "النظام لا يعرض صفحة متاحة لهذا الاختيار. قد نحتاج وصول المطوّر أو ADB.", "Aucun écran système accessible. Un accès développeur/ADB peut être nécessaire.", "没有可访问的系统页面，可能需要开发者或 ADB 访问。", "対応する設定画面がありません。開発者または ADB 接続が必要な場合があります。"))
                    .setPositiveButton("OK", (d, w) -> show(activity)).show();
            return;
        }
        // A single system settings screen opens directly, without an
        // intermediate "Choose" list.
        if (type == 3 && results.size() == 1) {
            try {
                activity.startActivity(results.values().iterator().next());
                return;
            } catch (RuntimeException ignored) {
                // Fall back to the picker.
            }
        }
        // Each key holds the label on its first line and the flattened component on its second,
        // which keeps similar labels distinguishable.
        String[] targets = results.keySet().toArray(new String[0]);
        new AlertDialog.Builder(activity).setTitle(t(activity, "Choose an existing system screen", "اختار صفحة نظام متاحة", "Choisir un écran système", "选择系统页面", "システム画面を選択"))
                .setItems(targets, (d, which) -> {
                    // If the chosen screen is blocked, OK reruns find for the same type and
                    // rebuilds the list; Back returns to the main menu.
                    try { activity.startActivity(results.get(targets[which])); }
                    catch (RuntimeException exception) {
                        new AlertDialog.Builder(activity).setMessage(t(activity, "The firmware blocked this screen. Try another listed screen.", "النظام منع فتح الصفحة. جرّب صفحة أخرى من القائمة.", "Le système bloque cet écran. Essayez un autre écran.", "系统阻止了此页面，请尝试其他页面。", "システムがこの画面を拒否しました。別の画面を試してください。"))
                                .setPositiveButton("OK", (x, y) -> find(activity, type)).show();
                    }
                }).setNegativeButton(t(activity, "Back", "رجوع", "Retour", "返回", "戻る"), (d, w) -> show(activity)).show();
    }
}
