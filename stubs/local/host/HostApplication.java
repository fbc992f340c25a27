package local.host;

import android.app.Application;

/** The host's application object (named in robolectric.properties): installs the stand-ins Android would have. */
public class HostApplication extends Application {
    @Override public void onCreate() { super.onCreate(); AndroidKeyStore.install(); }
}
