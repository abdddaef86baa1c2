package com.dev.shoppr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopprTestRunner.class)
@Config(shadows = { PostingTest.HostGeocoder.class, PostingTest.HostMediaStore.class })
public class PostingTest {

	/** The host's media store: a scanned file keeps its file uri. */
	@Implements(MediaStore.class)
	public static class HostMediaStore {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			// Giving back the file's own uri lets the app reload a picture it has just saved.
			return Uri.fromFile(file);
		}
	}

	/** The host's geocoder: one address for any place. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.getDefault());
			a.setAddressLine(0, "Av. Las Américas 12");
			a.setAddressLine(1, "Mérida");
			return Arrays.asList(a);
		}
	}

	// Asks from the same point that place(8.5898, -71.1561) sets, so a publication that kept its
	// place comes back with a distance near 0. A publication without a place comes back with a
	// null distance.
	static final String AT = "?latitude=8.5898&longitude=-71.1561";
	// Both fields are set by openForm and read by the later helpers, so openForm must run first in
	// every test.
	private ActivityController<DashboardActivity> dash;
	private JSONObject me;

	@Test
	public void postsAnOfferWithTwoPicturesAndItsPlace() throws Exception {
		JSONObject other = Server.newUser("Vecino");
		// Gives the dashboard feed at least one item, so the wait below can see top() become
		// non-null.
		Server.call("POST", "/publications", other, "publication[name]", "Mesa", "publication[publication_type]", "1");
		OfferPublicationActivity offer = openForm(OfferPublicationActivity.class, R.id.offer_layout, place(8.5898, -71.1561));
		// Waits for both the first feed load and the reverse-geocoded address to reach the form.
		Server.await(() -> top() != null && "Av. Las Américas 12, Mérida".equals(text(offer, R.id.locationText)));

		// Turned on once for an account not yet linked: it links it, then asks to publish.
		offer.findViewById(R.id.publishFacebook).performClick();
		// The flag is private, so it is read by reflection and polled until linking finishes.
		Field granted = OfferPublicationActivity.class.getDeclaredField("isGrantedToPublish");
		granted.setAccessible(true);
		Server.await(() -> {
			try {
				return granted.getBoolean(offer);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(has("/get_auth/facebook", "authentication"));

		// The camera reply carries no data. The test writes a 40×30 PNG to the EXTRA_OUTPUT file
		// itself, so the app must load the photo from that file.
		pick(offer, 0, R.id.camera_layout);
		IntentForResult camera = shadowOf(offer).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Server.png(new File(output.getPath()), 40, 30);
		shadowOf(offer).receiveResult(camera.intent, Activity.RESULT_OK, null);
		pick(offer, 1, R.id.picture_layout);
		IntentForResult gallery = shadowOf(offer).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		File picked = Server.png(new File(offer.getCacheDir(), "galeria.png"), 20, 50);
		// The gallery reply carries the picked file's uri, a 20×50 PNG.
		shadowOf(offer).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		for (int i = 0; i < 2; i++) {
			assertNotNull(frame(offer, i).getPreviewImageView().getDrawable());
		}
		// With two pictures set, the third frame is the next empty slot and shows the add icon.
		assertEquals(View.VISIBLE, frame(offer, 2).findViewById(R.id.addImage).getVisibility());
		// Frame 0 must keep its 8 dp right margin after the pictures fill in.
		assertEquals(Util.dpToPx(8), ((LinearLayout.LayoutParams) frame(offer, 0).getLayoutParams()).rightMargin);

		String title = "Bicicleta " + System.nanoTime();
		type(offer, R.id.titleText, title);
		type(offer, R.id.descriptionText, "Poco uso");
		type(offer, R.id.prizeText, "150");
		Intent back = post(offer, R.id.do_publication);

		JSONObject pub = newest(AT);
		assertEquals(title, pub.getString("name"));
		assertTrue(pub.getBoolean("shared_on_facebook"));
		assertEquals(0.0, pub.getDouble("distance"), 0.01);
		JSONArray images = pub.getJSONArray("images");
		assertEquals(2, images.length());
		// The image order follows the frames: the camera's width 40 comes first and the gallery's
		// height 50 comes second.
		assertEquals(40, images.getJSONObject(0).getJSONObject("image").getInt("width"));
		assertEquals(50, images.getJSONObject(1).getJSONObject("image").getInt("height"));
		// Hands the returned intent to the dashboard, which must then show the new title at the
		// top of its feed.
		dash.newIntent(back);
		Server.await(() -> top().getTitle().equals(title));
	}

	@Test
	public void anOfferWithoutPlaceAndAnUnreadablePicture() throws Exception {
		// With no last known place, the form shows the fallback text.
		OfferPublicationActivity offer = openForm(OfferPublicationActivity.class, R.id.offer_layout, null);
		assertEquals("Location not available", text(offer, R.id.locationText));
		pick(offer, 0, R.id.picture_layout);
		IntentForResult gallery = shadowOf(offer).getNextStartedActivityForResult();
		shadowOf(offer).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/404")));
		assertEquals(View.GONE, frame(offer, 0).getPreviewImageView().getVisibility());
		// No Facebook session: backing out of the gallery leaves the form as it was.
		com.facebook.Session.setActiveSession(null);
		pick(offer, 1, R.id.picture_layout);
		// A cancelled gallery result must leave frame 1 empty as well.
		shadowOf(offer).receiveResult(shadowOf(offer).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, frame(offer, 1).getPreviewImageView().getVisibility());
		type(offer, R.id.titleText, "Silla");
		failsThenRetries(offer, R.id.do_publication);
		post(offer, R.id.do_publication);
		JSONObject pub = newest(AT);
		assertEquals("Silla", pub.getString("name"));
		// No place was sent, so the server stores none and reports a null distance.
		assertTrue(pub.isNull("distance"));
		assertEquals(0, pub.getJSONArray("images").length());
	}

	@Test
	public void postsASearchNearMeOrEverywhere() throws Exception {
		String word = "Guitarra" + System.nanoTime();
		JSONObject far = Server.newUser("Lejano");
		// The far offer sits at 10.48, -66.90, well away from the searcher's point.
		Server.call("POST", "/publications", far, "publication[name]", word, "publication[publication_type]", "1",
				"publication[latitude]", "10.48", "publication[longitude]", "-66.90");
		Location here = place(8.5898, -71.1561);
		// Each pass opens a fresh form for a fresh user. Radio child 0 is near me and child 1 is
		// everywhere, and only the first pass also goes through a failed post.
		for (int scope = 0; scope < 2; scope++) {
			SearchPublicationActivity search = openForm(SearchPublicationActivity.class, R.id.search_layout, here);
			type(search, R.id.titleText, "Busco " + word);
			type(search, R.id.descriptionText, "Acústica");
			type(search, R.id.MinPrizeText, "100");
			type(search, R.id.MaxPrizeText, "300");
			((RadioGroup) search.findViewById(R.id.radioSell)).getChildAt(scope).performClick();
			if (scope == 0) failsThenRetries(search, R.id.do_search_publication);
			post(search, R.id.do_search_publication);
			JSONObject pub = newest(AT);
			assertEquals(2, pub.getInt("publication_type"));
			// Only the minimum price is expected in "prize"; the maximum is not checked.
			assertEquals("100", pub.getString("prize"));
			assertEquals(0.0, pub.getDouble("distance"), 0.01);
			// Near me (scope 0) leaves out the offer 500 km away; everywhere (1) tells its owner.
			boolean told = false;
			// The far user's notifications are scanned for one whose activity object has this
			// search's id.
			JSONArray notes = (JSONArray) Server.call("GET", "/notifications", far);
			for (int i = 0; i < notes.length(); i++) {
				told |= notes.getJSONObject(i).getJSONObject("notification").getJSONObject("activity")
						.getJSONObject("objeto").getInt("objectId") == pub.getInt("id");
			}
			assertEquals(scope == 1, told);
		}
	}

	/** A new user at the given place (null: none) opens the dashboard, its add button and the chosen form. */
	private <T extends Activity> T openForm(Class<T> form, int choice, Location where) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		me = Server.signIn(Server.newUser("Autor"));
		if (where != null) {
			// Only the provider's last fix is set, which is all the form reads to fill in the
			// place.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(where.getProvider(), where);
		}
		// The host's camera and gallery.
		for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT }) {
			ComponentName c = new ComponentName("com.host", action);
			IntentFilter f = new IntentFilter(action);
			f.addCategory(Intent.CATEGORY_DEFAULT);
			if (action.equals(Intent.ACTION_GET_CONTENT)) f.addDataType("image/*");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
		}
		dash = Robolectric.buildActivity(DashboardActivity.class).setup();
		dash.get().findViewById(R.id.addButton).performClick();
		// The add button opens a dialog, and choice is the row that picks the offer or the search
		// form.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(choice).performClick();
		Intent intent = shadowOf(dash.get()).getNextStartedActivity();
		assertEquals(form.getName(), intent.getComponent().getClassName());
		// Starts the form with the exact intent the dashboard sent, so its extras reach the form.
		return Robolectric.buildActivity(form, intent).setup().get();
	}

	static Location place(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		// The fix is stamped with the current time so it is as fresh as possible.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static AddPictureLayout frame(Activity a, int i) {
		// Frames are the picture selector's children, in order from 0.
		return (AddPictureLayout) ((PicturesSelectorLayout) a.findViewById(R.id.picturesSelector)).getChildAt(i);
	}

	/** Taps frame i and then the camera or gallery row of its dialog. */
	private static void pick(Activity a, int i, int row) {
		frame(a, i).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(row).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the form's menu item and waits for the dashboard it starts. */
	private static Intent post(Activity a, int item) throws Exception {
		shadowOf(a).clickMenuItem(item);
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes each intent it returns, so ones without a component are
		// skipped and polling continues. The one-element array lets the lambda hand the intent
		// back.
		Server.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null && next[0].getComponent() != null);
		assertEquals(DashboardActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** With an expired session the post fails: the spinner goes and an error shows; signed in again, the user retries. */
	private void failsThenRetries(Activity a, int item) throws Exception {
		// A session with an unknown token makes the next post fail.
		new SessionManager(a).createSession("caducado", 0);
		shadowOf(a).clickMenuItem(item);
		Server.await(() -> "Ocurrio un error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Once the error is up, no progress dialog may still be showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
		// Signs the same user back in, so the retry posts as me.
		Server.signIn(me);
	}

	/** My newest publication, as seen from the given query (a place). */
	private JSONObject newest(String query) throws Exception {
		// Relies on the list coming back newest first and not empty; an empty list throws.
		return ((JSONArray) Server.call("GET", "/users/" + me.getInt("id") + "/publications" + query, me))
				.getJSONObject(0).getJSONObject("publication");
	}

	private boolean has(String path, String key) {
		try {
			// Checked failures are rethrown unchecked.
			return ((JSONObject) Server.call("GET", path, me)).has(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The publication on top of the dashboard's feed, if any. */
	private Publication top() {
		ListView l = (ListView) dash.get().findViewById(R.id.publicationsList);
		// The feed has a header, so the first publication sits just after the header rows, if
		// there are more rows than headers and footers.
		int first = l.getHeaderViewsCount();
		return l.getCount() > first + l.getFooterViewsCount() ? (Publication) l.getItemAtPosition(first) : null;
	}
}
