/*
 * A ListView that fetches JSON pages from the storefront host on demand: loadData builds the URL
 * from the path, a 1-based page number, a fixed limit of 30 and any extra query text, then runs
 * GetFromServer with an internal callback. That callback clears the loading flag, marks the list
 * as started and forwards to the external callback, which owns parsing and adding rows. The scroll
 * listener asks for the next page when fewer than four rows lie beyond the visible ones, only
 * after a first result, while no request is running and the item count has grown since the last
 * request. setUrl, setExtraParams and setCallback must be called before initializate.
 */
package com.dev.shoppr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListViewInfiniteScroll extends ListView{
	private String url;
	private String full_url;
	private boolean load_more=true;
	private boolean loading_content;
	private int previusTotalCount = 0;
	private boolean initialited = false;
	private Callback externalCallback;
	private Context mContext;
	int page = 0;
	private String noContent;
	
	public static int INITIAL_LOAD=0;
	public static int LOAD_MORE=1;
	
	/**
	 * Starts as INITIAL_LOAD and switches to LOAD_MORE on the first scroll-triggered request, so
	 * callers can tell the first page apart.
	 */
	private int state = INITIAL_LOAD;
	
	private View noMoreView;
	private RelativeLayout noMoreLayout;
	private TextView noMoreText;
	
	public ListViewInfiniteScroll(Context context, AttributeSet attr){
		super(context, attr);
		mContext = context;

		setOnScrollListener(onScrollListener);
		
		noMoreView = LayoutInflater.from(context).inflate(R.layout.no_more, null);
		noMoreLayout = (RelativeLayout) noMoreView.findViewById(R.id.noMoreContent);
		noMoreText = (TextView) noMoreView.findViewById(R.id.noMoreTextView);
	}
	
	public void initializate(){		
		loadData();
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return full_url;
	}
	
	public void setCallback(Callback callback){
		this.externalCallback = callback;
	}
	
	public Callback getInternalCallback(){
		return cb;
	}
	
	public void setNoMoreText(String text){
		noMoreText.setText(text);
	}
	
	public void noContent(String text){
		noContent = text;
		noMoreText.setText(noContent);
		noMoreLayout.setVisibility(RelativeLayout.VISIBLE);
		
		this.addFooterView(noMoreView);
	}
	
	private void loadData(){
		// page starts at 0, so the first request asks for page 1.
		page++;
		
		// For url "/users/7/publications" and extraParams "&type=1", page 2 gives host +
		// "/users/7/publications?page=2&limit=30&type=1".
		full_url = "http://www.storefront.example" + url + "?page=" + Integer.toString(page) + "&limit=" + Integer.toString(30) + extraParams;
		GetFromServer getPublications = new GetFromServer(mContext, full_url, cb);
		getPublications.execute();
	}
	
	private Callback cb = new Callback() {
		
		@Override
		public void onResult(String result) {
			loading_content = false;
			// Scroll-triggered loads stay blocked until this first result arrives, so only
			// initializate can start paging.
			initialited = true;
			
			externalCallback.onResult(result);
		}
		
		@Override
		public void onPreExecute() {
			externalCallback.onPreExecute();
		}
		
		@Override
		public void onError(int errorCode) {
			// The page is asked again: by the next scroll, or by the caller's reload of a first load.
			loading_content = false;
			page--;
			// With the count cleared, the growth check no longer blocks the same item count from
			// triggering the retry.
			previusTotalCount = 0;
			externalCallback.onError(errorCode);
		}
	};
	
	public void stopLoading(){
		// Turns off scroll-triggered loading and shows the no-more footer at the end of the list.
		load_more = false;
		
		noMoreLayout.setVisibility(RelativeLayout.VISIBLE);
		
		this.addFooterView(noMoreView);
	}
	
	private OnScrollListener onScrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// Load the next page when the end of the list is near
			if(load_more)
				if (totalItemCount > previusTotalCount) {
					// With 30 items, first visible 20 and 8 visible: 30 - (20 + 1 + 8) = 1, under
					// 4, so the next page loads; with first visible 10 it is 11 and nothing
					// happens. Lists whose items all fit on screen never trigger.
					if ((totalItemCount - (firstVisibleItem + 1 + visibleItemCount)) < 4 && visibleItemCount < totalItemCount && initialited) {
						if (!loading_content) {
								state = LOAD_MORE;
								loading_content = true;
								loadData();
								// Recording the count means further scroll events at the same size
								// do nothing until the new page adds rows.
								previusTotalCount = totalItemCount;
						}
					}
				}
		}
	};
	
	public int getState(){
		return state;
	}
	
	private String extraParams = "";
	public void setExtraParams(String params){
		extraParams = params;
	}
}
