/*
 * Backs a ListView of users. Each row is inflated from user_view once, with a holder kept in the
 * view's tag, and is then rebound per position with the user's name, follow button and circular
 * avatar. Callers append users through addUser and must call notifyDataSetChanged themselves,
 * because neither overload does. The constructor also opens a 10 MB thumbnail disk cache.
 */
package com.dev.shoppr;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserViewAdapter extends BaseAdapter {

	Context mContext;
	List<User> listUsers;
	SimpleDiskCache diskCache;

	public UserViewAdapter(Context context) {
		mContext = context;
		listUsers = new ArrayList<User>();

		File cacheDir;
		// Uses the external cache when storage is mounted or built in and has a cache dir,
		// otherwise the internal cache dir.
		final String cachePath = (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) && mContext.getExternalCacheDir() != null ? mContext
				.getExternalCacheDir().getPath() : mContext
				.getCacheDir().getPath();
		cacheDir = new File(cachePath + File.separator + "thumbnails");

		// A failed open is only printed, which leaves diskCache null.
		try {
			// The size limit is 1024 * 1024 * 10 = 10,485,760 bytes, and the version argument is
			// 1.
			diskCache = SimpleDiskCache.open(cacheDir, 1, 1024 * 1024 * 10);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return listUsers.size();
	}

	@Override
	public Object getItem(int i) {
		return listUsers.get(i);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int i, View v, ViewGroup parent) {
		
		ViewHolder holder;
		
		// A null v means there is no recycled row to reuse: inflate a new one and store its holder
		// in the tag. Otherwise the stored holder is reused, so findViewById runs only once per
		// row view.
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_view, null);
			holder = new ViewHolder();
			holder.userThumbnail = (ImageView)v.findViewById(R.id.userThumbnail);
			holder.userFullname = (TextView)v.findViewById(R.id.userFullname);
			holder.followButton = (FollowViewButton)v.findViewById(R.id.followButton);
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		
		User user = listUsers.get(i);	
		
		holder.userFullname.setText(user.getFullName());
		
		// Hides the follow button on the signed-in user's own row. Both branches set the
		// visibility because a recycled row keeps its last state.
		if (user.getId() == Util.getCurrentUserId(mContext)) {
			holder.followButton.setVisibility(View.GONE);
		} else {
			holder.followButton.setVisibility(View.VISIBLE);
		}
		// The follow state and user are reset on every bind, so a recycled button never acts on
		// the previous row's user.
		holder.followButton.setButtonFollow(user.isFollowing());
		holder.followButton.setUser(user);
		
		// With no avatar URL a recycled row drops the previous user's picture and its pending load.
		if (user.getAvatarUrl() != null) {

			String urlAvatar = user.getAvatarUrl();
			
			if(!user.isOutsideAvatar())
				urlAvatar = "http://www.storefront.example" + urlAvatar;

			Picasso.with(mContext).load(urlAvatar)
					.resize(Util.dpToPx(50), Util.dpToPx(50))
					.transform(new CircleTransform()).into(holder.userThumbnail);
		} else {
			Picasso.with(mContext).cancelRequest(holder.userThumbnail);
			holder.userThumbnail.setImageDrawable(null);
		}
		
		return v;
	}

	/**
	 * Neither overload refreshes the list; UsersListActivity calls notifyDataSetChanged after
	 * adding each batch.
	 */
	public void addUser(User user) {
		listUsers.add(user);
	}

	/**
	 * Inserts at pos and shifts later users down. pos must be between 0 and size, or List.add
	 * throws IndexOutOfBoundsException.
	 */
	public void addUser(int pos, User user) {
		listUsers.add(pos, user);
	}
	
	private static class ViewHolder {
		ImageView userThumbnail;
		TextView userFullname;
		FollowViewButton followButton;
	}

}
