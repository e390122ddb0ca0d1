/*
 * Draws a page-curl turn over two bitmaps: the current page with one corner folded back toward the
 * touch point, and the next page showing in the lifted area. setCorner picks which quadrant corner
 * folds, and handleTouch and computeScroll move touchPoint. Every onDraw calls calcPoints to
 * rebuild the crease geometry from touchPoint and the corner, then runs four drawing steps. The
 * steps depend on their order: drawCurrentPageArea builds pagePath, which later steps clip
 * against, and drawNextPageAreaAndShadow sets foldAngle, which drawCurrentBackArea reads. A
 * release past a distance threshold starts a Scroller run, whose positions drive touchPoint across
 * the view.
 */
package com.obvanex.appcloud.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.obvanex.appcloud.util.DensityUtils;

public class PageWidget extends View {
    /**
     * Defaults come from DensityUtils until the sized constructor or setSize replaces them.
     */
    private int viewWidth = DensityUtils.screenWidth; // 视图宽度
    private int viewHeight = DensityUtils.screenHeight; // 视图高度
    private Bitmap currentBitmap = null;
    private Bitmap nextBitmap = null;
    private Paint paint; // 画笔
    private Path pagePath; // 路径
    private Scroller scroller;// 滚动控制器
    // 当前触摸点
    private PointF touchPoint = new PointF();
    // 折痕曲线在角点所在横边上的起点
    private PointF bottomPoint = new PointF();
    // 折痕曲线的贝塞尔控制点
    private PointF sideBendPoint = new PointF();
    /**
     * Both bend points lie where the perpendicular bisector of the segment from touchPoint to the
     * corner meets the corner's edges: sideBendPoint on its horizontal edge, topBendPoint on its
     * vertical edge. They are the control points of the two crease curves.
     */
    private PointF topBendPoint = new PointF();
    // 折痕曲线在角点所在竖边上的起点
    private PointF rightBottomPoint = new PointF();
    // 卷角背面区域的顶点
    private PointF leftFoldPoint = new PointF();
    /**
     * leftFoldPoint and topFoldPoint are the middles of the two crease curves. They serve as
     * corners of the back-side and next-page polygons.
     */
    private PointF topFoldPoint = new PointF();
    // 折痕曲线与翻起边的交点
    private PointF crossPointA = new PointF();
    /**
     * Both cross points are replaced with new objects by computeIntersection on every calcPoints.
     */
    private PointF crossPointB = new PointF();
    
    // 中间点
    private float midX, midY; 
    /*角点*/
    private int cornerX = 0, cornerY = 0;
    /* 对角线(右下角点到左上角点的长度) */
    private float diagonalLength = (float) Math.hypot(viewWidth, viewHeight);
    /*点击点到固定点(角点)的距离*/
    private float touchDistance     = 0f;
    /*背面灰度图滤镜*/
    private ColorMatrixColorFilter colorFilter;
    /*背面页面变换图样*/
    private Matrix matrix;
    /*背面页面变换数组*/
    private float[] matrixValues = { 0, 0, 0, 0, 0, 0, 0, 0, 1.0f };
    /* 是否是对角点('\'或'/') */
    private boolean isDiagonalCorner;

    /**
     * Each shadow comes as a mirrored pair. The drawing steps pick one of each pair by
     * isDiagonalCorner, because the strip sits on opposite sides of its anchor for the two kinds
     * of corner.
     */
    private GradientDrawable curlShadowRight; // 上阴影右下
    private GradientDrawable curlShadowLeft; // 上阴影左上
    private GradientDrawable edgeShadowBottom;   //阅读框上边界阴影
    private GradientDrawable edgeShadowTop;  //阅读框下边界阴影
    private GradientDrawable foldShadowRight;//卷角背面阴影(向右)
    private GradientDrawable foldShadowLeft;  //卷角背面阴影(向左)
    private GradientDrawable backShadowLeft;   //下一页上的折痕阴影(向左)
    private GradientDrawable backShadowRight;   //下一页上的折痕阴影(向右)
   
