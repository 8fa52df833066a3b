// Stand-in for Google Play services' ProviderInstaller, which needs the Play services app on the
// device. It installs nothing: it reports the security provider installed, on the main thread
// after the call returns, as the real asynchronous call does.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProviderInstalled();
            }
        });
    }
}
