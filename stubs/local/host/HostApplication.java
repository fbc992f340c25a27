/*
 * Runs at app start, registering the key store provider and an always-empty TV input list.
 */
package local.host;

import android.app.Application;
import android.content.Context;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * The host's application object (named in robolectric.properties): installs the stand-ins for what a TV has and
 * Robolectric lacks, the Android key store and a TV input service that reports no inputs.
 */
public class HostApplication extends Application {
    @Override public void onCreate() {
        super.onCreate(); AndroidKeyStore.install();
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, new ITvInputManager.Default() {
            @Override public List<TvInputInfo> getTvInputList(int userId) { return new ArrayList<>(); }
        });
    }
}
