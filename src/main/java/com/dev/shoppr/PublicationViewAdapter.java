/*
 * Backs a list of publication cards from an in-memory list that callers fill with the add methods
 * and empty with clear. getView builds a new card on each call, sized to half the screen width. A
 * card with a picture shows its first image from the shared memory cache at once; on a miss it
 * gets a placeholder while a BitmapWorkerTask fetches the image scaled to the card. feedCard
 * removes each card's own click handling before the card is returned.
 */
package com.dev.shoppr;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards of the publications feed, in two columns. The first picture of each publication comes
 * from the memory cache, or is loaded by a BitmapWorkerTask through the disk cache.
 */
public class PublicationViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<Publication> publications = new ArrayList<Publication>();
	private MCache mCache;
	private SimpleDiskCache diskCache;

	public PublicationViewAdapter(Context context) {
		mContext = context;
		mCache = Util.getMemoryCache();
		diskCache = Util.openDiskCache(mContext);
	}

	@Override
	public int getCount() {
		return publications.size();
	}

	@Override
	public Object getItem(int position) {
		return publications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it shifts when addPublication(int, …) inserts ahead of
		// an item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Publication publication = publications.get(position);
		int layoutWidth = mContext.getResources().getDisplayMetrics().widthPixels / 2;

		if (!publication.hasImages()) {
			return feedCard(new PublicationSummaryView(mContext, false, null, publication.getTitle(),
					publication.getPrize(), publication.getId(), layoutWidth, 0, 0));
		}

		Image image = publication.getImages().get(0);
		String url = "http://www.marketplace.example" + image.getImageUrl();
		Bitmap bitmap = mCache.getBitmapFromCache(url);

		PublicationSummaryView view = new PublicationSummaryView(mContext, true, bitmap,
				publication.getTitle(), publication.getPrize(), publication.getId(), layoutWidth,
				image.getWidth(), image.getHeight());

		if (bitmap == null) {
			ImageView imageView = view.getImageContainer();
			BitmapWorkerTask task = new BitmapWorkerTask(mContext, imageView, mCache, false, diskCache, false, null);
			imageView.setImageDrawable(new BitmapWorkerTask.AsyncDrawable(task));
			// The target height keeps the picture's aspect ratio using integer division. For
			// example, a 1080-pixel screen gives a 540 column, and an 800×600 image becomes 540
			// wide by 600*540/800 = 405 high.
			task.execute(url, Integer.toString(layoutWidth),
					Integer.toString(image.getHeight() * layoutWidth / image.getWidth()));
		}
		return feedCard(view);
	}

	/**
	 * The card takes no tap of its own, so the list's item click opens the feed's Publication,
	 * distance included.
	 */
	private static View feedCard(View card) {
		card.setOnClickListener(null);
		card.setClickable(false);
		return card;
	}

	public void addPublication(Publication publication) {
		publications.add(publication);
	}

	public void addPublication(int position, Publication publication) {
		publications.add(position, publication);
	}

	/**
	 * None of the mutators calls notifyDataSetChanged, so the list redraws from the new contents
	 * only when the caller asks it to.
	 */
	public void clear() {
		publications.clear();
	}
}
