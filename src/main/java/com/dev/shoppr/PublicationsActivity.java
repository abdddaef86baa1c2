/*
 * Screen that lists publications. It reads a url and an optional title from the launching intent's
 * extras and uses the title for the action bar when one is given. It then hands the url and the
 * tab selector's GPS coordinates to the PublicationsLayout, which fetches and shows the items, and
 * gives the tab selector that layout so it can drive it later. setUrl must come before initialize,
 * because initialize does nothing while the url is null.
 */
package com.dev.shoppr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class PublicationsActivity extends ActionBarActivity {

	int width;
	MultiColumnListView publicationsList;

	Context mContext;

	SwipeRefreshLayout refreshLayout;
	LinearLayout footerView;
	ProgressBar spinner;
	LinearLayout refreshingMsgLayout;
	Boolean init_adding_to_left = true;

	PublicationViewAdapter publicationAdapter;

	private PublicationsLayout publicationsLayout;

	TabSelectorLayout tabSelector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publications);
		
		
		Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so the next line needs the
        // launcher to put at least one extra.
        Bundle bundle = intent.getExtras();
        String url = bundle.getString("url");
        String title = bundle.getString("title");
        
        if (title != null){
        	setTitle(title);
        }
		
		mContext = this;

		tabSelector = (TabSelectorLayout) findViewById(R.id.tabSelector);
		publicationsLayout = (PublicationsLayout) findViewById(R.id.publicationsLayout);
		
		// Must run before initialize, which sends no request and installs no listeners without a
		// url.
		publicationsLayout.setUrl(url);
		publicationsLayout.initialize(tabSelector.getGpsLocation().getLatitude(), tabSelector.getGpsLocation().getLongitude());
		
		tabSelector.setPublicationsLayout(publicationsLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.publications, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// The action bar's up button behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

}
