/*
 * On the boot-completed broadcast, and only when the launchAtBoot preference is true (false if
 * unset), starts TvActivity in a new task with the bootLaunch extra set.
 */
package local.tvmorph.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts Morph TV when the TV has booted, if "Launch when TV starts" is on. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !UiSettings.prefs(context).getBoolean("launchAtBoot", false)) return;
        context.startActivity(new Intent(context, TvActivity.class).putExtra("bootLaunch", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
