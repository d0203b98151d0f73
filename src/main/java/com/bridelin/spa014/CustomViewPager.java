/*
 * ViewPager whose swiping depends on the current page's image: both touch hooks find the page view
 * tagged with the current index as a string, such as "2", take its img child as a TouchImageView,
 * and use normal ViewPager handling only while isNotZoomed returns true.
 */
package com.bridelin.spa014;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager { 

    private boolean isPagingEnabled = true;
    private TouchImageView touchImageView;

    
    public CustomViewPager (Context context, AttributeSet attrs){
            super (context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	// Only page while the current image is not zoomed in
    	touchImageView = (TouchImageView) findViewWithTag(this.getCurrentItem()+"").findViewById(R.id.img);
    	return touchImageView.isNotZoomed() ? super.onTouchEvent(event) : false;

    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        
    	// When isNotZoomed is false this returns false, so the pager never claims the gesture and
    	// the zoomed image keeps receiving the touch events.
    	touchImageView = (TouchImageView) findViewWithTag(this.getCurrentItem()+"").findViewById(R.id.img);
    	Log.i("zoom", touchImageView.isNotZoomed()+"");
    	return touchImageView.isNotZoomed() ? super.onInterceptTouchEvent(event) : false;

    }

    
    public void setPagingEnabled ( boolean enabled ) {

        this.isPagingEnabled = enabled;

    }
}
