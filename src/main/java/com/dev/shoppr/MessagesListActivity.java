/*
 * Shows the signed-in user's conversations in a paged list and keeps it current as new-message
 * broadcasts arrive. onCreate points a ListViewInfiniteScroll at "/messages" with
 * callbackGetConversations. Each result goes to onFinishGetConversations, which builds one
 * ConversationPreview per array element through parseConversationItem and appends it to the
 * adapter. The reload layout reuses the list's url and internal callback, so a retry after a
 * failed first load feeds the same callback. The broadcast receiver is registered in onCreate and
 * unregistered in onDestroy, and tapping a row opens ConversationActivity with the other
 * participant's details.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesListActivity extends Activity{
	
	ConversationPreviewAdapter conversationPreviewAdapter;
	ListViewInfiniteScroll conversationPreviewsList;
	
	ProgressBar loading;
	
	/**
	 * Id of the signed-in user. parseConversationItem compares it with each message author's id to
	 * decide which side of the conversation is the other participant.
	 */
	int author_id;
	
	Context mContext;
	private ReloadActionLayout reloadLayout;
	private TextView noContent;
	IntentFilter myFilter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages_list);
		
		mContext=this;
		
		SharedPreferences settings = this.getSharedPreferences("shopprPref",Context.MODE_PRIVATE);
		
		// When no "id" is stored, 0 is used as the id to compare against.
		author_id= settings.getInt("id", 0);

		conversationPreviewsList = (ListViewInfiniteScroll) findViewById(R.id.messagesList);
		loading=(ProgressBar) findViewById(R.id.loading);
		
		conversationPreviewAdapter = new ConversationPreviewAdapter(this);					
		conversationPreviewsList.setAdapter(conversationPreviewAdapter);		
		conversationPreviewsList.setOnItemClickListener(clickListener);
		
		
		// The url, callback and end-of-list text are set before initializate(). The reload layout
		// below then copies getUrl() and getInternalCallback() from the list.
		conversationPreviewsList.setUrl("/messages");
		conversationPreviewsList.setCallback(callbackGetConversations);
		conversationPreviewsList.setNoMoreText("No hay mas conversaciones");
		conversationPreviewsList.initializate();
		
		reloadLayout=(ReloadActionLayout)findViewById(R.id.reloadLayout);
		
		
		
		reloadLayout.setUrl(conversationPreviewsList.getUrl());
		reloadLayout.setCallback(conversationPreviewsList.getInternalCallback());
		reloadLayout.setOnClickReload(new ReloadActionLayout.OnClickReload() {
			
			@Override
			public void onClickCallback() {
				// The retry view is swapped back for the spinner. callbackGetConversations hides
				// the spinner again once a result arrives.
				reloadLayout.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);	
			}
		});
		myFilter = new IntentFilter();
		myFilter.addAction("NEW_MESSAGE");
		// This registration is paired with unregisterReceiver in onDestroy, so the receiver lives
		// only as long as this activity.
		registerReceiver(broadcastReceiver, myFilter);
		
		noContent=(TextView)findViewById(R.id.noContent);
		
		
		NotificationManager notificationManager =
			    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Removes the status-bar notification posted with id 1 when this list is opened.
		notificationManager.cancel(1);
	}

	@Override
	protected void onDestroy() {
		// Without this call the receiver registered in onCreate would outlive the activity.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.messages_list, menu);
		return true;
	}

	Callback callbackGetConversations = new Callback() {		

		@Override
		public void onResult(String result) {
			// Parsing and adding the rows happens before the spinner is hidden.
			onFinishGetConversations(result);
			loading.setVisibility(View.GONE);			
		}

		@Override
		public void onPreExecute() {}

		@Override
		public void onError(int errorCode) {
			// A failure on a later page leaves the screen as it is. Only a failed first load
			// replaces the spinner with the retry view.
			if(conversationPreviewsList.getState() == ListViewInfiniteScroll.INITIAL_LOAD){
				loading.setVisibility(View.GONE);
				reloadLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Fills conversationItem from one "message" object. For example, with author_id 7 and a
	 * message whose author id is 7, the receptor becomes the other party, currentUser is true and
	 * the author's avatar is stored as "my" avatar. Otherwise the roles are swapped. A missing key
	 * throws JSONException, which is only printed, so the item stays partly filled and the caller
	 * still adds it.
	 */
	public void parseConversationItem(JSONObject messageJson, ConversationPreview conversationItem){
		User author;
		try {
			
			
			conversationItem.setMessage(messageJson.getString("content"));
			conversationItem.setSubjectTitle(messageJson.getJSONObject("publication").getString("name"));
			conversationItem.setTimestamp(messageJson.getString("time_ago"));
			conversationItem.setSubjectId(messageJson.getInt("subject_id"));
			conversationItem.setViewed(messageJson.getBoolean("viewed"));
			conversationItem.setMessagesNotViewed(messageJson.getInt("messages_not_viewed"));
			
			if(author_id == messageJson.getJSONObject("author").getInt("id")){
				author = new User(messageJson.getJSONObject("receptor"));
				conversationItem.setCurrentUser(true);
				
				conversationItem.setMyAvatar(new User(messageJson.getJSONObject("author")).getAvatarUrl());
				conversationItem.setOutsideMyAvatar(messageJson.getJSONObject("author").getBoolean("outside_avatar"));
			}
			else{
				author = new User(messageJson.getJSONObject("author"));
				conversationItem.setCurrentUser(false);
				
				conversationItem.setMyAvatar(new User(messageJson.getJSONObject("receptor")).getAvatarUrl());
				conversationItem.setOutsideMyAvatar(messageJson.getJSONObject("receptor").getBoolean("outside_avatar"));
			}
			conversationItem.setReceptorName(author.getFullName());
			conversationItem.setReceptorId(author.getId());
			// With a null avatar URL, the receptor avatar, outside flag and width keep whatever
			// ConversationPreview starts with.
			if(author.getAvatarUrl()!=null){
				conversationItem.setReceptorAvatar(author.getAvatarUrl());
				conversationItem.setOutsideAvatar(author.isOutsideAvatar());
				conversationItem.setImageWidth(author.getImageWidth());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects a JSON array whose elements each wrap a "message" object. An empty array on the
	 * first load shows the empty-state text, while on a later page it calls stopLoading to end
	 * paging. Unparseable text is only printed and adds no rows.
	 */
	public void onFinishGetConversations(String result){
		try {
			JSONArray messagesJson = new JSONArray(result);

			int lenght=messagesJson.length();

			if(lenght != 0){

				for (int i = 0; i < lenght; i++){				
					JSONObject messageJson = messagesJson.getJSONObject(i).getJSONObject("message");
					ConversationPreview conversationItem=new ConversationPreview();
					parseConversationItem(messageJson, conversationItem);
					conversationPreviewAdapter.addConversationItem(conversationItem);
				}
				// A single notify after the whole batch redraws the list once.
				conversationPreviewAdapter.notifyDataSetChanged();
			}
			else
				if(conversationPreviewsList.getState() == ListViewInfiniteScroll.INITIAL_LOAD){
					noContent.setText("No tiene mensajes");
					noContent.setVisibility(View.VISIBLE);
				}
				else
					conversationPreviewsList.stopLoading();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Handles "NEW_MESSAGE" broadcasts. The conversation is looked up by subject_id. If it is
	 * already listed, its preview becomes an unread incoming message and moves to the top. The
	 * toast is shown whether or not a matching row was found.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		    Bundle b = intent.getExtras();
		    String content=b.getString("content");
		    
		    int author_id=b.getInt("author_id");
		    int receptor_id=b.getInt("receptor_id");
		    int subject_id=b.getInt("subject_id");
		    
		    String timeAgo= b.getString("timeago");
		    
		    int index = conversationPreviewAdapter.getIndexOfConversation(subject_id);
		    
		    if (index != -1){
		    	ConversationPreview conversationItem= (ConversationPreview) conversationPreviewAdapter.getItem(index);
		    	// The newest message is marked as coming from the other party.
		    	conversationItem.setCurrentUser(false);
		    	conversationItem.setMessage(content);
		    	conversationItem.setViewed(false);
		    	conversationItem.setTimestamp(timeAgo);
		    	
		    	// Removing and then inserting at 0 moves the row to the top. For example, a row at
		    	// index 3 becomes first and rows 0 to 2 shift down by one.
		    	conversationPreviewAdapter.getList().remove(index);
		    	conversationPreviewAdapter.addConversationItem(0, conversationItem);
		    	conversationPreviewAdapter.notifyDataSetChanged();
		    } 
		    String notification = "Mensaje nuevo";
		    Toast toast = Toast.makeText(mContext, notification, Toast.LENGTH_SHORT);
		    toast.show();
		}
	};
	
	private AdapterView.OnItemClickListener clickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			
			Intent targetIntent = new Intent(mContext, ConversationActivity.class);
			
			ConversationPreview conversationItem=(ConversationPreview)conversationPreviewAdapter.getItem(position);
			// The unread count is reset on the model and the badge is hidden directly on the
			// tapped row view, without notifying the adapter.
			conversationItem.setMessagesNotViewed(0);
			
			view.findViewById(R.id.messagesCount).setVisibility(View.GONE);
			
			targetIntent.putExtra("publication_id", conversationItem.getSubjectId());
			targetIntent.putExtra("receptor_id", conversationItem.getReceptorId());
			targetIntent.putExtra("receptor_name", conversationItem.getReceptorName());
			targetIntent.putExtra("publication_name", conversationItem.getSubjectTitle());
			
			String avatarUrl=conversationItem.getReceptorAvatar();
			// Relative avatar paths get the site host prefixed. Outside avatars are already full
			// URLs and are passed unchanged, and a null stays null.
			if(avatarUrl != null && !conversationItem.isOutsideAvatar()){
				avatarUrl="http://www.market.example" + avatarUrl;
			}
			
			targetIntent.putExtra("avatar_url", avatarUrl);
			targetIntent.putExtra("avatar_width", conversationItem.getImageWidth());
			
			
			String myAvatar=conversationItem.getMyAvatar();
			if(myAvatar != null && !conversationItem.isOutsideMyAvatar()){
				myAvatar="http://www.market.example" + myAvatar;
			}
			
			targetIntent.putExtra("my_avatar_url", myAvatar);
						
			mContext.startActivity(targetIntent);
			// Called after startActivity so the given slide animations replace the default
			// transition.
			overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
		}         
	};	
}
