package com.dev.shoppr;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the conversations list: the other user's avatar and name, the publication, the latest
 * message, its time and how many messages are still unread.
 */
public class ConversationPreviewAdapter extends BaseAdapter {

	private Context mContext;
	private List<ConversationPreview> list = new ArrayList<ConversationPreview>();

	static class ViewHolder {
		ImageView avatar;
		TextView receptorName;
		TextView subjectTitle;
		TextView message;
		TextView timestamp;
		TextView messagesCount;
	}

	public ConversationPreviewAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_preview_view, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.receptorAvatar);
			viewHolder.receptorName = (TextView) convertView.findViewById(R.id.receptorName);
			viewHolder.subjectTitle = (TextView) convertView.findViewById(R.id.subjectTitle);
			viewHolder.message = (TextView) convertView.findViewById(R.id.lastMessage);
			viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			viewHolder.messagesCount = (TextView) convertView.findViewById(R.id.messagesCount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ConversationPreview item = list.get(position);

		String avatarUrl = item.getReceptorAvatar();
		if (avatarUrl != null && !item.isOutsideAvatar())
			avatarUrl = "http://www.market.example" + avatarUrl;

		Picasso.with(mContext).load(avatarUrl).resize(Util.dpToPx(50), Util.dpToPx(50))
				.transform(new CircleTransform()).into(viewHolder.avatar);

		viewHolder.receptorName.setText(item.getReceptorName());
		viewHolder.subjectTitle.setText(item.getSubjectTitle());
		viewHolder.message.setText(item.getMessage());
		// A message from the other user not seen yet stands out.
		viewHolder.message.setTypeface(null, !item.isViewed() && !item.isCurrentUser() ? Typeface.BOLD : Typeface.NORMAL);
		viewHolder.timestamp.setText(item.getTimestamp());

		if (item.getMessagesNotViewed() > 0) {
			viewHolder.messagesCount.setText(Integer.toString(item.getMessagesNotViewed()));
			viewHolder.messagesCount.setVisibility(View.VISIBLE);
		} else {
			viewHolder.messagesCount.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void addConversationItem(ConversationPreview item) {
		list.add(item);
	}

	public void addConversationItem(int position, ConversationPreview item) {
		list.add(position, item);
	}

	/**
	 * Position of the conversation about that publication, or -1.
	 */
	public int getIndexOfConversation(int subjectId) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSubjectId() == subjectId)
				return i;
		}
		return -1;
	}

	public List<ConversationPreview> getList() {
		return list;
	}
}
