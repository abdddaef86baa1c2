/*
 * A floating add button that asks whether to create an offer or a search publication, then opens
 * the matching screen with a slide animation. The choice dialog is built once in the constructor
 * and reused on every tap. Each choice starts its activity first and then dismisses the dialog.
 * The context must be an Activity, because the starters cast it to call startActivity and
 * overridePendingTransition.
 */
package com.dev.shoppr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AddPublicationLayout extends RelativeLayout {

	private ImageView addButton;
	Context mContext;
	private AlertDialog choiceDialog;

	private RelativeLayout offerPublication, searchPublication;
	
	private OnClickListener addPublication = new OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			choiceDialog.show();
		}
	};

	private OnClickListener offerPublicationListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			addOfferPublication();
			// Dismiss closes the dialog's window, and the same instance can be shown again on the
			// next tap.
			choiceDialog.dismiss();
		}
	};

	private OnClickListener searchPublicationListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			addSearchPublication();
			choiceDialog.dismiss();
		}
	};
	
	public AddPublicationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.mContext = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.add_publication_layout, this);
		
		addButton = (ImageView) findViewById(R.id.addButton);
		addButton.setOnClickListener(addPublication);
		
		// A single dialog instance is created here and shown again on each tap of the add button.
		choiceDialog = new AlertDialog.Builder(mContext).create();
		View dialogLayout = inflater.inflate(R.layout.select_type_publication, null);
		choiceDialog.setView(dialogLayout);

		offerPublication = (RelativeLayout) dialogLayout.findViewById(R.id.offer_layout);
		searchPublication = (RelativeLayout) dialogLayout.findViewById(R.id.search_layout);
		
		offerPublication.setOnClickListener(offerPublicationListener);
		searchPublication.setOnClickListener(searchPublicationListener);
	}


	/**
	 * The cast to Activity throws if the view was inflated with a non-Activity context.
	 */
	protected void addSearchPublication() {
		Intent intent = new Intent (mContext, SearchPublicationActivity.class);
		((Activity) mContext).startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}


	protected void addOfferPublication() {
		Intent intent = new Intent (mContext, OfferPublicationActivity.class);
		((Activity) mContext).startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}
}
