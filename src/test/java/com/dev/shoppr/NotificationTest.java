/*
 * Checks two notification paths against the test server, both reached through the shared Server
 * helper. In the first, publications that match produce rows in NotificationsListActivity. In the
 * second, GCM pushes raise system notifications, bump the unread counters and update the open
 * dashboard. The unread counters are process-wide singletons, so the push test zeroes them before
 * it starts. push() stands in for the platform by broadcasting the GCM intent and then running the
 * service that intent starts, because Robolectric does not run services by itself.
 */
package com.dev.shoppr;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopprTestRunner.class)
public class NotificationTest {

	/**
	 * Posts as the given user and returns the new id from the response's "publication" object. The
	 * type is sent as text: "2" is a search and "1" is an offer, as PostingTest's search form
	 * confirms.
	 */
	static int post(JSONObject as, String name, String description, String type) throws Exception {
		return ((JSONObject) Server.call("POST", "/publications", as, "publication[name]", name, "publication[description]", description,
				"publication[publication_type]", type)).getJSONObject("publication").getInt("id");
	}

	@Test
	public void matchesAreListedAndOpenThePublication() throws Exception {
		// The nanoTime suffix makes these words unique, so only the publications made here can
		// match each other.
		String guitar = "guitarra" + System.nanoTime(), piano = "piano" + System.nanoTime();
		JSONObject owner = Server.newUser("Dueña");
		post(owner, "Busco " + guitar, "Una guitarra", "2");
		post(owner, "Vendo " + piano, "Un piano", "1");
		// This offer matches the owner's guitar search, and its id is what the second row must
		// open.
		int offer = post(Server.newUser("Vendedor"), guitar + " eléctrica", "Guitarra eléctrica con amplificador", "1");
		post(Server.newUser("Buscador"), piano, "Piano vertical", "2");
		// Matches nothing the owner posted, so it must not add a third row.
		post(Server.newUser("Otro"), "Bicicleta", "No coincide", "1");

		Server.signIn(owner);
		NotificationsListActivity a = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.notificationsList);
		// The adapter fills asynchronously, so wait for the first load before counting.
		Server.await(() -> a.notificationAdapter.getCount() > 0);
		assertEquals(2, a.notificationAdapter.getCount());
		// The later match is listed first. Descriptions are cut to 25 characters plus "...", so
		// "Guitarra eléctrica con amplificador" becomes "Guitarra eléctrica con am...", while
		// "Piano vertical" (14) stays whole.
		String[][] want = { { "Buscador Prueba Busca algo que tú tienes", "Piano vertical" },
				{ "Vendedor Prueba Tiene algo que tú buscas", "Guitarra eléctrica con am..." } };
		for (int i = 0; i < 2; i++) {
			View row = a.notificationAdapter.getView(i, null, list);
			assertEquals(want[i][0], ((TextView) row.findViewById(R.id.titleNotification)).getText().toString());
			assertEquals(want[i][1], ((TextView) row.findViewById(R.id.content)).getText().toString());
		}
		// Position 1 is the guitar offer's row, so the click must open that offer's page.
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowPublicationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://www.market.example/publications/" + offer, open.getStringExtra("url"));

