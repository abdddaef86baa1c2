/*
 * Builds one publication card as a vertical layout: an optional preview image sized from the given
 * dimensions, then a relative block holding the title and, below it and aligned right, the price
 * prefixed with "Bs.". Tapping the card opens ShowPublicationActivity with a url extra built from
 * the id. setImage and setTitle change the card after construction. getImageContainer hands out
 * the image view so other code can load a picture into it.
 */
package com.dev.shoppr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PublicationSummaryView extends LinearLayout {
	ImageView previewImage;

	RelativeLayout descriptionView;
	TextView titleView, prizeView;
	int id;

	/**
	 * The short constructor only creates the image and title views. It does not add them as
	 * children, and it sets no orientation, background, layout params or click listener.
	 */
	public PublicationSummaryView(Context context) {
		super(context);
		previewImage = new ImageView(context);
		titleView = new TextView(context);
	}

	public PublicationSummaryView(Context context, Boolean has_image,
			Bitmap image_bmp, String title, String prize, int id,
			int layoutWidth, int width, int height) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.border_cards);
		this.id = id;

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						ShowPublicationActivity.class);
				intent.putExtra("url", "http://www.marketplace.example/publications/" + id);
				getContext().startActivity(intent);
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 12);
		setLayoutParams(lp);

		if (has_image) {
			
			previewImage = new ImageView(context);

			previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			previewImage.setAdjustViewBounds(true);
			
			// Scales the source height to the layout width so the aspect ratio is kept. For
			// example, a 400x300 image in a 200-wide layout gets 300*200/400 = 150. The
			// multiplication runs before the integer division, so small ratios are not truncated
			// to zero first. width must be nonzero or the division throws ArithmeticException.
			int imageHeight = height * layoutWidth / width;
			
			previewImage.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, imageHeight));

			if (image_bmp != null) {
				previewImage.setImageBitmap(image_bmp);
			} else {
				// Without a bitmap, the placeholder background still fills the computed height, so
				// the card keeps its size until setImage is called.
				previewImage.setBackgroundResource(R.drawable.background_item);
			}

			addView(previewImage);
		}

		descriptionView = new RelativeLayout(context);
		descriptionView.setPadding(12, 12, 12, 12);

		titleView = new TextView(context);
		titleView.setText(title);
		// The price's BELOW rule refers to this id 1, so the two values must stay equal.
		titleView.setId(1);
		titleView
				.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

		titleView.setTextSize(10);
		descriptionView.addView(titleView);

		prizeView = new TextView(context);
		prizeView.setText("Bs." + prize);
		prizeView.setTextSize(12);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addRule(RelativeLayout.BELOW, 1);
		prizeView.setLayoutParams(rl);

		descriptionView.addView(prizeView);
		addView(descriptionView);
	}

	/**
	 * Switches the height to WRAP_CONTENT, which drops the height computed in the constructor, so
	 * the view takes the bitmap's own size.
	 */
	public void setImage(Bitmap image_bmp) {
		previewImage.setImageBitmap(image_bmp);
		previewImage.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public ImageView getImageContainer() {
		return previewImage;
	}
}
