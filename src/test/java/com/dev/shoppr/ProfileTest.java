/*
 * Tests ProfileActivity against the test server: follow and unfollow, the publication tabs, the
 * scrolling banner and add button, the owner's own controls, and the follower and followed lists.
 * The follow state shows in two buttons, one on the profile and one in the sliding banner, and
 * counts() checks that both agree with the count and its singular or plural label. open() starts
 * the activity and waits until the profile has loaded its name. drag() builds a touch gesture and
 * idle() moves the main looper's clock forward, so scroll effects that are animated or delayed can
 * be checked.
 */
package com.dev.shoppr;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopprTestRunner.class)
public class ProfileTest {

	@Test
	public void profileFollowsInStepFiltersTabsAndSlidesBanner() throws Exception {
		JSONObject a = Server.signIn(Server.newUser("Ana")), b = Server.newUser("Beto");
		// The types alternate 1, 2, 1, 2…, so six posts give three offers and three searches.
		for (int i = 0; i < 6; i++)
			Server.call("POST", "/publications", b, "publication[name]", "cosa" + System.nanoTime(), "publication[publication_type]", "" + (i % 2 + 1));
		ProfileActivity p = open(new Intent().putExtra("user_id", b.getInt("id")));
		assertEquals("Beto Prueba", p.name.getText().toString());
		assertEquals("@" + b.getString("username"), p.username.getText().toString());
		counts(p, "0", "Seguidores", "Seguir");
		p.followButton.performClick();
		Server.await(() -> p.followersCount.getText().toString().equals("1"));
		counts(p, "1", "Seguidor", "Siguiendo");
		// user(b, a) reads b as a sees it, so following is a's relationship to b.
		assertTrue(user(b, a).getBoolean("following"));
		// Unfollowing through the banner's button must update the profile button as well.
		p.userBanner.followButton.performClick();
		Server.await(() -> p.followersCount.getText().toString().equals("0"));
		counts(p, "0", "Seguidores", "Seguir");
		assertFalse(user(b, a).getBoolean("following"));

		ListView list = p.findViewById(R.id.publicationsList);
		Adapter pubs = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (View tab : new View[] { p.offerPosts, p.searchPosts, p.allPosts }) {
			tab.performClick();
			// Maps each tab to the expected type; 0 stands for "all" and expects all six posts.
			int type = tab == p.offerPosts ? 1 : tab == p.searchPosts ? 2 : 0;
			Server.await(() -> pubs.getCount() == (type == 0 ? 6 : 3));
			for (int i = 0; i < pubs.getCount(); i++)
				assertTrue(type == 0 || ((Publication) pubs.getItem(i)).getType() == type);
		}
		idle(100);
		// A release-ended drag from y 300 to y 50 scrolls the list down, after which the banner
		// must slide in.
		drag(list, 300, 50, true);
		idle(2000);
		assertEquals(View.VISIBLE, p.userBanner.getVisibility());
		list.setSelection(0);
		idle(100);
		// Going back to the top hides the banner again but keeps its space (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, p.userBanner.getVisibility());
	}

	@Test
	public void myProfileShowsOwnButtonsAndMovesAddButtonWhileScrolling() throws Exception {
		JSONObject a = Server.signIn(Server.newUser("Ana"));
		for (int i = 0; i < 4; i++)
			Server.call("POST", "/publications", a, "publication[name]", "mio" + System.nanoTime());
		ProfileActivity p = open(new Intent().putExtra("user_id", a.getInt("id")));
		View add = p.findViewById(R.id.addPublicationLayout);
		for (int id : new int[] { R.id.configurationButton, R.id.favoritesButton })
			assertEquals(View.VISIBLE, header(p, id).getVisibility());
		assertEquals(View.VISIBLE, add.getVisibility());
		assertEquals(View.GONE, p.followButton.getVisibility());
		// Covers both GONE and INVISIBLE for the banner's button.
		assertNotEquals(View.VISIBLE, p.userBanner.followButton.getVisibility());
		assertTrue(shadowOf(p).getOptionsMenu().findItem(R.id.configuration).isVisible());
		shadowOf(p).clickMenuItem(R.id.favorites);
		assertEquals(FavoritesActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		header(p, R.id.configurationButton).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());

		ListView list = p.findViewById(R.id.publicationsList);
		// The count includes header and footer rows, so more than 4 means the publications have
		// loaded.
		Server.await(() -> list.getCount() > 4);
		idle(100);
		// A drag from 300 to 100 with no release slides the add button down by 60 dp.
		drag(list, 300, 100, false);
		idle(1000);
		assertEquals(Util.dpToPx(60), add.getTranslationY(), 0.5);
		// This drag does not move (100 to 100) but ends with a release. After 3 s the button
		// settles at -4 dp.
		drag(list, 100, 100, true);
		idle(3000);
		assertEquals(-Util.dpToPx(4), add.getTranslationY(), 0.5);
	}

