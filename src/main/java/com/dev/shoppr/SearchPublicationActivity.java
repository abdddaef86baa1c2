package com.dev.shoppr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows a form for a search request and posts it to the server. Title, description, minimum and
 * maximum price, a scope radio choice and coordinates are sent with a fixed publication type.
 * Coordinates start at fixed defaults and are replaced by the last known location, or by any later
 * location update. The post runs through PostToServer with the callback cb. That callback shows a
 * spinner before the request, moves to the dashboard on a result, and shows an error dialog on
 * failure.
 */
public class SearchPublicationActivity extends Activity  implements LocationListener{

	Context mContext;
	ProgressDialog progressUploadingDialog;
    private EditText titleText;
    private EditText descriptionText;
    private EditText MinPrizeText;
    private EditText MaxPrizeText;
    private RadioGroup sellRadio;
    private double longitude,latitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_publication);
        
        mContext = this;
        this.titleText = (EditText) findViewById(R.id.titleText);
        this.descriptionText = (EditText) findViewById(R.id.descriptionText);
        this.MinPrizeText = (EditText) findViewById(R.id.MinPrizeText);
        this.MaxPrizeText = (EditText) findViewById(R.id.MaxPrizeText);
        this.sellRadio = (RadioGroup)findViewById(R.id.radioSell);
        
        // Get GPS coord
	    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE); 
		Location location = Util.getLastKnownLocation(lm,mContext);
		
		// Default coordinates
		latitude = 8.5916701;
		// These defaults are sent whenever no last known location is available and no update has
		// arrived.
		longitude = -71.1732961;
		
		// Update with real values
		if (location != null)
			onLocationChanged(location);
		
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_publication, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.do_search_publication) {
        	
    	    String title = this.titleText.getText().toString();
            String description = this.descriptionText.getText().toString();
            String prizeMin = this.MinPrizeText.getText().toString();
            String prizeMax = this.MaxPrizeText.getText().toString();
            
            int selected_id = sellRadio.getCheckedRadioButtonId();
            // If no option is checked, the lookup finds no view, indexOfChild returns -1, and the
            // scope falls to "all".
            RadioButton sellRadioButton = (RadioButton) findViewById(selected_id);
            
            String option_selected;
            
            // The first radio option maps to "me", any other to "all"
            if (sellRadio.indexOfChild(sellRadioButton) == 0)
            	option_selected = "me";
            else
            	option_selected = "all";
            
        	String url = "https://www.market.example/publications";
        	
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("publication[name]", title));
    		params.add(new BasicNameValuePair("publication[description]", description));
    		// Prices are sent exactly as typed, unparsed, so an empty field goes out as an empty
    		// value; the minimum goes under publication[prize].
    		params.add(new BasicNameValuePair("publication[prize]", prizeMin));
    		params.add(new BasicNameValuePair("publication[max_prize]", prizeMax));
    		params.add(new BasicNameValuePair("publication[publication_type]", Integer.toString(2)));
    		
    		// Location scope
    		params.add(new BasicNameValuePair("location", option_selected));
    		
    		// Latitude & longitude
    		params.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
    		// Double.toString keeps full precision, so the default latitude is sent as
    		// "8.5916701".
    		params.add(new BasicNameValuePair("longitude", Double.toString(longitude)));

    		// cb must have its onPreExecute run before onResult or onError, because only
    		// onPreExecute creates the dialog that both of them dismiss.
    		PostToServer doPublication = new PostToServer(mContext,url,params,cb);
    		doPublication.execute();
        	
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

		// Items other than search and home are left to the default handling.
		return super.onOptionsItemSelected(item);
    }

    
	// GPS LocationListener
	@Override
	public void onLocationChanged(Location location) {
		
		// Guards against a null location; the fields then keep their previous values.
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
	}
	
	/////////////////////////////////////
	// Results from publication
	//
	private Callback cb = new Callback() {
			
			@Override
			public void onResult(String result) {
				// Dashboard navigation happens only on a result; onError closes the dialog, tells of
				// the failure and leaves the user on this form.
				progressUploadingDialog.dismiss();
				
				goToDashboard();
			}

			@Override
			public void onPreExecute() {
				// A new dialog is built for each request and overwrites the field, so a dismiss
				// only reaches the latest one.
				progressUploadingDialog = new ProgressDialog(mContext);
				progressUploadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressUploadingDialog.setMessage("Publicando...");
				progressUploadingDialog.show();		
			}

			@Override
			public void onError(int code) {
				progressUploadingDialog.dismiss();
				// The error code is ignored, and every failure shows the same message.
				Util.showDialog("Ocurrio un error", "Error", mContext);
			}
		};

	///////////////////////////
	// Go to dashboard
	//
	protected void goToDashboard() {
		// Send to dashboard
		Intent startNewActivityOpen = new Intent(mContext, DashboardActivity.class);
		// mContext is this activity, so the cast below succeeds; this form is not finished and
		// stays on the back stack under the dashboard.
		mContext.startActivity(startNewActivityOpen);
		((Activity) mContext).overridePendingTransition(
				R.anim.right_to_left, R.anim.left_to_right);
	}

}
