/*
 * Renders chat messages as bubbles. The current user's messages sit on the left with a send-status
 * indicator and black text; others sit on the right with white text. Each bubble shows a circular
 * avatar and, when a publication is attached, a thumbnail loaded by Picasso with a tap-to-retry
 * state. Messages live in an in-memory list that callers fill through addMessage or change
 * directly through getListMessages. Because rows are recycled, getView sets both states of each
 * toggle it touches on every bind.
 */
package com.dev.shoppr;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageViewAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Holds messages in display order; index 0 is the top row.
	 */
	List<Message> messagesList = new ArrayList<Message>();
	private SimpleDiskCache diskCache;
	private MCache mCache;

	/**
	 * Leaves the context and both caches unset; getView passes mContext to Picasso.
	 */
	public MessageViewAdapter() {
	}

	public MessageViewAdapter(Context context) {
		mContext = context;
		mCache = Util.getMemoryCache();
		File cacheDir;
		// Uses the external cache dir when storage is mounted or not removable and the dir exists;
		// otherwise it uses the internal cache. For example, an unmounted removable card selects
		// the internal dir.
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) && mContext.getExternalCacheDir() != null) {
			cacheDir = mContext.getExternalCacheDir();
		} else {
			cacheDir = mContext.getCacheDir();
		}
		File file = new File(cacheDir.getPath() + File.separator + "thumbnails");
		try {
			// App version 1 with a size cap of 10 * 1024 * 1024 = 10,485,760 bytes; if opening
			// fails, diskCache stays null.
			diskCache = SimpleDiskCache.open(file, 1, 10 * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return messagesList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return messagesList.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	static class ViewHolder {
		public LinearLayout messageLayout;
		public LinearLayout messageContent;
		public LinearLayout messageBubbleContainer;
		public TextView message;
		public TextView timestamp;
		public ProgressBar progressSpinner;
		public RelativeLayout messageStatus;
		public ImageView attachedFileImage;
		public ImageView userAvatar;
		public ImageView userAvatarRight;
		public RelativeLayout reloadImage;
		public ImageView iconCheck;
		public RelativeLayout attachedFile;
		public ProgressBar loadingImage;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// New rows are inflated and cached in a ViewHolder tag; recycled rows reuse it.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_view, null);

			// Estructura
			viewHolder = new ViewHolder();
			viewHolder.messageLayout = (LinearLayout) convertView.findViewById(R.id.messageLayout);

			// Contenido
			viewHolder.message = (TextView) convertView.findViewById(R.id.message);

			// Fecha mensaje
			viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);

			// Estado mensaje
			viewHolder.messageStatus = (RelativeLayout) convertView.findViewById(R.id.messageStatus);
			viewHolder.progressSpinner = (ProgressBar) convertView.findViewById(R.id.progressBar);
			viewHolder.iconCheck = (ImageView) convertView.findViewById(R.id.iconCheck);

			viewHolder.messageContent = (LinearLayout) convertView.findViewById(R.id.messageContent);

			// Imagen
			viewHolder.attachedFile = (RelativeLayout) convertView.findViewById(R.id.attachedFile);
			viewHolder.attachedFileImage = (ImageView) convertView.findViewById(R.id.attachedFileImage);
			viewHolder.loadingImage = (ProgressBar) convertView.findViewById(R.id.loadingImage);
			viewHolder.reloadImage = (RelativeLayout) convertView.findViewById(R.id.reloadImage);
			viewHolder.userAvatar = (ImageView) convertView.findViewById(R.id.userAvatar);
			viewHolder.userAvatarRight = (ImageView) convertView.findViewById(R.id.userAvatarRight);
			viewHolder.messageBubbleContainer = (LinearLayout) convertView.findViewById(R.id.messageBubbleContainer);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Message message = messagesList.get(index);

		// Image path
		if (message.getAuthor().getAvatarUrl() != null) {
			String avatarPath = message.getAuthor().getAvatarUrl();
			// A relative avatar path is prefixed with the site's base address; an outside avatar
			// URL is used as is.
			if (!message.getAuthor().isOutsideAvatar()) {
				avatarPath =  "http://www.market.example" + avatarPath;
			}

			// Both avatar views get the same 30dp circular image, and the alignment branch below
			// hides one of them.
			Picasso.with(mContext).load(avatarPath).resize(Util.dpToPx(30), Util.dpToPx(30))
					.transform(new CircleTransform()).into(viewHolder.userAvatar);
			Picasso.with(mContext).load(avatarPath).resize(Util.dpToPx(30), Util.dpToPx(30))
					.transform(new CircleTransform()).into(viewHolder.userAvatarRight);
		} else {
			// Pending loads are cancelled first, so a recycled row cannot later receive the
			// previous message's avatar; then both images are cleared.
			Picasso.with(mContext).cancelRequest(viewHolder.userAvatar);
			Picasso.with(mContext).cancelRequest(viewHolder.userAvatarRight);
			viewHolder.userAvatar.setImageDrawable(null);
			viewHolder.userAvatarRight.setImageDrawable(null);
		}

		viewHolder.message.setText(message.getContent());
		if (message.isCurrentUser()) {
			viewHolder.messageContent.setBackgroundResource(R.drawable.left_bubble);
			viewHolder.userAvatarRight.setVisibility(View.GONE);
			viewHolder.userAvatar.setVisibility(View.VISIBLE);
			viewHolder.messageLayout.setGravity(Gravity.LEFT);
			// setPadding takes raw pixels, so these insets are not scaled by screen density,
			// unlike the dpToPx image sizes.
			viewHolder.messageLayout.setPadding(20, 12, 40, 12);
			viewHolder.messageStatus.setVisibility(View.VISIBLE);
			viewHolder.messageContent.setPadding(16, 5, 8, 5);
			viewHolder.messageBubbleContainer.setGravity(Gravity.LEFT);
			viewHolder.message.setTextColor(Color.parseColor("#000000"));
		} else {

			viewHolder.messageContent.setBackgroundResource(R.drawable.right_bubble);
			viewHolder.userAvatar.setVisibility(View.GONE);
			viewHolder.userAvatarRight.setVisibility(View.VISIBLE);
			viewHolder.messageLayout.setGravity(Gravity.RIGHT);
			viewHolder.messageLayout.setPadding(40, 12, 20, 12);
			viewHolder.messageStatus.setVisibility(View.GONE);
			viewHolder.messageContent.setPadding(8, 5, 16, 5);
			viewHolder.messageBubbleContainer.setGravity(Gravity.RIGHT);
			viewHolder.message.setTextColor(Color.parseColor("#FFFFFF"));
		}
		// A new message shows a spinner, and any other message shows a check. INVISIBLE keeps the
		// slot's space, so the bubble does not shift when the icon changes.
		if (message.isNewMessage()) {
			viewHolder.iconCheck.setVisibility(View.INVISIBLE);
			viewHolder.progressSpinner.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progressSpinner.setVisibility(View.INVISIBLE);
			viewHolder.iconCheck.setVisibility(View.VISIBLE);
		}

		// Valida si tiene publicacion adjunta o no
		if (message.getAttachedPublication() == null) {
			viewHolder.attachedFile.setVisibility(View.GONE);
		} else {
			viewHolder.attachedFile.setVisibility(View.VISIBLE);
			if (message.getAttachedPublication().hasImages()) {
				viewHolder.reloadImage.setVisibility(View.GONE);
				viewHolder.loadingImage.setVisibility(View.VISIBLE);
				// Only the first image of the publication is shown.
				Image first = message.getAttachedPublication().getImages().get(0);

				final String url = "http://www.market.example" + first.getImageUrl();
				final ViewHolder holder = viewHolder;
			
				Callback callbackImage = new Callback() {
					// Keeps a reference to this callback so a retry reports back to it, and a
					// repeated failure brings the reload button back.
					Callback thisCallback = this;
					@Override
					public void onSuccess() {
						holder.loadingImage.setVisibility(View.GONE);
					}

					@Override
					public void onError() {
						holder.loadingImage.setVisibility(View.GONE);
						holder.reloadImage.setVisibility(View.VISIBLE);
						holder.reloadImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								holder.reloadImage.setVisibility(View.GONE);
								holder.loadingImage.setVisibility(View.VISIBLE);
								// Volver a intentar
								Picasso.with(mContext).load(url).resize(Util.dpToPx(180), Util.dpToPx(150))
										.centerCrop().into(holder.attachedFileImage, thisCallback);
							}
						});
					}
				};

				// The image is loaded at 180x150dp and centre-cropped; the callback hides the
				// spinner on success or shows the reload control on error.
				Picasso.with(mContext).load(url).resize(Util.dpToPx(180), Util.dpToPx(150)).centerCrop()
						.into(viewHolder.attachedFileImage, callbackImage);
			}
		}
		viewHolder.timestamp.setText(message.getTimestamp());

		// Fresh WRAP_CONTENT params on each bind size the bubble to the current text, not to the
		// recycled row's earlier size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		viewHolder.messageContent.setLayoutParams(lp);
		return convertView;
	}

	public void addMessage(Message msg) {
		messagesList.add(msg);
	}
	
	/**
	 * Inserts at position and shifts later messages down; a position beyond the list size throws
	 * IndexOutOfBoundsException.
	 */
	public void addMessage(int position, Message msg) {
		messagesList.add(position, msg);
	}

	/**
	 * Returns the live backing list, not a copy, so edits through it change what the adapter shows
	 * after the list is notified.
	 */
	public List<Message> getListMessages() {
		return messagesList;
	}
}
