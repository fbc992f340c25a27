/*
 * Lets the user browse installed launchable apps and reach system screens to inspect or uninstall
 * them. show queries both the leanback and the standard launcher categories, merges the results by
 * package and sorts them by label. It then lists them in a dialog whose title also carries free
 * and total storage. Picking an entry calls choose, which offers app details and, for removable
 * apps, an uninstall path guarded by a confirmation dialog. Every screen launch goes through open,
 * which falls back to the unavailable dialog when the system cannot start the intent; Back from
 * choose rebuilds the list by calling show again.
 */
package local.tvmorph.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AppMaintenance {
    /**
     * Passes both text variants to UiSettings.text, which returns the one to show.
     */
    private static String t(TvActivity a,String ar,String en){return UiSettings.text(a,ar,en);}

    /**
     * Removable means any package other than this app that has neither FLAG_SYSTEM nor
     * FLAG_UPDATED_SYSTEM_APP set. A preinstalled app that received an update still counts as a
     * system app through the second flag. The same test marks list labels and gates both the
     * uninstall option and the final delete intent.
     */
    static boolean removable(TvActivity a, ApplicationInfo app) {
        return !app.packageName.equals(a.getPackageName()) && (app.flags &
                (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }

    static void show(TvActivity a) {
        PackageManager pm=a.getPackageManager();
        // Keyed by package name so an app found by both queries appears once. The second query's
        // entry replaces the first one for that package, and this app itself is skipped.
        Map<String, ApplicationInfo> byPackage=new HashMap<>();
        for(String category:new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER,
                Intent.CATEGORY_LAUNCHER}) {
            List<ResolveInfo> items=pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(category),0);
            for(ResolveInfo r:items) {
                ApplicationInfo app=r.activityInfo.applicationInfo;
                if(!app.packageName.equals(a.getPackageName()))
                    byPackage.put(app.packageName,app);
            }
        }
        List<ApplicationInfo> apps=new ArrayList<>(byPackage.values());
        // Case-insensitive order by visible label; loadLabel runs on each comparison rather than
        // being cached.
        Collections.sort(apps,(x,y)->String.valueOf(x.loadLabel(pm))
                .compareToIgnoreCase(String.valueOf(y.loadLabel(pm))));
        // Reports the volume that holds this app's private files directory.
        StatFs stats=new StatFs(a.getFilesDir().getAbsolutePath());
        // Free space comes first, then total, joined by the localized "free of" text.
        String used=Formatter.formatFileSize(a,stats.getAvailableBytes())
                +t(a," \u0645\u062a\u0627\u062d \u0645\u0646 "," free of ")
                +Formatter.formatFileSize(a,stats.getTotalBytes());
        String[] labels=new String[apps.size()];
        for(int i=0;i<apps.size();i++){
            ApplicationInfo app=apps.get(i);
            labels[i]=app.loadLabel(pm)+(removable(a,app)?""
                    : t(a," \u00b7 \u062a\u0637\u0628\u064a\u0642 \u0646\u0638\u0627\u0645",
                    " \u00b7 System app"));
        }
        new AlertDialog.Builder(a)
                .setTitle(t(a,"\u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0648\u0627\u0644\u0645\u0633\u0627\u062d\u0629",
                "Apps & storage")+"\n"+used)
                .setItems(labels,(d,i)->choose(a,apps.get(i)))
                .setNeutralButton(t(a,"\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0645\u0633\u0627\u062d\u0629 \u0627\u0644\u062a\u062e\u0632\u064a\u0646",
                        "Storage settings"),(dialog,which)->open(a,
                        new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)))
                .setNegativeButton(t(a,"\u0625\u063a\u0644\u0627\u0642","Close"),null)
                .show();
    }

    private static void choose(TvActivity a, ApplicationInfo app) {
        String name=String.valueOf(app.loadLabel(a.getPackageManager()));
        // Removable apps get two options and others get one, so index 1 (the else branch below) is
        // reachable only for removable apps.
        String[] options=removable(a,app)
                ? new String[]{t(a,"\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0648\u0645\u0633\u062d \u0627\u0644\u0643\u0627\u0634 \u064a\u062f\u0648\u064a\u064b\u0627",
                "App details & manual cache cleanup"),
                t(a,"\u0637\u0644\u0628 \u062d\u0630\u0641 \u0627\u0644\u062a\u0637\u0628\u064a\u0642","Request uninstall")}
                : new String[]{t(a,"\u062a\u0641\u0627\u0635\u064a\u0644 \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0646\u0638\u0627\u0645",
                "System app details")};
        new AlertDialog.Builder(a).setTitle(name).setItems(options,(dialog,which)->{
            if(which==0) open(a,new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:"+app.packageName)));
            else new AlertDialog.Builder(a)
                    .setTitle(t(a,"\u062d\u0630\u0641 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u061f","Uninstall app?"))
                    .setMessage(name+"\n"+t(a,"\u0642\u062f \u062a\u064f\u062d\u0630\u0641 \u0628\u064a\u0627\u0646\u0627\u062a\u0647 \u0627\u0644\u0645\u062d\u0644\u064a\u0629. \u0647\u062a\u0638\u0647\u0631 \u0634\u0627\u0634\u0629 \u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0646\u0638\u0627\u0645 \u0628\u0639\u062f \u0627\u0644\u0645\u062a\u0627\u0628\u0639\u0629.",
                            "Its local data may be removed. The system confirmation opens next."))
                    .setPositiveButton(t(a,"\u0645\u062a\u0627\u0628\u0639\u0629","Continue"),(d,w)->{
                        // Reloads the package when Continue is pressed instead of trusting the
                        // list entry. If the package is gone, getApplicationInfo throws and the
                        // unavailable dialog appears; if it is no longer removable, no delete
                        // intent is sent.
                        try{ApplicationInfo current=a.getPackageManager()
                                .getApplicationInfo(app.packageName,0);
                            if(removable(a,current)) open(a,new Intent(Intent.ACTION_DELETE,
                                    Uri.parse("package:"+current.packageName)));}
                        catch(Exception ignored){unavailable(a);}})
                    .setNegativeButton(t(a,"\u0625\u0644\u063a\u0627\u0621","Cancel"),null).show();
        }).setNegativeButton(t(a,"\u0631\u062c\u0648\u0639","Back"),(d,w)->show(a)).show();
    }

    /**
     * A RuntimeException, such as ActivityNotFoundException when nothing handles the intent, shows
     * the unavailable dialog instead of crashing.
     */
    private static void open(TvActivity a,Intent intent){
        try{a.startActivity(intent);}catch(RuntimeException e){unavailable(a);}
    }
    private static void unavailable(TvActivity a){
        new AlertDialog.Builder(a).setMessage(t(a,
                        "\u0627\u0644\u0646\u0638\u0627\u0645 \u0644\u0627 \u064a\u0648\u0641\u0651\u0631 \u0627\u0644\u0634\u0627\u0634\u0629 \u062f\u064a. \u0627\u0641\u062a\u062d \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u2190 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0623\u0648 \u0627\u0644\u062a\u062e\u0632\u064a\u0646.",
                        "This system does not provide this screen. Open TV Settings \u2192 Apps or Storage."))
                .setPositiveButton("OK",null).show();
    }
}
