/*
 * Custom view that pages through publications fetched as JSON from a server path and shows them in
 * a multi-column list with a header, footers for loading, retry and end of list, and
 * pull-to-refresh. initialize sends the first page request. The scroll listener calls loadMore
 * near the end of the list, pull-to-refresh and loadNewPublications ask for items newer than
 * last_id, and reload restarts from page 1. All requests share the single callback cb, and the
 * type field records which kind of request was started last, so loadPublications and onError
 * decide from it where rows go and which view to show.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.shoppr.internal.PLA_AbsListView;
import com.dev.shoppr.internal.PLA_AbsListView.OnScrollListener;
import com.dev.shoppr.internal.PLA_AdapterView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicationsLayout extends RelativeLayout {

	/**
	 * Becomes true once the first page has delivered items or proved empty. The scroll listener
	 * asks for more pages only after that.
	 */
	public boolean initialited;

	/**
	 * Request kinds stored in type, which decides how a result or an error is handled.
	 */
	static final int INIT_LOAD = 0;
	static final int LOAD_MORE = 1;
	static final int REFRESH = 2;
	static final int REQUEST_NEW_PUBLICATIONS = 3;

	Context mContext;

	private MultiColumnListView publicationsList;
	private ProgressBar spinner;
	private LinearLayout footerView;
	private RelativeLayout noMoreMsgLayout;
	private TextView noMore;
	private LinearLayout loadingMoreView;
	private RelativeLayout loadingMoreContent;
	private SwipeRefreshLayout refreshLayout;
	LinearLayout viewHeader;

	private ReloadActionLayout reloadLayout, loadingMoreReloadLayout,
			refreshingReloadLayout;
	private View loadingMoreReloadLayoutView;

	/**
	 * Becomes false only when a LOAD_MORE returns no items, and reload sets it back to true.
	 */
	boolean load_more = true;
	public int page;
	/**
	 * previusTotalCount is the list size at the last page request, so one size triggers at most
	 * one request. last_id is the id that refresh and new-item requests use as their offset.
	 */
	int previusTotalCount = 0, last_id, type;
	public boolean loading = false;

	/**
	 * Query suffix appended to every request url. initialize(lat, lng) appends the location
	 * parameters to it.
	 */
	private String extra_params = "";

	/**
	 * Records whether externCallback was told the list left its top, so onPreExecute and
	 * onResult(null) alternate rather than repeat.
	 */
	boolean extern_callback_executed = false;
	private Callback externCallback;

	private String url_action;
	private PublicationViewAdapter publicationAdapter;
	private OnScrollCallback onScrollCallback;
	private boolean refreshingEnabled;

	public PublicationsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		TypedArray ta = mContext.obtainStyledAttributes(attrs,
				R.styleable.PublicationsLayout);

		boolean withProfileInformation = ta.getBoolean(
				R.styleable.PublicationsLayout_with_profile_information, false);
		// Read from the swipe_enabled attribute, true by default. It also gates every change to
		// the refreshing header row.
		refreshingEnabled = ta
				.getBoolean(R.styleable.PublicationsLayout_swipe_enabled, true);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.publications_layout, this, true);

		spinner = (ProgressBar) findViewById(R.id.loading);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		publicationsList = (MultiColumnListView) findViewById(R.id.publicationsList);

		refreshLayout.setEnabled(refreshingEnabled);

		// Only the refreshing header has a reload view. With the profile header,
		// refreshingReloadLayout stays null, which is why each use of it checks for null.
		if (withProfileInformation) {
			viewHeader = (LinearLayout) inflater.inflate(
					R.layout.header_profile, null);
		} else {
			viewHeader = (LinearLayout) inflater.inflate(R.layout.refreshing,
					null);
			refreshingReloadLayout = (ReloadActionLayout) viewHeader
					.findViewById(R.id.reloadLayout);
		}

		footerView = (LinearLayout) inflater.inflate(R.layout.no_more, null);
		noMoreMsgLayout = (RelativeLayout) footerView
				.findViewById(R.id.noMoreContent);
		noMore = (TextView) footerView.findViewById(R.id.noMoreTextView);

		loadingMoreView = (LinearLayout) inflater.inflate(
				R.layout.loading_more, null);
		loadingMoreContent = (RelativeLayout) loadingMoreView
				.findViewById(R.id.loadingMoreLayout);

		reloadLayout = (ReloadActionLayout) findViewById(R.id.reloadLayout);
		// Built in code rather than found in the inflated layout. Its view replaces the loading
		// footer when a LOAD_MORE fails.
		loadingMoreReloadLayout = new ReloadActionLayout(mContext);
		loadingMoreReloadLayoutView = loadingMoreReloadLayout.getView();

		// The bottom padding keeps the retry footer and the loading footer at the same height.
		loadingMoreReloadLayoutView.setPadding(0, 0, 0, Util.dpToPx(60));
		loadingMoreContent.setPadding(0, 0, 0, Util.dpToPx(60));

		ta.recycle();
	}

	private String whereParams = "";
	private int previuosFirstItemVisible = 0;

	public void initialize(double lat, double lng) {
		// A zero latitude or longitude is taken as no location, and no parameters are added.
		if (lat != 0 && lng != 0) {
			whereParams = "&latitude=" + Double.toString(lat) + "&longitude="
					+ Double.toString(lng);

			setExtraParams(extra_params + whereParams);
		}

		initialize();
	}

	/**
	 * Wires the list, scroll, click, refresh and retry listeners, then requests page 1 with a
	 * limit of 30. Nothing at all happens while url_action is null.
	 */
	public void initialize() {

		if (url_action != null) {
			spinner.setVisibility(View.VISIBLE);
			initialited = false;
			page = 1;

			publicationAdapter = new PublicationViewAdapter(mContext);

			publicationsList.addHeaderView(viewHeader);
			publicationsList.setAdapter(publicationAdapter);

			type = INIT_LOAD;

			publicationsList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(PLA_AbsListView view,
						int scrollState) {
					// Touch scrolling and flinging both report onScroll, and idle reports
					// onScrollStop.
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						if (onScrollCallback != null) {
							onScrollCallback.onScroll();
						}

						break;
					case OnScrollListener.SCROLL_STATE_FLING:
						if (onScrollCallback != null) {
							onScrollCallback.onScroll();
						}

						break;
					case OnScrollListener.SCROLL_STATE_IDLE:
						if (onScrollCallback != null) {
							onScrollCallback.onScrollStop();
						}

						break;
					}
				}

				@Override
				public void onScroll(PLA_AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

					// The header is position 0, so scrolling past it fires onPreExecute once and
					// coming back to the top fires onResult(null) once.
					if (firstVisibleItem > 0
							&& extern_callback_executed == false
							&& externCallback != null) {

						extern_callback_executed = true;
						externCallback.onPreExecute();
					} else if (firstVisibleItem == 0
							&& extern_callback_executed) {

						extern_callback_executed = false;
						externCallback.onResult(null);
					}

					// Request the next page when few items remain below the visible ones
					if (load_more) {
						// Example: with 30 items, 10 visible and the first visible at 14, 30 - (14
						// + 1 + 10) = 5 < 6, so the next page is requested. The total must also
						// exceed the total at the last request, the list must not fit on one
						// screen, page 1 must have arrived, and no request may be running.
						if ((totalItemCount > previusTotalCount)
								&& ((totalItemCount
										- (firstVisibleItem + 1 + visibleItemCount) < 6) && (visibleItemCount < totalItemCount)
										&& initialited && !loading)) {

							loading = true;
							loadMore();
							// Stored after loadMore so this same total cannot start a second
							// request.
							previusTotalCount = totalItemCount;
						}
					}
				}
			});

			publicationsList
					.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(PLA_AdapterView<?> parent,
								View view, int position, long id) {

							// Position 0 is the header and positions past the adapter count are
							// footers, so both are ignored. Item positions are shifted by one for
							// the header; for example, position 1 maps to adapter item 0.
							if (position == 0
									|| position > publicationAdapter.getCount()) {
								return;
							}

							Intent intent = new Intent(mContext,
									ShowPublicationActivity.class);

							Publication pub = (Publication) publicationAdapter
									.getItem(position - 1);
							intent.putExtra("publication", pub);
							mContext.startActivity(intent);
							((Activity) mContext).overridePendingTransition(
									R.anim.right_to_left, R.anim.left_to_right);
						}
					});

			refreshLayout
					.setOnRefreshListener(new OnRefreshListener() {

						@Override
						public void onRefresh() {
							// Swipe stays off while the refresh runs, and loadPublications turns
							// it back on after a REFRESH result.
							refreshLayout.setEnabled(false);
							type = REFRESH;

							// Asks for items newer than last_id. The header's retry view gets the
							// same url, so a retry repeats this exact request.
							String url = "http://www.listings.example" + url_action
									+ "?id_offset=" + Integer.toString(last_id)
									+ extra_params;

							if (refreshingReloadLayout != null) {
								refreshingReloadLayout.setUrl(url);
							}

							GetFromServer getPublications = new GetFromServer(
									mContext, url, cb);
							getPublications.execute();

							setViewHeader(true, false);
						}
					});

			refreshLayout.setColorScheme(R.color.shoppr_color,
					R.color.purple_color, R.color.shoppr_color,
					R.color.purple_color);

			if (refreshingReloadLayout != null) {
				refreshingReloadLayout.setCallback(cb);
				refreshingReloadLayout
						.setOnClickReload(new ReloadActionLayout.OnClickReload() {

							@Override
							public void onClickCallback() {
								// Shows the refresh spinner and the refreshing row again before
								// ReloadActionLayout resends its stored url.
								refreshLayout.setRefreshing(true);
								setViewHeader(true, false);
							}
						});
			}

			String url = "http://www.listings.example" + url_action + "?page="
					+ Integer.toString(page) + "&limit="
					+ Integer.toString(30)
					+ extra_params;

			// Lets the full-screen retry view repeat this page 1 request after an INIT_LOAD error.
			reloadLayout.setUrl(url);
			reloadLayout.setCallback(cb);
			reloadLayout
					.setOnClickReload(new ReloadActionLayout.OnClickReload() {

						@Override
						public void onClickCallback() {
							reloadLayout.setVisibility(View.GONE);
							spinner.setVisibility(View.VISIBLE);
						}
					});

			GetFromServer getPublications = new GetFromServer(mContext, url, cb);
			getPublications.execute();

			loadingMoreReloadLayout.setCallback(cb);
			loadingMoreReloadLayout
					.setOnClickReload(new ReloadActionLayout.OnClickReload() {

						@Override
						public void onClickCallback() {

							// Puts the loading footer back in place of the retry footer. The retry
							// then reuses the url that loadMore stored.
							publicationsList
									.removeFooterView(loadingMoreReloadLayoutView);
							publicationsList.addFooterView(loadingMoreView);
						}
					});

		}

	}

	/**
	 * Hides the retry view and requests the current page again, with the url built the same way as
	 * in initialize.
	 */
	protected void doReload() {
		reloadLayout.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);

		String url = "http://www.listings.example" + url_action + "?page="
				+ Integer.toString(page) + "&limit="
				+ Integer.toString(30)
				+ extra_params;

		GetFromServer getPublications = new GetFromServer(mContext, url, cb);
		getPublications.execute();

	}

	/**
	 * Shared by every request. onResult parses the response into the list, and onError picks the
	 * recovery view from type. type is read when the response arrives, not when the request was
	 * sent.
	 */
	Callback cb = new Callback() {

		@Override
		public void onResult(String result) {
			loadPublications(result);
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onError(int errorCode) {
			// INIT_LOAD shows the full-screen retry, LOAD_MORE swaps the loading footer for the
			// retry footer, REFRESH shows the header retry when swipe is enabled, and new-item
			// requests only close their dialog.
			if (type == INIT_LOAD) {
				spinner.setVisibility(View.GONE);
				reloadLayout.setVisibility(View.VISIBLE);
			} else if (type == LOAD_MORE) {
				publicationsList.removeFooterView(loadingMoreView);
				publicationsList.addFooterView(loadingMoreReloadLayoutView);
			} else if (type == REFRESH) {
				if (refreshingEnabled) {
					setViewHeader(false, true);
				}
			}else if(type == REQUEST_NEW_PUBLICATIONS){
				progressDialog.dismiss();
			}
		}
	};

	private OnClickListener reloadClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			doReload();
		}
	};

	private ProgressDialog progressDialog;

	public void setExternCallback(Callback cb) {
		externCallback = cb;
	}

	/**
	 * Resets paging to its start, empties the adapter and requests page 1 again. It relies on
	 * initialize having created the adapter and listeners.
	 */
	public void reload() {
		publicationsList.removeFooterView(loadingMoreReloadLayoutView);
		publicationsList.removeFooterView(loadingMoreView);
		publicationsList.removeFooterView(footerView);
		publicationsList.removeFooterView(footerView);
		type = INIT_LOAD;
		initialited = false;
		page = 1;
		previusTotalCount = 0;
		load_more = true;
		publicationAdapter.clear();
		publicationAdapter.notifyDataSetChanged();
		spinner.setVisibility(View.VISIBLE);

		String url = "http://www.listings.example" + url_action + "?page="
				+ Integer.toString(page) + "&limit="
				+ Integer.toString(30)
				+ extra_params;

		reloadLayout.setUrl(url);
		getPublications(url);
	}

	public void getPublications(String url) {
		GetFromServer getPublications = new GetFromServer(mContext, url, cb);
		getPublications.execute();
	}

	public void setUrl(String url) {
		url_action = url;
	}

	public void setExtraParams(String url_params) {
		extra_params = url_params;
	}

	private void loadMore() {
		// page is advanced before the request, so after a failure the retry footer repeats the
		// same page number through its stored url.
		page += 1;

		String url = "http://www.listings.example" + url_action + "?page="
				+ Integer.toString(page) + "&limit="
				+ Integer.toString(30)
				+ extra_params;

		type = LOAD_MORE;

		// Shown while the request runs. loadPublications removes it when a LOAD_MORE result
		// arrives.
		publicationsList.addFooterView(loadingMoreView);

		loadingMoreReloadLayout.setUrl(url);
		GetFromServer getPublications = new GetFromServer(mContext, url, cb);
		getPublications.execute();
	}

	/**
	 * With showError, the header's retry view replaces the refreshing row. Otherwise start shows
	 * or hides the row. The row is touched only when swipe refresh is enabled.
	 */
	public void setViewHeader(Boolean start, Boolean showError) {
		RelativeLayout rl = (RelativeLayout) viewHeader
				.findViewById(R.id.relativeLayoutRefreshing);

		if (showError) {
			if (refreshingReloadLayout != null) {
				refreshingReloadLayout.setVisibility(View.VISIBLE);
				refreshLayout.setRefreshing(false);
			}

			if (refreshingEnabled) {
				rl.setVisibility(View.GONE);
			}
		} else {
			if (refreshingReloadLayout != null) {
				refreshingReloadLayout.setVisibility(View.GONE);
			}

			if (refreshingEnabled) {
				if (start) {
					rl.setVisibility(View.VISIBLE);
				} else {
					rl.setVisibility(View.GONE);
				}
			}
		}
	}

	public boolean isInitialited() {
		return initialited;
	}

	public void loadNewPublications() {

		// last_id 0 means no publication is loaded yet, so there is no offset to ask from and no
		// request or dialog is started.
		if (last_id != 0) {
			type = REQUEST_NEW_PUBLICATIONS;
			String url = "http://www.listings.example" + url_action + "?id_offset="
					+ Integer.toString(last_id) + extra_params;

			if (refreshingReloadLayout != null) {
				refreshingReloadLayout.setUrl(url);
			}

			GetFromServer getPublications = new GetFromServer(mContext, url, cb);
			getPublications.execute();
			// loadPublications dismisses this dialog on a REQUEST_NEW_PUBLICATIONS result, and
			// onError dismisses it on an error.
			progressDialog = Util.showProgressDialog(mContext, "Cargando...");
		}
	}

	/**
	 * Expects a JSON array whose entries each hold a "publication" object. An entry that fails to
	 * parse is skipped. A result that is not an array is passed to onError(0), which then acts
	 * according to type.
	 */
	public void loadPublications(String result) {
		
		if (type == LOAD_MORE) {
			// Removed first so the end-of-list footer added later does not sit after it.
			publicationsList.removeFooterView(loadingMoreView);
		}

		try {
			JSONArray publicationsJson = new JSONArray(result);
			spinner.setVisibility(View.GONE);

			int lenght = publicationsJson.length();

			for (int i = 0; i < lenght; i++) {
				try {
					JSONObject publicationJson = publicationsJson
							.getJSONObject(i).getJSONObject(
									"publication");

					Publication publication = new Publication(publicationJson);

					// Pages are appended in array order, and only the first item of page 1 sets
					// last_id. Refresh and new-item results are each inserted at index 0, so the
					// last array element ends up on top and its id becomes last_id.
					if (type == INIT_LOAD || type == LOAD_MORE) {

						initialited = true;
						publicationAdapter.addPublication(publication);

						if (i == 0 && type == INIT_LOAD) {
							last_id = publication.getId();
						}
					} else {
						publicationAdapter.addPublication(0, publication);
						last_id = publication.getId();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Cleared so the scroll listener may request the next page.
			loading = false;
			if (lenght != 0) {
				publicationAdapter.notifyDataSetChanged();

				// A page shorter than the limit of 30 is taken as the last one, but load_more
				// stays true here, so scrolling can still ask for another page. Refresh and
				// new-item results are not pages.
				if (lenght < 30 && (type == INIT_LOAD || type == LOAD_MORE)) {
					noMore.setText("No hay más publicaciones");
					showNoMoreContent();
				}

			} else {
				// An empty LOAD_MORE stops paging until reload. An empty first page shows the
				// no-items message and still marks the layout initialized.
				if (type == LOAD_MORE) {
					load_more = false;
					noMore.setText("No hay más publicaciones");
					showNoMoreContent();
				} else if (type == INIT_LOAD) {
					noMore.setText("No hay publicaciones");
					showNoMoreContent();
					initialited = true;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			cb.onError(0);
			return;
		}

		// Reached only when parsing succeeded. On a parse error, onError shows the header retry
		// instead of stopping the refresh here.
		if (type == REFRESH) {

			if (refreshingEnabled) {
				setViewHeader(false, false);
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);
			}
		}
		
		if (type == REQUEST_NEW_PUBLICATIONS) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Removes every footer, including footerView itself, before adding footerView, so the end
	 * message appears once and last.
	 */
	private void showNoMoreContent() {
		publicationsList.removeFooterView(loadingMoreReloadLayoutView);
		publicationsList.removeFooterView(loadingMoreView);
		publicationsList.removeFooterView(footerView);
		publicationsList.addFooterView(footerView);

	}

	/**
	 * Returns only the location part of the parameters, which stays empty until initialize
	 * receives a nonzero position.
	 */
	public String getLocationParams() {
		return whereParams;
	}

	public void setOnScrollCallback(OnScrollCallback oScrollCallback) {
		onScrollCallback = oScrollCallback;
	}

	public abstract static class OnScrollCallback {
		public abstract void onScrollUp();

		public abstract void onScrollDown();

		public abstract void onScrollStop();

		public abstract void onScroll();
	}
}
