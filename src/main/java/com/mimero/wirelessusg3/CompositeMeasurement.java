package com.mimero.wirelessusg3;

import android.graphics.Canvas;

import com.mimero.probe.DscorLayout;

import java.util.ArrayList;

/**
 * Groups child measurement layers, lays them out as a vertical stack and gives each one of four
 * layer ids.
 */
public class CompositeMeasurement extends ImageLayer {
	//A list of child measurements.
	protected ArrayList<ImageLayer> children;
	
	//Maintain a list of unused child ID numbers that can be reused when a child is deleted.
	protected int[] freeIds = { 0, 1, 2, 3 };
	/**
	 * freeIds works as a stack: slots below freeCount hold the free ids, and acquireId takes the
	 * top one.
	 */
	protected int freeCount = 4;
	
	
	//Shared bounds for where to lay out measurement overlays on the screen.
	static protected HitRegion layoutBounds = new HitRegion(0,0,0,0);
	/**
	 * Shared by every instance because the field is static. Its height is also the vertical step
	 * between stacked children in draw.
	 */
	static public void setLayoutBounds(HitRegion r){
		layoutBounds = r;
	}
	
	@Override
	public Overlay hitTest(DscorLayout.Point p){
		if(children != null){
			ImageLayer rv = null;
			// Children are tested in list order, so the earliest added child that reports a hit
			// wins.
			for( int i = 0; i < children.size(); i++){
				rv = (ImageLayer) children.get(i).hitTest(p);
				if(rv != null){
					return rv;
				}
			}
			return rv;
		} else {
			return null;
		}
	}
	
	@Override
	public void draw(Canvas canvas){
		if(children != null){
			HitRegion bounds = layoutBounds;
			float step = layoutBounds.height;
			for(int i = 0; i < children.size(); i++){
				//Set the region of each child to something unique.
				HitRegion childRegion = bounds.translate(0, i * step);
				ImageLayer child = children.get(i);
				child.setRegion(childRegion);
				child.draw(canvas);
			}
		}
	}

	public void addChild(ImageLayer item) {
		if(children == null){
			children = new ArrayList<ImageLayer>();
		}
		if(item != null){
			// Ids come out as 3, 2, 1, 0. Once all four are taken the child is still added, with
			// id -1.
			item.setLayerId(acquireId());
			children.add(item);
		}
	}
	
	//Return an id to the list of free ids
	public void releaseId(int id){
		// Only ids 0 to 3 are accepted, so the -1 from an exhausted pool is ignored here.
		if((id < 0) || (id > 3)){
			return; //id is invalid. Can't be released.
		}
		
		if( freeCount > 0 ){
			for( int i = 0; i < freeCount; i++ ){
				if( id == freeIds[i] ){
					//Id is already listed as free. Can't release it again.
					return;
				}
			}
		}
		freeIds[freeCount] = id;
		freeCount++;
	}
	
	public void removeChild(ImageLayer item){
		if( (item == null) || (children == null) ) return;
		
		for( int i = 0; i < children.size(); i++){
			ImageLayer child = children.get(i);
			if( child == item ){
				//Add the item id to the free ids
				releaseId(item.getLayerId());
				children.remove(i);
				return;
			}
		}
	}

	@Override
	public void clear() {
		if(children != null){
			for(int i = 0; i < children.size(); i++){
				children.get(i).clear();
			}
		}
	}

	@Override
	public boolean isComplete() {
		if(children != null){
			  for(int i = 0; i < children.size(); i++){
				  // Complete only when every child is complete. An empty or null list counts as
				  // complete.
				  if( children.get(i).isComplete() == false ) return false;
			  }
		  }
		return true;
	}

	/**
	 * Returns -1 when no id is free.
	 */
	public int acquireId() {
		if( freeCount > 0 ){
			freeCount--;
			return freeIds[freeCount];
		}
		return -1;
	}

	public void clearChildren() {
		if(children != null){
			children.clear();
			//Every id is free again.
			for(int i = 0; i < freeIds.length; i++){
				freeIds[i] = i;
			}
			// The whole pool is rebuilt only when the list exists. Before the first child is added
			// the pool is already full.
			freeCount = 4;
		}
	}

	public int childCount() {
		return children != null ? children.size() : 0;
	}

	public ImageLayer findLastSelectable() {
		ImageLayer rv = null;
		if(children != null){
			for(int i = 0; i < children.size(); i++){
				ImageLayer child = children.get(i);
				// Keeps scanning, so the last highlighted child in list order is returned.
				if(child.isHighlighted()){
					rv = child;
				}
			}	
		}
		return rv;
	}
}
