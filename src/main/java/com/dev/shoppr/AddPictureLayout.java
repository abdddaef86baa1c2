/*
 * A photo slot that opens a two-choice dialog when tapped and then shows a chosen image file,
 * scaled down, as its preview. The host attaches the camera and gallery click handlers through the
 * two setters. Each choice view carries this slot's index as its tag, so one shared handler can
 * tell which slot was tapped. Once the host has an image path, it calls setPic and usually
 * dismissPopup, because the choice views do not close the dialog themselves.
 */
package com.dev.shoppr;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AddPictureLayout extends RelativeLayout {

	private ImageView addPhoto, previewImage;
	private Context mContext;
	private AlertDialog popup; 
	private RelativeLayout selectImage, takePhoto;
	private int index = 0;
	
	public AddPictureLayout(Context context, int index_id) {
		super(context);
		
		this.mContext = context;
		// The index must be stored before initializate runs, since that method copies it into the
		// choice views' tags; the AttributeSet constructor leaves it at 0.
		this.index = index_id;
		
		initializate();
		
	}

	public AddPictureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.mContext = context;
		
		initializate();
		
	}
	
	private void initializate() {
		
		View v = LayoutInflater.from(mContext).inflate(R.layout.add_picture_layout, this);		
		addPhoto = (ImageView) v.findViewById(R.id.addImage);
		previewImage = (ImageView) v.findViewById(R.id.previewImage);
		
		// Inflating with this as root returns this layout, so the tap handler covers the whole
		// slot.
		v.setOnClickListener(clickOnAddPhoto);
		
		popup = new AlertDialog.Builder(mContext).create();
		View dialogLayout = LayoutInflater.from(mContext).inflate(R.layout.select_image, null);
		takePhoto = (RelativeLayout) dialogLayout.findViewById(R.id.camera_layout);
		// The tag is read by the host's shared listener to find the slot; it is fixed at
		// construction time.
		takePhoto.setTag(index);
		selectImage = (RelativeLayout) dialogLayout.findViewById(R.id.picture_layout);
		selectImage.setTag(index);
		popup.setView(dialogLayout);

		
	}

	public void setOnTakePhotoClick(android.view.View.OnClickListener listener) {
		takePhoto.setOnClickListener(listener);
	}

	public void setOnSelectPictureClick(android.view.View.OnClickListener listener) {
		selectImage.setOnClickListener(listener);
	}
	
	private OnClickListener clickOnAddPhoto = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			showSelectModeImage();
		}
	};
	
	private void showSelectModeImage() {
		popup.show();
	}
	

	public ImageView getPreviewImageView() {
		return previewImage;
	}
	
	/**
	 * Getting the width and height only yields real sizes after the view has been laid out.
	 * Example: a 302x302 px view with a 2 px inset gives a 300 px target; a 1200x900 photo gives
	 * min(4, 3) = 3 as the sample size, which the decoder may round down to a power of two.
	 */
	public void setPic(String mImagePath) {
		
		addPhoto.setVisibility(View.GONE);
		previewImage.setVisibility(View.VISIBLE);

        // Get the dimensions of the View
        int targetW = getWidth() - Util.dpToPx(2);
        int targetH = getHeight() - Util.dpToPx(2);

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns no
        // bitmap.
        BitmapFactory.decodeFile(mImagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mImagePath, bmOptions);
        previewImage.setScaleType(ImageView.ScaleType.CENTER);
        previewImage.setImageBitmap(bitmap);
        
    }

	public int getIndex() {
		return index;
	}

	/**
	 * Called by the host after it handles a choice, since the choice listeners do not close the
	 * dialog.
	 */
	public void dismissPopup() {
		popup.dismiss();		
	}
}
