/*
 * Returns the binder of a newly created AccountAuthenticator each time a client binds to this
 * service.
 */
package com.quavaren.player.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }
}
