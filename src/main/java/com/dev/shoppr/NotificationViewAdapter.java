/*
 * Backs the notifications list. It keeps Notification objects in the order they are added and
 * renders each into a notification_view row: a title with the author's name coloured and bold,
 * followed by a phrase chosen by type, then the content, timestamp and a circular avatar loaded
 * through Picasso. The constructor also opens a SimpleDiskCache in a "thumbnails" folder, using
 * external cache storage when it is available and internal cache otherwise. Rows are only added
 * through addNotification, and callers call notifyDataSetChanged afterwards.
 */
package com.dev.shoppr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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

public class NotificationViewAdapter extends BaseAdapter{	
	
	List<Notification> list;
	Context mContext;
	/**
	 * Stays null if opening the cache throws.
	 */
	SimpleDiskCache diskCache;

	public NotificationViewAdapter(Context context){
		mContext=context;
		list=new ArrayList<Notification>();
		final File diskCacheDir;

		final String cachePath;

		// External cache is chosen only when external storage is mounted or non-removable and
		// getExternalCacheDir() returns a directory. Otherwise the internal cache dir is used.
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) && mContext.getExternalCacheDir() != null) {
			cachePath = mContext.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		diskCacheDir= new File(cachePath + File.separator + "thumbnails");

		try {
			// Version 1 with a 10 MiB limit (10 × 1024 × 1024 bytes). An IOException is only
			// printed.
			diskCache = SimpleDiskCache.open(diskCacheDir, 1, 10 * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
	}

	/**
	 * Holds the row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder{
		public ImageView userThumbnail;
		public TextView titleNotification;
		public TextView content;
		public TextView timestamp;
	}
	@Override
	public int getCount() {		
		return list.size();
	}

	@Override
	public Object getItem(int index) {		
		return list.get(index);
	}

	@Override
	public long getItemId(int arg0) {		
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int index, View itemView, ViewGroup parent) {
		View view = itemView;
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is passed in. Otherwise the holder comes
		// from the tag.
		if (view==null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.notification_view, null);
			viewHolder = new ViewHolder();			
			viewHolder.userThumbnail = (ImageView) view.findViewById(R.id.userThumbnail);
			viewHolder.titleNotification = (TextView) view.findViewById(R.id.titleNotification);
			viewHolder.content = (TextView) view.findViewById(R.id.content);
			viewHolder.timestamp = (TextView) view.findViewById(R.id.timestamp);			
			view.setTag(viewHolder);
		}
		else			
			viewHolder=(ViewHolder)view.getTag();
		

		Notification notification= list.get(index);
		
		String typeText="";
		// Type 1 selects the first phrase. Any other value, including 0, selects the second.
		if(notification.getType() == 1)
			typeText=" Tiene algo que tú buscas";
		else
			typeText=" Busca algo que tú tienes";
		String title=notification.getAuthorName() + typeText;
		
		SpannableString ss = new SpannableString(title);

	    ForegroundColorSpan fgs = new ForegroundColorSpan(Color.parseColor("#00b0e3"));
	    StyleSpan sts = new StyleSpan(Typeface.BOLD);
	    
	    // Both spans cover characters from 0 up to the author name's length. For example, with the
	    // name "Ana", the first 3 characters are coloured and bold and the phrase stays plain.
	    ss.setSpan(fgs, 0, notification.getAuthorName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ss.setSpan(sts, 0, notification.getAuthorName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		
		viewHolder.titleNotification.setText(ss);
		viewHolder.content.setText(notification.getContent());
		viewHolder.timestamp.setText(notification.getTimestamp());
		
		// With a null avatar URL no image request is made for the row.
		if(notification.getAvatarUrl()!=null ){
			String userImageUrl;
			if(notification.isOutsideAvatar()){
				userImageUrl=notification.getAvatarUrl();
			}
			else
				userImageUrl= "http://www.market.example"+ notification.getAvatarUrl();

			// The image is resized to a 50dp square, converted through Util.dpToPx, and cropped by
			// CircleTransform.
			Picasso.with(mContext)
				.load(userImageUrl)
				.resize(Util.dpToPx(50), Util.dpToPx(50))
				.transform(new CircleTransform())
				.into(viewHolder.userThumbnail);
		}
		
		
		return view;
	}
		
	public void addNotification(Notification notification){		
		list.add(notification);
	}
	
	/**
	 * Inserts at the given position, shifting later items down.
	 */
	public void addNotification(int index, Notification notification){		
		list.add(index, notification);
	}
}
