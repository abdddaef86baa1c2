/*
 * Checks the settings screen against the backend: it loads the signed-in user's data, sends a save
 * only when something changed, uploads a picked avatar and links the device's social accounts. It
 * also follows a linked account moved to another user, and a user id the server can't load.
 * device() posts an account to /auth_json and gets the user holding it. Both accounts are posted
 * back to those users at the end.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopprTestRunner.class)
public class SettingsTest {

	@Test
	public void loadsSavesOnlyChangesAndAvatarAndConnectsAccounts() throws Exception {
		// The stand-ins' device accounts are shared by all tests: note who holds them (a login with them makes that
		// user when none does) to hand them back at the end.
		JSONObject fb = device("facebook", "100001", "first_name", "Lucía", "last_name", "Fernández");
		JSONObject g = device("gplus", "108000000000000000001", "name", "Martín Soto", "email", "martin.soto@example.com");
		JSONObject a = Server.signIn(Server.newUser("Ana"));
		// Clears any Facebook session left open, so the screen starts from none.
		Session.setActiveSession(null);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The fields are filled once the screen's load task sets user.
		Server.await(() -> s.user != null);
		assertEquals(a.getString("email"), s.setEmail.getText().toString());
		assertEquals("Ana", s.setName.getText().toString());
		assertEquals(a.getString("username"), s.setUsername.getText().toString());
		assertEquals("Conectar", s.connectToFacebook.getText().toString());
		shadowOf(s).clickMenuItem(R.id.accept_changes);
		// Nothing changed yet, so saving shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		// The email is changed behind the screen; after the save the stored email is still the new
		// one, as the screen sends no unchanged field.
		Server.call("POST", "/users/" + a.getInt("id"), a, "_method", "PUT", "user[email]", "otro" + a.getString("email"));
		s.setName.setText("Darío José");
		s.setLastname.setText("Peña");
		s.setUsername.setText("anita" + a.getInt("id"));
		s.userImage.performClick();
		// A first pick is cancelled with no data; the second tap must still ask again, with
		// request code 2.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		s.userImage.performClick();
		IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(2, pick.requestCode);
		// A 200 x 120 picture; its width of 200 is what the backend stores after the upload.
		File png = Server.png(File.createTempFile("avatar", ".png"), 200, 120);
		shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertNotNull(s.userImage.getDrawable());
		shadowOf(s).clickMenuItem(R.id.accept_changes);
		// The save is done once the screen's user has the new name.
		Server.await(() -> s.user.getName().equals("Darío José"));
		JSONObject u = ProfileTest.user(a, a);
		assertEquals("Darío José", u.getString("name"));
		assertEquals("Peña", u.getString("lastname"));
		assertEquals("anita" + a.getInt("id"), u.getString("username"));
		assertEquals("otro" + a.getString("email"), u.getString("email"));
		assertTrue(u.getString("avatar_path").startsWith("/uploads/"));
		assertEquals(200, u.getInt("width"));

		s.connectToFacebook.performClick();
		Server.await(() -> s.connectToFacebook.getText().toString().equals("Conectado"));
		assertEquals("100001", ((JSONObject) Server.call("GET", "/get_auth/facebook", a)).getJSONObject("authentication").getString("uid"));
		s.connectToGoogle.performClick();
		Server.await(() -> s.connectToGoogle.getText().toString().equals("Conectado"));
		assertTrue(ProfileTest.user(a, a).getBoolean("isConnectedGoogle"));
		// The Google account goes to another user; once a save shows it, connecting again links it back.
		Server.call("POST", "/auth_json", g, "provider", "gplus", "uid", "108000000000000000001");
		s.setLastname.setText("Gil");
		shadowOf(s).clickMenuItem(R.id.accept_changes);
		// Only the last name changed, yet the save's answer shows Google no longer linked and the
		// button goes back to "Conectar".
		Server.await(() -> s.connectToGoogle.getText().toString().equals("Conectar"));
		s.connectToGoogle.performClick();
		Server.await(() -> s.connectToGoogle.getText().toString().equals("Conectado"));
		// The home item finishes the screen.
		shadowOf(s).clickMenuItem(android.R.id.home);
		assertTrue(s.isFinishing());

		// My data can't be loaded (a user the server doesn't know): that is said, and saving or connecting does nothing.
		ShadowDialog.reset();
		// Keeps a's token, so requests are authorised, with id -1, which no user has.
		new SessionManager(s).createSession(a.getString("remember_token"), -1);
		SettingsActivity none = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Server.await(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("No se pudieron cargar tus datos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// These taps need only return without an exception; nothing else is checked.
		shadowOf(none).clickMenuItem(R.id.accept_changes);
		none.connectToFacebook.performClick();
		none.connectToGoogle.performClick();
		// fb and g were read at the start, before this test moved the accounts.
		Server.call("POST", "/auth_json", fb, "provider", "facebook", "uid", "100001");
		Server.call("POST", "/auth_json", g, "provider", "gplus", "uid", "108000000000000000001");
	}

	static JSONObject device(String... form) throws Exception {
		// Takes provider, uid and two more field pairs, in that order; the post goes without a
		// user.
		String[] f = { "provider", form[0], "uid", form[1], form[2], form[3], form[4], form[5] };
		return ((JSONObject) Server.call("POST", "/auth_json", null, f)).getJSONObject("user");
	}
}
