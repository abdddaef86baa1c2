/*
 * Covers how a user gets in and out: the login screen either shows its buttons or moves straight
 * on with a stored session. Then email sign-up with field errors and an avatar upload that can
 * fail, email login, login with the device's Facebook and Google accounts, and logout from the
 * drawer. Screens are built with Robolectric, and waits go through Server.await because requests
 * run on other threads. Results are checked in the "shopprPref" preferences, where the session
 * lives, and by reading the user back from the backend.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopprTestRunner.class)
public class SignInTest {
	private final List<ActivityController<LoginActivity>> logins = new ArrayList<>();

	/** A login screen, paused after the test so that it stops following the Facebook session. */
	private LoginActivity login() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		logins.add(c);
		return c.get();
	}

	@After
	public void leaveLoginScreens() {
		for (ActivityController<LoginActivity> c : logins) c.pause();
	}

	@Test
	public void startShowsLoginOrGoesOnWithAStoredSession() throws Exception {
		// With no stored session the three sign-in buttons show and nothing is started.
		LoginActivity login = login();
		for (int id : new int[] { R.id.authButton, R.id.authGplus, R.id.logWithEmail }) {
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		}
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());

		// Any token with id 7 counts as a stored session: the dashboard starts at once, without
		// waiting on a request.
		new SessionManager(RuntimeEnvironment.getApplication()).createSession("token", 7);
		LoginActivity again = login();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void signUpByEmailThenUploadAnAvatar() throws Exception {
		LoginActivity login = login();
		login.findViewById(R.id.logWithEmail).performClick();
		// Recreated as on a rotation: the pages come back through their no-arg constructors.
		FragmentActivity los = Robolectric.buildActivity(LoginOrSignupActivity.class, shadowOf(login).getNextStartedActivity()).setup().recreate().get();
		page(los, LoginFragment.class); // both pages are offered
		View form = page(los, SignupFragment.class);
		TextView errorEmail = form.findViewById(R.id.errorEmail);
		// Empty form: each field shows its error and nothing is sent.
		form.findViewById(R.id.signupButton).performClick();
		assertEquals("El email no puede estar vacio", errorEmail.getText().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.errorPassword).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.errorName).getVisibility());
		assertNull(ShadowDialog.getLatestDialog()); // no request: its progress dialog never showed

		// An email already taken by a new user gives the duplicate-email answer; the name error
		// then goes back to INVISIBLE.
		fill(form, R.id.emailText, Server.newUser("Tomado").getString("email"));
		fill(form, R.id.passwordText, "clave123");
		fill(form, R.id.nameText, "Ana");
		form.findViewById(R.id.signupButton).performClick();
		Server.await(() -> errorEmail.getText().toString().equals("Ese email ya esta registrado"));
		assertEquals(View.INVISIBLE, form.findViewById(R.id.errorName).getVisibility());

		// nanoTime gives an unused address.
		String email = "ana" + System.nanoTime() + "@correo.example";
		fill(form, R.id.emailText, email);
		form.findViewById(R.id.signupButton).performClick();
		Intent complete = next(los);
		assertEquals(CompleteProfileActivity.class.getName(), complete.getComponent().getClassName());
		// Checks the slide animation requested with the transition.
		assertEquals(R.anim.right_to_left, shadowOf(los).getPendingTransitionEnterAnimationResourceId());
		// Sign-up stores the new id in the session; reading that user back confirms it is the
		// account just made.
		int id = prefs().getInt("id", 0);
		assertEquals(email, user(id).getString("email"));

		Activity profile = Robolectric.buildActivity(CompleteProfileActivity.class, complete).setup().get();
		// The profile screen opens a dialog at once; its button first picks a picture, then saves
		// it.
		Dialog pickup = ShadowDialog.getLatestDialog();
		Button button = pickup.findViewById(R.id.pickupButton);
		button.performClick();
		// The pick is started for a result with request code 2 and ACTION_GET_CONTENT.
		assertEquals(2, shadowOf(profile).getNextStartedActivityForResult().requestCode);
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A 6 x 4 PNG; the width 6 shows in the preview bitmap and later in the stored user.
		File png = Server.png(new File(profile.getCacheDir(), "avatar.png"), 6, 4);
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(6, ((BitmapDrawable) ((ImageView) pickup.findViewById(R.id.pickupImage)).getDrawable()).getBitmap().getWidth());
		assertEquals("Guardar foto", button.getText().toString());
		// The upload fails with an expired session: the spinner goes, that is said, and the picture waits.
		String token = prefs().getString("remember_token", null);
		// A token the server rejects makes the upload fail.
		new SessionManager(profile).createSession("caducado", id);
		button.performClick();
		// Right after the tap the latest dialog is the upload's progress dialog.
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		Server.await(() -> !spinner.isShowing());
		assertEquals("No se pudo subir la imagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(pickup.isShowing());
		// With the real token back, the next tap uploads and moves on to the dashboard.
		new SessionManager(profile).createSession(token, id);
		button.performClick();
		assertEquals(DashboardActivity.class.getName(), next(profile).getComponent().getClassName());
		JSONObject me = user(id);
		assertTrue(me.getString("avatar_path").startsWith("/uploads/"));
		assertEquals(6, me.getInt("width"));
	}

	@Test
	public void logInByEmailWithWrongThenRightPassword() throws Exception {
		JSONObject user = Server.newUser("Entra");
		String email = user.getString("email");
		FragmentActivity los = Robolectric.buildActivity(LoginOrSignupActivity.class).setup().recreate().get();
		View form = page(los, LoginFragment.class);
		fill(form, R.id.emailText, email);
		fill(form, R.id.passwordText, "equivocada");
		form.findViewById(R.id.loginButton).performClick();
		// A ProgressDialog is an AlertDialog too; once the latest one isn't a ProgressDialog, the
		// error dialog is up.
		Server.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The same wrong login sent directly gives the message the screen must show word for word.
		Object answer = Server.call("POST", "/sessions", null, "session[email]", email, "session[password]", "equivocada");
		assertEquals(((JSONObject) answer).getString("message"), shadowOf(error).getMessage().toString());
		assertNull(shadowOf(los).getNextStartedActivity());

		fill(form, R.id.passwordText, "secreto1");
		form.findViewById(R.id.loginButton).performClick();
		assertEquals(DashboardActivity.class.getName(), next(los).getComponent().getClassName());
		assertEquals(R.anim.right_to_left, shadowOf(los).getPendingTransitionEnterAnimationResourceId());
		// A successful login stores the user's id and remember_token in the session preferences.
		assertEquals(user.getInt("id"), prefs().getInt("id", 0));
		assertEquals(user.getString("remember_token"), prefs().getString("remember_token", null));
	}

	@Test
	public void logInWithFacebook() throws Exception {
		JSONObject me = social(R.id.authButton);
		assertEquals("Lucía", me.getString("name"));
		assertTrue(me.getBoolean("isConnectedFacebook"));
	}

	@Test
	public void logInWithGoogle() throws Exception {
		JSONObject me = social(R.id.authGplus);
		// The Google sign-in greets with a toast naming the account.
		assertEquals("Martín Soto is connected.", ShadowToast.getTextOfLatestToast());
		assertEquals("martin.soto@example.com", me.getString("email"));
		assertTrue(me.getBoolean("isConnectedGoogle"));
		LoginActivity login = logins.get(0).get();
		login.findViewById(R.id.authGplus).performClick(); // already connected: the account is sent again
		assertEquals(DashboardActivity.class.getName(), next(login).getComponent().getClassName());
	}

	@Test
	public void logOutFromTheDrawer() throws Exception {
		Server.signIn(Server.newUser("Sale"));
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		NotificationManager nm = (NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two notifications, to see that logout cancels them all.
		for (int n = 1; n <= 2; n++) nm.notify(n, new Notification.Builder(dashboard).setSmallIcon(android.R.drawable.ic_dialog_email).build());
		assertEquals(2, shadowOf(nm).size());
		ListView drawer = (ListView) dashboard.findViewById(R.id.drawerList);
		// Item 6 of the drawer is logout, checked by its title before clicking.
		View item = drawer.getAdapter().getView(6, null, drawer);
		assertEquals("Cerrar sesi\u00f3n", ((TextView) item.findViewById(R.id.titleMenuItem)).getText().toString());
		drawer.performItemClick(item, 6, 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dashboard.isFinishing());
		// Logout clears every session preference.
		assertTrue(prefs().getAll().isEmpty());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/** Signs in from the login screen with the device account of the given button; answers that user. */
	private JSONObject social(int button) throws Exception {
		LoginActivity login = login();
		login.findViewById(button).performClick();
		assertEquals(DashboardActivity.class.getName(), next(login).getComponent().getClassName());
		// The stored id picks the user to return; a non-empty token shows a session was made.
		JSONObject me = user(prefs().getInt("id", 0));
		assertFalse(prefs().getString("remember_token", "").isEmpty());
		return me;
	}

	private static Intent next(Activity activity) throws Exception {
		// An array cell lets the lambda hand the intent out.
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes what it returns, so the first non-null intent is kept
		// here.
		Server.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
		// Both pages sit in the fragment manager after the recreate; a missing one fails the test.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
		throw new AssertionError(type);
	}

	private static void fill(View form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private static SharedPreferences prefs() {
		// The preferences file where SessionManager keeps the session.
		return RuntimeEnvironment.getApplication().getSharedPreferences("shopprPref", Context.MODE_PRIVATE);
	}

	private static JSONObject user(int id) throws Exception {
		// Read with no user; the record sits under "user".
		return ((JSONObject) Server.call("GET", "/users/" + id, null)).getJSONObject("user");
	}
}
