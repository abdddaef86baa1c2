/*
 * Drives the publication screen end to end under Robolectric against the backend. Each test makes
 * its data over HTTP with Server, opens ShowPublicationActivity from an intent passed through a
 * Parcel, and waits with Server.await until the app's background requests have filled the views.
 * Helpers build the intents (a tapped feed card, a "url" extra or a "publication" extra) and read
 * views back. Taps such as like, comment, state change and delete are then checked against the
 * stored record. The two users made before each test split the roles: owner creates the data and
 * viewer usually holds the session.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShopprTestRunner keeps the class path's httpclient, which Server's multipart uploads need inside
 * Robolectric.
 */
@RunWith(ShopprTestRunner.class)
public class PublicationTest {
	/**
	 * Prefix of the links the screen accepts in its "url" extra; the id appended after it picks
	 * the publication, and an unknown id such as 999999 leads to the not-found layout.
	 */
	static final String URL = "http://www.market.example/publications/";
	/**
	 * Made fresh for every test by users(), so no test sees another test's likes or comments on
	 * these users.
	 */
	JSONObject owner, viewer;

	@Before
	public void users() throws Exception {
		// The name goes into the user's name field; the full name shown later is this name plus
		// the last name "Prueba" that Server.newUser sends.
		owner = Server.newUser("Dueno");
		viewer = Server.newUser("Visor");
	}

	/** The owner posts it near a point; it comes back as a feed card holds it, seen from 1.1 km away. */
	Publication publish(int type, int pictures) throws Exception {
		// Posted at latitude -33.45 and read back from -33.46 on the same longitude: 0.01 degree
		// of latitude is about 1.11 km, shown as "A 1.1 km de ti". The nanoTime suffix keeps
		// titles distinct between runs, and the plain link in the description lets a test check
		// the link span. Only the new id is taken from the answer's "publication" object.
		int id = ((JSONObject) Server.postWithPictures("/publications", owner, pictures, "publication[name]", "Bici " + System.nanoTime(),
				"publication[description]", "Fotos en http://www.bicis.example/roja", "publication[prize]", "150",
				"publication[publication_type]", "" + type, "publication[accept_change]", "true", "latitude", "-33.45",
				"longitude", "-70.66")).getJSONObject("publication").getInt("id");
		// Read back as viewer with the viewer's coordinates in the query, as the feed asks for it,
		// then wrapped into a Publication.
		return new Publication(get(id + "?latitude=-33.46&longitude=-70.66"));
	}

	JSONObject get(String path) throws Exception {
		// Every read goes as viewer; the backend wraps the record in a "publication" key.
		return ((JSONObject) Server.call("GET", "/publications/" + path, viewer)).getJSONObject("publication");
	}

