/*
 * Supplies list rows from an in-memory list of Publication objects: each row shows the title and,
 * when the publication has an image list, a 50 dp square thumbnail that Picasso loads from the
 * first image's path on the storefront host. Rows are recycled through a ViewHolder stored as the
 * row view's tag. addItem only appends, so the caller must call notifyDataSetChanged afterwards
 * for the list to redraw.
 */
package com.dev.shoppr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ListItemViewAdapter extends BaseAdapter {
	
	List<Publication> list = new ArrayList<Publication>();
	Context mContext;
	private SimpleDiskCache diskCache;
	
	public ListItemViewAdapter(Context context){
		mContext = context;
		diskCache = Util.openDiskCache(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so click listeners must use the position, not the id, to find
		// the item.
		return 0;
	}
	
	public static class ViewHolder { 
		ImageView publicationImage; 
		TextView publicationTitle;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		View view=convertView;
		final ViewHolder holder;
		
		// A new row is inflated only when no recycled view is offered; otherwise the holder saved
		// in its tag is reused, skipping the findViewById lookups.
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.list_publication_item, null);
			
			holder = new ViewHolder(); 
			holder.publicationImage = (ImageView)view.findViewById(R.id.publicationListImage); 
			holder.publicationTitle = (TextView)view.findViewById(R.id.publicationListTitle);
			view.setTag(holder);
		}else{ 
			holder = (ViewHolder)view.getTag();
		}
		
		Publication publication = list.get(index);
		
		holder.publicationTitle.setText(publication.getTitle());
		
		if(publication.getImages() != null){
			// Only the first image is shown, so a non-null image list is expected to hold at least
			// one entry.
			Image image = publication.getImages().get(0);
			String image_url = "http://www.storefront.example" + image.getImageUrl();
			Picasso.with(mContext)
			  .load(image_url)
			  .resize(Util.dpToPx(50), Util.dpToPx(50))
			  .into(holder.publicationImage);
		}
		
		return view;
	}
	
	// Method to add an item to the list
	public void addItem(Publication publication){
		list.add(publication);
	}
}