	@Test
	public void countsOpenFollowersAndFollowedsWhoseRowsFollowAndOpenProfiles() throws Exception {
		JSONObject a = Server.signIn(Server.newUser("Ana")), b = Server.newUser("Beto"), c = Server.newUser("Carla");
		// Both a and c follow b, so b's follower list has two rows.
		for (JSONObject u : new JSONObject[] { a, c })
			Server.call("POST", "/follow", u, "usuario_usuario[followed_id]", b.getString("id"));
		ProfileActivity p = open(new Intent().putExtra("user_id", b.getInt("id")));
		p.followers.performClick();
		Intent in = shadowOf(p).getNextStartedActivity();
		// An extra type of 1 opens the followers list, and 2 opens the followed list.
		assertEquals(1, in.getIntExtra("type", 0));
		UsersListActivity l = Robolectric.buildActivity(UsersListActivity.class, in).setup().get();
		Server.await(() -> l.usersList.getChildCount() == 2);
		View mine = l.usersList.getChildAt(0), hers = l.usersList.getChildAt(1);
		assertEquals("Ana Prueba", ((TextView) mine.findViewById(R.id.userFullname)).getText().toString());
		// The signed-in user's own row has no follow button.
		assertEquals(View.GONE, mine.findViewById(R.id.followButton).getVisibility());
		FollowViewButton follow = hers.findViewById(R.id.followButton);
		follow.performClick();
		Server.await(() -> follow.followText.getText().toString().equals("Siguiendo"));
		assertTrue(user(c, a).getBoolean("following"));
		l.usersList.performItemClick(hers, 1, 0);
		// The started intent is passed through open(), which points it at ProfileActivity.
		ProfileActivity her = open(shadowOf(l).getNextStartedActivity());
		assertEquals("Carla Prueba", her.name.getText().toString());
		// Her profile, loaded after the follow, already shows it.
		assertEquals("Siguiendo", her.followButton.followText.getText().toString());

		header(p, R.id.followeds).performClick();
		in = shadowOf(p).getNextStartedActivity();
		assertEquals(2, in.getIntExtra("type", 0));
		UsersListActivity none = Robolectric.buildActivity(UsersListActivity.class, in).setup().get();
		// b follows nobody, so the followed list shows its empty message.
		Server.await(() -> "No sigue a ningun usuario".equals(((TextView) none.findViewById(R.id.noContent)).getText().toString()));
		assertEquals(View.VISIBLE, none.findViewById(R.id.noContent).getVisibility());
	}

	@Test
	public void followerCountNeverGoesBelowZeroAndIsSingularAtOne() throws Exception {
		JSONObject a = Server.signIn(Server.newUser("Ana")), b = Server.newUser("Beto");
		// The server has b unfollowed with no followers, but the passed object claims a follows b.
		// An unfollow that only subtracted would show -1, so the expected 0 shows the count is
		// held at zero.
		JSONObject stale = user(b, a).put("following", true);
		ProfileActivity p = open(new Intent().putExtra("user", new User(stale)));
		p.followButton.performClick();
		Server.await(() -> p.followButton.followText.getText().toString().equals("Seguir"));
		counts(p, "0", "Seguidores", "Seguir");
		p.followButton.performClick();
		Server.await(() -> p.followButton.followText.getText().toString().equals("Siguiendo"));
		counts(p, "1", "Seguidor", "Siguiendo");
	}

	static ProfileActivity open(Intent in) throws Exception {
		// setClass retargets any intent, including one another activity started, so the test can
		// build ProfileActivity from it.
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, in.setClass(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
		Server.await(() -> p.name.getText().length() > 0);
		return p;
	}

	static View header(ProfileActivity p, int id) {
		return p.publicationsLayout.viewHeader.findViewById(id);
	}

	static void counts(ProfileActivity p, String count, String text, String button) {
		assertEquals(count, p.followersCount.getText().toString());
		assertEquals(text, p.followersText.getText().toString());
		assertEquals(button, p.followButton.followText.getText().toString());
		// The banner's follow button must always match the main one.
		assertEquals(button, p.userBanner.followButton.followText.getText().toString());
	}

	static JSONObject user(JSONObject u, JSONObject as) throws Exception {
		// Fetched as the viewer, so fields such as following are relative to that user.
		return ((JSONObject) Server.call("GET", "/users/" + u.getInt("id"), as)).getJSONObject("user");
	}

	static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void drag(View v, float y0, float y1, boolean up) {
		// Events are timed from now, at a fixed x of 100.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		// Without the release the gesture stays open, which the add-button test uses to check the
		// mid-scroll position.
		if (up) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, y1, 0));
	}
}
