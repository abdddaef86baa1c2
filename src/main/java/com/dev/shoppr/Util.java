package com.dev.shoppr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: dialogs, images, caches, the session and Facebook sign-in.
 */
public class Util {

	private static MCache mCache;

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static void showDialog(String message, String title, Context ctx) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}

	public static void showOKDialog(String message, String title, Context ctx) {
		showDialog(message, title, ctx);
	}

	/**
	 * The listener gets BUTTON_POSITIVE for "Sí" and BUTTON_NEGATIVE for "No".
	 */
	public static void showQuestionDialog(String message, String title, Context ctx, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("Sí", listener)
			.setNegativeButton("No", listener)
			.show();
	}

	public static ProgressDialog showProgressDialog(Context ctx, String message) {
		ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.show();
		return progressDialog;
	}

	public static void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the picture picker; the result comes back to the activity with request code 2.
	 */
	public static void selectImage(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		((Activity) ctx).startActivityForResult(intent, 2);
	}

	/**
	 * File path of a picked picture, or "" when the uri doesn't lead to a file.
	 */
	public static String getPath(Uri uri, Context ctx) {
		String path = null;
		if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else if ("content".equals(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column != -1 && cursor.moveToFirst())
					path = cursor.getString(column);
				cursor.close();
			}
		}
		return path == null ? "" : path;
	}

	/**
	 * Shows the bitmap, cut to a circle (rounded) or with rounded corners, fading in when
	 * animated.
	 */
	public static void setImage(Context ctx, ImageView imageView, Bitmap bitmap, boolean animated, boolean rounded, boolean corners_rounded) {
		if (rounded)
			bitmap = roundBitmap(bitmap, true);
		else if (corners_rounded)
			bitmap = roundBitmap(bitmap, false);

		if (animated) {
			TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(ctx.getResources(), bitmap) });
			imageView.setImageDrawable(transition);
			transition.startTransition(300);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * A new bitmap: the centred square of source as a circle, or source with rounded corners. The
	 * source is left as it is.
	 */
	static Bitmap roundBitmap(Bitmap source, boolean circle) {
		int width = source.getWidth(), height = source.getHeight();
		float radius = dpToPx(4);
		if (circle) {
			width = height = Math.min(width, height);
			radius = width / 2f;
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate((width - source.getWidth()) / 2f, (height - source.getHeight()) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return output;
	}

	/**
	 * Shows text with its web links clickable.
	 */
	public static void likify(Context ctx, TextView textView, String text) {
		textView.setText(text);
		Linkify.addLinks(textView, Linkify.WEB_URLS);
		textView.setLinkTextColor(ctx.getResources().getColor(R.color.shoppr_color));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Likes the publication, or unlikes it when isLiking; the answer is {"success": bool}.
	 */
	public static void likePublication(boolean isLiking, int publicationId, Context ctx, Callback cb) {
		String url = "http://www.marketplace.example/like_publications";
		List<NameValuePair> data = new ArrayList<NameValuePair>();

		if (isLiking) {
			url += "/" + publicationId;
			data.add(new BasicNameValuePair("_method", "delete"));
		} else {
			data.add(new BasicNameValuePair("like_publication[publication_id]", Integer.toString(publicationId)));
		}

		PostToServer likePublication = new PostToServer(ctx, url, data, cb);
		likePublication.execute();
	}

	/**
	 * Stores the session of the signed-in user, then opens the dashboard (type 0) or, right after
	 * signing up, the screen that completes the profile (type 1).
	 */
	public static void goToDashboard(JSONObject user, Context ctx, int type) {
		try {
			SessionManager session = new SessionManager(ctx);
			session.createSession(user.getString("remember_token"), user.getInt("id"));

			Intent intent;
			if (type == 0)
				intent = new Intent(ctx, DashboardActivity.class);
			else
				intent = new Intent(ctx, CompleteProfileActivity.class);

			ctx.startActivity(intent);
			((Activity) ctx).overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int getCurrentUserId(Context ctx) {
		return ctx.getSharedPreferences("shopprPref", Context.MODE_PRIVATE).getInt("id", 0);
	}

	/**
	 * The most accurate last known fix of the enabled providers, or null when none has one.
	 */
	public static Location getLastKnownLocation(LocationManager lm, Context ctx) {
		Location bestLocation = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()))
				bestLocation = l;
		}
		return bestLocation;
	}

	/**
	 * One memory cache for the whole app, an eighth of the VM's memory (sizes in KB).
	 */
	public static MCache getMemoryCache() {
		if (mCache == null)
			mCache = new MCache((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
		return mCache;
	}

	/**
	 * The 10MB picture cache on disk, or null when it can't be opened.
	 */
	public static SimpleDiskCache openDiskCache(Context ctx) {
		File cacheDir;
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) && ctx.getExternalCacheDir() != null) {
			cacheDir = ctx.getExternalCacheDir();
		} else {
			cacheDir = ctx.getCacheDir();
		}
		try {
			return SimpleDiskCache.open(new File(cacheDir.getPath() + File.separator + "thumbnails"), 1, 10 * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, Session.StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, permissions, callback, true);
	}

	/**
	 * Asks for publish permissions on the open session, or opens a new one for publishing.
	 */
	public static Session openActiveSessionForPublish(Activity activity, boolean allowLoginUI, List<String> permissions, Session.StatusCallback callback) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, permissions).setCallback(callback));
			return session;
		}
		return openActiveSession(activity, allowLoginUI, permissions, callback, false);
	}

	private static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, Session.StatusCallback callback, boolean isRead) {
		if (!allowLoginUI)
			return null;

		Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
		Session session = new Session.Builder(activity).build();
		Session.setActiveSession(session);
		if (isRead)
			session.openForRead(openRequest);
		else
			session.openForPublish(openRequest);
		return session;
	}

	/**
	 * Once the session is open, sends the Facebook identity to /auth_json; cb gets the answer
	 * ({"user": …}).
	 */
	public static void onSessionStateChange(final Session session, SessionState state, Exception exception, final Context ctx, final Callback cb) {
		if (session.isOpened()) {
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {
						String url = "https://www.storefront.example/auth_json";
						List<NameValuePair> data = new ArrayList<NameValuePair>();

						data.add(new BasicNameValuePair("provider", "facebook"));
						data.add(new BasicNameValuePair("uid", user.getId()));
						data.add(new BasicNameValuePair("first_name", user.getFirstName()));
						data.add(new BasicNameValuePair("last_name", user.getLastName()));
						data.add(new BasicNameValuePair("facebook", user.getLink()));
						data.add(new BasicNameValuePair("token", session.getAccessToken()));
						data.add(new BasicNameValuePair("image", "http://graph.facebook.com/" + user.getId() + "/picture"));
						data.add(new BasicNameValuePair("username", user.getUsername()));

						PostToServer authFacebook = new PostToServer(ctx, url, data, cb);
						authFacebook.execute();
					}
				}
			});
			request.executeAsync();
		}
	}

	/**
	 * Count of messages pushed since the last time their notification was dismissed.
	 */
	public static class UnreadMessages {
		private static UnreadMessages instance;
		private int count = 0;

		public static UnreadMessages getInstance() {
			if (instance == null)
				instance = new UnreadMessages();
			return instance;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	/**
	 * Count of publication notifications pushed since the last time theirs was dismissed.
	 */
	public static class UnreadNotifications {
		private static UnreadNotifications instance;
		private int count = 0;

		public static UnreadNotifications getInstance() {
			if (instance == null)
				instance = new UnreadNotifications();
			return instance;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}
}
