package com.dev.shoppr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired when the user dismisses the messages notification (id 1), so the next one counts from 1.
 */
public class DeleteMessageIntent extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.UnreadMessages.getInstance().setCount(0);
	}
}