    private int[] gradientColorsA;
    private int[] gradientColorsB;

    public PageWidget(Context context) {
        super(context);
        initDrawables();
    }
    
    /**
     * These sizes replace the DensityUtils defaults. diagonalLength, however, was already computed
     * from those defaults by the field initializers, and it is the length of every rotated shadow
     * strip.
     */
    public PageWidget(Context context, int viewWidth, int viewHeight) {
        super(context);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight; 
        initDrawables();
    }

    public PageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables();
    }

    public PageWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawables();
    }

    /**
     * 初始化绘制必要的对象
     */
    private void initDrawables() {
        // 初始化绘制图片的路径
        pagePath = new Path();
        shadowPath = new Path();

        // 初始化阴影以及渐变
        int[] colorShadowRight = { 0x333333, 0xb0333333 };
        foldShadowLeft = new GradientDrawable(Orientation.RIGHT_LEFT, colorShadowRight);
        foldShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        foldShadowRight = new GradientDrawable(Orientation.LEFT_RIGHT, colorShadowRight);
        foldShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientColorsA = new int[] { 0xff111111, 0x111111 };
        backShadowLeft = new GradientDrawable(Orientation.RIGHT_LEFT, gradientColorsA);
        backShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        backShadowRight = new GradientDrawable(Orientation.LEFT_RIGHT, gradientColorsA);
        backShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        
        gradientColorsB = new int[] { 0x80111111, 0x111111};
        curlShadowRight = new GradientDrawable(Orientation.LEFT_RIGHT, gradientColorsB);
        curlShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        curlShadowLeft = new GradientDrawable(Orientation.RIGHT_LEFT, gradientColorsB);
        curlShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        edgeShadowTop = new GradientDrawable(Orientation.TOP_BOTTOM, gradientColorsB);
        edgeShadowTop.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        edgeShadowBottom = new GradientDrawable(Orientation.BOTTOM_TOP, gradientColorsB);
        edgeShadowBottom.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        
       
        // 初始化画笔
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        // 初始化滤镜
        ColorMatrix cm = new ColorMatrix();
        // As a 4x5 color matrix, this scales each of R, G and B by the same factor, adds the same
        // offset to each, and scales alpha down. The back of the curled page therefore draws as a
        // faded copy of the front.
        float array[] = { 0.55f, 0, 0, 0, 80.0f, 0, 0.55f, 0, 0, 80.0f, 0,
                        0, 0.55f, 0, 80.0f, 0, 0, 0, 0.2f, 0 };
        cm.set(array);
        colorFilter = new ColorMatrixColorFilter(cm);

        // 初始化变换矩阵
        matrix = new Matrix();

        // 初始化滚动器
        scroller = new Scroller(getContext());
        
        touchPoint.x 	= 0.01f; // 不让x,y为0,否则在点计算时会有问题
        touchPoint.y 	= 0.01f;
    }

    /**
     * 设置当前页和下一页Bitmap, 在绘制的时候填充页面
     * @param current 当前页
     * @param next 下一页
     */
    public final void setBitmaps(Bitmap current, Bitmap next) {
        // The bitmaps are held by reference and read again on every onDraw.
        currentBitmap = current;
        nextBitmap = next;
    }

    /**
     * 设置当前页和下一页Bitmap大小,在绘制的时候填充页面
     * @param w 宽度
     * @param h 高度
     */
    public final void setSize(int w, int h) {
        // Only the size fields change here; diagonalLength keeps the value it got at creation.
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * 根据点击点确定翻页的角点
     * 以视图中心划分四个区域,判断点击点所在的区域
     * @param x x轴坐标
     * @param y y轴坐标
     */
    public final void setCorner(float x, float y) {
        // The halving is integer division. With width 480, a touch at x = 240 picks the left
        // corner and x = 241 picks the right.
        if (x <= viewWidth / 2) {
            cornerX = 0;
        } else {
            cornerX = viewWidth;
        }
        if (y <= viewHeight / 2) {
            cornerY = 0;
        } else {
            cornerY = viewHeight;
        }
        // Bottom-left and top-right count as diagonal corners. For them the drawing steps swap
        // shadow sides and angle signs.
        if ((cornerX == 0 && cornerY == viewHeight)
                || (cornerX == viewWidth && cornerY == 0)) {
            isDiagonalCorner = true;
        } else {
            isDiagonalCorner = false;
        }
    }

    /**
     * 处理滑动事件
     * @param event 滑动事件
     * @return 始终返回true
     */
    public final boolean handleTouch(MotionEvent event) {
        // A move only updates touchPoint and asks for a redraw; onDraw recomputes the geometry.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {// 移动
            touchPoint.x 	= event.getX();
            touchPoint.y  	= event.getY();
            postInvalidate();
        }
        
        if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下
            touchPoint.x 	= event.getX();
            touchPoint.y  	= event.getY();
 		}

        if (event.getAction() == MotionEvent.ACTION_UP) {//放开
        	// calcPoints runs here to refresh touchDistance, which decides between finishing the
        	// turn and snapping back. With width 480 the threshold is 48 pixels, by integer
        	// division.
        	calcPoints();
        	if (touchDistance > viewWidth / 10) {
        		startAnimation(1200);
        	} else {
        		touchPoint.x 	= cornerX - 0.09f;  // 不让x,y为0,否则在点计算时会有问题
        		touchPoint.y 	= cornerY - 0.09f;
        	}

        	postInvalidate();
        }
        return true;
    }

    private void calcPoints() {//计算有效点
    	
    	// The crease is the perpendicular bisector of the segment from touchPoint to the corner,
    	// so folding the corner over it lands the corner on touchPoint.
    	midX = (touchPoint.x + cornerX ) / 2;
    	midY = (touchPoint.y + cornerY ) / 2;
    	
    	// Solving the bisector at y = cornerY gives the side bend point, and at x = cornerX the
    	// top one. Example: a 480x800 view, corner (480, 800), touch (400, 700). The midpoint is
    	// (440, 750), sideBendPoint.x = 440 - 50²/40 = 377.5, and topBendPoint.y = 750 - 40²/50 =
    	// 718.
    	sideBendPoint.x	= midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
    	sideBendPoint.y	= cornerY;
        
    	topBendPoint.x	= cornerX;
    	topBendPoint.y	= midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
    	
    	// bottomPoint lies beyond the bend point on the same edge, by half the corner-to-bend
    	// distance: 377.5 - (480 - 377.5)/2 = 326.25 in the example.
    	bottomPoint.x	= sideBendPoint.x - (cornerX - sideBendPoint.x) / 2;
        bottomPoint.y	= cornerY; 
        
        if (touchPoint.x > 0 && touchPoint.x <viewWidth){
        	if (bottomPoint.x < 0 || bottomPoint.x > viewWidth) {
        		if (bottomPoint.x < 0) {
        			// A negative start becomes viewWidth plus its distance past zero. After that,
        			// bottomPoint.x is above viewWidth in both branches, so the factor below
        			// always shrinks.
        			bottomPoint.x = viewWidth - bottomPoint.x;
        		}

        		//按比例缩放触摸点,使折痕起点落在视图内
        		float w0 = Math.abs(cornerX - touchPoint.x);
        		// w1 shrinks the horizontal distance w0 by viewWidth / bottomPoint.x, and h1
        		// shrinks the vertical distance by the same factor, so touchPoint slides toward
        		// the corner along its own line. Example: 480x800 view, corner (480, 800), touch
        		// (400, 400). Then sideBendPoint.x = 440 - 200²/40 = -560 and bottomPoint.x =
        		// -1080, which is mapped to 1560. w1 = 480 * 80 / 1560 ≈ 24.6, and the touch
        		// becomes about (455.4, 676.9).
        		float w1 = viewWidth * w0 / bottomPoint.x;
        		touchPoint.x = Math.abs(cornerX - w1);
        		
        		float h1 = Math.abs(cornerX - touchPoint.x) * Math.abs(cornerY - touchPoint.y) / w0;
        		touchPoint.y = Math.abs(cornerY - h1);     	
                
                // The points are recomputed from the moved touchPoint; bottomPoint.y is still
                // cornerY from above.
                midX = (touchPoint.x + cornerX ) / 2;
            	midY = (touchPoint.y + cornerY ) / 2;
            	
            	sideBendPoint.x	= midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
            	sideBendPoint.y	= cornerY;
                
            	topBendPoint.x	= cornerX;
            	topBendPoint.y	= midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
            	
            	bottomPoint.x	= sideBendPoint.x - (cornerX - sideBendPoint.x) / 2;
        	} 
         }

        rightBottomPoint.x = cornerX;
        // rightBottomPoint mirrors bottomPoint on the vertical edge: 718 - (800 - 718)/2 = 677 in
        // the first example.
        rightBottomPoint.y = topBendPoint.y - (cornerY- topBendPoint.y) / 2;

        // touchDistance is about 128 in the first example. It also sets the width of the next-page
        // shadow.
        touchDistance = (float) Math.hypot((touchPoint.x - cornerX), (touchPoint.y - cornerY));
        // crossPointA is where the line from touchPoint through sideBendPoint meets the line from
        // bottomPoint to rightBottomPoint; crossPointB does the same for topBendPoint. These
        // points end the two crease curves in pagePath.
        crossPointA		= computeIntersection(touchPoint, sideBendPoint, bottomPoint, rightBottomPoint);
        crossPointB 	= computeIntersection(touchPoint, topBendPoint, bottomPoint, rightBottomPoint);
        // Weights 1, 2 and 1 over 4 give the point at t = 0.5 of the quadratic curve from
        // bottomPoint, through control point sideBendPoint, to crossPointA. topFoldPoint is the
        // same point on the other curve.
        leftFoldPoint.x    = (bottomPoint.x + 2 * sideBendPoint.x + crossPointA.x) / 4;
        leftFoldPoint.y    = (2 * sideBendPoint.y + bottomPoint.y + crossPointA.y) / 4;
        topFoldPoint.x     = (rightBottomPoint.x + 2 * topBendPoint.x + crossPointB.x) / 4;
        topFoldPoint.y     = (2 * topBendPoint.y + rightBottomPoint.y + crossPointB.y) / 4;
    }
    
    private static PointF computeIntersection(PointF pt1, PointF pt2, PointF pt3, PointF pt4) {
    	PointF pt = new PointF();
    	// Each line is written as y = slope * x + intercept, with the intercept (x1*y2 -
    	// x2*y1)/(x1 - x2) taken from its two points, and setting the two equal gives x. A
    	// vertical line, or two parallel lines, give a zero float denominator, which yields
    	// infinity or NaN rather than an exception.
    	float t_ratio = (pt2.y - pt1.y) / (pt2.x - pt1.x);
        float t = (pt1.x * pt2.y - pt2.x * pt1.y) / (pt1.x - pt2.x);

        float m_ratio = (pt4.y - pt3.y) / (pt4.x - pt3.x);
        float m = (pt3.x * pt4.y - pt4.x * pt3.y) / (pt3.x - pt4.x);

        pt.x = (m - t) / (t_ratio - m_ratio);
        pt.y = t_ratio * pt.x + t;
		return pt;
	}

    /**
     * 往视图上绘制内容 (1.绘制当前页;2.绘制下一页及其阴影;3.绘制卷边阴影;4.绘制卷角背面)
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // calcPoints runs before every draw, so changes to touchPoint from touch or the Scroller
        // show up on the next frame.
        canvas.drawColor(0xFFAAAAAA);
    	calcPoints();
        try {   		

        	/*1. 按计算出的各点构造翻页路线,
        	* 将当前页中未被翻起的部分绘制出来。
        	**/

        	drawCurrentPageArea(canvas, currentBitmap, pagePath);

        	/*2. 创建第二页的作用区
        	 * 作用区就二页的外部大小的梯形区域
        	 * 画布的区域也是梯形的区域,当取重合部分的地方就是显示出来的作用区
        	 * */
            drawNextPageAreaAndShadow(canvas, nextBitmap);
            
	        /*3. 创建折角部分的立体效果部分*/
	        			
	        drawCurrentPageShadow(canvas);
	        
	        /*4. 创建卷角的背面区域*/   
	        drawCurrentBackArea(canvas, currentBitmap);
						
		} catch (Exception e) {
			// Any exception skips the remaining steps of this frame and is only printed.
			e.printStackTrace();
		}
    }
    
    /**
     * 绘制翻起的页面背面
     * @param canvas 画布
     * @param bitmap 位图
     */
    private void drawCurrentBackArea(Canvas canvas, Bitmap bitmap) {
    	// sideOffset and topOffset are half the distance from each bend point to bottomPoint or
    	// rightBottomPoint, with the int cast truncating. The smaller of the two sets the width of
    	// the back shadow.
    	int sideMid = (int) (bottomPoint.x + sideBendPoint.x) / 2;      
    	float sideOffset = Math.abs(sideMid - sideBendPoint.x);     
    	int topMid = (int) (rightBottomPoint.y + topBendPoint.y) / 2; 	    	
    	float topOffset = Math.abs(topMid - topBendPoint.y);
    	float shadowWidth = Math.min(sideOffset, topOffset);

    	shadowPath.reset();								//卷角背面区域
   	
        // The polygon runs from the two curve midpoints through crossPointA, touchPoint and
        // crossPointB, outlining the visible back of the folded flap.
        shadowPath.moveTo(topFoldPoint.x, topFoldPoint.y);
        shadowPath.lineTo(leftFoldPoint.x, leftFoldPoint.y);
        shadowPath.lineTo(crossPointA.x, crossPointA.y);
        shadowPath.lineTo(touchPoint.x, touchPoint.y);
        shadowPath.lineTo(crossPointB.x, crossPointB.y);
        shadowPath.close();

        int left;
        int right;
        GradientDrawable gradientDrawable;
       
        if (isDiagonalCorner) {
        	left = (int) (bottomPoint.x - 1);
        	right = (int) (bottomPoint.x + shadowWidth + 1);
        	gradientDrawable = foldShadowRight;
        } else {
        	left = (int) (bottomPoint.x - shadowWidth - 1);
        	right = (int) (bottomPoint.x + 1);
        	gradientDrawable = foldShadowLeft;
        }
        //位图底部灰图
        canvas.save();
        // Clipping to the curl region first and then to the flap polygon limits the mirrored page
        // to the flap.
        canvas.clipPath(pagePath);
        canvas.clipPath(shadowPath, Region.Op.INTERSECT);		
        
        paint.setColorFilter(colorFilter);
        float dis 	= (float) Math.hypot(cornerX - sideBendPoint.x, topBendPoint.y - cornerY);
        float cos 	= (cornerX - sideBendPoint.x) / dis; // 与翻起的边的角度cos值,即与x轴的角度cos值
        float sin 	= (topBendPoint.y - cornerY) / dis;  // 与翻起的边的角度sin值,即与y轴的角度sin值
        // With 1 - 2sin² = cos2θ and 2 sin cos = sin2θ, these four values form a reflection across
        // a line with direction (cos, sin). That direction runs from sideBendPoint to
        // topBendPoint, so the crease line through both bend points becomes the mirror.
        matrixValues[0] 	= 1 - 2 * sin * sin;
        matrixValues[1] 	= 2 * cos * sin;
        matrixValues[3] 	= matrixValues[1];
        matrixValues[4] 	= 1 - 2 * cos * cos;
        matrix.reset();
        matrix.setValues(matrixValues);  

        // preTranslate moves sideBendPoint to the origin before the reflection and postTranslate
        // moves it back, so points on the crease stay where they are.
        matrix.preTranslate(-sideBendPoint.x, -sideBendPoint.y);
        matrix.postTranslate(sideBendPoint.x, sideBendPoint.y);
        canvas.drawBitmap(bitmap, matrix, paint);  
        //恢复系统绘制画笔
        paint.setColorFilter(null);

        //背面阴影
        canvas.rotate(foldAngle,  bottomPoint.x,  bottomPoint.y );
        
        gradientDrawable.setBounds(left, (int) bottomPoint.y, right, (int) (bottomPoint.y + diagonalLength));
        gradientDrawable.draw(canvas);
        
        canvas.restore();
    }
    
    /** 阴影区域的角度 */
    private float	foldAngle;
    private void drawCurrentPageShadow(Canvas canvas) {
    	
    	double degrees = 0;
    	if (isDiagonalCorner) {
        	// The angle and the 35.35 length place x_shadow, y_shadow at an offset from
        	// touchPoint. That point is the shared tip of both edge-shadow polygons.
        	degrees = Math.PI / 4 - Math.atan2(sideBendPoint.y - touchPoint.y, touchPoint.x - sideBendPoint.x);
    	} else {
    		degrees = Math.PI / 4 - Math.atan2(touchPoint.y - sideBendPoint.y, touchPoint.x - sideBendPoint.x);
    	}
    	
    	double temp = 35.35 * Math.cos(degrees);
    	float x_shadow = (float) (temp + touchPoint.x);

    	temp = Math.sin(degrees) * 35.35;
    	float y_shadow;
    	if (isDiagonalCorner) {
    		y_shadow = (float) (temp + touchPoint.y);
    	} else {
    		y_shadow = (float) (touchPoint.y - temp);
    	}
    	
    	shadowPath.reset();							//卷边阴影区域(横边一侧)
        shadowPath.moveTo(x_shadow, y_shadow);
        shadowPath.lineTo(touchPoint.x, touchPoint.y);
        shadowPath.lineTo(sideBendPoint.x, sideBendPoint.y);
        shadowPath.lineTo(bottomPoint.x, bottomPoint.y);
        shadowPath.close();

        // XOR against pagePath leaves the area outside the curl. After intersecting with the
        // polygon, the shadow falls only on the unlifted current page next to the flap edge.
        canvas.save();

        //立体区域
        canvas.clipPath(pagePath, Region.Op.XOR);
        canvas.clipPath(shadowPath, Region.Op.INTERSECT);
        
        int style;
        int styleA;
        GradientDrawable gradientDrawableReverse;
        // This is a 25-pixel strip beside sideBendPoint, on its right for diagonal corners and on
        // its left otherwise. It is rotated about sideBendPoint.
        if (isDiagonalCorner) {
        	style = (int) sideBendPoint.x;
        	styleA = (int) sideBendPoint.x + 25;
        	gradientDrawableReverse = curlShadowRight;
        } else {
        	style = (int) (sideBendPoint.x - 25);
        	styleA = (int) sideBendPoint.x + 1;
        	gradientDrawableReverse = curlShadowLeft;
        }
        
        canvas.rotate((float) Math.toDegrees(Math.atan2(touchPoint.x - sideBendPoint.x, sideBendPoint.y - touchPoint.y )), sideBendPoint.x, sideBendPoint.y);
    	gradientDrawableReverse.setBounds(style, (int)(sideBendPoint.y - diagonalLength), styleA, (int) sideBendPoint.y);
        gradientDrawableReverse.draw(canvas);

        canvas.restore();

        shadowPath.reset();							//卷边阴影区域(竖边一侧)
        shadowPath.moveTo(x_shadow, y_shadow);
        shadowPath.lineTo(touchPoint.x, touchPoint.y);
        shadowPath.lineTo(topBendPoint.x, topBendPoint.y);
        shadowPath.lineTo(rightBottomPoint.x, rightBottomPoint.y);
        shadowPath.close();

        canvas.save();


        canvas.clipPath(pagePath, Region.Op.XOR);
        canvas.clipPath(shadowPath, Region.Op.INTERSECT);
        
        int st;
        int sr;
        GradientDrawable gradientDrawableT;
        // The same 25-pixel strip is used for the vertical-edge side, anchored at the y of
        // topBendPoint.
        if (isDiagonalCorner) {
        	st = (int) topBendPoint.y;
        	sr = (int) (topBendPoint.y + 25);
        	gradientDrawableT = edgeShadowTop;
        } else {
        	st = (int) (topBendPoint.y - 25);
        	sr = (int) (topBendPoint.y + 1);
        	gradientDrawableT = edgeShadowBottom;
        }
        
        canvas.rotate((float) Math.toDegrees(Math.atan2(topBendPoint.y - touchPoint.y, topBendPoint.x - touchPoint.x)), topBendPoint.x, topBendPoint.y);
        // tByr shifts a negative topBendPoint.y by viewHeight before its distance from the origin
        // is measured. If that distance exceeds diagonalLength, the strip moves left by it;
        // otherwise the strip ends at topBendPoint.x.
        float tByr      = 0;
    	if (topBendPoint.y < 0)
    		tByr = topBendPoint.y - viewHeight;
    	else
    		tByr = topBendPoint.y;
    	
    	int tDis = (int) Math.hypot(topBendPoint.x, tByr);
    	if (tDis > diagonalLength)
    		gradientDrawableT.setBounds((int)(topBendPoint.x - 25)- tDis, st, (int)(topBendPoint.x + diagonalLength) - tDis, sr);
    	else
    		gradientDrawableT.setBounds((int) (topBendPoint.x - diagonalLength), st, (int)topBendPoint.x, sr);

        gradientDrawableT.draw(canvas);

        canvas.restore();

        
    }

	/**画第一页
     * @param canvas 画布
     * @param bitmap 位图
     * @param path 路径
     */
    private void drawCurrentPageArea(Canvas canvas, Bitmap bitmap, Path path) {
        // The outline goes from bottomPoint along the first crease curve to crossPointA, out to
        // touchPoint, back through crossPointB, along the second curve and to the corner. Later
        // steps clip against this path, so this step must run first.
        path.reset();							//当前页被翻起部分的区域
        
        path.moveTo(bottomPoint.x, bottomPoint.y);
        path.quadTo(sideBendPoint.x, sideBendPoint.y, crossPointA.x, crossPointA.y);
        path.lineTo(touchPoint.x, touchPoint.y);
        path.lineTo(crossPointB.x, crossPointB.y);
        path.quadTo(topBendPoint.x, topBendPoint.y, rightBottomPoint.x, rightBottomPoint.y);
        
        path.lineTo(cornerX, cornerY);
        path.close();
        
        canvas.save();
        // XOR of the view clip with pagePath removes the lifted area, so the current bitmap shows
        // everywhere else.
        canvas.clipPath(path, Region.Op.XOR);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();            
    }

    /**
     * 绘制翻起页背面之下的页面
     * @param canvas 画布
     * @param bitmap 位图
     */
    private void drawNextPageAreaAndShadow(Canvas canvas, Bitmap bitmap) {
    	
    	// This quadrilateral runs from bottomPoint through the two curve midpoints to
    	// rightBottomPoint and the corner. Intersected with pagePath, it is the part of the lifted
    	// area where the next page shows.
    	shadowPath.reset();							
		shadowPath.moveTo(bottomPoint.x, bottomPoint.y);
		shadowPath.lineTo(leftFoldPoint.x, leftFoldPoint.y);
		shadowPath.lineTo(topFoldPoint.x, topFoldPoint.y);
		shadowPath.lineTo(rightBottomPoint.x, rightBottomPoint.y);
		shadowPath.lineTo(cornerX, cornerY);
		shadowPath.close();

		// foldAngle is kept for drawCurrentBackArea, which runs later in the same onDraw.
		foldAngle = (float) Math.toDegrees(Math.atan2(sideBendPoint.x - cornerX, topBendPoint.y - cornerY ));
		
		int left;
        int right;
        GradientDrawable gradientDrawable;
       
        // The crease shadow on the next page is a quarter of touchDistance wide, 32 pixels in the
        // first example. isDiagonalCorner picks which side of bottomPoint it sits on.
        if (isDiagonalCorner) {
        	left = (int) bottomPoint.x;
        	right = (int) (bottomPoint.x + touchDistance / 4);
        	gradientDrawable = backShadowRight;
        } else {
        	left = (int) (bottomPoint.x - touchDistance / 4);
        	right = (int) bottomPoint.x;
        	gradientDrawable = backShadowLeft;
        }
        
        canvas.save();
        canvas.clipPath(pagePath);
        canvas.clipPath(shadowPath, Region.Op.INTERSECT);
       
        canvas.drawBitmap(bitmap, 0, 0, null);
        
        canvas.rotate(foldAngle, bottomPoint.x,  bottomPoint.y );

        gradientDrawable.setBounds(left, (int)bottomPoint.y, right, (int) (bottomPoint.y + diagonalLength));
        gradientDrawable.draw(canvas);   

        canvas.restore();
       
    }
    
    /**
     * A scratch path shared by three drawing steps; each resets it before use, and initDrawables
     * creates it.
     */
    private Path shadowPath;

    /**
     * 根据Scroller的当前位置更新触摸点,完成自动翻页的动画
     */
    @Override
	public void computeScroll() {
        // While the Scroller reports progress, its position becomes touchPoint and another frame
        // is requested.
        super.computeScroll();
        //产生滚动效果
        if (scroller.computeScrollOffset()) {
        	float x = scroller.getCurrX();
        	float y = scroller.getCurrY();
        	touchPoint.x = x;
        	touchPoint.y = y;
        	postInvalidate();
        }
    }

    /**
     * 翻页的效果--自动翻页的效果
     */
    public final void startAnimation(int duration) {   	
        int dx, dy;
        // dx 水平方向滑动的距离，负值会使滚动向左滚动
        // dy 垂直方向滑动的距离，负值会使滚动向上滚动
        if (cornerX > 0) {
            // From a right corner the touch travels to x = -viewWidth, and from a left corner to x
            // = 2 * viewWidth. With width 480 and touch x 300 at a right corner, dx = -780.
            dx = -(int) (viewWidth  + touchPoint.x);
        } else {
        	dx = (int) (viewWidth - touchPoint.x + viewWidth);
        }
        
        if (cornerY > 0) {
        	// Vertically the touch ends about one pixel inside the corner's edge: near viewHeight
        	// - 1 for a bottom corner and near 1 for a top corner, after int truncation.
        	dy = (int) (viewHeight - touchPoint.y);
        	dy--;
        } else {
        	dy = (int) (1 - touchPoint.y);
        }
        
        scroller.startScroll((int) touchPoint.x, (int) touchPoint.y, dx, dy, duration);       
    }

    /**
     * 停止滚动
     */
    public final void stopAnimation() {
        // After an abort, computeScrollOffset returns false, so touchPoint keeps the last position
        // that computeScroll copied.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    /**
     * 判断翻页的角点是否在左侧
     * @return 角点在左侧时返回true
     */
    public final boolean isCornerLeft() {
    	 // setCorner only stores 0 or viewWidth, so a left corner means cornerX is 0.
    	 return cornerX <= 0;
    }
}
