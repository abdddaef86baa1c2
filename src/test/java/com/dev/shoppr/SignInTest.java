package com.dev.shoppr;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopprTestRunner.class)
public class SignInTest {

	@Test
	public void startShowsLoginOrGoesOnWithAStoredSession() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (int id : new int[] { R.id.authButton, R.id.authGplus, R.id.logWithEmail }) {
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		}
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());

		new SessionManager(RuntimeEnvironment.getApplication()).createSession("token", 7);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
