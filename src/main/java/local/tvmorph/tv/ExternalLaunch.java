package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts another app's activity inside the caller's task and expects a result under REQUEST.
 * HomeOverrideService is notified once before and once after the launch.
 */
final class ExternalLaunch {
    static final int REQUEST = 4702;
    static Intent returning(Intent source) {
        Intent intent = new Intent(source);
        // Clears the task-creating flags because startActivityForResult with
        // FLAG_ACTIVITY_NEW_TASK delivers a cancel result at once instead of waiting for the
        // launched activity.
        intent.setFlags(source.getFlags() & ~(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME));
        return intent;
    }
    static void open(Activity activity, Intent source) {
        Intent intent = returning(source);
        // externalOpened runs before the start and externalForeground after it, so this order must
        // be kept.
        HomeOverrideService.externalOpened(activity, intent);
        activity.startActivityForResult(intent, REQUEST);
        HomeOverrideService.externalForeground(activity, intent);
    }
}