	/**
	 * Wraps checked exceptions in AssertionError so the method fits inside the BooleanSupplier
	 * lambdas given to Server.await, which can't throw checked exceptions.
	 */
	int field(int id, String key) {
		try {
			return get("" + id).getInt(key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The intent as the started activity gets it: through a Parcel, as the system hands it over. */
	static Intent delivered(Intent i) {
		// Writing and reading back sends every extra, the Parcelable Publication included, through
		// its Parcel code, so anything it fails to write shows up in the test.
		Parcel parcel = Parcel.obtain();
		i.writeToParcel(parcel, 0);
		// Rewind before reading; otherwise createFromParcel starts at the end of the written data.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		// Extras are unparcelled lazily with this loader; without it getParcelableExtra could not
		// find the Publication class.
		copy.setExtrasClassLoader(Publication.class.getClassLoader());
		return copy;
	}

	Intent show() {
		// Explicit intent for the screen; callers add either a "publication" extra or a "url"
		// extra.
		return new Intent(RuntimeEnvironment.getApplication(), ShowPublicationActivity.class);
	}

	ShowPublicationActivity open(Intent i) throws Exception {
		// setup() runs create through resume; windowFocusChanged(true) also delivers the focus
		// gain a real window gets after resume.
		ShowPublicationActivity a = Robolectric.buildActivity(ShowPublicationActivity.class, delivered(i)).setup().windowFocusChanged(true).get();
		// Loaded means the not-found layout shows, or the main content shows and first_check_like
		// has gone false, so heart assertions don't race the first like check. The && binds
		// tighter than ||.
		Server.await(() -> visible(a, R.id.notFoundLayout) || visible(a, R.id.mainContent) && !a.first_check_like);
		return a;
	}

	static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == VISIBLE;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int heart(ImageView v) {
		// Reads Robolectric's record of the resource the drawable was made from, which tells the
		// filled and outline hearts apart.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Swipes the gallery to the page and taps its picture: the intent that opens it full screen. */
	static Intent tapPicture(ShowPublicationActivity a, int page) {
		ImageGalleryLayout g = (ImageGalleryLayout) a.findViewById(R.id.gallery);
		// The pager sits two levels down: the first child of the gallery's first child.
		ViewPager pager = (ViewPager) ((ViewGroup) g.getChildAt(0)).getChildAt(0);
		// Selecting the page first updates the arrows and the page number the click later puts
		// into the intent, for example pageSelected 1 for the second picture.
		pager.setCurrentItem(page);
		// Indexing the pager's children by page relies on both pages of a two-picture gallery
		// being attached.
		pager.getChildAt(page).findViewById(R.id.image).performClick();
		// Robolectric records started intents instead of launching them; this takes the latest
		// one, or null if the tap started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	static Menu menu(ShowPublicationActivity a) {
		// A PopupMenu only supplies an empty Menu; calling onCreateOptionsMenu on it gives the
		// items with the visibility the screen sets for an owner or a viewer.
		Menu menu = new PopupMenu(a, a.mainLayout).getMenu();
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	/** From 1.1 km away, opens the dashboard and taps the publication's card as a finger does: the intent the app starts. */
	static Intent tapCard(int id) throws Exception {
		// The dashboard reads the last GPS fix, so setting it before building the dashboard puts
		// the viewer at -33.46, about 1.1 km from the post.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, PostingTest.place(-33.46, -70.66));
		DashboardActivity dash = FeedTest.dashboard().get();
		ListView list = FeedTest.list(dash);
		// Child views count from the first visible row and adapter positions from the top, headers
		// included; with the list at the top, skipping getHeaderViewsCount lands on the same first
		// card in both.
		View card = list.getChildAt(list.getHeaderViewsCount());
		// The first card must be this publication, the newest in the feed, or the tap would open
		// another one.
		assertEquals(id, ((Publication) list.getItemAtPosition(list.getHeaderViewsCount())).getId());
		// Centre of the card in the list's coordinates, which dispatchTouchEvent expects.
		float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same point make a tap, so the list runs its own
		// click path rather than performItemClick.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The list posts the click to run later, so the main looper is advanced by one second of
		// virtual time before the started intent is read.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(dash).getNextStartedActivity();
	}

	@Test
	public void seeAPublicationFromAFeedCard() throws Exception {
		Server.signIn(viewer);
		// Type 1 with two pictures, so the price shows and the gallery has a second page.
		Publication p = publish(1, 2);
		Intent tapped = tapCard(p.getId());
		assertEquals(ShowPublicationActivity.class.getName(), tapped.getComponent().getClassName());
		ShowPublicationActivity a = open(tapped);
		assertEquals(p.getTitle(), a.titleText.getText().toString());
		// The plain URL in the description becomes a link span (0..99 covers the whole short
		// text); LinkMovementMethod is what makes it tappable.
		assertEquals("http://www.bicis.example/roja", ((Spanned) a.descriptionText.getText()).getSpans(0, 99, URLSpan.class)[0].getURL());
		assertTrue(a.descriptionText.getMovementMethod() instanceof LinkMovementMethod);
		assertEquals("150", a.prizeText.getText().toString());
		assertEquals("A 1.1 km de ti", text(a, R.id.locationText));
		assertTrue(visible(a, R.id.acceptChangeView));
		// The owner toolbar and the state label stay hidden for another user looking at an open
		// publication.
		assertFalse(visible(a, R.id.bottomToolbar) || visible(a, R.id.stateLayout));
		assertEquals("Dueno Prueba", a.userBanner.userFullName.getText().toString());
		assertEquals("1", text(a, R.id.viewCountText));
		// The stored counter is polled rather than read once, because the app's request runs on
		// its own thread.
		Server.await(() -> field(p.getId(), "view_counter") == 1);

		// On the first of two pictures only the next arrow shows; after moving to the second the
		// arrows swap.
		assertTrue(visible(a, R.id.nextButton) && !visible(a, R.id.previousButton));
		Intent full = tapPicture(a, 1);
		assertTrue(!visible(a, R.id.nextButton) && visible(a, R.id.previousButton));
		assertEquals(ShowPictureActivity.class.getName(), full.getComponent().getClassName());
		// The full-screen intent carries the selected page and the publication itself.
		assertEquals(1, full.getIntExtra("pageSelected", 0));
		assertEquals(p.getId(), ((Publication) full.getParcelableExtra("publication")).getId());
	}

	@Test
	public void seeAPublicationByUrlOrNotFound() throws Exception {
		Server.signIn(viewer);
		// Type 2 with no pictures: the price and the gallery are hidden.
		Publication search = publish(2, 0);
		// A PUT sent as POST with _method; state 1 reads as "Encontrado" for this type.
		Server.call("POST", "/publications/" + search.getId(), owner, "_method", "PUT", "publication[state]", "1");
		ShowPublicationActivity a = open(show().putExtra("url", URL + search.getId()));
		assertEquals(search.getTitle(), a.titleText.getText().toString());
		assertEquals(GONE, a.prizeText.getVisibility());
		assertEquals("Sin ubicación", text(a, R.id.locationText));
		assertEquals("Encontrado", a.state.getText().toString());
		assertFalse(visible(a, R.id.gallery) || visible(a, R.id.notFoundLayout));

		// An id beyond those created gives the not-found layout; the loading view must be gone
		// too, so the screen isn't left stuck.
		ShowPublicationActivity missing = open(show().putExtra("url", URL + 999999));
		assertFalse(visible(missing, R.id.loading) || visible(missing, R.id.mainContent));
	}

	@Test
	public void likeAndUnlikeHereAndFullScreen() throws Exception {
		Server.signIn(viewer);
		Publication p = publish(1, 2);
		// Liked beforehand over HTTP, so the screen must find the like on its own first check and
		// show the red heart.
		Server.call("POST", "/like_publications", viewer, "like_publication[publication_id]", "" + p.getId());
		ShowPublicationActivity a = open(show().putExtra("publication", p));
		assertEquals(R.drawable.ic_action_heart_red, heart(a.addToFavorites));
		// No toast yet: the first check sets the heart without a message.
		assertNull(ShadowToast.getTextOfLatestToast());
		String likeUrl = "/like_publications/" + p.getId();

		// Each tap toggles the like; after waiting on like_publication, the toast, the icon and
		// the backend must all agree.
		a.addToFavorites.performClick();
		Server.await(() -> !a.like_publication);
		assertEquals("Ya no te gusta esta publicación", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_heart, heart(a.addToFavorites));
		// The like lookup answers success false once the like is removed.
		assertFalse(((JSONObject) Server.call("GET", likeUrl, viewer)).getBoolean("success"));
		a.addToFavorites.performClick();
		Server.await(() -> a.like_publication);
		assertEquals("Te gusta esta publicación", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_heart_red, heart(a.addToFavorites));
		assertTrue(((JSONObject) Server.call("GET", likeUrl, viewer)).getBoolean("success"));

		Intent full = tapPicture(a, 1);
		// The full-screen activity gets the picture intent as delivered through a Parcel, so its
		// Publication copy carries the like state.
		ShowPictureActivity s = Robolectric.buildActivity(ShowPictureActivity.class, delivered(full)).setup().windowFocusChanged(true).get();
		ImageGalleryLayout g = (ImageGalleryLayout) s.findViewById(R.id.gallery);
		assertEquals(1, g.getPageSelected());
		// Swiped back to the first picture, the page stays when the window loses and regains focus.
		g.setPageVisible(0);
		s.onWindowFocusChanged(false);
		s.onWindowFocusChanged(true);
		assertEquals(0, g.getPageSelected());
		// Full screen uses its own heart drawables: heart when liked, heart_outline when not.
		assertEquals(R.drawable.heart, heart(s.likePublication));
		s.likePublication.performClick();
		// isLiking of the full screen's own Publication copy turns false once the unlike request
		// is done.
		Server.await(() -> !s.publication.isLiking());
		assertEquals("Ya no te gusta esta publicación", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.heart_outline, heart(s.likePublication));
		assertFalse(((JSONObject) Server.call("GET", likeUrl, viewer)).getBoolean("success"));
		// The back key carries the state back too.
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertFalse(shadowOf(s).getResultIntent().getBooleanExtra("is_liking", true));
		s.goBack.performClick();
		assertTrue(s.isFinishing());
		// Robolectric doesn't route results between activities; handing the result to a by hand
		// runs its onActivityResult, which must turn its heart to the outline.
		shadowOf(a).receiveResult(full, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals(R.drawable.ic_action_heart, heart(a.addToFavorites));
	}

	@Test
	public void commentsLoadByFivesAndANewOneGoesOnTop() throws Exception {
		Server.signIn(viewer);
		Publication p = publish(1, 0);
		// Six comments by owner in posting order; the screen lists the newest first, five at a
		// time.
		for (int i = 1; i <= 6; i++) Server.call("POST", "/publications/" + p.getId() + "/comments", owner, "comment[content]", "Comentario " + i);
		CommentsLayout c = open(show().putExtra("publication", p)).commentsLayout;
		// First page: five rows, "Comentario 6" on top.
		Server.await(() -> c.commentsList.getChildCount() == 5);
		assertEquals("Comentario 6", content(c, 0));
		// Loading more appends the remaining oldest comment at the bottom, index 5, and the button
		// then says there are no more.
		c.loadMoreComments.performClick();
		Server.await(() -> c.commentsList.getChildCount() == 6);
		assertEquals("Comentario 1", content(c, 5));
		assertEquals("No hay mas comentarios", c.loadMoreComments.getText().toString());

		c.newComment.setText("¿Sigue disponible?");
		c.sendButton.performClick();
		// The new comment by viewer goes on top without a reload, making seven rows.
		Server.await(() -> c.commentsList.getChildCount() == 7);
		assertEquals("¿Sigue disponible?", content(c, 0));
		// The backend list is newest first too; read with no user to check the stored content and
		// the author.
		JSONObject stored = ((JSONArray) Server.call("GET", "/publications/" + p.getId() + "/comments", null)).getJSONObject(0).getJSONObject("comment");
		assertEquals("¿Sigue disponible?", stored.getString("content"));
		assertEquals(viewer.getInt("id"), stored.getJSONObject("user").getInt("id"));

		// Row 1 is now "Comentario 6" by owner; tapping a row opens its author's profile.
		c.getView(1).performClick();
		// The layout's context is the activity, whose shadow records the started profile.
		Intent profile = shadowOf((Activity) c.getContext()).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(owner.getInt("id"), profile.getIntExtra("user_id", 0));
	}

	static String content(CommentsLayout c, int i) {
		return ((TextView) c.getView(i).findViewById(R.id.commentContent)).getText().toString();
	}

	@Test
	public void ownerMarksSoldOrFoundAndDeletes() throws Exception {
		// Signed in as owner, so the owner toolbar with the state button shows.
		Server.signIn(owner);
		Publication offer = publish(1, 0), search = publish(2, 0);
		ShowPublicationActivity a = open(show().putExtra("url", URL + offer.getId()));
		TextView button = (TextView) a.findViewById(R.id.soldedButton);
		assertTrue(visible(a, R.id.bottomToolbar));
		// For type 1 the button turns "Ya lo vendí" into "Aún lo vendo" and the stored state into
		// 1.
		flip(button, "Ya lo vendí", "Aún lo vendo", offer.getId(), 1);
		Server.signIn(viewer);
		// A viewer sees state 1 as "Vendido"; signing back in as owner only changes the stored
		// session, so screen a keeps working for the next flip.
		assertEquals("Vendido", open(show().putExtra("url", URL + offer.getId())).state.getText().toString());
		Server.signIn(owner);
		flip(button, "Aún lo vendo", "Ya lo vendí", offer.getId(), 0);
		ShowPublicationActivity b = open(show().putExtra("url", URL + search.getId()));
		// Type 2 uses found and still-searching labels for the same states.
		flip((TextView) b.findViewById(R.id.soldedButton), "Ya lo encontré", "Aún lo busco", search.getId(), 1);

		Menu menu = menu(a);
		// The owner's menu hides messaging.
		assertFalse(menu.findItem(R.id.new_message).isVisible());
		a.onOptionsItemSelected(menu.findItem(R.id.delete));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("¿Está seguro de eliminar esta publicación?", shadowOf(ask).getMessage().toString());
		// Confirming deletes, finishes the screen and shows a success dialog; after that the
		// backend answers the id with an error object.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Server.await(a::isFinishing);
		assertEquals("La publicación ha sido eliminada exitosamente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(((JSONObject) Server.call("GET", "/publications/" + offer.getId(), owner)).has("error"));
	}

	/**
	 * The button keeps toggling, so a second call swaps before and after; the stored state is
	 * checked only once the label has changed.
	 */
	void flip(TextView button, String before, String after, int id, int state) throws Exception {
		assertEquals(before, button.getText().toString());
		button.performClick();
		Server.await(() -> after.equals(button.getText().toString()));
		assertEquals(state, field(id, "state"));
	}

	@Test
	public void messageTheOwner() throws Exception {
		Server.signIn(viewer);
		Publication p = publish(1, 0);
		// As viewer, delete is hidden and the message item opens a conversation.
		ShowPublicationActivity a = open(show().putExtra("publication", p));
		Menu menu = menu(a);
		assertFalse(menu.findItem(R.id.delete).isVisible());
		// onOptionsItemSelected must report the item as handled.
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.new_message)));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(p.getId(), i.getIntExtra("publication_id", 0));
		assertEquals(p.getTitle(), i.getStringExtra("publication_name"));
		// The receiver is the publication's owner, by id and by display name, the name plus
		// "Prueba".
		assertEquals(owner.getInt("id"), i.getIntExtra("receptor_id", 0));
		assertEquals("Dueno Prueba", i.getStringExtra("receptor_name"));
	}
}
