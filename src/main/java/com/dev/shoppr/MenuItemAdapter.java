/*
 * Supplies list rows for side-menu entries, each with an icon, a title and an optional counter.
 * Entries are appended through addItem and shown in insertion order. Each inflated row stores a
 * ViewHolder in its tag, so recycled rows skip the view lookups.
 */
package com.dev.shoppr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuItemAdapter extends BaseAdapter {
    private Context mContext;

    private List<MenuItem> items;
    /**
     * Caches the three child views of one inflated row.
     */
    public static class ViewHolder {		
        TextView counter;        
        TextView title;
        ImageView icon;
    }
    
    public MenuItemAdapter(Context context) {
        mContext = context;
        items = new ArrayList<MenuItem>();
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder;
	    if (convertView == null) {
	    	convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_item, null);	    	
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iconMenuItem);
			viewHolder.title = (TextView) convertView.findViewById(R.id.titleMenuItem);
			viewHolder.counter = (TextView) convertView.findViewById(R.id.counter);
			convertView.setTag(viewHolder);
       } else {
			viewHolder = (ViewHolder) convertView.getTag();
		}	
		
        MenuItem menuItem = items.get(position);
        viewHolder.icon.setImageResource(menuItem.getIcon());
        viewHolder.title.setText(menuItem.getTitle());
        // Only the counter's visibility is set per item; its text keeps whatever the layout or a
        // caller put there.
        if (menuItem.isShowCounter()) {
        	viewHolder.counter.setVisibility(View.VISIBLE);
        } else {
        	viewHolder.counter.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    /**
     * The list is not notified here; the caller must call notifyDataSetChanged for a new entry to
     * appear.
     */
    public void addItem(MenuItem it) {
        items.add(it);
    }


}
