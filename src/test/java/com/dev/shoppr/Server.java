package com.dev.shoppr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: sets up data on the stub backend directly, and waits for the app's tasks. */
final class Server {
	private static int seq;

	/** Signs up a new user (POST /users) and returns its "user" object, remember_token included. */
	static JSONObject newUser(String name) throws Exception {
		String email = name.toLowerCase() + (++seq) + "." + System.nanoTime() + "@correo.example";
		return ((JSONObject) call("POST", "/users", null, "user[email]", email, "user[password]", "secreto1",
				"user[password_confirmation]", "secreto1", "usuario[nombre]", name, "usuario[apellido]", "Prueba"))
				.getJSONObject("user");
	}

	/** Stores the user's session in "shopprPref" as a login does. */
	static JSONObject signIn(JSONObject user) throws Exception {
		new SessionManager(RuntimeEnvironment.getApplication()).createSession(user.getString("remember_token"), user.getInt("id"));
		return user;
	}

	/** A form request to the backend as the given user (null: nobody); answers the parsed JSON. */
	static Object call(String method, String path, JSONObject as, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		return send(method, path, as, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
	}

	/** A multipart POST as the given user: the form fields, plus `pictures` small PNG files as images[][image_file]. */
	static Object postWithPictures(String path, JSONObject as, int pictures, String... form) throws Exception {
		MultipartEntityBuilder b = MultipartEntityBuilder.create();
		for (int i = 0; i < form.length; i += 2) b.addTextBody(form[i], form[i + 1], ContentType.create("text/plain", "UTF-8"));
		for (int i = 0; i < pictures; i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(4 + i, 3, BufferedImage.TYPE_INT_RGB), "png", png);
			b.addBinaryBody("images[][image_file]", png.toByteArray(), ContentType.create("image/png"), "foto" + i + ".png");
		}
		HttpEntity entity = b.build();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		return send("POST", path, as, entity.getContentType().getValue(), body.toByteArray());
	}

	private static Object send(String method, String path, JSONObject as, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.storefront.example" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", "application/json");
		if (as != null) c.setRequestProperty("Authorization", as.getString("remember_token"));
		if (body.length > 0) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null) in.transferTo(bytes);
		}
		String text = bytes.toString("UTF-8");
		return text.isEmpty() ? null : new JSONTokener(text).nextValue();
	}

	/** Writes a w x h PNG picture into the file. */
	static File png(File f, int w, int h) throws Exception {
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
