/*
 * Handles incoming push messages on a worker thread and turns them into system notifications and
 * in-app broadcasts. onHandleIntent reads the extras, ignores the send-error and deleted types,
 * and for regular messages branches on the "type" extra. A "message" builds Message, User and
 * Publication objects, and a "post" builds a Notification. Each kind raises a status bar
 * notification, whose unread counter is kept in a Util singleton, and sends a broadcast
 * (NEW_MESSAGE or NEW_POST) for any screen that is listening. The wake lock taken by the receiver
 * is released at the end of the call.
 */
package com.dev.shoppr;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    
	NotificationCompat.Builder builder;
    
	public GcmIntentService() {
        super("GcmIntentService");
    }
	
    /**
     * Looked up again in each notify method rather than once.
     */
    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        // An intent with no extras skips straight to the wake lock release.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; only regular messages
             * are handled, any other type is ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	
            	// Only the values "message" and "post" are handled; any other type is dropped
            	// without a notification.
            	if ( extras.getString("type").equals("message") ) {
	            	
	            	Message tmpMessage = new Message();
	            	User tmpAuthor = new User();
	            	Publication tmpPublication = new Publication();
	            	
	            	tmpMessage.setContent(extras.getString("content"));
	            	// Ids arrive as strings in the extras and are parsed to int here.
	            	tmpMessage.setSubjectId(Integer.parseInt(extras.getString("subject_id")));
	            	tmpMessage.setAuthorId( Integer.parseInt(extras.getString("author_id")));
	            	tmpMessage.setReceptorId( Integer.parseInt(extras.getString("receptor_id")));
	            	tmpMessage.setTimestamp(extras.getString("timestamp"));
	            	tmpMessage.setTimeAgo(extras.getString("timeago"));
	            	
	            	tmpAuthor.setFullName(extras.getString("author"));
	            	tmpAuthor.setAvatarUrl(extras.getString("avatar"));
	            	// The two-argument getString returns "0" when image_width is absent, so the
	            	// width then parses to 0.
	            	tmpAuthor.setImageWidth(Integer.parseInt(extras.getString("image_width", "0")));
	            	// Boolean.parseBoolean yields true only for "true" in any case, so a missing
	            	// or other value gives false.
	            	tmpAuthor.setOutsideAvatar(Boolean.parseBoolean(extras.getString("outside_avatar")));
	            	
	            	tmpPublication.setTitle(extras.getString("subject_title"));
	            	
	            	// The notification is posted first, then the broadcast goes out to any open
	            	// screen.
	            	sendMessageNotification( tmpMessage, tmpAuthor, tmpPublication );
	            	sendBroadcastMessage( this, tmpMessage, tmpAuthor );
	            	
            	} else if ( extras.getString("type").equals("post") ) {
            		// it's a new publication
            		Notification mNotification = new Notification();
            		mNotification.setAuthorName( extras.getString("author") );
            		mNotification.setAvatarUrl( extras.getString("avatar") );
            		mNotification.setContent( extras.getString("description") );
            		mNotification.setImageWidth( Integer.parseInt(extras.getString("image_width", "0")) );
            		mNotification.setObjectId( Integer.parseInt(extras.getString("publication_id")) );
            		mNotification.setOutsideAvatar( Boolean.parseBoolean(extras.getString("outside_avatar")) );
            		// publication_type later chooses the notification text: 1 picks one wording
            		// and any other value picks the other.
            		mNotification.setType( Integer.parseInt(extras.getString("publication_type")) );
            		
            		sendPublicationNotification( mNotification );
            		sendBroadcastNotification( this, mNotification );
            	}
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
 
    // Put the message into a notification and post it.
    private void sendMessageNotification(Message tmpMessage, User tmpAuthor, Publication tmpPublication) {
    	
    	mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

    	// The extras carry what MessagesListActivity needs to open this conversation directly.
    	Intent intent = new Intent(this, MessagesListActivity.class);
    	
    	intent.putExtra("publication_id", tmpMessage.getSubjectId());
    	intent.putExtra("receptor_id", tmpMessage.getReceptorId() );
    	intent.putExtra("receptor_name", tmpAuthor.getFullName() );
    	intent.putExtra("publication_name", tmpPublication.getTitle() );
    	intent.putExtra("avatar_url", tmpAuthor.getAvatarUrl());
    	intent.putExtra("avatar_width", tmpAuthor.getImageWidth());
    	intent.putExtra("outside_avatar", tmpAuthor.isOutsideAvatar());
    	
    	// NEW_TASK is required to start an activity from a service context; CLEAR_TASK also wipes
    	// the app's existing task, so this screen becomes the new root.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	
		// The count is incremented before use. From 0 it becomes 1 and the singular title is used;
		// from 2 it becomes 3, giving "3 mensajes nuevos".
		int unreadMessages = Util.UnreadMessages.getInstance().getCount();
		String title = "";
		
		if(++unreadMessages == 1)
	        title = "Nuevo mensaje";
		else
			title = Integer.toString(unreadMessages) + " mensajes nuevos";

		Util.UnreadMessages.getInstance().setCount(unreadMessages);
		
		// With request code 0, FLAG_UPDATE_CURRENT replaces the extras of the existing pending
		// intent, so a tap opens the latest message's conversation.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	   
	   // Create the PendingIntent for delete action
	    Intent intentDelete = new Intent(this, DeleteMessageIntent.class);
        // Dismissing the notification sends a broadcast to DeleteMessageIntent.
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(getApplicationContext(), 0, intentDelete, 0);
        
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	    .setSmallIcon(R.drawable.logo_launcher)
	    .setContentTitle(title)
	    .setContentText(tmpAuthor.getFullName() + ": " + tmpMessage.getContent() )
	    .setNumber(unreadMessages)
	    .setDeleteIntent(pendingIntentDelete)
	    .setAutoCancel(true);
	    
		mBuilder.setContentIntent(contentIntent);
		// The fixed id 1 makes each new message update the same notification instead of stacking;
		// publications use id 2.
		mNotificationManager.notify(1, mBuilder.build());
	   
    }
    
    private void sendPublicationNotification(Notification tmpNotification) {
    	
    	mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

    	Intent intent = new Intent(this, NotificationsListActivity.class);
    	
    	// addParentStack adds the parent declared in the manifest, so pressing back from
    	// NotificationsListActivity goes to that parent instead of leaving the app.
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	stackBuilder.addParentStack(NotificationsListActivity.class);
    	stackBuilder.addNextIntent(intent);
    	    	
    	int count = Util.UnreadNotifications.getInstance().getCount();
    	
    	String title = "";
    	String content = "";
    	
		if(++count == 1)
	        title = "Nueva notificación";
		else
			title = Integer.toString(count) + " nuevas notificaciones";
		
		// Example: a post with publication_type 1 reads "<author> tiene algo que tu buscas"; any
		// other type uses the second text.
		if ( tmpNotification.getType() == 1 ) 
			content = " tiene algo que tu buscas";
		else
			content = " busca algo que tu tienes";

		Util.UnreadNotifications.getInstance().setCount(count);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent for every
		// publication notification.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	   
	   // Create the PendingIntent for delete action
	    Intent intentDelete = new Intent(this, DeleteNotificationIntent.class);
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(getApplicationContext(), 0, intentDelete, 0);
        
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	    .setSmallIcon(R.drawable.logo_launcher)
	    .setContentTitle(title)
	    .setContentText(tmpNotification.getAuthorName() + content)
	    .setNumber(count)
	    .setDeleteIntent(pendingIntentDelete)
	    .setAutoCancel(true);
	    
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(2, mBuilder.build());
	   
    }
    
    private void sendBroadcastMessage(Context ctx, Message msg, User author) {
    	Intent i = new Intent();
    	// Receivers must register for this exact action string to get new messages.
    	i.setAction("NEW_MESSAGE");
    	
    	i.putExtra("content", msg.getContent());
    	i.putExtra("subject_id", msg.getSubjectId());
    	i.putExtra("author_id", msg.getAuthorId());
    	i.putExtra("receptor_id", msg.getReceptorId());
    	i.putExtra("timestamp", msg.getTimestamp());
    	i.putExtra("timeago", msg.getTimeAgo());
    	
    	i.putExtra("authorName", author.getFullName());
    	i.putExtra("avatar", author.getAvatarUrl());
    	
    	ctx.sendBroadcast(i);
    }
    
    /**
     * The broadcast carries no extras, so receivers only learn that a new post arrived and must
     * fetch the details themselves.
     */
    private void sendBroadcastNotification(Context ctx, Notification notific) {
    	Intent i = new Intent();
    	i.setAction("NEW_POST");
    	
    	ctx.sendBroadcast(i);
    }
    
}
