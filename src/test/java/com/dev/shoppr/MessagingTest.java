/*
 * Robolectric tests of messaging. Each test makes users, publications and messages through the
 * Server helper, opens ConversationActivity or MessagesListActivity, and polls with Server.await
 * until the adapter shows the expected rows. The helpers post a type-1 offer, send a message about
 * a publication, open a conversation with the extras it reads, and report a row's sending state.
 * The tests cover loading, sending with an attached publication, incoming broadcasts, row reuse
 * with images, paging back to older messages, and the conversations list.
 */
package com.dev.shoppr;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.squareup.picasso.Picasso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopprTestRunner.class)
public class MessagingTest {

	static int offer(JSONObject owner, String name) throws Exception {
		return ((JSONObject) Server.call("POST", "/publications", owner, "publication[name]", name, "publication[description]", "Buen estado",
				"publication[publication_type]", "1")).getJSONObject("publication").getInt("id");
	}

	static void send(JSONObject from, JSONObject to, int subject, String text) throws Exception {
		// subject is the id of the publication the conversation belongs to.
		Server.call("POST", "/messages", from, "message[receptor_id]", to.getString("id"), "message[subject_id]", "" + subject, "message[content]", text);
	}

	static ConversationActivity open(JSONObject other, int subject) throws Exception {
		// The receptor's full name becomes the title. publication_name, always Bici here, becomes
		// the action bar's subtitle.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class).putExtra("publication_id", subject)
				.putExtra("receptor_id", other.getInt("id")).putExtra("receptor_name", other.getString("full_name")).putExtra("publication_name", "Bici");
		return Robolectric.buildActivity(ConversationActivity.class, i).setup().get();
	}

	static boolean spinning(ConversationActivity a, int row) {
		View v = a.getMessagesAdapter().getView(row, null, (ListView) a.findViewById(R.id.messagesList));
		// A row shows either the progress bar while sending or the check icon, never both, and the
		// helper fails if both or neither show.
		assertEquals(v.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE, v.findViewById(R.id.iconCheck).getVisibility() != View.VISIBLE);
		return v.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
	}

