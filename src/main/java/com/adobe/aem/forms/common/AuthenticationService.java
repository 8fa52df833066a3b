/*
 * Bound service that answers each bind with the binder of a newly created LCAuthenticator.
 */
package com.adobe.aem.forms.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		LCAuthenticator authenticator = new LCAuthenticator(this);
		return authenticator.getIBinder();
	}
}
