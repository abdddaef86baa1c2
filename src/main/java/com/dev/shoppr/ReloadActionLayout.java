/*
 * Retry view. A tap on its content first runs the owner's OnClickReload hook, then sends a
 * GetFromServer request for the stored url with the stored callback. setUrl, setCallback and
 * setOnClickReload all need to be called before the first tap, because the click handler uses each
 * of them.
 */
package com.dev.shoppr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class ReloadActionLayout extends RelativeLayout {

	RelativeLayout reloadContent;

	View v;

	private Callback cb;
	String url;
	OnClickReload mOnClickReload;
	Context mContext;

	public ReloadActionLayout(Context context) {
		super(context);
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this view as root attaches the layout and returns the root itself, so
		// getView gives back this ReloadActionLayout.
		v = inflater.inflate(R.layout.reload_action_layout, this);
		reloadContent = (RelativeLayout) v.findViewById(R.id.reloadContent);

		reloadContent.setClickable(true);
		reloadContent.setOnClickListener(reloadLayoutClick);
	}

	public ReloadActionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		v = inflater.inflate(R.layout.reload_action_layout, this);
		reloadContent = (RelativeLayout) v.findViewById(R.id.reloadContent);

		reloadContent.setClickable(true);
		reloadContent.setOnClickListener(reloadLayoutClick);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCallback(Callback callback) {
		cb = callback;
	}

	protected void doReload() {
		// Uses the url held at tap time, so the owner can replace it between failures.
		GetFromServer getPublications = new GetFromServer(mContext, url, cb);
		getPublications.execute();
	}

	private OnClickListener reloadLayoutClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The hook runs before the request, so the owner's loading views are already showing
			// when the result or error arrives.
			mOnClickReload.onClickCallback();
			doReload();
		}
	};

	public void setOnClickReload(OnClickReload onClickReload) {
		mOnClickReload = onClickReload;
	}

	public abstract static class OnClickReload {
		public abstract void onClickCallback();
	}

	public View getView() {
		return v;
	}

}
