package com.dev.shoppr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

/**
 * Shown once after signup: offers the profile picture dialog, then goes on to the dashboard.
 */
public class CompleteProfileActivity extends Activity {

	private PickupImageDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_profile);

		findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToDashboard();
			}
		});

		// The dialog dismisses itself only once the picture is uploaded.
		dialog = new PickupImageDialog(this) {

			@Override
			public void dismiss() {
				super.dismiss();
				goToDashboard();
			}
		};
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2: image picked by Util.selectImage
		if (requestCode == 2 && resultCode == RESULT_OK) {
			String path = Util.getPath(data.getData(), this);
			dialog.setImagePath(path);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = Math.max(1, options.outWidth / Util.dpToPx(200));
			dialog.getImageView().setImageBitmap(BitmapFactory.decodeFile(path, options));
			dialog.updateView();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void goToDashboard() {
		startActivity(new Intent(this, DashboardActivity.class));
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
		finish();
	}
}
