/*
 * Shows a paged list of notifications fetched from "/notifications" and opens the related
 * publication when one is tapped. onCreate attaches a NotificationViewAdapter and the callback cb
 * to a ListViewInfiniteScroll. Each page result goes to onFinishGetNotifications, which keeps only
 * activities whose action is "Post" and turns each into a Notification. A JSON error while parsing
 * a page refreshes the adapter and shows an error dialog. The reload layout reuses the list's url
 * and internal callback so a retry after a failed first load goes through cb.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsListActivity extends Activity {
	
	ListViewInfiniteScroll notificationsList;
	NotificationViewAdapter notificationAdapter;
	Context mContext;
	private ProgressBar loading;
	private ReloadActionLayout reloadLayout;
	private TextView noContent;
	
	Callback cb=new Callback(){		

		@Override
		public void onResult(String result) {
			// The spinner is hidden before parsing, so it stays hidden even when parsing throws.
			loading.setVisibility(View.GONE);
			try {
				onFinishGetNotifications(result);
			} catch (JSONException e) {
				e.printStackTrace();
				// Redraws any notifications that were added before the exception stopped the loop.
				notificationAdapter.notifyDataSetChanged();
				Util.showDialog("No se pudieron cargar las notificaciones", "Error", mContext);
			}				
		}

		@Override
		public void onPreExecute() {}

		@Override
		public void onError(int errorCode) {
			// Only a failed first load swaps the spinner for the retry view. Errors on later pages
			// leave the list untouched.
			if(notificationsList.getState() == ListViewInfiniteScroll.INITIAL_LOAD){
				loading.setVisibility(View.GONE);
				reloadLayout.setVisibility(View.VISIBLE);
			}
		}
	};	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications_list);

		mContext=this;

		notificationsList=(ListViewInfiniteScroll)findViewById(R.id.notificationsList);
		notificationsList.setOnItemClickListener(onItemClick);
		
		loading=(ProgressBar)findViewById(R.id.loading);
		
		notificationAdapter=new NotificationViewAdapter(mContext);
		
		notificationsList.setAdapter(notificationAdapter);
		
		notificationsList.setUrl("/notifications");
		notificationsList.setCallback(cb);
		notificationsList.setNoMoreText("No hay mas notificaciones");
		notificationsList.initializate();
		
		reloadLayout=(ReloadActionLayout)findViewById(R.id.reloadLayout);
		
		reloadLayout.setUrl(notificationsList.getUrl());
		reloadLayout.setCallback(notificationsList.getInternalCallback());
		reloadLayout.setOnClickReload(new ReloadActionLayout.OnClickReload() {
			
			@Override
			public void onClickCallback() {
				reloadLayout.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);	
			}
		});
		
		noContent=(TextView)findViewById(R.id.noContent);

		NotificationManager notificationManager =
			    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Removes the status-bar notification posted with id 2 when this list is opened.
		notificationManager.cancel(2);
		
	}
	
	/**
	 * A null result is ignored. Each array element wraps "notification" → "activity", and the
	 * action string is read before any other check. A missing key throws JSONException out to cb,
	 * and notifications already added from that page stay in the adapter.
	 */
	public void onFinishGetNotifications(String result) throws JSONException{
		
		if(result != null){
			JSONArray notificationsJson = new JSONArray(result);
			int count=notificationsJson.length();
			
			for(int i=0; i<count; i++){
				JSONObject activityJson=notificationsJson.getJSONObject(i)
						.getJSONObject("notification").getJSONObject("activity");
				
				String action = activityJson.getString("action");
				
				if (activityJson != null && action.equals("Post")){
					JSONObject authorJson = activityJson.getJSONObject("actor");
					JSONObject objectJson = activityJson.getJSONObject("objeto");
					if(authorJson != null && objectJson != null){
						JSONObject dataJson = objectJson.getJSONObject("data");
						
						Notification notification=new Notification();
						notification.setAuthorName(authorJson.getString("name"));
						
						String description = dataJson.getString("description");
						// Descriptions longer than 25 characters are cut to their first 25 plus
						// "...". For example, a 30-character description becomes 28 characters.
						if (description.length() > 25)
							notification.setContent(description.substring(0, 25)+"...");
						else
							notification.setContent(description);
						
						notification.setType(dataJson.getInt("type"));
						
						notification.setAvatarUrl(authorJson.getString("avatar"));
						// The outside-avatar flag and width come from the activity object, while
						// the avatar path comes from the actor.
						notification.setOutsideAvatar(activityJson.getBoolean("outside_avatar"));
						notification.setImageWidth(activityJson.getInt("width"));
						
						notification.setObjectId(objectJson.getInt("objectId"));
						
						notification.setTimestamp(activityJson.getString("timestamp"));
						
						notificationAdapter.addNotification(notification);
					}
				}
			}
			// count is the array length, not the number of rows added. A page containing only
			// non-"Post" items still notifies and is not treated as empty.
			if (count != 0)
				notificationAdapter.notifyDataSetChanged();
			else
				if(notificationsList.getState() == ListViewInfiniteScroll.INITIAL_LOAD){
					noContent.setText("No tiene notificaciones");
					noContent.setVisibility(View.VISIBLE);				
				}
				else
					notificationsList.stopLoading();
		}
	}	
	
	private AdapterView.OnItemClickListener onItemClick= new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			Notification notification=(Notification)notificationAdapter.getItem(position);
			
			Intent targetIntent = new Intent(mContext, ShowPublicationActivity.class);
			
			// The publication address is the site host plus "/publications/" plus the objectId.
			// For example, objectId 42 ends in "/publications/42".
			String url= "http://www.market.example" + "/publications/" + notification.getObjectId();
			targetIntent.putExtra("url", url);
			
			mContext.startActivity(targetIntent);
			((Activity) mContext).overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
		}
	};
}
