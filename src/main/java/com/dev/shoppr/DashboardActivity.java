package com.dev.shoppr;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Main screen: the publications feed with its filters and the add button, and a drawer menu.
 */
public class DashboardActivity extends MenuActivity {

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private PublicationsLayout publicationsLayout;
	private TabSelectorLayout tabSelector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		mContext = this;

		tabSelector = (TabSelectorLayout) findViewById(R.id.tabSelector);
		publicationsLayout = (PublicationsLayout) findViewById(R.id.publicationsLayout);

		publicationsLayout.setUrl("/publications");
		publicationsLayout.initialize(tabSelector.getGpsLocation().getLatitude(), tabSelector.getGpsLocation().getLongitude());

		tabSelector.setPublicationsLayout(publicationsLayout);

		// The drawer entries, in the order clickOnMenuItem expects them.
		MenuItemAdapter menuAdapter = new MenuItemAdapter(this);
		menuAdapter.addItem(new MenuItem(android.R.drawable.ic_menu_myplaces, "Mi perfil", false));
		menuAdapter.addItem(new MenuItem(android.R.drawable.ic_menu_gallery, "Mis publicaciones", false));
		menuAdapter.addItem(new MenuItem(android.R.drawable.btn_star_big_off, "Favoritos", false));
		menuAdapter.addItem(new MenuItem(android.R.drawable.ic_dialog_email, "Mensajes", false));
		menuAdapter.addItem(new MenuItem(android.R.drawable.ic_popup_reminder, "Notificaciones", false));
		menuAdapter.addItem(new MenuItem(android.R.drawable.ic_menu_preferences, "Configuraci\u00f3n", false));
		menuAdapter.addItem(new MenuItem(android.R.drawable.ic_lock_power_off, "Cerrar sesi\u00f3n", false));

		drawerList = (ListView) findViewById(R.id.drawerList);
		drawerList.setAdapter(menuAdapter);
		drawerList.setOnItemClickListener(clickOnMenuItem);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, android.R.drawable.ic_menu_sort_by_size, 0, 0);
		drawerLayout.setDrawerListener(mDrawerToggle);

		// The home button opens the drawer: MenuActivity hands it to mDrawerToggle.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The support-v4 toggle can't reach the AppCompat bar's indicator, so the drawer icon is set here.
		getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Posting an offer or a search starts this screen again; the one already running gets the
	 * intent here and puts the publications newer than the ones shown on top.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		publicationsLayout.loadNewPublications();
	}

	private AdapterView.OnItemClickListener clickOnMenuItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			drawerLayout.closeDrawer(drawerList);

			int userId = Util.getCurrentUserId(mContext);
			Intent intent;

			switch (position) {
			case 0:
				intent = new Intent(mContext, ProfileActivity.class);
				intent.putExtra("user_id", userId);
				break;
			case 1:
				intent = new Intent(mContext, PublicationsActivity.class);
				intent.putExtra("url", "/users/" + userId + "/publications");
				intent.putExtra("title", "Mis publicaciones");
				break;
			case 2:
				intent = new Intent(mContext, FavoritesActivity.class);
				break;
			case 3:
				intent = new Intent(mContext, MessagesListActivity.class);
				break;
			case 4:
				intent = new Intent(mContext, NotificationsListActivity.class);
				break;
			case 5:
				intent = new Intent(mContext, SettingsActivity.class);
				break;
			default:
				new SessionManager(mContext).logoutUser();
				finish();
				return;
			}

			startActivity(intent);
			overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
		}
	};
}
