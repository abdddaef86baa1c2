/*
 * A comment thread for the resource at url. loadComments fetches the first page. Each entry of the
 * JSON array is unwrapped from its "comment" key and appended as a row. The load-more button then
 * requests ?page=2, ?page=3 and so on. The send button posts comment[content] and puts the
 * returned comment at the top. setUrl must be called before loading or sending. The load_more flag
 * is shared by the fetch callback and the page handler, and decides whether a progress dialog is
 * shown and later dismissed.
 */
package com.dev.shoppr;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsLayout extends LinearLayout {
	EditText newComment;
	Button sendButton, loadMoreComments;

	Context mContext;
	LinearLayout commentsList;
	List<Comment> comments;
	SimpleDiskCache diskCache;
	private ProgressDialog progressUploadingDialog;
	String url;
	
	private int page;
	boolean load_more, isLoadMoreButtonShowed;
	
	/**
	 * The first fetch runs with load_more false, so it shows no dialog; later pages show one
	 * because a full page set the flag.
	 */
	Callback cb = new Callback() {

		@Override
		public void onPreExecute() {
			if (load_more)
				showProgressBar("Cargando mas comentarios...");
		}

		@Override
		public void onResult(String result) {
			onFinishGetComments(result);
		}

		@Override
		public void onError(int errorCode) {
			// Dismiss only when a dialog was shown, which is the same condition as in
			// onPreExecute.
			if (load_more) {
				progressUploadingDialog.dismiss();
				Util.showDialog("Ocurrio un error", "Error", mContext);
			}
		}
	};

	/**
	 * Post requests always show a dialog, so both result and error paths dismiss it.
	 */
	Callback cb_post = new Callback() {
		
		@Override
		public void onResult(String result) {
			onFinishPostComment(result);
		}
		
		@Override
		public void onPreExecute() {
			showProgressBar("Publicando comentario...");
		}
		
		@Override
		public void onError(int errorCode) {
			progressUploadingDialog.dismiss();
			Util.showDialog("Ocurrio un error", "Error", mContext);
		}
	};
	
	private OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The text is sent as typed, with no check for an empty string.
			String text = newComment.getText().toString();
			
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("comment[content]", text));
			
			PostToServer sendComment = new PostToServer(mContext, url, data, cb_post);
			sendComment.execute();

			InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(newComment.getWindowToken(), 0);
		}
	};
	
	private OnClickListener onClickListenerLoadMore = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The first load used the bare url as page 1, so the first tap requests url +
			// "?page=2".
			page++;
			String load_more_url = url+"?page="+page;
			GetFromServer getComments = new GetFromServer(mContext, load_more_url, cb);
			getComments.execute();
		}
	};
	
	public CommentsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.mContext = context;
		
		this.page = 1;
		load_more = false;
		isLoadMoreButtonShowed = false;
		
		LayoutInflater.from(context).inflate(R.layout.comments_layout,
		        this, true);
		
		newComment = (EditText) findViewById(R.id.newComment);
		
		sendButton = (Button) findViewById(R.id.sendComment);
		sendButton.setOnClickListener(onClickListener);
		
		loadMoreComments = (Button) findViewById(R.id.loadMoreComments);
		loadMoreComments.setOnClickListener(onClickListenerLoadMore);
		
		commentsList = (LinearLayout) findViewById(R.id.comments);
		comments = new ArrayList<Comment>();
		
		// Falls back to internal storage when external storage is not mounted and is removable,
		// or has no cache dir.
		final String cachePath = !Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) && Environment.isExternalStorageRemovable()
				|| context.getExternalCacheDir() == null ? context
				.getCacheDir().getPath() : mContext.getExternalCacheDir()
				.getPath();

		// Falls back to internal storage when external storage is unmounted and removable, or has
		// no cache dir.
		final File diskCacheDir = new File(cachePath + File.separator
				+ "thumbnails");
		
		try {
			// Version 1 with a 10 MiB cap (10485760 bytes); if opening fails, diskCache stays
			// null.
			diskCache = SimpleDiskCache.open(diskCacheDir, 1, 1024*1024*10);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends to both the list and the bottom of the view.
	 */
	public void addComment(Comment comment) {
		comments.add(comment);
		createView(false, comment);
	}
	
	/**
	 * The list insert is always at index 0, while the view position follows top; after a page load
	 * the list order therefore runs opposite to the rows on screen.
	 */
	public void addComment(boolean top, Comment comment) {
		comments.add(0, comment);
		createView(top, comment);
	}
	
	private void createView(boolean top, Comment comment) {
		CommentViewAdapter commentView = new CommentViewAdapter(mContext, comment);
		String url;
		// Avatars hosted elsewhere keep their full URL; others are paths joined to the site's
		// host.
		if (comment.isOutsideAvatar()) {
			url = comment.getAvatarUrl();
		} else {
			url = "http://www.marketplace.example" + comment.getAvatarUrl();
		}
		
		
		// Picasso loads asynchronously and crops the avatar to a 40 dp circle.
		Picasso.with(mContext).load(url)
		.transform(new CircleTransform()).resize(Util.dpToPx(40), Util.dpToPx(40)).into(commentView.thumbnail);
		
		if (top) {
			commentsList.addView(commentView, 0);
		} else {
			commentsList.addView(commentView);
		}
	}
	
	/**
	 * Indexes follow on-screen order, which can differ from the comments list.
	 */
	public View getView(int index) {
		return commentsList.getChildAt(index);
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void loadComments() {
		
		GetFromServer getComments = new GetFromServer(mContext, url, cb);
		
		getComments.execute();
	}
	
	/**
	 * Pages are appended below the existing rows via addComment(false, ...).
	 */
	private void onFinishGetComments(String result) {
		
		if (load_more)
			progressUploadingDialog.dismiss();
		
		if (result != null) {
			
			try {
				JSONArray commentsJson = new JSONArray(result);
				
				int lenght = commentsJson.length();
				for (int i = 0; i < lenght; i++) {
					JSONObject commentLevel0 = commentsJson.getJSONObject(i);
					JSONObject commentJson = commentLevel0.getJSONObject("comment");
					Comment comment = new Comment(commentJson);
					addComment(false, comment);
				}
				
				// The button appears after the first non-empty page and is never hidden again.
				if (!isLoadMoreButtonShowed && lenght != 0) {
					isLoadMoreButtonShowed = true;
					loadMoreComments.setVisibility(View.VISIBLE);
				}
				
				// Five or more entries count as a possibly full page. Example: a page of 3 sets
				// load_more false and disables the button.
				if (lenght >= 5) {
					load_more = true;
				} else {
					load_more = false;
					disableLoadMoreButton();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * The button is restyled and made unclickable rather than hidden.
	 */
	private void disableLoadMoreButton() {
		loadMoreComments.setBackgroundColor(Color.parseColor("#ffffff"));
		loadMoreComments.setText("No hay mas comentarios");
		loadMoreComments.setTextColor(Color.parseColor("#000000"));
		loadMoreComments.setClickable(false);
	}
	
	/**
	 * A null result leaves the typed text in the field; a parse error keeps the text and shows an
	 * error dialog.
	 */
	private void onFinishPostComment(String result) { // Result from posting comment
		progressUploadingDialog.dismiss();
		if (result != null) {
			
			try {
				JSONObject commentLevel0 = new JSONObject(result);
				JSONObject commentJson = commentLevel0.getJSONObject("comment");
				Comment comment = new Comment(commentJson);
				addComment(true, comment);
				newComment.setText("");
			} catch (JSONException e) {
				e.printStackTrace();
				Util.showDialog("Ocurrio un error", "Error", mContext);
			}			
		}
	}
	
	/**
	 * Each call creates a new dialog and replaces the field, so later dismiss calls close only the
	 * most recent one.
	 */
	private void showProgressBar(String msg) {
		progressUploadingDialog = new ProgressDialog(mContext);
	    progressUploadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressUploadingDialog.setMessage(msg);
	    progressUploadingDialog.show();
	}
}
