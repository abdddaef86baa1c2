/*
 * A bar of three spinners (where, network, type) that filter the listing of a PublicationsLayout.
 * Each spinner choice sets one query-string fragment. Every selection joins the network, type and
 * where fragments with extraParams, passes the result to the publications layout and reloads it.
 * setPublicationsLayout must be called before any selection fires, and selections do nothing until
 * that layout reports it is initialised. The where filter reads coordinates from a GPSLocation
 * created with the view.
 */
package com.dev.shoppr;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class TabSelectorLayout extends LinearLayout {
    
    Spinner selectWhere, selectType, selectNetwork;
    Context mContext;
    PublicationsLayout publicationsLayout;
    
    /**
     * Query fragments, each empty or starting with '&', so they join directly into one query
     * string.
     */
    String networkParams, typeParams, whereParams;
    /**
     * Appended after the three spinner fragments on each selection, but left out of getUrlParams.
     */
    private String extraParams = "";
    private GPSLocation gpsLocation;

    /**
     * Sets the fragments empty; inflation, the spinners and the GPSLocation are set up only by the
     * two-argument constructor.
     */
    public TabSelectorLayout(Context context) {
        super(context);
        
        networkParams = "";
        typeParams = "";
        whereParams = "";
    }

    /**
     * Used when the view is inflated from XML: inflates the spinner layout into this view, fills
     * each spinner from its string array and attaches its listener.
     */
    public TabSelectorLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
        
        mContext = context; 
        
        networkParams = "";
        typeParams = "";
        whereParams = "";
        
		// Created before the spinners are wired, so the where listener can read coordinates from
		// its first selection on.
		gpsLocation = new GPSLocation(mContext);
        
		// attachToRoot true places the inflated children inside this layout, which is where the
		// findViewById calls below search.
		LayoutInflater.from(context).inflate(R.layout.tab_selector_layout, this, true);
        
		selectWhere = (Spinner)findViewById(R.id.selectWhere);
        ArrayAdapter<CharSequence> adapterWhere = ArrayAdapter.createFromResource(mContext,
        		R.array.where_select, R.layout.spinner_item);
        adapterWhere.setDropDownViewResource(R.layout.dropdown_item);
        selectWhere.setAdapter(adapterWhere);
        selectWhere.setOnItemSelectedListener(selectWhereOption);
        
        selectNetwork = (Spinner)findViewById(R.id.selectNetwork);
        ArrayAdapter<CharSequence> adapterNetwork = ArrayAdapter.createFromResource(mContext,
        		R.array.network_select, R.layout.spinner_item);
        adapterNetwork.setDropDownViewResource(R.layout.dropdown_item);
        selectNetwork.setAdapter(adapterNetwork);
        selectNetwork.setOnItemSelectedListener(selectNetworkOption);
        
        selectType = (Spinner)findViewById(R.id.selectType);
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(mContext,
        		R.array.type_select, R.layout.spinner_item);
        adapterType.setDropDownViewResource(R.layout.dropdown_item);
        selectType.setAdapter(adapterType);
        selectType.setOnItemSelectedListener(selectTypeOption);
		
    }
    
    public void setPublicationsLayout(PublicationsLayout publicationsLayout){
        
        this.publicationsLayout = publicationsLayout;
    }
    
    public void setExtraParams(String params){
    	
    	extraParams = params;
    }
    
    /**
     * Returns only the three spinner fragments, without extraParams.
     */
    public String getUrlParams(){
    	
    	return networkParams + typeParams + whereParams;
    }
    
    public AdapterView.OnItemSelectedListener selectWhereOption = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                long id) {
            
            // Selections, including the one a Spinner reports when first laid out, change nothing
            // until the publications layout is initialised; publicationsLayout must already be set
            // or this throws NullPointerException.
            if(publicationsLayout.isInitialited()){
            	switch(pos){
                case 0:
                	// Latitude and longitude both 0 count as no fix. Position 0 then drops the
                	// where filter, while position 1 shows an alert and returns before reloading,
                	// leaving whereParams and the listing as they were.
                	if(gpsLocation.getLatitude() == 0 && gpsLocation.getLongitude() == 0){
                		whereParams = "";
                	}else{
                		// Example: a fix at 10.5, -3.2 gives "&latitude=10.5&longitude=-3.2".
                		whereParams = "&latitude=" + gpsLocation.getLatitude() +
                    			"&longitude=" + gpsLocation.getLongitude();
                	}
                	break;
                case 1:
                	if(gpsLocation.getLatitude() == 0 && gpsLocation.getLongitude() == 0){
                		AlertDialog al = new AlertDialog.Builder(mContext).create();	                		
                		al.setTitle("Error GPS");
                		al.setMessage("Localizaci\u00f3n no disponible");
                		al.show();
                		return;
                	}else{
                		// Same coordinates as position 0, with location=me placed first.
                		whereParams = "&location=me&latitude=" + gpsLocation.getLatitude() +
                    			"&longitude=" + gpsLocation.getLongitude();
                	}
                	break;
                }
                
            	// Example: network 1, type 1, where 0 with no fix and empty extraParams give
            	// "&my_network=true&type=1".
            	String url_params = networkParams + typeParams + whereParams + extraParams;
            	
            	publicationsLayout.setExtraParams(url_params);
                publicationsLayout.reload();
            }
            
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            
        }
        
    };
    
    public AdapterView.OnItemSelectedListener selectNetworkOption = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                long id) {
            
            if(publicationsLayout.isInitialited()){
            	// Positions outside these cases leave networkParams as it was.
            	switch(pos){
                case 0:
                	networkParams = "";
                	break;
                case 1:
                	networkParams = "&my_network=true";
                	break;
                }
            	
            	String url_params = networkParams + typeParams + whereParams + extraParams;
            	
            	publicationsLayout.setExtraParams(url_params);
                publicationsLayout.reload();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            
        }
        
    };

    /**
     * Exposes the same GPSLocation the where filter reads.
     */
    public GPSLocation getGpsLocation() {
		return gpsLocation;
	}

	public AdapterView.OnItemSelectedListener selectTypeOption = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                long id) {
           
        	if(publicationsLayout.isInitialited()){
        		// Position 0 sends an explicit type=all rather than an empty fragment; until the
        		// first handled selection, typeParams stays empty.
        		switch(pos){
                case 0:
                	typeParams = "&type=all";
                	break;
                case 1:
                	typeParams = "&type=1";
                	break;
                case 2:
                	typeParams = "&type=2";
                	break;
                }
            	
            	String url_params = networkParams + typeParams + whereParams + extraParams;
            	
            	publicationsLayout.setExtraParams(url_params);
                publicationsLayout.reload();
        	}
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            
        }
        
    };
}
