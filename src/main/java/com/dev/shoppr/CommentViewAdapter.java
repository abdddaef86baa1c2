/*
 * One comment row: fills the author name, "@"-prefixed username, text and timestamp from a
 * Comment. Tapping the row opens that author's profile with the user_id extra and a slide
 * animation. The avatar ImageView is exposed as a field and is filled by the caller, not by this
 * class.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommentViewAdapter extends LinearLayout {

	Context mContext;
	View container;
	ImageView thumbnail;
	TextView name;
	private TextView username, content, timestamp;
	Comment comment;
	
	private OnClickListener clickOnComment = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent profileIntent = new Intent (mContext, ProfileActivity.class);  
			// The comment field is set only by setData, so a tap before data is bound has no user
			// to open.
			profileIntent.putExtra("user_id", comment.getUserId());
			mContext.startActivity(profileIntent);
			((Activity) mContext).overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
		}
	};
	
	public CommentViewAdapter(Context context) {
		super(context);
		
		this.mContext = context;
		
		// Same layout and lookups as the other constructor, obtained through the system inflater
		// service.
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		container = li.inflate(R.layout.comment_view, this);
		thumbnail = (ImageView) container.findViewById(R.id.authorThumbnail);
		name = (TextView) container.findViewById(R.id.authorName);
		username = (TextView) container.findViewById(R.id.authorUsername);
		content = (TextView) container.findViewById(R.id.commentContent);
		timestamp = (TextView) container.findViewById(R.id.commentTimestamp);
		
		container.setOnClickListener(clickOnComment);

	}

	
	public CommentViewAdapter(Context context, Comment _comment) {
		super(context);
		
		this.mContext = context;
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		container = inflater.inflate(R.layout.comment_view, this);
		thumbnail = (ImageView) container.findViewById(R.id.authorThumbnail);
		name = (TextView) container.findViewById(R.id.authorName);
		username = (TextView) container.findViewById(R.id.authorUsername);
		content = (TextView) container.findViewById(R.id.commentContent);
		timestamp = (TextView) container.findViewById(R.id.commentTimestamp);
		
		container.setOnClickListener(clickOnComment);
		
		setData(_comment);
	}
	
	/**
	 * A null comment is ignored and the previous data and text stay in place.
	 */
	public void setData(Comment comment) {
		if (comment != null) {
			this.comment = comment;
			name.setText(comment.getAuthorName());
			username.setText("@"+comment.getAuthorUsername());
			content.setText(comment.getContent());
			timestamp.setText(comment.getTimestamp());
		}
	}
	
	public Comment getData() {
		return this.comment;
	}
}