	@Test
	public void conversationLoadsSendsAttachesAndReceives() throws Exception {
		JSONObject seller = Server.newUser("Vendedora"), buyer = Server.signIn(Server.newUser("Comprador"));
		int bike = offer(seller, "Bici de paseo");
		int helmet = ((JSONObject) Server.postWithPictures("/publications", buyer, 1, "publication[name]", "Casco", "publication[publication_type]", "1"))
				.getJSONObject("publication").getInt("id");
		// Only helmet has a picture, and the attach list below is expected to offer just one of
		// the buyer's two publications.
		offer(buyer, "Sin fotos");
		send(seller, buyer, bike, "Hola, sigue disponible?");

		ConversationActivity a = open(seller, bike);
		MessageViewAdapter messages = a.getMessagesAdapter();
		Server.await(() -> messages.getCount() == 1);
		assertEquals("Vendedora Prueba", a.getTitle().toString());
		assertEquals("Bici", a.getSupportActionBar().getSubtitle());
		Message first = (Message) messages.getItem(0);
		assertEquals("Hola, sigue disponible?", first.getContent());
		assertFalse(first.isCurrentUser());

		a.attachFile.performClick();
		// The wait skips the progress dialog and any other dialog until the latest one showing
		// holds the publications list.
		Server.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); // after the progress dialog, "Mis publicaciones"
			return d != null && d.isShowing() && d.findViewById(R.id.listPublications) != null;
		});
		ListView mine = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listPublications);
		assertEquals(1, mine.getAdapter().getCount());
		mine.performItemClick(mine.getAdapter().getView(0, null, mine), 0, 0);
		// Picking the row marks a publication as attached and swaps the attach icon to the accept
		// icon.
		assertTrue(a.isPublicationAttached);
		assertEquals(R.drawable.ic_action_accept_white, shadowOf(a.attachFile.getDrawable()).getCreatedFromResId());

		((TextView) a.findViewById(R.id.messageText)).setText("Sí, aquí va el casco");
		a.findViewById(R.id.sendButton).performClick();
		// The message is added at once as row 1 and spins until the server answers. It then gets
		// an id and the attached publication.
		Message sent = (Message) messages.getItem(1);
		assertTrue(spinning(a, 1));
		Server.await(() -> !sent.isNewMessage());
		assertFalse(spinning(a, 1));
		assertTrue(sent.getId() > 0 && sent.isCurrentUser());
		assertEquals(helmet, sent.getAttachedPublication().getId());
		// Sending clears the attachment and puts the attach icon back.
		assertFalse(a.isPublicationAttached);
		assertEquals(R.drawable.ic_action_new_attachment, shadowOf(a.attachFile.getDrawable()).getCreatedFromResId());
		// Read back as the seller, the second stored message holds the sent text and the attached
		// publication's id.
		JSONObject stored = ((JSONArray) Server.call("GET", "/messages?user_id=" + buyer.getInt("id") + "&subject_id=" + bike, seller))
				.getJSONObject(1).getJSONObject("message");
		assertEquals("Sí, aquí va el casco", stored.getString("content"));
		assertEquals(helmet, stored.getJSONObject("attached_publication").getInt("id"));

		// The broadcast for another subject must be ignored; only the one for this conversation
		// adds a third row.
		for (int subject : new int[] { bike + 1000, bike }) {
			a.sendBroadcast(new Intent("NEW_MESSAGE").putExtra("subject_id", subject).putExtra("author_id", seller.getInt("id"))
					.putExtra("receptor_id", buyer.getInt("id")).putExtra("content", "Te lo compro"));
		}
		Server.await(() -> messages.getCount() == 3);
		assertEquals("Te lo compro", ((Message) messages.getItem(2)).getContent());
	}

	@Test
	public void aReusedRowShowsOnlyItsOwnAvatarAndPicture() throws Exception {
		JSONObject me = Server.signIn(Server.newUser("Fila"));
		JSONObject table = ((JSONObject) Server.postWithPictures("/publications", me, 2, "publication[name]", "Mesa", "publication[publication_type]", "1"))
				.getJSONObject("publication");
		JSONObject chair = ((JSONObject) Server.postWithPictures("/publications", me, 1, "publication[name]", "Silla", "publication[publication_type]", "1"))
				.getJSONObject("publication");
		// table gets two pictures and chair gets one. table's second picture becomes the avatar of
		// a user made through /auth_json with a unique uid.
		String host = "http://www.market.example", avatar = host + table.getJSONArray("images").getJSONObject(1).getJSONObject("image").getString("url");
		JSONObject other = ((JSONObject) Server.call("POST", "/auth_json", null, "provider", "facebook", "uid", "f" + System.nanoTime(),
				"name", "Con Foto", "image", avatar)).getJSONObject("user");
		// other's message attaches table and mine attaches chair, so each row has its own picture
		// and only row 0 has an avatar.
		Server.call("POST", "/messages", other, "message[receptor_id]", me.getString("id"), "message[subject_id]", chair.getString("id"),
				"message[content]", "Mira", "message[attached_publication_id]", table.getString("id"));
		Server.call("POST", "/messages", me, "message[receptor_id]", other.getString("id"), "message[subject_id]", chair.getString("id"),
				"message[content]", "Y esta", "message[attached_publication_id]", chair.getString("id"));

		ConversationActivity a = open(other, chair.getInt("id"));
		MessageViewAdapter messages = a.getMessagesAdapter();
		Server.await(() -> messages.getCount() == 2);
		ListView list = (ListView) a.findViewById(R.id.messagesList);
		View[] row = { null };
		// row is a one-slot array so the lambda can keep the view. The wait ends when row 0 shows
		// both its picture and its avatar.
		Server.await(() -> (row[0] = messages.getView(0, null, list)).findViewById(R.id.loadingImage).getVisibility() == View.GONE
				&& ((ImageView) row[0].findViewById(R.id.userAvatar)).getDrawable() != null);
		Picasso.with(a).invalidate(host + chair.getJSONArray("images").getJSONObject(0).getJSONObject("image").getString("url")); // not loaded yet
		messages.getView(1, row[0], list); // mine: I have no avatar
		// Reusing row 0's view for row 1 must clear the old avatar. It must also show the loading
		// view until chair's picture, dropped from Picasso's cache above, arrives.
		assertNull(((ImageView) row[0].findViewById(R.id.userAvatar)).getDrawable());
		assertEquals(View.VISIBLE, row[0].findViewById(R.id.loadingImage).getVisibility());

		// With no external cache dir, Util.openDiskCache falls back to the internal cache dir, and
		// building the adapter must not throw.
		new MessageViewAdapter(new ContextWrapper(a) { // a phone whose external storage is not there
			@Override
			public File getExternalCacheDir() {
				return null;
			}
		});
	}

	@Test
	public void scrollingToTheTopLoadsOlderMessages() throws Exception {
		JSONObject seller = Server.newUser("Vendedor"), buyer = Server.signIn(Server.newUser("Compradora"));
		int bike = offer(seller, "Bici");
		// The 32 messages alternate senders: odd i comes from buyer and even i from seller, with
		// texts m1 to m32.
		for (int i = 1; i <= 32; i++) send(i % 2 == 0 ? seller : buyer, i % 2 == 0 ? buyer : seller, bike, "m" + i);

		ConversationActivity a = open(seller, bike);
		ListView list = (ListView) a.findViewById(R.id.messagesList);
		// The first load brings the newest 30 messages, so m3 is at the top.
		Server.await(() -> a.getMessagesAdapter().getCount() == 30);
		assertEquals("m3", ((Message) a.getMessagesAdapter().getItem(0)).getContent());
		// Scrolling to the top loads the two older messages. m1 was sent by buyer, the signed-in
		// user.
		list.setSelection(0);
		Server.await(() -> a.getMessagesAdapter().getCount() == 32);
		assertEquals("m1", ((Message) a.getMessagesAdapter().getItem(0)).getContent());
		assertTrue(((Message) a.getMessagesAdapter().getItem(0)).isCurrentUser());
	}

	@Test
	public void messagesListShowsConversationsAndMovesTheNewOneUp() throws Exception {
		JSONObject me = Server.signIn(Server.newUser("Lista")), ana = Server.newUser("Ana"), beto = Server.newUser("Beto");
		// ana sends two messages about lamp and me sends one about sofa, so beto's conversation is
		// the most recent.
		int lamp = offer(ana, "Lámpara"), sofa = offer(beto, "Sofá");
		send(ana, me, lamp, "Te interesa?");
		send(ana, me, lamp, "Te la dejo barata");
		send(me, beto, sofa, "Me interesa");

		MessagesListActivity a = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.messagesList);
		ConversationPreviewAdapter rows = a.conversationPreviewAdapter;
		Server.await(() -> rows.getCount() == 2);
		// Rows come newest conversation first. The last column is the visible unread count, or
		// null when it is hidden: ana's two messages show 2, and beto's row, where me wrote last,
		// shows none.
		String[][] want = { { "Beto Prueba", "Sofá", "Me interesa", null }, { "Ana Prueba", "Lámpara", "Te la dejo barata", "2" } };
		for (int i = 0; i < 2; i++) {
			View row = rows.getView(i, null, list);
			assertEquals(want[i][0], ((TextView) row.findViewById(R.id.receptorName)).getText().toString());
			assertEquals(want[i][1], ((TextView) row.findViewById(R.id.subjectTitle)).getText().toString());
			assertEquals(want[i][2], ((TextView) row.findViewById(R.id.lastMessage)).getText().toString());
			TextView count = row.findViewById(R.id.messagesCount);
			assertEquals(want[i][3], count.getVisibility() == View.VISIBLE ? count.getText().toString() : null);
		}

		// A NEW_MESSAGE broadcast for lamp must move that conversation back to the top with the
		// new text and show a toast.
		a.sendBroadcast(new Intent("NEW_MESSAGE").putExtra("subject_id", lamp).putExtra("author_id", ana.getInt("id")).putExtra("content", "Última oferta"));
		Server.await(() -> ((ConversationPreview) rows.getItem(0)).getSubjectId() == lamp);
		assertEquals("Última oferta", ((ConversationPreview) rows.getItem(0)).getMessage());
		assertEquals("Mensaje nuevo", ShadowToast.getTextOfLatestToast());

		list.performItemClick(rows.getView(0, null, list), 0, 0);
		// The tapped row opens the conversation with the subject, the other user and both names as
		// extras.
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(lamp, open.getIntExtra("publication_id", 0));
		assertEquals(ana.getInt("id"), open.getIntExtra("receptor_id", 0));
		assertEquals("Ana Prueba", open.getStringExtra("receptor_name"));
		assertEquals("Lámpara", open.getStringExtra("publication_name"));

		Server.signIn(Server.newUser("Solo"));
		// A user with no conversations gets the empty-list notice instead of rows.
		MessagesListActivity empty = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
		TextView none = empty.findViewById(R.id.noContent);
		Server.await(() -> none.getVisibility() == View.VISIBLE);
		assertEquals("No tiene mensajes", none.getText().toString());
	}
}
