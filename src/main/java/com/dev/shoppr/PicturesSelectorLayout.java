/*
 * Horizontal row of equal square picture slots, whose count and gap come from XML attributes. On
 * the first measure the slots are built at the measured size and the OnChildsCreated listener
 * fires, the earliest point at which click handlers can be attached. A selected index, set before
 * a photo or gallery request, decides which slot setPicture fills, and files keeps one File per
 * slot, null while the slot is empty, for the upload.
 */
package com.dev.shoppr;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicturesSelectorLayout extends LinearLayout {
	
	Context mContext;
	private int width;
	private int height;
	private List<AddPictureLayout> pictures;
	private List<File> files;
	private int numbersOfPictures;
	private int childsMargin;
	private boolean isSet = false;
	private int childWidth;	
	private int childHeight;
	private OnChildsCreated onChildsCrated;	
	private int selectedChild = 0;
	ViewGroup thisView;
	public PicturesSelectorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		thisView = this;
		TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.PicturesSelectorLayout);
		// Defaults: one slot and no gap.
		numbersOfPictures = ta.getInt(R.styleable.PicturesSelectorLayout_pictures_count, 1);
		childsMargin = ta.getDimensionPixelSize(R.styleable.PicturesSelectorLayout_pictures_margin, 0);
		ta.recycle();
		pictures = new ArrayList<AddPictureLayout>(numbersOfPictures);
		files = new ArrayList<File>(numbersOfPictures);
		// Filled with nulls so files.set can reach any slot by index before it has a picture.
		while (files.size() < numbersOfPictures) {
			files.add(null);
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        this.width = width;
        // Width left over after the gaps is split evenly, and each frame is square. For example,
        // 1000 px with 3 frames and 20 px gaps gives (1000 - 40) / 3 = 320 px each. A single frame
        // has a margin on both sides.
        int marginsMeasure = (numbersOfPictures == 1 ? 2 : numbersOfPictures - 1) * childsMargin;
        this.childWidth = (width - marginsMeasure) / numbersOfPictures;
        this.height = this.childWidth;
        this.childHeight = this.height;
        setMeasuredDimension(this.width, this.height);
    	// Slots are built once, because their size depends on the first measured width; later
    	// measures do not rebuild them.
    	if(!isSet){    		
            isSet = true;
            setChilds();
    	}
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	private void setChilds(){
		for(int i = 0; i < numbersOfPictures; i++){
			AddPictureLayout picture = new AddPictureLayout(mContext, i);
			pictures.add(picture);
			addView(picture);
			picture.setBackgroundResource(R.drawable.wall_background);		
	        LinearLayout.LayoutParams rlp =  new LinearLayout.LayoutParams(childWidth, childHeight);
        	// Every slot except the last gets a right gap, matching the n - 1 gaps subtracted in
        	// onMeasure; a single slot gets a gap on each side, the 2 gaps counted there. For
        	// example, 1000 px with one slot and 20 px gaps gives a 960 px slot.
        	if (numbersOfPictures != 1){
        		if (i < (numbersOfPictures - 1)){
        			rlp.setMargins(0, 0, childsMargin, 0);  
	        	}
        	}
        	else{
        		rlp.setMargins(childsMargin, 0, childsMargin, 0);
        	}
	        picture.setLayoutParams(rlp);
		}
		if(onChildsCrated != null)
			onChildsCrated.onChildsCreated();
	}
	
	/**
	 * Loops over pictures, so calling this before the slots exist throws; use the OnChildsCreated
	 * callback.
	 */
	public void setOnTakePhotoClick(View.OnClickListener listener){
		for(int i = 0; i < numbersOfPictures; i++){
			pictures.get(i).setOnTakePhotoClick(listener);
		}
	}
	
	public void setOnSelectPictureClick(View.OnClickListener listener){
		for(int i = 0; i < numbersOfPictures; i++){
			pictures.get(i).setOnSelectPictureClick(listener);
		}
	}
	
	public void setOnChildsCreated(OnChildsCreated listener){
		onChildsCrated = listener;
	}
	
    public abstract static class OnChildsCreated{
    	public abstract void onChildsCreated();
    }
    
    public void setSelectedChild(int index){
    	selectedChild = index;
    }
    
    public int getSelectedChild(){
    	return selectedChild;
    }
    
    /**
     * Replaces any earlier image and file for the selected slot.
     */
    public void setPicture(String imagePath){
    	pictures.get(selectedChild).setPic(imagePath);
    	files.set(selectedChild, new File(imagePath));
    }
    
    public void dismissPopup(){
    	pictures.get(selectedChild).dismissPopup();
    }
    
    /**
     * Returns the list itself, so callers see later picture changes.
     */
    public List<File> getFiles(){
    	return files;
    }

}
