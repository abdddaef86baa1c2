/*
 * Dialog for choosing and uploading a profile picture. Tapping the image, or the button before an
 * image is chosen, calls Util.selectImage; after setImagePath gives the file and updateView marks
 * the selection, the same button uploads it as a multipart request to the stored user's resource.
 * A spinner shows during the upload, and the dialog closes only after a successful reply.
 */
package com.dev.shoppr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class PickupImageDialog {

    private Context mContext;
    private AlertDialog dialog;
    private LinearLayout dialogLayout;

    private int userId;
    private String url;
    private String mImagePath;
    private File imageFile;
    private ImageView pickupImage;
    private Button pickupButton;

    private ProgressDialog progressDialog;
    private boolean imageSelected = false;

	public PickupImageDialog(Context context) {
		this.mContext = context;
        this.dialog = new AlertDialog.Builder(mContext).create();
        this.dialogLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.pickup_image_dialog, null);
        this.pickupImage = (ImageView) dialogLayout.findViewById(R.id.pickupImage);
        this.pickupButton = (Button) dialogLayout.findViewById(R.id.pickupButton);
        this.pickupImage.setOnClickListener(selectImage);
        this.pickupButton.setOnClickListener(selectImageButton);
        this.dialog.setView(dialogLayout);
        // The user id comes from private preferences; with no stored id it is 0, and the request
        // path ends in 0.
        this.userId = mContext.getSharedPreferences("shopprPref", Context.MODE_PRIVATE).getInt("id", 0);
        this.url = "https://www.market-app.example/users/" + this.userId;
	}
	
	private View.OnClickListener selectImage = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		       Util.selectImage(mContext);
		}
	};
	
    private View.OnClickListener selectImageButton = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// imageSelected is set only by updateView, so the button switches from choosing to
        	// saving once that has been called.
        	if (!imageSelected) {
        		Util.selectImage(mContext);
        	}
        	else {
        		saveImage();        		
        	}
        }
    };
	
	protected void saveImage() {
		// Nothing is sent until setImagePath has supplied a file.
		if (imageFile != null){
			MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			// for file upload you probably want to specify a mode
			entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	        
			try {
				entity.addPart("user[avatar_file]", new FileBody(imageFile));
				// The POST carries a _method field of PUT, the form-style way to ask for an
				// update. If this part cannot be built, the request still goes out with only the
				// file part.
				entity.addPart("_method", new StringBody("PUT"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
	        PostMultipartToServer saveImage = new PostMultipartToServer(mContext,url ,entity,cb);
	        saveImage.execute();
		}
	}
	
    private Callback cb = new Callback() {

        @Override
        public void onPreExecute() {
        	progressDialog = Util.showProgressDialog(mContext, "Subiendo im\u00e1gen de perfil...");
        }

        @Override
        public void onResult(String response) {
            progressDialog.dismiss();
            // Closes both the spinner and this dialog only on success. onError closes the spinner
            // and says the upload failed, leaving this dialog open.
            PickupImageDialog.this.dismiss();
        }

        @Override
        public void onError(int err) {
            progressDialog.dismiss();
            Util.showDialog("No se pudo subir la imagen", "Error", mContext);
        }
    };
	
	public void updateView(){
		// Turns the button into a save action; call it after setImagePath so saveImage has a file
		// to send.
		this.imageSelected = true;
		this.pickupButton.setText("Guardar foto");
		this.pickupButton.setTextColor(Color.parseColor("#FFFFFF"));
		this.pickupButton.setBackgroundResource(R.drawable.red_button_rounded);
		this.pickupButton.setPadding(Util.dpToPx(10), 0, Util.dpToPx(10), 0);
	}
	
	public void show(){
		this.dialog.show();
        // The 250 dp width is applied after show(), once the dialog window is showing; the height
        // fits the content.
        this.dialog.getWindow().setLayout(Util.dpToPx(250), ViewGroup.LayoutParams.WRAP_CONTENT);		
	}
	
	public void dismiss(){
		this.dialog.dismiss();
	}
	
	public ImageView getImageView(){
		return this.pickupImage;
	}
	
	public String getImagePath(){
		return this.mImagePath;
	}
	
	public void setImagePath(String imagePath){
		// Also builds the File that saveImage uploads, so the path must not be null.
		this.mImagePath = imagePath;
		this.imageFile = new File(this.mImagePath);
	}

}
