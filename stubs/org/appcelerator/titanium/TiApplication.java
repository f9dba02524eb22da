// Stands in for the Titanium SDK's TiApplication: the app's Application, reachable statically.
package org.appcelerator.titanium;

import android.app.Application;

public class TiApplication extends Application {
    private static TiApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TiApplication getInstance() {
        return instance;
    }
}
