/*
 * A custom view that toggles whether the current user follows another user. A click posts the
 * followed user's id to the follow endpoint, adding _method=delete when the user is already
 * followed. The reply comes back through cb_follow to onFinishFollowAction, which flips the user's
 * following flag, restyles the button, notifies an optional external callback and shows a toast.
 * setUser must be called before any click, since the click handler reads the user.
 */
package com.dev.shoppr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowViewButton extends RelativeLayout {
	
	User user;
	Context mContext;
	Callback externCallback;
	ImageView followIcon;
	TextView followText;
	String url = "http://www.marketplace.example/follow";
	
	/**
	 * Only onResult is acted on; onPreExecute and onError do nothing, so a failed request leaves
	 * the button as it was.
	 */
	Callback cb_follow = new Callback() {
		
		@Override
		public void onPreExecute() {
			// do nothing
		}
		@Override
		public void onResult(String result) {
			// the logic continues to onFinishFollowAction
			onFinishFollowAction(result);
		}
		@Override
		public void onError(int error) {
			// do nothing
		}
	};
	
	
	OnClickListener onClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("usuario_usuario[followed_id]",Integer.toString(user.getId())));
            
            // Follow and unfollow share the same URL; the _method field tells the server to treat
            // this POST as a delete.
            if ( user.isFollowing() )
            	data.add(new BasicNameValuePair("_method","delete"));
             
            PostToServer followAction = new PostToServer(mContext, url, data, cb_follow);
	        followAction.execute();
		}
		
	};

	/**
	 * The constructor does not call setButtonFollow, so the button shows the inflated layout's
	 * look until the caller sets it.
	 */
	public FollowViewButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
        LayoutInflater.from(context).inflate(R.layout.follow_button_view, this);
        
        followIcon = (ImageView) findViewById(R.id.followIcon);
        followText = (TextView) findViewById(R.id.followText);
        
        this.setOnClickListener(onClick);
	}
	
	protected void onFinishFollowAction(String result) {
		try {
			boolean success = false;
			
			// A null result or a false success leaves the state and the button untouched and shows
			// no message.
			if( result != null ) {
				JSONObject reply = new JSONObject(result);
				success = reply.getBoolean("success");
				
				if ( success ) {
					// Local state flips only after the server confirms: a user followed before
					// becomes unfollowed, and the button turns to the blue "Seguir" style.
					user.setFollowing( ! user.isFollowing() );
					setButtonFollow( user.isFollowing() );
					
					if ( externCallback != null )
						externCallback.onResult(null);
					
					String message = "";
					if ( user.isFollowing() )
						message = "Ahora sigues a este usuario";
					else
						message = "Ya no sigues a este usuario";

					Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Ocurrio un error", Toast.LENGTH_SHORT).show();
		}
	}

	public void setButtonFollow(boolean is_following) {

		if ( is_following ) {
			this.setBackgroundResource(R.drawable.green_button);
			followText.setText("Siguiendo");
			followIcon.setImageResource(R.drawable.ic_action_accept_white);
		}
		else {
			this.setBackgroundResource(R.drawable.blue_button);
			followText.setText("Seguir");
			followIcon.setImageResource(R.drawable.ic_action_new_white);				
		}
		
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public void setCallback(Callback cb) {
		externCallback = cb;
	}

}
