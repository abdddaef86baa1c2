package com.dev.shoppr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired when the user dismisses the publications notification (id 2), so the next one counts from
 * 1.
 */
public class DeleteNotificationIntent extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.UnreadNotifications.getInstance().setCount(0);
	}
}
