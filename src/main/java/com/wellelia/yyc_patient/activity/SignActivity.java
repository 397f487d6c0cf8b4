/*
 * Android Service stub whose onBind returns null, so binding yields no interface.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SignActivity extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
