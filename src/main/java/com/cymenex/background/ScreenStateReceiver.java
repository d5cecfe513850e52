package com.cymenex.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells CymenexService when the phone locks (screen off, registered by the service) and when it
 * is unlocked (user present, from the manifest).
 */
public class ScreenStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int message;
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) message = 3013;
		else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) message = 3012;
		else return;

		Intent cymenexIntent = new Intent(context, CymenexService.class);
		cymenexIntent.putExtra("message", message);
		context.startService(cymenexIntent);
	}
}
