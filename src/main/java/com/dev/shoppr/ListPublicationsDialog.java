/*
 * Shows the current user's publications in an alert dialog built around a ListViewInfiniteScroll,
 * which pages through the user's publications with type=1 and hands each page to the callback
 * here. The callback parses the page's JSON array and adds only publications that have images;
 * after a parsed page it shows the dialog and dismisses the progress dialog that onPreExecute
 * opened for the first load. Call loadPublications to start the first request, since show is
 * triggered by the first result. A tapped row dismisses the dialog, stores the publication and
 * fires OnPublicationItemClick, where the caller reads getPublicationSelected; that hook must be
 * set before any tap.
 */
package com.dev.shoppr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPublicationsDialog {
	Context mContext;
	ListViewInfiniteScroll list;
	ProgressDialog progressDialog;
	AlertDialog dialog;
	String url;
	ListItemViewAdapter listItemAdapter;
	OnPublicationItemClick onPublicationItemClick;
	private boolean isLoaded=false;
	Publication publicationSelected;
	
	public ListPublicationsDialog(Context context){
		mContext = context;
		dialog = new AlertDialog.Builder(mContext).create();
		url = "http://www.storefront.example/users/" + Util.getCurrentUserId(mContext) + "/publications?type=1";
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.list_publications_dialog, null);
		list = (ListViewInfiniteScroll) view.findViewById(R.id.listPublications);
		list.setOnItemClickListener(clickOnPublicationItem);
		listItemAdapter = new ListItemViewAdapter(mContext);
		
		list.setAdapter(listItemAdapter);
		// The list appends the page, a limit of 30 and then these extra params, so the request
		// becomes path?page=N&limit=30&type=1.
		list.setUrl("/users/" + Util.getCurrentUserId(mContext) + "/publications");
		list.setExtraParams("&type=1");
		list.setCallback(cb);
		list.setNoMoreText("No hay mas publicaciones");
		
		dialog.setView(view);
		dialog.setTitle("Mis publicaciones");
	}
	
	public void show(){
		dialog.show();
	}
	
	public void dismiss(){
		dialog.dismiss();
	}
	
	private Callback cb = new Callback() {
		
		@Override
		public void onResult(String result) {
			
			// A null result is ignored: no rows, no dialog change.
			if(result != null){
				try {
					JSONArray publicationsJson = new JSONArray(result);
					
					int lenght = publicationsJson.length();
					
					// An empty array marks the end of the data rather than an error.
					if(lenght != 0){					
						for(int i=0;i < lenght;i++){
							JSONObject obj = publicationsJson.getJSONObject(i);
							JSONObject publicationJson = obj.getJSONObject("publication");
							
							Publication publication = new Publication(publicationJson);
							// Entries without images are skipped, so a page can add fewer rows
							// than the server sent, or none.
							if(publication.hasImages())
								listItemAdapter.addItem(publication);
						}
						
						listItemAdapter.notifyDataSetChanged();
					}else{
						//There is no more content
						if(list.getState() == ListViewInfiniteScroll.INITIAL_LOAD){
							// Only the very first page being empty shows the "no publications"
							// text; an empty later page just stops further paging.
							list.noContent("No tienes publicaciones");
						}else{
							list.stopLoading();
						}
					}
					
					// Set even when the first page was empty, so isLoaded means a response was
					// parsed, not that rows exist.
					isLoaded = true;
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure is reported through the same error path as a network
					// failure, and the early return skips showing the dialog.
					onError(0);
					return;
				}
				
				// The first parsed page opens the dialog; later pages find it already showing.
				if(!dialog.isShowing())
					ListPublicationsDialog.this.show();
				
				// progressDialog is only assigned during the initial load, so on later pages this
				// checks the first load's dialog, which was already dismissed.
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
		
		@Override
		public void onPreExecute() {
			// The progress dialog covers only the first page; later pages load silently while the
			// user scrolls.
			if(list.getState() == ListViewInfiniteScroll.INITIAL_LOAD)
				progressDialog = Util.showProgressDialog(mContext, "Cargando tus publicaciones...");
		}
		
		@Override
		public void onError(int errorCode) {
			Util.showDialog("No se pudo cargar tus publicaciones", "Error", mContext);
		
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
	};
	
	public void loadPublications(){
		list.initializate();
	}
	
	public void setOnPublicationItemClick(OnPublicationItemClick onPublicationItemClick){
		this.onPublicationItemClick = onPublicationItemClick;
	}
	
	public boolean isLoaded(){
		return isLoaded;
	}
	
	private AdapterView.OnItemClickListener clickOnPublicationItem = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The dialog is closed before the selection is stored and the hook is fired.
			ListPublicationsDialog.this.dismiss();
			publicationSelected = (Publication) listItemAdapter.getItem(position);
			
			onPublicationItemClick.onPublicationItemClick();
		}
	};
	
	public Publication getPublicationSelected(){
		return publicationSelected;
	}
	
	public static abstract class OnPublicationItemClick {
		public abstract void onPublicationItemClick();
	}
}
