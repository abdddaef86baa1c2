package com.dev.shoppr;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts the picture to a circle.
 */
public class CircleTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap circle = Util.roundBitmap(source, true);
		source.recycle();
		return circle;
	}

	@Override
	public String key() {
		return "circle";
	}
}
