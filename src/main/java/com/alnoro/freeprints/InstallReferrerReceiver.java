/*
 * Passes the install-referrer broadcast to the Google measurement receiver, created by reflection
 * at run time; if that class cannot be loaded or created, the error is printed and the broadcast
 * goes nowhere.
 */
package com.alnoro.freeprints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        try {
		    Class amIRClass= Class.forName("com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver");
			BroadcastReceiver amIR= (BroadcastReceiver)amIRClass.newInstance();  
			amIR.onReceive(context,intent);
		} catch(InstantiationException ie) {
			ie.printStackTrace();  
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		} catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}  
	}
}
