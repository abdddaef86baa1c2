/*
 * Lists either the followers of one user or the users they follow, as chosen by intent extras. It
 * uses an infinite-scroll list that fetches pages from a relative URL and passes each response to
 * cb. cb hides the spinner and parses the JSON into User objects for the adapter. If an error
 * happens during the first load, the spinner is swapped for a reload panel that retries through
 * the list's own internal callback. Tapping a row opens that user's profile with a slide
 * transition.
 */
package com.dev.shoppr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersListActivity extends ActionBarActivity {

	private String nombre;
	private int type; //si es 1 es seguidores, si no es seguidos.
	private int user_id;
	private String url;
	ListViewInfiniteScroll usersList;
	UserViewAdapter userAdapter;
	private ProgressBar loading;
	private ReloadActionLayout reloadLayout;
	private TextView noContent;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_list);
		mContext = this;

		// Requires the name, type and user_id extras. Without any extras getExtras returns null
		// and onCreate throws; a missing int extra reads as 0.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		nombre = extras.getString("name");
		type = extras.getInt("type");
		user_id = extras.getInt("user_id");
		setTitle(nombre);

		usersList = (ListViewInfiniteScroll)findViewById(R.id.usersList);
		loading = (ProgressBar)findViewById(R.id.loading);
		usersList.setOnItemClickListener(listener);
		userAdapter = new UserViewAdapter(mContext);
		usersList.setAdapter(userAdapter);
		
		// type 1 picks the followers path, and any other value, including a missing extra, picks
		// the followed path. For example, user_id 42 with type 1 gives /users/42/followers.
		if (type == 1) { //Seguidores
			url = "/users/"+user_id+"/followers";
		} else { //Seguidos
			url = "/users/"+user_id+"/followeds";
		}
		
		usersList.setUrl(url);
		usersList.setCallback(cb);
		usersList.setNoMoreText("No hay mas usuarios");
		usersList.initializate();
		
		reloadLayout = (ReloadActionLayout)findViewById(R.id.reloadLayout);
		// The reload panel reuses the list's URL and internal callback, so a retry goes through
		// the same path as normal paging.
		reloadLayout.setUrl(usersList.getUrl());
		reloadLayout.setCallback(usersList.getInternalCallback());
		reloadLayout.setOnClickReload(new ReloadActionLayout.OnClickReload() {
		
			@Override
			public void onClickCallback() {
				// On retry the panel is swapped back for the spinner until cb reports the result
				// or an error.
				reloadLayout.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
			}
		});
		
		noContent = (TextView)findViewById(R.id.noContent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.users_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean response = false;
		int id = item.getItemId();
		// The action bar home button simply finishes this screen; other items go to the
		// superclass.
		if (id == android.R.id.home) {
			finish();
			response = true;
		}
		else
			response = super.onOptionsItemSelected(item);
		
		return response;
	}
	
	private com.dev.shoppr.Callback cb = new Callback() {
		
		@Override
		public void onResult(String result) {
			loading.setVisibility(View.GONE);
			onFinishGetUsers(result);
		}
		
		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		public void onError(int errorCode) {
			// Errors on later pages leave the list as it is; only a failed initial load shows the
			// reload panel.
			if (usersList.getState() == ListViewInfiniteScroll.INITIAL_LOAD) {
				loading.setVisibility(View.GONE);
				reloadLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			User user = (User) userAdapter.getItem(position);
			Intent intent = new Intent(mContext, ProfileActivity.class);
			intent.putExtra("user", user);
			startActivity(intent);
			overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
		}
	};
	
	/**
	 * Expects an array of wrappers, each holding a "user" object, for example [{"user":{...}}]. A
	 * null result is ignored. Parsed users are appended in order, and the adapter is notified once
	 * per batch.
	 */
	protected void onFinishGetUsers(String result) {
		if (result != null) {
			JSONArray usersJson;
			try {
				usersJson = new JSONArray(result);
				
				int lenght = usersJson.length();
				
				for (int i = 0; i < lenght; i++) {
					JSONObject tempUser = usersJson.getJSONObject(i).getJSONObject("user");
					User user = new User(tempUser);
					userAdapter.addUser(user);
				}
				
				// With zero entries, the initial load shows an empty message chosen by comparing
				// nombre to "Seguidores" rather than by type. On a later page, stopLoading ends
				// paging.
				if (lenght > 0) {
					userAdapter.notifyDataSetChanged();
				}
				else {
					if (usersList.getState() == ListViewInfiniteScroll.INITIAL_LOAD) {
						if (nombre.equals("Seguidores")) {
							noContent.setText("No tiene seguidores");
							noContent.setVisibility(View.VISIBLE);
						}
						else {
							noContent.setText("No sigue a ningun usuario");
							noContent.setVisibility(View.VISIBLE);
						}
					} else
						usersList.stopLoading();
				}
			} catch (JSONException e) {
				// Parse errors are routed to cb.onError, so a bad first page shows the reload
				// panel. Users parsed before the failing entry stay in the adapter without a
				// notify.
				e.printStackTrace();
				cb.onError(0);
			}
		}
	}
}
