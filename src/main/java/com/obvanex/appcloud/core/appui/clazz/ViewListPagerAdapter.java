/*
 * Pages a fixed list of views in a ViewPager, one page per list entry; no state is saved or
 * restored.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public final class ViewListPagerAdapter extends PagerAdapter {
	  
    //界面列表  
    private ArrayList<View> views;    
      
    
    public ViewListPagerAdapter (ArrayList<View> views){  
        this.views = views;  
    } 
    
    @Override  
    public void destroyItem(View arg0, int arg1, Object arg2) {  
        ((ViewPager) arg0).removeView(views.get(arg1));  
    }  
  
    @Override  
    public void finishUpdate(View arg0) {  
    }  
  
    @Override  
    public int getCount() {  
        return views.size();  
    }  
  
    /**
     * The view itself serves as the page key, which is why isViewFromObject compares by identity.
     * destroyItem removes the same view, so each entry can be attached to only one parent at a
     * time.
     */
    @Override  
    public Object instantiateItem(View arg0, int arg1){  
        ((ViewPager) arg0).addView(views.get(arg1));  
        return views.get(arg1);  
    }  
  
    @Override  
    public boolean isViewFromObject(View arg0, Object arg1) {  
        return arg0==arg1;  
    }

    @Override  
    public void restoreState(Parcelable arg0, ClassLoader arg1) {  
    }
    @Override  
    public Parcelable saveState() {  
        return null;  
    }
    @Override  
    public void startUpdate(View arg0) {  
    }  
}
