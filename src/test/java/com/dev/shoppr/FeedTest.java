/*
 * Robolectric tests of the publications feed. Each test builds its data through the Server helper
 * (users, follows, posts, likes), opens a screen and polls with Server.await until the list shows
 * the expected publication ids in order. The helpers post a publication, reach the
 * PublicationViewAdapter behind the list's HeaderViewListAdapter, and read the shown ids.
 * dashboard() returns only once the first page has arrived and the spinners' first selections have
 * settled.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopprTestRunner.class)
public class FeedTest {

	/** Posts a publication as the user (url-encoded form) and answers its id. */
	static int post(JSONObject user, String name, String type, String... more) throws Exception {
		// The form is a flat list of alternating names and values. The extra pairs in more are
		// appended after the defaults, so they must also come in pairs.
		List<String> form = new ArrayList<>(Arrays.asList("publication[name]", name, "publication[description]", "d",
				"publication[prize]", "10", "publication[publication_type]", type));
		form.addAll(Arrays.asList(more));
		return ((JSONObject) Server.call("POST", "/publications", user, form.toArray(new String[0])))
				.getJSONObject("publication").getInt("id");
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.publicationsList);
	}

	static PublicationViewAdapter adapter(Activity a) {
		HeaderViewListAdapter h = (HeaderViewListAdapter) list(a).getAdapter();
		// The ListView wraps the adapter because of its footers. Before the adapter is set, the
		// helpers see null and report no ids.
		return h == null ? null : (PublicationViewAdapter) h.getWrappedAdapter();
	}

	static List<Integer> ids(Activity a) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; adapter(a) != null && i < adapter(a).getCount(); i++) ids.add(((Publication) adapter(a).getItem(i)).getId());
		return ids;
	}

	static void awaitIds(Activity a, List<Integer> expected) throws Exception {
		Server.await(() -> ids(a).equals(expected));
	}

	/** The dashboard, once its first page and the spinners' first selections are done. */
	static ActivityController<DashboardActivity> dashboard() throws Exception {
		ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup().visible();
		// The first wait covers the first page. Idling the looper then lets the spinners fire
		// their initial selections, which can reload the feed, so the second wait covers that
		// reload.
		Server.await(() -> !ids(c.get()).isEmpty());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the spinners' first selections
		Server.await(() -> !ids(c.get()).isEmpty());
		return c;
	}

	@Test
	public void dashboardPagesAndFilters() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-17.78);
		here.setLongitude(-63.18);
		// A fixed last known GPS fix gives the location filter a point. The posts below use
		// latitude -17.7 as near it and 10 as far from it.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		JSONObject poster = Server.newUser("Poster"), viewer = Server.signIn(Server.newUser("Viewer"));
		Server.call("POST", "/follow", viewer, "usuario_usuario[followed_id]", poster.getString("id"));
		List<Integer> mine = new ArrayList<>(), searches = new ArrayList<>();
		// Builds 32 posts, newest first, in mine. Even i has type 1; odd i has type 2 and also
		// goes into searches, so searches holds 16 ids. The posts with i = 30 and 31 are the far
		// ones.
		for (int i = 0; i < 32; i++) { // the last two far away
			mine.add(0, post(poster, "Patin " + i, "" + (1 + i % 2), "publication[latitude]", i < 30 ? "-17.7" : "10", "publication[longitude]", "-63.1"));
			if (i % 2 == 1) searches.add(0, mine.get(0));
		}
		int other = post(Server.newUser("Other"), "Mesa", "1");

		DashboardActivity dash = dashboard().get();
		// The first page holds 30 cards: the unfollowed user's Mesa, posted last, followed by the
		// 29 newest of mine.
		List<Integer> first = new ArrayList<>(mine.subList(0, 29));
		first.add(0, other);
		awaitIds(dash, first);
		PublicationSummaryView card = (PublicationSummaryView) list(dash).getChildAt(2);
		assertEquals("Patin 31", card.titleView.getText().toString());
		assertEquals("Bs.10", card.prizeView.getText().toString());

		((Spinner) dash.findViewById(R.id.selectNetwork)).setSelection(1, false);
		// With network selection 1, the unfollowed user's post is expected to drop out, leaving
		// the 30 newest of mine.
		awaitIds(dash, mine.subList(0, 30));
		list(dash).setSelection(30);
		awaitIds(dash, mine);
		PublicationsLayout layout = (PublicationsLayout) dash.findViewById(R.id.publicationsLayout);
		Server.await(() -> !layout.load_more);
		assertEquals(3, layout.page);
		assertEquals(1, list(dash).getFooterViewsCount()); // one "no more" footer, and a tap on it opens nothing
		// The last position is the footer, and clicking it must start no activity.
		list(dash).performItemClick(null, list(dash).getCount() - 1, 0);
		assertNull(shadowOf(dash).getNextStartedActivity());

		((Spinner) dash.findViewById(R.id.selectType)).setSelection(2, false);
		// Type selection 2 keeps only the odd-i posts, all 16 of them.
		awaitIds(dash, searches);
		((Spinner) dash.findViewById(R.id.selectWhere)).setSelection(1, false);
		// Where selection 1 then drops searches[0], which is i = 31, the only far post among them.
		awaitIds(dash, searches.subList(1, 16));
		((Spinner) dash.findViewById(R.id.selectType)).setSelection(0, false); // a reload pages again
		// Back on all types, the near filter still applies: mine without i = 31 and i = 30 leaves
		// exactly 30 posts, one full page.
		awaitIds(dash, mine.subList(2, 32));
		// Scrolling to the end asks for another page, and the wait checks that loading settles
		// even though nothing more matches.
		list(dash).setSelection(30);
		Server.await(() -> !layout.load_more);
	}

	@Test
	public void refreshAndNewPublicationsGoOnTopAndMoveLastId() throws Exception {
		JSONObject poster = Server.signIn(Server.newUser("Poster"));
		int old = post(poster, "Silla", "1");
		ActivityController<DashboardActivity> c = dashboard();
		DashboardActivity dash = c.get();
		PublicationsLayout layout = (PublicationsLayout) dash.findViewById(R.id.publicationsLayout);
		// After the first page, last_id equals old, the newest publication when the dashboard
		// opened.
		assertEquals(old, layout.last_id);
		int a = post(poster, "Lampara", "1"), b = ((JSONObject) Server.postWithPictures("/publications", poster, 1, "publication[name]",
				"Sofa", "publication[publication_type]", "2")).getJSONObject("publication").getInt("id");

		int footers = list(dash).getFooterViewsCount(); // new items are no page: no "no more" footer
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) dash.findViewById(R.id.swipe_container);
		Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what a pull down calls
		pull.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
		// The pull-down refresh is done once last_id has moved to b, the newest post.
		Server.await(() -> layout.last_id == b);
		assertEquals(Arrays.asList(b, a, old), ids(dash).subList(0, 3));
		assertEquals(footers, list(dash).getFooterViewsCount());
		String url = "http://www.marketplace.example" + ((Publication) adapter(dash).getItem(0)).getImages().get(0).getImageUrl();
		Server.await(() -> Util.getMemoryCache().getBitmapFromCache(url) != null); // loaded by the card's BitmapWorkerTask
		// The same picture is expected in both caches: in memory for the card, and on disk under
		// its full url.
		assertTrue(Util.openDiskCache(dash).contains(url));
		ImageView image = ((PublicationSummaryView) adapter(dash).getView(0, null, list(dash))).getImageContainer();
		// The card reuses the cached 4-pixel-wide bitmap. Its image view is expected to get the
		// 3:4 height of the column; for example, on a 480-pixel screen the height is 240 * 3 / 4 =
		// 180.
		assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(dash.getResources().getDisplayMetrics().widthPixels / 2 * 3 / 4, image.getLayoutParams().height);
		int w = dash.getResources().getDisplayMetrics().widthPixels / 2; // a picture 4 times the card's width decodes at it
		String path = "/uploads/grande" + a + ".png", big = "http://www.marketplace.example" + path;
		// A 4w by 3w picture goes straight into the disk cache under the url that the new image
		// entry names, so the card's worker finds it there without a download.
		Util.openDiskCache(dash).put(big, new FileInputStream(Server.png(File.createTempFile("grande", ".png"), 4 * w, 3 * w)));
		JSONObject pub = ((JSONObject) Server.call("GET", "/publications/" + a, poster)).getJSONObject("publication");
		pub.getJSONArray("images").put(new JSONObject().put("image", new JSONObject().put("url", path).put("width", 4 * w).put("height", 3 * w)));
		PublicationViewAdapter cards = new PublicationViewAdapter(dash);
		cards.addPublication(new Publication(pub));
		// A fresh adapter's getView misses the memory cache and starts a BitmapWorkerTask for the
		// big picture. The picture must come back decoded at the column width w; for example, when
		// w is 240, a 960×720 picture is decoded 240 wide.
		cards.getView(0, null, list(dash));
		Server.await(() -> Util.getMemoryCache().getBitmapFromCache(big) != null);
		assertEquals(w, Util.getMemoryCache().getBitmapFromCache(big).getWidth());

		int n = post(poster, "Mesa", "1");
		// A new intent to the open dashboard is expected to fetch what was posted since last_id
		// and put it on top.
		c.newIntent(new Intent(dash, DashboardActivity.class));
		Server.await(() -> layout.last_id == n);
		assertEquals(Arrays.asList(n, b, a, old), ids(dash).subList(0, 4));
		assertEquals(footers, list(dash).getFooterViewsCount());

		List<Runnable> held = new ArrayList<>(); // a new dashboard gets the intent while its first page is on its way
		// Holding the AsyncTask runnables keeps the new dashboard's first page from arriving, so
		// the new intent lands before it. The held tasks then run on the real thread pool, and the
		// newest post n must still head the list.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<DashboardActivity> early = Robolectric.buildActivity(DashboardActivity.class).setup().visible();
		early.newIntent(new Intent(dash, DashboardActivity.class));
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		Server.await(() -> !ids(early.get()).isEmpty());
		assertEquals(n, (int) ids(early.get()).get(0));
	}

	@Test
	public void drawerActionBarAndMyPublications() throws Exception {
		JSONObject me = Server.signIn(Server.newUser("Dueno"));
		int x = post(me, "Reloj", "1"), y = post(me, "Radio", "2");
		DashboardActivity dash = dashboard().get();
		ListView drawer = (ListView) dash.findViewById(R.id.drawerList);
		// Drawer rows 0 to 5 are expected to open these screens in this order.
		Class<?>[] screens = { ProfileActivity.class, PublicationsActivity.class, FavoritesActivity.class,
				MessagesListActivity.class, NotificationsListActivity.class, SettingsActivity.class };
		Intent mine = null;
		for (int i = 0; i < screens.length; i++) {
			drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, 0);
			Intent next = shadowOf(dash).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// The profile row passes the signed-in user's id. The publications row's intent is
			// kept so that screen can be opened below.
			if (i == 0) assertEquals(me.getInt("id"), next.getIntExtra("user_id", 0));
			if (i == 1) mine = next;
		}

		((View) dash.messagesCountTextView.getParent()).performClick();
		((View) dash.notificationsCountTextView.getParent()).performClick();
		shadowOf(dash).clickMenuItem(R.id.search);
		// getNextStartedActivity returns the most recent intent first, so the three taps above
		// come out in reverse order: search, notifications, messages.
		for (Class<?> c : new Class<?>[] { SearchActivity.class, NotificationsListActivity.class, MessagesListActivity.class })
			assertEquals(c.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());

		// Opened from the drawer's intent, the list is titled Mis publicaciones and shows this
		// user's two posts, newest first.
		PublicationsActivity list = Robolectric.buildActivity(PublicationsActivity.class, mine).setup().visible().get();
		assertEquals("Mis publicaciones", list.getTitle().toString());
		awaitIds(list, Arrays.asList(y, x));
		// Pointing the same screen at a url whose answer is not a list makes the layout show its
		// third child, the reload view.
		mine.putExtra("url", "/users/" + me.getInt("id")); // an answer that is no list: the reload shows
		View reload = ((ViewGroup) Robolectric.buildActivity(PublicationsActivity.class, mine).setup().visible().get()
				.findViewById(R.id.publicationsLayout)).getChildAt(2);
		Server.await(() -> reload.getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchShowsTheMatches() throws Exception {
		JSONObject poster = Server.newUser("Poster");
		// A word unique to this run keeps earlier data out of the results. Post a has the word in
		// its name, b has it in its description, and the third post lacks it; matches come newest
		// first.
		String w = "palabra" + System.nanoTime();
		int a = post(poster, "Casa " + w, "1"), b = post(poster, "Casa", "2", "publication[description]", "con " + w);
		post(poster, "Casa sola", "1");
		Server.signIn(Server.newUser("Buscador"));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
		((SearchView) search.findViewById(R.id.searchBox)).setQuery(w, true);
		awaitIds(search, Arrays.asList(b, a));
	}

	@Test
	public void favoritesListTheLikedPublicationsAfterAReload() throws Exception {
		JSONObject poster = Server.newUser("Poster"), fan = Server.newUser("Fan");
		int a = post(poster, "Gorra", "1"), b = post(poster, "Bolso", "1");
		post(poster, "Zapato", "1");
		for (int id : new int[] { b, a }) Server.call("POST", "/like_publications", fan, "like_publication[publication_id]", "" + id);
		// Gives fan a session with a made-up token, so the first favorites load is expected to
		// fail and show the reload view.
		new SessionManager(RuntimeEnvironment.getApplication()).createSession("caducado", fan.getInt("id"));

		FavoritesActivity favs = Robolectric.buildActivity(FavoritesActivity.class).setup().visible().get();
		ViewGroup layout = (ViewGroup) favs.findViewById(R.id.publicationsLayout);
		View reload = layout.getChildAt(2);
		Server.await(() -> reload.getVisibility() == View.VISIBLE);
		Server.signIn(fan);
		reload.findViewById(R.id.reloadContent).performClick();
		assertEquals(View.GONE, reload.getVisibility());
		// The likes were made b then a, and the list shows the latest like first.
		awaitIds(favs, Arrays.asList(a, b));
	}
}
