package com.dev.shoppr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages with one user about one publication. Extras: publication_id, receptor_id,
 * receptor_name, publication_name, avatar_url, avatar_width and, from the messages list,
 * my_avatar_url (both urls complete).
 */
public class ConversationActivity extends ActionBarActivity {

	static final int INITIAL_LOAD = 0;
	static final int LOAD_OLDER = 1;

	boolean isPublicationAttached = false;
	ImageView attachFile;

	private MessageViewAdapter messagesAdapter;
	private ListView messagesList;
	private EditText messageText;
	private ListPublicationsDialog publicationsDialog;
	private Publication attachedPublication;

	private int publicationId, receptorId;
	private User receptor, me;
	private String rememberToken;

	// Pages hold 30 messages, page 1 the newest; a shorter page is the oldest one.
	private int page = 1;
	private boolean loading = true;
	private boolean moreMessages = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		Bundle bundle = getIntent().getExtras();
		publicationId = bundle.getInt("publication_id");
		receptorId = bundle.getInt("receptor_id");

		receptor = new User(receptorId, bundle.getString("receptor_name"), null,
				bundle.getString("avatar_url"), bundle.getInt("avatar_width"), 0);
		receptor.setOutsideAvatar(true);

		me = new User();
		me.setId(Util.getCurrentUserId(this));
		me.setAvatarUrl(bundle.getString("my_avatar_url"));
		me.setOutsideAvatar(true);

		setTitle(receptor.getFullName());
		getSupportActionBar().setSubtitle(bundle.getString("publication_name"));

		rememberToken = getSharedPreferences("shopprPref", Context.MODE_PRIVATE).getString("remember_token", "");

		messagesAdapter = new MessageViewAdapter(this);
		messagesList = (ListView) findViewById(R.id.messagesList);
		messagesList.setAdapter(messagesAdapter);
		messagesList.setOnScrollListener(scrollListener);

		messageText = (EditText) findViewById(R.id.messageText);
		findViewById(R.id.sendButton).setOnClickListener(sendListener);

		attachFile = (ImageView) findViewById(R.id.attachFile);
		attachFile.setOnClickListener(attachListener);

		publicationsDialog = new ListPublicationsDialog(this);
		publicationsDialog.setOnPublicationItemClick(new ListPublicationsDialog.OnPublicationItemClick() {

			@Override
			public void onPublicationItemClick() {
				attachedPublication = publicationsDialog.getPublicationSelected();
				isPublicationAttached = true;
				attachFile.setImageResource(R.drawable.ic_action_accept_white);
			}
		});

		registerReceiver(newMessageReceiver, new IntentFilter("NEW_MESSAGE"));

		getMessages(INITIAL_LOAD);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(newMessageReceiver);
		super.onDestroy();
	}

	private void getMessages(int type) {
		loading = true;
		new GetMessagesTask(this, type).execute(Integer.toString(receptorId),
				Integer.toString(publicationId), rememberToken, Integer.toString(page));
	}

	public MessageViewAdapter getMessagesAdapter() {
		return messagesAdapter;
	}

	/**
	 * Each page comes oldest first: the first page fills the list, an older one goes above it.
	 */
	public void loadMessages(JSONArray messagesJson, int type) {
		int length = messagesJson.length();

		for (int i = 0; i < length; i++) {
			try {
				Message msg = new Message();
				parseMessage(messagesJson.getJSONObject(i).getJSONObject("message"), msg);

				if (type == INITIAL_LOAD)
					messagesAdapter.addMessage(msg);
				else
					messagesAdapter.addMessage(i, msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		moreMessages = length == 30;
		messagesAdapter.notifyDataSetChanged();
		messagesList.setSelection(type == INITIAL_LOAD ? messagesAdapter.getCount() - 1 : length);
		loading = false;
	}

	/**
	 * Fills msg from a message of the server's answer.
	 */
	public void parseMessage(JSONObject messageJson, Message msg) {
		try {
			msg.setId(messageJson.getInt("id"));
			msg.setContent(messageJson.getString("content"));
			msg.setAuthorId(messageJson.getInt("author_id"));
			msg.setReceptorId(messageJson.getInt("receptor_id"));
			msg.setSubjectId(messageJson.getInt("subject_id"));
			msg.setTimestamp(messageJson.getString("time_ago"));
			msg.setAuthor(new User(messageJson.getJSONObject("author")));

			if (!messageJson.isNull("attached_publication"))
				msg.setAttachedPublication(new Publication(messageJson.getJSONObject("attached_publication")));

			msg.setCurrentUser(msg.getAuthorId() == me.getId());
			msg.setNewMessage(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String content = messageText.getText().toString().trim();
			if (content.isEmpty())
				return;

			// Shown at once with its spinner; SubmitMessageTask fills it from the answer.
			Message msg = new Message();
			msg.setAuthorId(me.getId());
			msg.setAuthor(me);
			msg.setReceptorId(receptorId);
			msg.setSubjectId(publicationId);
			msg.setContent(content);
			msg.setCurrentUser(true);
			msg.setNewMessage(true);

			if (isPublicationAttached)
				msg.setAttachedPublication(attachedPublication);

			messageText.setText("");
			new SubmitMessageTask(ConversationActivity.this, msg).execute();
			messagesList.setSelection(messagesAdapter.getCount() - 1);
		}
	};

	private View.OnClickListener attachListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog shows itself once its first page has arrived.
			if (publicationsDialog.isLoaded())
				publicationsDialog.show();
			else
				publicationsDialog.loadPublications();
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// At the top, the next older page
			if (firstVisibleItem == 0 && totalItemCount > 0 && moreMessages && !loading) {
				page++;
				getMessages(LOAD_OLDER);
			}
		}
	};

	/**
	 * GcmIntentService broadcasts each pushed message; only those the receptor sends about this
	 * publication belong here.
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();

			if (b.getInt("subject_id") == publicationId && b.getInt("author_id") == receptorId) {
				Message msg = new Message();
				msg.setContent(b.getString("content"));
				msg.setSubjectId(publicationId);
				msg.setAuthorId(receptorId);
				msg.setReceptorId(b.getInt("receptor_id"));
				msg.setTimestamp(b.getString("timeago"));
				msg.setAuthor(receptor);

				messagesAdapter.addMessage(msg);
				messagesAdapter.notifyDataSetChanged();
				messagesList.setSelection(messagesAdapter.getCount() - 1);
			}
		}
	};
}
