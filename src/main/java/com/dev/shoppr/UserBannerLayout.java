/*
 * Shows one user's avatar and full name in a tappable banner that is inflated from a layout
 * resource when the view is built. Tapping the banner opens the profile screen for whichever user
 * was last passed to setData. An XML attribute decides at construction whether the follow button
 * is looked up and shown, and setData then gives that button the same user.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class UserBannerLayout extends RelativeLayout {

	RelativeLayout banner;
	ImageView userAvatar;
	TextView userFullName;
	FollowViewButton followButton;
	Context mContext;
	User user;
	boolean showButton = false;
	SimpleDiskCache diskCache;

	/**
	 * Reads show_follow_button from the XML attributes and recycles the array before inflating.
	 * Inflating with this as the root lets the findViewById calls below resolve the inflated
	 * children.
	 */
	public UserBannerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		TypedArray typedArray = mContext.obtainStyledAttributes(attrs,
				R.styleable.UserBannerLayout);

		// Defaults to false, leaving followButton null.
		showButton = typedArray.getBoolean(R.styleable.UserBannerLayout_show_follow_button, false);
		typedArray.recycle();

		LayoutInflater.from(context).inflate(R.layout.user_banner, this);

		banner = (RelativeLayout) findViewById(R.id.banner);
		userAvatar = (ImageView) findViewById(R.id.userThumbnail);
		userFullName = (TextView) findViewById(R.id.name);

		banner.setOnClickListener(clickListener);

		if (showButton) {
			followButton = (FollowViewButton) findViewById(R.id.followButton);
			followButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The cast to Activity for the transition means this view must be created with an Activity
	 * context, or a tap throws ClassCastException. Before setData runs, the extra sent is a null
	 * user.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(mContext, ProfileActivity.class);

			i.putExtra("user", user);
			mContext.startActivity(i);
			((Activity) mContext).overridePendingTransition(
					R.anim.right_to_left, R.anim.left_to_right);
		}
	};

	public void setDiskCache(SimpleDiskCache diskCache) {
		this.diskCache = diskCache;
	}

	public void setData(User user) {

		this.user = user;

		// The button is only bound when the attribute was true; otherwise followButton stays null.
		if (showButton) {
			followButton.setUser(user);
			followButton.setButtonFollow(user.isFollowing());
		}

		userFullName.setText(user.getFullName());

		// Relative avatar paths get a fixed site prefix unless isOutsideAvatar marks them as full
		// URLs. Picasso then scales the image to 50dp square and crops it to a circle. With a null
		// URL the previous image stays.
		if (user.getAvatarUrl() != null) {

			String urlAvatar = user.getAvatarUrl();
			
			if(!user.isOutsideAvatar())
				urlAvatar = "http://www.storefront.example" + urlAvatar;

			Picasso.with(mContext).load(urlAvatar)
					.resize(Util.dpToPx(50), Util.dpToPx(50))
					.transform(new CircleTransform()).into(userAvatar);
		}
	}
}
