/*
 * Base activity for screens whose action bar has notification and message buttons with
 * unread-count badges. onCreateOptionsMenu inflates the menu, wires both action views to open
 * their list screens, resets both counters and registers receivers for "NEW_MESSAGE" and
 * "NEW_POST" broadcasts. Each broadcast bumps its counter, shows the badge and raises a toast.
 * messageFilter doubles as the flag that the receivers are registered, and both menu rebuilds and
 * onDestroy check it. Subclasses must assign mDrawerToggle before any menu item is selected.
 */
package com.dev.shoppr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MenuActivity extends ActionBarActivity {
    /**
     * Set to this only in onCreateOptionsMenu, so the click listeners and menu handlers rely on
     * the menu having been created first.
     */
    Context mContext;
    private IntentFilter messageFilter;
    private RelativeLayout messagesButton;
    /**
     * Reset to 0 on every menu build; the badge text mirrors this value.
     */
    private int messagesCount;
    protected TextView messagesCountTextView;
    private IntentFilter notificationFilter;
    private RelativeLayout notificationsButton;
    private int notificationsCount;
    protected TextView notificationsCountTextView;
    protected ActionBarDrawerToggle mDrawerToggle;

    /**
     * Attached to the action views in onCreateOptionsMenu; each opens the same screen as its
     * matching case in onOptionsItemSelected.
     */
    private View.OnClickListener clickOnNotificationsButton = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(MenuActivity.this.mContext, NotificationsListActivity.class);
            MenuActivity.this.startActivity(intent);
            MenuActivity.this.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        }
    };
    private View.OnClickListener clickOnMessagesButton = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(MenuActivity.this.mContext, MessagesListActivity.class);
            MenuActivity.this.startActivity(intent);
            MenuActivity.this.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        }
    };
    /**
     * The count starts at 0, so after the increment it is at least 1 and the badge becomes visible
     * on the first broadcast; three broadcasts show "3".
     */
    private BroadcastReceiver broadcastReceiverMessages = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            MenuActivity.this.messagesCount++;
            if (MenuActivity.this.messagesCount > 0) {
                MenuActivity.this.messagesCountTextView.setVisibility(View.VISIBLE);
            }
            MenuActivity.this.messagesCountTextView.setText(Integer.toString(MenuActivity.this.messagesCount));
            Util.showToast(MenuActivity.this.mContext, "Nuevo mensaje");
        }
    };
    private BroadcastReceiver broadcastReceiverPost = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            MenuActivity.this.notificationsCount++;
            if (MenuActivity.this.notificationsCount > 0) {
                MenuActivity.this.notificationsCountTextView.setVisibility(View.VISIBLE);
            }
            MenuActivity.this.notificationsCountTextView.setText(Integer.toString(MenuActivity.this.notificationsCount));
            Util.showToast(MenuActivity.this.mContext, "Nueva notificaci\u00f3n");
        }
    };

    /**
     * Runs each time the menu is built: it looks up fresh badge views, zeroes both counts and
     * re-registers both receivers.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mContext = this;
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);

        this.notificationsButton = (RelativeLayout) menu.findItem(R.id.notifications).getActionView();
        this.messagesButton = (RelativeLayout) menu.findItem(R.id.messages).getActionView();
        this.notificationsButton.setOnClickListener(this.clickOnNotificationsButton);
        this.messagesButton.setOnClickListener(this.clickOnMessagesButton);
        this.notificationsCountTextView = (TextView) this.notificationsButton.findViewById(R.id.notificationsCount);
        this.messagesCountTextView = (TextView) this.messagesButton.findViewById(R.id.messagesCount);
        this.notificationsCount = 0;
        this.messagesCount = 0;
        if (this.messageFilter != null) {
            // The menu is built again: drop the earlier registration before the one below.
            unregisterReceiver(this.broadcastReceiverMessages);
            unregisterReceiver(this.broadcastReceiverPost);
        }
        // Fresh filters are built on each pass; once set, messageFilter stays non-null, marking
        // that the receivers are registered.
        this.messageFilter = new IntentFilter();
        this.messageFilter.addAction("NEW_MESSAGE");
        registerReceiver(this.broadcastReceiverMessages, this.messageFilter);
        this.notificationFilter = new IntentFilter();
        this.notificationFilter.addAction("NEW_POST");
        registerReceiver(this.broadcastReceiverPost, this.notificationFilter);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so the
     * filter check skips it when the menu was never built.
     */
    protected void onDestroy() {
        if (this.messageFilter != null) {
            unregisterReceiver(this.broadcastReceiverMessages);
            unregisterReceiver(this.broadcastReceiverPost);
        }
        super.onDestroy();
    }

    /**
     * Starts the screen for the notifications, messages or search item, then still asks the drawer
     * toggle and the superclass whether the item was consumed.
     */
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notifications:
                Intent intentNotifications = new Intent(this.mContext, NotificationsListActivity.class);
                startActivity(intentNotifications);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.messages:
                Intent intentMessages = new Intent(this.mContext, MessagesListActivity.class);
                startActivity(intentMessages);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.search:
                Intent intentSearch = new Intent(this, SearchActivity.class);
                startActivity(intentSearch);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
        }
        // mDrawerToggle must be non-null here, because it is dereferenced for every selected item.
        return this.mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
