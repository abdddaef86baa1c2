package com.dev.shoppr;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Feed of the publications the stored user likes.
 */
public class FavoritesActivity extends ActionBarActivity {

	private PublicationsLayout publicationsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		setTitle("Favoritos");

		publicationsLayout = (PublicationsLayout) findViewById(R.id.publicationsLayout);
		publicationsLayout.setUrl("/like_publications");
		publicationsLayout.initialize();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