		// A brand-new user has no matches, so the list shows the empty message instead of rows.
		Server.signIn(Server.newUser("Nadie"));
		NotificationsListActivity empty = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
		TextView none = empty.findViewById(R.id.noContent);
		Server.await(() -> none.getVisibility() == View.VISIBLE);
		assertEquals("No tiene notificaciones", none.getText().toString());
	}

	/** Hands a GCM message to the app as the host does, then runs the service it starts. */
	static void push(String... extras) {
		// Extras come in key/value pairs; an odd count throws on the missing value.
		Application app = RuntimeEnvironment.getApplication();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dev.shoppr");
		for (int i = 0; i < extras.length; i += 2) gcm.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(gcm);
		// Idling the main looper delivers the broadcast, so its receiver starts the service.
		shadowOf(getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The service is run by hand because Robolectric only records started services.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		// Runs whatever the service posted to the main thread, such as toasts and the dashboard's
		// count updates.
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Throws a NullPointerException if the notification has no title.
	 */
	static String title(android.app.Notification n) {
		return n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString();
	}

	static String text(android.app.Notification n) {
		return n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Names the component the pending intent would launch when it is tapped or dismissed.
	 */
	static String opens(android.app.PendingIntent p) {
		return shadowOf(p).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void pushesNotifyCountAndReachTheDashboard() throws Exception {
		Server.signIn(Server.newUser("Push"));
		ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity dashboard = c.get();
		dashboard.supportInvalidateOptionsMenu(); // a rebuilt menu keeps one receiver of each
		shadowOf(getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE);
		// The counters outlive earlier tests in the same process, so they must start from zero
		// here.
		Util.UnreadMessages.getInstance().setCount(0);
		Util.UnreadNotifications.getInstance().setCount(0);

		String[] message = { "type", "message", "content", "Hola", "subject_id", "5", "author_id", "8", "receptor_id", "9", "author", "Ana" };
		push(message);
		// Messages share notification id 1, so each push replaces the last one instead of
		// stacking.
		android.app.Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Nuevo mensaje", title(n));
		assertEquals(MessagesListActivity.class.getName(), opens(n.contentIntent));
		assertEquals("Nuevo mensaje", ShadowToast.getTextOfLatestToast());
		push(message);
		n = shadowOf(nm).getNotification(1);
		// The second unread message turns the title into a count.
		assertEquals("2 mensajes nuevos", title(n));
		assertEquals(2, Util.UnreadMessages.getInstance().getCount());
		assertEquals("2", dashboard.messagesCountTextView.getText().toString());
		assertEquals(View.VISIBLE, dashboard.messagesCountTextView.getVisibility());

		assertEquals(DeleteMessageIntent.class.getName(), opens(n.deleteIntent));
		// Sending the delete intent is what swiping the notification away does. It resets the
		// message count, so the next push goes back to the singular title.
		n.deleteIntent.send();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, Util.UnreadMessages.getInstance().getCount());
		push(message);
		assertEquals("Nuevo mensaje", title(shadowOf(nm).getNotification(1)));
		push("type", "message", "content", "Otra", "subject_id", "6", "author_id", "3", "receptor_id", "9", "author", "Eva", "image_width", "120", "outside_avatar", "true");
		Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent(); // the latest conversation's
		// The subject_id from the push comes back as publication_id, and image_width comes back as
		// avatar_width.
		assertEquals(6, open.getIntExtra("publication_id", 0));
		assertEquals(120, open.getIntExtra("avatar_width", 0));
		assertTrue(open.getBooleanExtra("outside_avatar", false));

		// Post pushes use id 2. Type "2" (a search) reads "busca algo que tu tienes", and type "1"
		// (an offer) reads "tiene algo que tu buscas".
		push("type", "post", "author", "Beto", "description", "Una mesa", "publication_id", "7", "publication_type", "2");
		n = shadowOf(nm).getNotification(2);
		assertEquals("Nueva notificación", title(n));
		assertEquals("Beto busca algo que tu tienes", text(n));
		assertEquals(NotificationsListActivity.class.getName(), opens(n.contentIntent));
		push("type", "post", "author", "Beto", "description", "Una mesa", "publication_id", "8", "publication_type", "1");
		n = shadowOf(nm).getNotification(2);
		assertEquals("Beto tiene algo que tu buscas", text(n));
		// The two posts counted as two, even though both came from the same author about the same
		// description.
		assertEquals(2, Util.UnreadNotifications.getInstance().getCount());
		assertEquals("2", dashboard.notificationsCountTextView.getText().toString());
		assertEquals("Nueva notificación", ShadowToast.getTextOfLatestToast());
		assertEquals(DeleteNotificationIntent.class.getName(), opens(n.deleteIntent));
		n.deleteIntent.send();
		shadowOf(getMainLooper()).idle();
		assertEquals(0, Util.UnreadNotifications.getInstance().getCount());
		c.pause().stop().destroy();
		// Clearing the toasts first means the null check below cannot be met by an older toast.
		ShadowToast.reset();
		push(message);
		assertNull(ShadowToast.getLatestToast()); // a closed dashboard hears no more
	}
}
