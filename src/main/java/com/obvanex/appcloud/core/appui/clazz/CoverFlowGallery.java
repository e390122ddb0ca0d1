/*
 * Draws a horizontally scrolling cover-flow of images. Each child is turned about its vertical
 * axis and moved along the Z axis according to how far its center sits from the gallery's center,
 * so the middle item faces the viewer and looks largest. onSizeChanged works out the center and a
 * degrees-per-pixel step, and getChildStaticTransformation and transformImage use them for every
 * child on each draw. A GalleryStyle supplies visibility, the starting selection, the image size
 * and the adapter's content. Tapping the already-selected item dispatches its href through the
 * activity.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.config.GalleryStyle;
import com.obvanex.appcloud.util.DensityUtils;
import com.obvanex.appcloud.util.JsonUtils;

import org.json.JSONObject;

public class CoverFlowGallery extends Gallery {
	private AppcloudActivity mActivity;
	public GalleryStyle mStyle;
	
	private CoverFlowAdapter mCoverFlowAdapter;
	private CoverFlowGallery mCoverFlowGallery;
	
	public TextView mAlbumName;	
	public TextView mAlbumTime;
    
	private float mMaxRotationAngle = 70;
    private int mMinZoom = -450;
    private int mGalleryWidth;           // The width of the Gallery
    private int mOverlapGalleryCenter = 0;
    private float mRotationStep;         // The angle Step in a unit translateX
	private Camera mCamera = new Camera();
	
	/**
	 * The context must be an AppcloudActivity because it is cast to one. initAlbum runs before
	 * initOverflowStyle because initOverflowStyle sets the caption views' visibility, and the
	 * adapter must be set before initOverflowStyle sizes and fills it.
	 */
	public CoverFlowGallery(Context context, GalleryStyle style) {
		super(context);
		
		this.mStyle = style;
		mActivity = (AppcloudActivity)context;
		mCoverFlowGallery = this;	
		
		// enable static transformation of the children
        this.setStaticTransformationsEnabled(true);
		
		mCoverFlowAdapter = new CoverFlowAdapter(mActivity);
		this.setAdapter(mCoverFlowAdapter);
		
		this.initAlbum(context);
		this.addListener();
		this.initOverflowStyle();		
	}
	
	/**
	 * Builds the two caption views with RelativeLayout rules but does not attach them, so a
	 * RelativeLayout parent has to add them. Both are centered horizontally at the bottom: the
	 * name sits 100dp up and the time 80dp up, which puts the name above the time.
	 */
	public void initAlbum(Context context){
		RelativeLayout.LayoutParams albumNameParam;
		RelativeLayout.LayoutParams albumTimeParam;
		
		albumNameParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		albumTimeParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		mAlbumName = new TextView(context);
		mAlbumTime = new TextView(context);
		
		albumNameParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		albumNameParam.bottomMargin = DensityUtils.dpToPx(100);
		albumNameParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		albumTimeParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		albumTimeParam.bottomMargin = DensityUtils.dpToPx(80);
		albumTimeParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		mAlbumName.setTextSize(24);
		mAlbumTime.setTextSize(16);
		
		mAlbumName.setLines(2);
		
		mAlbumName.setWidth(DensityUtils.dpToPx(150));
		mAlbumName.setGravity(Gravity.CENTER);
		mAlbumName.setEllipsize(TextUtils.TruncateAt.END);
		
		mAlbumName.setLayoutParams(albumNameParam);
		mAlbumTime.setLayoutParams(albumTimeParam);
	}
	
	private void addListener() {
		this.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    // Only a tap on the item that is already selected does anything. The row's tag is
			    // read as a JSONObject, and its href, with an optional target, is dispatched when
			    // the href is non-empty.
			    if (mCoverFlowGallery.getSelectedItemPosition() == position) {
			        JSONObject obj = (JSONObject)view.getTag();
			        if (obj != null) {
			            String href = JsonUtils.getString(obj, "href", null);
	                    String target = JsonUtils.getString(obj, "target", null);
	                    if (href != null && href.length()>0) {
	                        mActivity.mSchemaProcesser.dispatchHref(href, target);
	                    }
			        }
			    }
			}
		});
		
		this.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				JSONObject json = (JSONObject)view.getTag();
				
				String macName = JsonUtils.getString(json, "albumName", "");
				String publishTime = JsonUtils.getString(json, "publishTime", "");
				
				mAlbumName.setText(macName);
				mAlbumTime.setText(publishTime);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});		
	}
	
	
	/**
	 * A hidden style hides the gallery and both captions with GONE. Non-positive image sizes
	 * default to 300dp and are written back into mStyle before the adapter receives the item size
	 * and the content.
	 */
	private void initOverflowStyle() {
	    int visibility = View.VISIBLE;
	    if (!mStyle.visible) {
	        visibility = View.GONE;
	    }
	    this.setVisibility(visibility);
	    mAlbumName.setVisibility(visibility);
	    mAlbumTime.setVisibility(visibility);
	    
	    mCoverFlowGallery.setSelection(mStyle.selection);
	    
	    // 未设置尺寸时使用默认值
	    if(mStyle.imageHeight <= 0){
	    	mStyle.imageHeight = DensityUtils.dpToPx(300);
	    }
	    
	    if(mStyle.imageWidth <= 0){
	    	mStyle.imageWidth = DensityUtils.dpToPx(300);
	    }
	    mCoverFlowAdapter.setItemSize(mStyle.imageWidth, mStyle.imageHeight);
	    mCoverFlowAdapter.setData(mStyle.content);
	    // 不需背景图片
	    this.setBackgroundDrawable(null);
	    // 左右两侧图片的间隔为30
	    this.setSpacing((int)(30 * DensityUtils.density));
	    // 高度设置为全屏，居中显示
	    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    param.addRule(RelativeLayout.CENTER_VERTICAL);
        this.setLayoutParams(param);
	}
	
    public float getMaxRotationAngle() {
        return mMaxRotationAngle;
    }
    /**
     * A new angle does not change mRotationStep until the next onSizeChanged recomputes it.
     */
    public void setMaxRotationAngle(int maxRotationAngle) {
        mMaxRotationAngle = maxRotationAngle;
    }
    public int getMinZoom() {
        return mMinZoom;
    }
    public void setMinZoom(int minZoom) {
        mMinZoom = minZoom;
    }
    
    /**
     * Horizontal center of the area inside the padding. For example, width 1000 with 20 left and
     * 40 right padding gives 940 / 2 + 20 = 490.
     */
    private int getCenterOfOverlapGallery() {
        return (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 2 
                + this.getPaddingLeft();           
    }
    
    private int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth()/2;
    }                                   
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //When Gallery's Width is set, calculate some useful constants
        mOverlapGalleryCenter = getCenterOfOverlapGallery();
        mGalleryWidth = this.getWidth();
        // Degrees per pixel of offset, so a child half the width away turns by the full maximum
        // angle. For example, width 1000 and 70 degrees give 0.14, and a child 300px left of
        // center turns 42 degrees.
        mRotationStep = (float)(mMaxRotationAngle / (mGalleryWidth*0.5));
        
        super.onSizeChanged(w, h, oldw, oldh);
    }
	
	/**
	 * Called for each child on draw because static transformations are enabled. Returning true
	 * makes the Gallery apply the matrix written into t.
	 */
	@Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {

        int childCenter = getCenterOfView(child);

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        // A child whose center matches exactly gets no rotation. Every child is cast to ImageView,
        // so the adapter must supply ImageViews.
        if (childCenter == mOverlapGalleryCenter){
            //Center View
            transformImage((ImageView)child, t, 0);
        }
        else {
            float rotationAngle = 0;

            // Positive for children left of center and negative for those to the right. Offsets
            // beyond half the width are clamped to plus or minus half, which caps the angle at the
            // maximum.
            int distance = mOverlapGalleryCenter - childCenter;
            //Check if item is in left or right side
            if (Math.abs(distance) > (mGalleryWidth)/2)
                if (distance < 0)
                    //Right Side
                    distance = (int) -(mGalleryWidth/2);
                else
                    //Left Side
                    distance = mGalleryWidth/2;

            rotationAngle = mRotationStep * distance;

            transformImage((ImageView)child, t, rotationAngle);
        }
        return true;
    }
	
	
	/**
	 * Builds the child's matrix from the shared Camera: a base Z offset of 50, a zoom that grows
	 * less negative as the angle grows, then a Y rotation, all pivoted on the image center. The
	 * size comes from the child's layout params, so they must hold real pixel values.
	 */
	private void transformImage(ImageView img,
            Transformation t, float rotationAngle) {
		
        mCamera.save();
        final Matrix matrix = t.getMatrix();

        int imageHeight = img.getLayoutParams().height;
        int imageWidth = img.getLayoutParams().width;
        
        float rotation = mRotationStep;

        final int rotationAngleAbsolute = (int) Math.abs(rotationAngle);
        mCamera.translate(0.0f, 0.0f, 50.0f);

        //As the angle of the view gets less, zoom in
        if (rotationAngleAbsolute <= mMaxRotationAngle) {
        	//mMinZoom默认为-450
            float zoomAmount = rotationAngleAbsolute * 0.4f + mMinZoom;
            // With the default -450, a 0-degree child moves by 50 - 450 = -400 and a 70-degree
            // child by 50 + 28 - 450 = -372. The more negative offset brings the centered child
            // nearer and draws it larger.
            mCamera.translate(0.0f, 0.0f, zoomAmount);
        }
        else{
        	mCamera.translate(0.0f, 0.0f, 0.0f);
        }
        
        //设置旋转角度
        mCamera.rotateY(rotationAngle);
        mCamera.getMatrix(matrix);
        // Moving to the image center before the camera matrix and back afterwards makes the
        // rotation and zoom pivot on the center instead of the top-left corner.
        matrix.preTranslate(-(imageWidth/2), -(imageHeight/2));
        matrix.postTranslate(imageWidth/2, imageHeight/2);
        // Restoring undoes this child's translate and rotate, so the next child starts from the
        // same camera state.
        mCamera.restore();
    }
	
	public void stop() {
		if(mCoverFlowAdapter != null) mCoverFlowAdapter.cancelAllTasks();
	}
}
