/*
 * Builds the TV settings dialogs for choosing a Home app, the launcher override, launch at boot
 * and quick return, with each choice stored as a boolean in UiSettings.prefs. show is the root
 * menu and branches to chooseHome, disclosure, showBoot and SystemSettingsTools; showBoot branches
 * to bootPermission and bootHelp. Picking an item either flips a preference and reopens the same
 * dialog, so its labels are rebuilt from fresh state, or sends the user to a system settings page.
 * Each system page is opened inside a try, and if it is missing a short localized message is shown
 * instead.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

final class StartupSettings {
    /**
     * Passes the Arabic string first and the English string second to UiSettings.text, which
     * returns the one to display.
     */
    private static String localText(Context context, String ar, String en) { return UiSettings.text(context, ar, en); }

    /**
     * Picks among five translations by the code from UiSettings.language. Any code other than ar,
     * fr, zh or ja, including en, falls back to the English argument.
     */
    private static String bootText(Context context, String en, String ar, String fr, String zh, String ja) {
        String language = UiSettings.language(context);
        if (language.equals("ar")) return ar;
        if (language.equals("fr")) return fr;
        if (language.equals("zh")) return zh;
        if (language.equals("ja")) return ja;
        return en;
    }

    /**
     * Menu state is read once, when the dialog is built. The click handler therefore sees the
     * value from before the click, and item 0 writes its inverse: with launchAtBoot false it
     * stores true and reopens the dialog, which then shows On.
     */
    static void showBoot(Activity activity) {
        boolean enabled = UiSettings.prefs(activity).getBoolean("launchAtBoot", false);
        // Settings.canDrawOverlays reports whether this app holds the display-over-other-apps
        // permission. That is the state shown on the second item.
        boolean permitted = Settings.canDrawOverlays(activity);
        String on = bootText(activity, "On", "مفعّل", "Activé", "开启", "オン");
        String off = bootText(activity, "Off", "متوقف", "Désactivé", "关闭", "オフ");
        String[] items = {
                bootText(activity, "Launch when TV starts · ", "التشغيل عند بدء التلفزيون · ", "Lancer au démarrage · ", "电视启动时打开 · ", "テレビ起動時に開く · ") + (enabled ? on : off),
                bootText(activity, "Background launch permission · ", "إذن الفتح من الخلفية · ", "Autorisation de lancement · ", "后台启动权限 · ", "バックグラウンド起動権限 · ") + (permitted ? on : off),
                bootText(activity, "How it works", "طريقة التشغيل", "Fonctionnement", "使用说明", "使い方")
        };
        // Item 0 toggles the preference, item 1 opens the permission dialog, and any other index
        // (only 2 exists) opens the help text.
        new AlertDialog.Builder(activity).setTitle(bootText(activity, "Launch when TV starts", "التشغيل عند بدء التلفزيون", "Lancer au démarrage", "电视启动时打开", "テレビ起動時に開く")).setItems(items, (d, w) -> {
            if (w == 0) { UiSettings.prefs(activity).edit().putBoolean("launchAtBoot", !enabled).apply(); showBoot(activity); }
            else if (w == 1) bootPermission(activity);
            else bootHelp(activity);
        }).setNegativeButton(bootText(activity, "Back", "رجوع", "Retour", "返回", "戻る"), null).show();
    }
    /**
     * The same help text is used by bootHelp and as the body of bootPermission.
     */
    private static String bootHelpText(Activity activity) {
        return bootText(activity,
                "1. Turn on Launch when TV starts.\n2. If startup is blocked, open Background launch permission and manually allow Display over other apps for Morph TV.\n3. Restart the TV fully to test.\n\nYour current launcher stays selected. Morph TV does not draw an overlay. This option runs after a full system boot, not every wake from standby. Some Fire TV/Android TV firmware blocks startup or hides this permission. It cannot be guaranteed on every device. After Force stop, open Morph TV once again.",
                "١. فعّل التشغيل عند بدء التلفزيون.\n٢. لو الفتح ممنوع، افتح إذن الفتح من الخلفية واسمح يدويًا بالظهور فوق التطبيقات لـ Morph TV.\n٣. أعد تشغيل التلفزيون بالكامل للتجربة.\n\nاللانشر الحالي يفضل كما هو. التطبيق لا يرسم نافذة فوق التطبيقات. الخيار يعمل بعد إقلاع النظام بالكامل، وليس كل رجوع من السكون. بعض إصدارات Fire TV وAndroid TV تمنع الفتح أو تخفي الإذن؛ لا يمكن ضمانه على كل جهاز. بعد فرض الإيقاف، افتح Morph TV مرة أخرى.",
                "1. Activez le lancement au démarrage.\n2. Si nécessaire, autorisez manuellement Afficher par-dessus les autres applications pour Morph TV.\n3. Redémarrez complètement le téléviseur.\n\nLe lanceur actuel reste sélectionné. Morph TV ne dessine aucune superposition. Cette option concerne le démarrage complet, pas chaque sortie de veille. Certains appareils Fire TV/Android TV bloquent ce lancement ou masquent l’autorisation. Après un arrêt forcé, ouvrez Morph TV une fois.",
                "1. 开启电视启动时打开。\n2. 如启动被阻止，请在后台启动权限中手动允许 Morph TV 显示在其他应用上层。\n3. 完全重启电视以测试。\n\n不会更改当前桌面，也不会绘制悬浮窗。此选项仅适用于系统完整启动，不适用于每次待机唤醒。部分 Fire TV/Android TV 固件可能阻止启动或隐藏权限，无法保证所有设备均可用。强行停止后需重新打开一次应用。",
                "1. テレビ起動時に開くをオンにします。\n2. 必要なら起動権限から Morph TV の他のアプリの上に重ねて表示を手動で許可します。\n3. テレビを完全に再起動して確認します。\n\n現在のホームアプリは変更されず、オーバーレイも描画しません。完全なシステム起動が対象で、待機からの復帰ごとではありません。一部の Fire TV/Android TV では起動が制限され、権限画面がない場合もあります。強制停止後は一度アプリを開いてください。");
    }
    private static void bootHelp(Activity activity) {
        // Pressing OK reopens showBoot, so the user lands back on the boot menu.
        new AlertDialog.Builder(activity).setMessage(bootHelpText(activity)).setPositiveButton("OK", (d,w)->showBoot(activity)).show();
    }
    /**
     * Explains the permission, then offers to open this app's overlay permission page. Cancel just
     * closes the dialog.
     */
    private static void bootPermission(Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle(bootText(activity, "Optional startup permission", "إذن اختياري للتشغيل", "Autorisation facultative", "可选启动权限", "任意の起動権限"))
            .setMessage(bootHelpText(activity))
            .setPositiveButton(bootText(activity, "Open system settings", "فتح إعدادات النظام", "Ouvrir les paramètres", "打开系统设置", "システム設定を開く"), (d,w)->{
        // The package: URI points the overlay settings screen at this app's own entry. Any
        // RuntimeException from startActivity, including ActivityNotFoundException, is caught and
        // replaced by a message dialog.
        try{activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+activity.getPackageName())));}
        catch(RuntimeException e){new AlertDialog.Builder(activity).setMessage(bootText(activity, "This TV does not expose this permission page. Startup may be restricted by its firmware.", "التلفزيون لا يعرض صفحة الإذن دي. النظام ممكن يمنع التشغيل التلقائي.", "Ce téléviseur ne propose pas cette page. Le démarrage peut être limité par son système.", "电视未提供此权限页面，系统可能限制自动启动。", "このテレビには権限画面がありません。自動起動が制限される場合があります。")).setPositiveButton("OK",null).show();}
            }).setNegativeButton(bootText(activity, "Cancel", "إلغاء", "Annuler", "取消", "キャンセル"),null).show();
    }

    /**
     * Offers a single button whose action depends on the stored returnExternal value. When the
     * value is true the button turns it off; when it is false the button turns it on and opens
     * Accessibility settings.
     */
    static void showReturn(Activity activity) {
        boolean active = UiSettings.prefs(activity).getBoolean("returnExternal", false);
        String extra = localText(activity,
                "اختياري: اضغط رجوع مرتين بسرعة للعودة إلى Morph TV من تطبيق أو مصدر فتحته منه. ضغطة واحدة تفضل للتنقل العادي. الخدمة تتابع اسم التطبيق وتستقبل أحداث الأزرار؛ تستخدم زر الرجوع فقط ولا تقرأ محتوى الشاشة أو الكتابة.\n\nبعد التفعيل، اسمح بخدمة Morph TV · Home navigation في تسهيلات الاستخدام. لو كانت مفعلة بالفعل، اقفلها وافتحها مرة ثانية للسماح بوظيفة الأزرار. بعض الأجهزة قد تمنع استقبال الأزرار.",
                "Optional: press Back twice quickly to return to Morph TV from an app or input opened here. A single Back keeps normal navigation. The service observes the app package and receives key events; it uses only Back, without reading screen contents or typed text.\n\nEnable Morph TV · Home navigation in Accessibility. If already enabled, turn it off and on again to allow key filtering. Some devices may block key events.");
        AlertDialog.Builder builder=new AlertDialog.Builder(activity)
            .setTitle(localText(activity, "رجوع سريع إلى Morph TV", "Quick return to Morph TV"))
            .setMessage(extra);
        builder
            .setPositiveButton(localText(activity, active ? "إيقاف" : "تفعيل وفتح الإذن", active ? "Turn off" : "Enable and open permission"), (d,w)->{
                // The new value is written before HomeOverrideService.refresh is called, so
                // refresh runs with the updated preference.
                UiSettings.prefs(activity).edit().putBoolean("returnExternal",!active).apply(); HomeOverrideService.refresh();
                // Accessibility settings open only when enabling. Turning the feature off needs no
                // system page.
                if(!active) try{activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));}catch(ActivityNotFoundException e){new AlertDialog.Builder(activity).setMessage(localText(activity, "افتح إعدادات التلفزيون ← تسهيلات الاستخدام وفعّل خدمة Morph TV يدويًا.", "Open TV Settings → Accessibility and enable Morph TV manually.")).setPositiveButton("OK",null).show();}
            }).setNegativeButton(localText(activity, "رجوع", "Back"),null).show();
    }

    /**
     * Root menu. HomeOverrideService.refresh runs before any state is read, so home and granted
     * are read after it.
     */
    static void show(Activity activity) {
        HomeOverrideService.refresh();
        ComponentName home=HomeOverrideService.home(activity);
        // selected is true only when the current Home component belongs to this package. A null
        // home counts as not selected.
        boolean selected=home!=null&&home.getPackageName().equals(activity.getPackageName()), granted=HomeOverrideService.granted(activity),
                override=UiSettings.prefs(activity).getBoolean("overrideHome",false),boot=UiSettings.prefs(activity).getBoolean("launchAtBoot",false);
        // Gives a first label: the app name when this app is Home, "Not selected" when home is
        // null, otherwise the Home package name.
        String homeLabel=selected?"Morph TV":(home==null?localText(activity,"لم يتم تحديدها","Not selected"):home.getPackageName());
        // Replaces the package name with the installed app label. If the lookup throws, such as
        // NameNotFoundException, the package name is kept.
        if(home!=null&&!selected)try{homeLabel=String.valueOf(activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(home.getPackageName(),0)));}catch(Exception ignored){}
        // The override item has three states: On when the preference is set and permission is
        // granted, a needs-permission notice when only the preference is set, and Off otherwise.
        String[]items={localText(activity,"اختيار واجهة Home · ","Choose Home app · ")+homeLabel,
                localText(activity,"تجاوز الواجهة الأصلية · ","Override current launcher · ")+(override&&granted?localText(activity,"مفعّل","On"):override?localText(activity,"يحتاج إذن تسهيلات الاستخدام","Needs accessibility permission"):localText(activity,"متوقف","Off")),
                localText(activity,"التشغيل عند بدء التلفزيون · ","Launch when TV starts · ")+(boot?localText(activity,"مفعّلة","On"):localText(activity,"متوقفة","Off")),
                localText(activity,"إذن تسهيلات الاستخدام · ","Accessibility permission · ")+(granted?localText(activity,"مفعّل","On"):localText(activity,"غير مفعّل","Off")),
                bootText(activity, "Android settings tools →", "أدوات إعدادات أندرويد →", "Outils de réglages Android →", "Android 设置工具 →", "Android 設定ツール →")};
        new AlertDialog.Builder(activity).setTitle(localText(activity,"واجهة التلفزيون والتشغيل التلقائي","TV home & startup")).setItems(items,(d,w)->{
            // When override is on, item 1 clears it at once and redraws the menu. When it is off,
            // disclosure(true) is shown and the preference is set only if the user continues.
            // Index 3, the permission item, falls through to disclosure(false), which opens
            // Accessibility settings without touching overrideHome.
            if(w==0)chooseHome(activity); else if(w==1){ if(override){UiSettings.prefs(activity).edit().putBoolean("overrideHome",false).apply(); show(activity);} else disclosure(activity,true);} 
            else if(w==2)showBoot(activity); else if(w==4)SystemSettingsTools.show(activity); else disclosure(activity,false);
        }).setNegativeButton(localText(activity,"رجوع","Back"),null).show();
    }
    private static void chooseHome(Activity activity) {
        // On Android 10 and above, asks for the Home role through RoleManager with request code
        // 4701 and returns so the fallback is skipped. If the role is unavailable, the service is
        // null, or a RuntimeException is thrown, the code drops to the Home settings intent.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)try{RoleManager roleManager=(RoleManager)activity.getSystemService(Context.ROLE_SERVICE);if(roleManager!=null&&roleManager.isRoleAvailable(RoleManager.ROLE_HOME)){activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME),4701);return;}}catch(RuntimeException ignored){}
        // Fallback for older releases or firmware without the Home role. If this page is also
        // missing, the user is pointed to the accessibility override.
        try{activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));}
        catch(ActivityNotFoundException e){new AlertDialog.Builder(activity).setMessage(localText(activity,"النظام لا يتيح اختيار Home هنا. جرّب تجاوز الواجهة الأصلية بإذن تسهيلات الاستخدام.","This firmware does not expose the Home picker. Try the optional accessibility launcher override.")).setPositiveButton("OK",null).show();}
    }
    /**
     * enablePref chooses whether continuing also stores overrideHome as true. Cancel changes
     * nothing in either case.
     */
    private static void disclosure(Activity activity,boolean enablePref) {
        String body=localText(activity,"الخدمة اختيارية. تراقب اسم حزمة ونافذة واجهة Home فقط، وتفتح Morph TV عند ظهورها. لا تقرأ محتوى الشاشة أو الكتابة ولا تتحكم في التطبيقات الأخرى. فعّل Morph TV · Home navigation يدويًا في صفحة تسهيلات الاستخدام. يمكن إيقاف الخدمة من نفس الصفحة. توافق التشغيل بعد السكون والإقلاع يعتمد على النظام.","Optional service: observes the Home window package/activity name and opens Morph TV when that Home activity appears. It does not read screen contents or typed text, or control other apps. Manually enable Morph TV · Home navigation in Accessibility settings. Disable it on the same page anytime. Wake/boot behavior depends on the firmware.");
        // When HomeOverrideService.projectivyEnabled returns true, a warning about two competing
        // launcher overrides is added to the message.
        if(HomeOverrideService.projectivyEnabled(activity))body+="\n\n"+localText(activity,"خدمة Projectivy مفعّلة. أوقف Override current launcher داخل Projectivy قبل تشغيل التجاوز هنا حتى لا يتعارض الاثنان.","Projectivy accessibility is enabled. Turn off Override current launcher inside Projectivy before enabling Morph TV override, to avoid competing launchers.");
        new AlertDialog.Builder(activity).setTitle(localText(activity,"تفعيل التنقل إلى Morph TV","Enable Morph TV Home navigation")).setMessage(body)
                .setPositiveButton(localText(activity,"متابعة إلى تسهيلات الاستخدام","Continue to Accessibility"),(d,w)->{if(enablePref)UiSettings.prefs(activity).edit().putBoolean("overrideHome",true).apply(); HomeOverrideService.refresh();
                    try{activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));}catch(ActivityNotFoundException e){new AlertDialog.Builder(activity).setMessage(localText(activity,"هذا النظام لا يعرض إعدادات الخدمة. لا يمكن تفعيل الإذن تلقائيًا. افتح إعدادات التلفزيون ← تسهيلات الاستخدام إن كانت متاحة.","This firmware does not expose this settings page. Permission cannot be enabled automatically. Open TV Settings → Accessibility if available.")).setPositiveButton("OK",null).show();}
                }).setNegativeButton(localText(activity,"إلغاء","Cancel"),null).show();
    }
}
