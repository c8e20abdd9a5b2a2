// Stand-in for Qt's QtActivity (Qt for Android), which starts the app's native Qt side.
// Only what CADAssistant uses: onCreate loads the native library that the manifest names.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle aMetaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            // Qt's own QtActivity also loads Qt's libraries and starts the app's native main; this
            // stub only loads the one library.
            System.loadLibrary(aMetaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
