/*
 * Runs the search screen: submitting a query URL-encodes it into a search_what parameter, which is
 * handed to both the tab selector and the publications list. The list also gets the tab selector's
 * own URL parameters appended. The first submit starts the list at the tab selector's GPS
 * coordinates, and later submits only reload it. The initializated flag is what tells these two
 * cases apart.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchActivity extends Activity {

	
	SearchView searchBox;
	Context mContext;
	View searchEditFrame;
	EditText mQueryTextView;
	
    private TabSelectorLayout tabSelector;
    private PublicationsLayout publicationsLayout;
    String url = "/";
	/**
	 * Becomes true after the first successful submit, so the list is initialized exactly once and
	 * reloaded afterwards.
	 */
	boolean initializated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		searchBox = (SearchView) findViewById(R.id.searchBox);
		mContext = this;
		
	    // Get the search plate inside the SearchView
	    int searchEditId = searchBox.getContext().getResources()
	            .getIdentifier("android:id/search_plate", null, null);
	    searchEditFrame = (View) searchBox.findViewById(searchEditId);
		
	    // Tab selector logic
	    tabSelector = (TabSelectorLayout) findViewById(R.id.tabSelector);
        publicationsLayout = (PublicationsLayout) findViewById(R.id.publicationsLayout);
        // The list starts with the bare path "/", and a search narrows it only through extra
        // parameters.
        publicationsLayout.setUrl(url);
        tabSelector.setPublicationsLayout(publicationsLayout);
        
		searchBox.setOnQueryTextListener(textListener);
	}

	/// TextChange listener for search
	private SearchView.OnQueryTextListener textListener= new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			try {
				// A query of "red shoes" becomes "&search_what=red+shoes", because URLEncoder
				// turns spaces into '+'.
				String extraParams = "&search_what=" + URLEncoder.encode(query, "UTF-8");
				tabSelector.setExtraParams(extraParams);
				// The list gets the query plus the tab selector's current parameters, so results
				// follow both the text and the chosen tab.
				publicationsLayout.setExtraParams(extraParams + tabSelector.getUrlParams());
				if (!initializated) {
					publicationsLayout.initialize(tabSelector
							.getGpsLocation().getLatitude(), tabSelector
							.getGpsLocation().getLongitude());
					initializated = true;
				}else {
					publicationsLayout.reload();
				}
				
				// Hide keyboard
	            InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	            mgr.hideSoftInputFromWindow(searchBox.getWindowToken(),0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Returning false leaves the SearchView free to run its default submit action as well.
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String arg0) {
			return false;
		}
	};
	
}
