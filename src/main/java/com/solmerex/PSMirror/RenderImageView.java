/*
 * Shows a bitmap through a transformation matrix, letting the user pinch to zoom between 0.5x and
 * 5x and drag to pan, and re-aligns the image after each change. Touch events go to a ZoomDetector
 * and a GestureDetector. Zoom callbacks rebuild mCurMatrix from mSavedMatrix, scroll callbacks
 * translate it, and both then centre it and apply it to the view. When a drag meets an image edge,
 * the parent is allowed to intercept so it can scroll instead. A touch that ends with no drag and
 * no second finger lifted notifies the TouchListener.
 */
package com.solmerex.PSMirror;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class RenderImageView extends ImageView implements GestureDetector.OnGestureListener, ZoomDetector.OnZoomListener {
	/**
	 * Every transform edits this matrix and then hands it to setImageMatrix.
	 */
	protected Matrix mCurMatrix = new Matrix();
	/**
	 * This snapshot, taken at zoom start, lets each onZoom apply the gesture's total scale to the
	 * starting state rather than to the previous step.
	 */
	private Matrix mSavedMatrix = new Matrix();
	private GestureDetector mGestureDetector;
	private ZoomDetector mZoomDetector;
	/**
	 * When non-null, vertical centring and the top and bottom limits use this region instead of
	 * the view's height.
	 */
	private RectF mCenterRegion;
	private TouchListener mListener;
	/**
	 * Set when a second finger lifts or a drag moves the image; a final ACTION_UP then does not
	 * count as a tap.
	 */
	private boolean isPointerUp = false;
	
	// 最小缩放比例
	private float mMinScale = 0.5f;
	// 最大缩放比例
	private float mMaxScale = 5f;
	
	/**
	 * OnTouchDown is actually called on ACTION_UP, when the touch counts as a tap.
	 */
	public interface TouchListener{
		public void OnTouchDown();
	}
	
	public RenderImageView(Context context) {
		super(context);
		init();
	}
	
	public RenderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RenderImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// The MATRIX scale type is required for ImageView to honour setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(getContext(), this);
		// With long press off, a finger held still for a while can still start a scroll.
		mGestureDetector.setIsLongpressEnabled(false);
		mZoomDetector = new ZoomDetector(getContext(), this);
	}
	
	public void setListener(TouchListener lis){
		mListener = lis;
	}
	
	/**
	 * A bitmap must already be set. For example, a 2160-pixel-wide image on a 1080-pixel screen is
	 * fitted at a scale of 0.5, while a 720-pixel-wide one stays at scale 1.
	 */
	public void setProperSize(){
		Bitmap bitmap = getBitmap();
		int screenWidth = getDeviceWidth(getContext());
		int imageWidth = bitmap.getWidth();
		if(imageWidth > screenWidth){
			setFitScreen();
		} else {
			setOrignSize();
		}
	}
	
	public void setFitScreen() {
		Bitmap mBitmap = getBitmap();
		if (mBitmap != null) {
			int mScreenWidth = getDeviceWidth(getContext());
			getDeviceHeight(getContext());
			// Width ratio applied to both axes to keep the aspect ratio, e.g. 1080 / 2160 = 0.5.
			float imgScaleRatio = mScreenWidth * 1.0f / mBitmap.getWidth();
			mCurMatrix.reset();
			mCurMatrix.postScale(imgScaleRatio, imgScaleRatio);
			setImageMatrixCenter();
		}
	}
	
	/**
	 * The view's context must be an Activity, or this cast throws.
	 */
	public int getDeviceWidth(Context context){
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		return mScreenWidth;
	}
	
	public int getDeviceHeight(Context context){
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenHeght = dm.heightPixels;	
		return mScreenHeght;
	}
	
	public void setOrignSize() {
		mCurMatrix.reset();
		mCurMatrix.postScale(1,1);
		setImageMatrixCenter();
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}
	
	/**
	 * Reads the scale from the first matrix entry; if that is zero, as under a 90-degree rotation,
	 * it falls back to the skew entry.
	 */
	public float getCurrentScale() {
		float[] values = new float[9];
		mCurMatrix.getValues(values);
		float scale = Math.abs(values[0]);
		if (scale == 0) {
			scale = Math.abs(values[1]);
		}
		return scale;
	}
	
	public Bitmap getBitmap() {
		// Returns null when no drawable is set; any drawable that is set must be a BitmapDrawable.
		BitmapDrawable bd = (BitmapDrawable) getDrawable();
		Bitmap mBitmap = null;
		if (bd != null) {
			mBitmap = bd.getBitmap();
		}
		return mBitmap;
	}
	
	/**
	 * center
	 */
	private void setImageMatrixCenter() {
		center(true, true);
		setImageMatrix(mCurMatrix);
	}
	
	public void center(final boolean horizontal, final boolean vertical) {
		// Before the first layout the view has no size, so the centring is posted to run after
		// layout.
		if (getHeight() <= 0 || getWidth() <= 0) {
			post(new Runnable() {
				public void run() {
					doCenter(horizontal, vertical);
				}
			});
		} else {
			doCenter(horizontal, vertical);
		}
	}
	
	/**
	 * Maps the bitmap's bounds through a copy of the current matrix to get the image's on-screen
	 * rectangle, or an empty one when there is no bitmap.
	 */
	public RectF getCurrentRect() {
		Bitmap mBitmap = getBitmap();
		RectF mCurRectF;
		if (mBitmap == null) {
			mCurRectF = new RectF(0, 0, 0, 0);
		} else {
			Matrix m = new Matrix();
			m.set(mCurMatrix);
			mCurRectF = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			m.mapRect(mCurRectF);
		}
		return mCurRectF;
	}
	
	/**
	 * Works out one shift per axis: an image smaller than the area is centred in it, and a larger
	 * one has any gap at an edge closed.
	 */
	private void doCenter(final boolean horizontal, final boolean vertical) {
		RectF rect = getCurrentRect();
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			if (mCenterRegion != null) {
				float imgCenterHeight = mCenterRegion.height();
				if (rect.height() < imgCenterHeight) {
					// The same centring as below, offset by the region's top so the image centres
					// within the region.
					deltaY = (imgCenterHeight - rect.height()) / 2 - rect.top + mCenterRegion.top;
				} else if (rect.top > mCenterRegion.top) {
					deltaY = mCenterRegion.top - rect.top;
				} else if (rect.bottom < mCenterRegion.bottom) {
					deltaY = mCenterRegion.bottom - rect.bottom;
				}
			} else {
				float imgLayoutHeight = getHeight();
				if (rect.height() < imgLayoutHeight) {
					// E.g. view height 1000, image height 600 at top 100: deltaY = 400 / 2 - 100 =
					// 100, which moves the top to 200.
					deltaY = (imgLayoutHeight - rect.height()) / 2 - rect.top;
				} else if (rect.top > 0) {
					deltaY = -rect.top;
				} else if (rect.bottom < imgLayoutHeight) {
					deltaY = imgLayoutHeight - rect.bottom;
				} else if (rect.height() == imgLayoutHeight) {
					deltaY = 0;
				}
			}
		}
		if (horizontal) {
			float imgLayoutWidth = getWidth();
			if (rect.width() < imgLayoutWidth) {
				deltaX = (imgLayoutWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < imgLayoutWidth) {
				deltaX = imgLayoutWidth - rect.right;
			} else if (rect.width() == imgLayoutWidth) {
				deltaX = 0;
			}
		}
		// Applied after the existing transforms, so the offsets are in view coordinates.
		mCurMatrix.postTranslate(deltaX, deltaY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		boolean result = false;
		if (isEnabled()) {
			// Only the zoom detector depends on isEnabled; the gesture detector gets every event.
			result = mZoomDetector.onTouchEvent(event);
		}
		mGestureDetector.onTouchEvent(event);
		/*
		 * 事件序列开始位置 禁止父布局拦截事件
		 */
		if (action == MotionEvent.ACTION_DOWN) {
			// Claims the whole gesture at first; onScroll hands it back when the image is already
			// at an edge.
			this.getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (action == MotionEvent.ACTION_UP && isEnabled()) {
		}
		// touch down code
		if (action == MotionEvent.ACTION_DOWN) {
			isPointerUp = false;
			// Returning true on DOWN is what makes the view receive the rest of the event
			// sequence.
			result = true;
		// touch up code
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			isPointerUp = true;
		}
		if(action == MotionEvent.ACTION_UP){
			if(mListener != null && !isPointerUp){
				mListener.OnTouchDown();
			}
		}
		return result;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// The view size may have changed, so the image is centred again on each layout.
			setImageMatrixCenter();
	}
	
	/**
	 * ZOOM TOUCH LISTENER
	 */
	@Override
	public boolean onZoomStart(MotionEvent evDown, MotionEvent evDownPointer) {
		mSavedMatrix.set(mCurMatrix);
		return true;
	}
	
	@Override
	public boolean onZoom(MotionEvent evDown, MotionEvent evDownPointer, MotionEvent event, PointF midPoint,float scale) {
		// 还原至执行变换之前的状态
		mCurMatrix.set(mSavedMatrix);
		float currentScale = getCurrentScale();
		float resultScale = currentScale * scale;
		// E.g. current scale 4 and gesture scale 2 give 8, above 5, so scale becomes 5 / 4 = 1.25.
		if (resultScale < mMinScale) {
			scale = mMinScale / currentScale;
		} else if (resultScale > mMaxScale) {
			scale = mMaxScale / currentScale;
		}
		// A current scale of 0 makes the clamp divide by zero; mMinScale is used instead.
		if (scale == Float.POSITIVE_INFINITY) {
			scale = mMinScale;
		}
		// Scales about the midpoint between the fingers, so that point stays in place.
		mCurMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
		setImageMatrixCenter();
		return true;
	}
	
	@Override
	public boolean onZoomEnd(MotionEvent evDown, MotionEvent evDownPointer, MotionEvent event) {
		// Saving the end state keeps the next zoom gesture from jumping back.
		mSavedMatrix.set(mCurMatrix);
		return true;
		
	}
	
	@Override
	public boolean onDown(MotionEvent motionEvent) {return false;}
	
	@Override
	public void onShowPress(MotionEvent motionEvent) {}
	
	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {return false;}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean result = false;
		// While a zoom is in progress, drags are ignored.
		if (mZoomDetector != null && mZoomDetector.isZooming()) {
		} else {
			RectF rect = getCurrentRect();
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				// A negative distanceX means the finger moves right; if the left edge is already
				// inside the view, allowing a 1-pixel tolerance, the parent takes the drag.
				if ((rect.left > -1 && distanceX < 0) || (rect.right < getWidth() + 1 && distanceX > 0)) {
					this.getParent().requestDisallowInterceptTouchEvent(false);
					return result;
				}
			} else if (Math.abs(distanceY) > Math.abs(distanceX)) {
				if ((rect.top > -1 && distanceY < 0) || (rect.bottom < getHeight() + 1 && distanceY > 0)) {
					this.getParent().requestDisallowInterceptTouchEvent(false);
					return result;
				}
			}
			if (isEnabled()) {
				// Marks the gesture as a drag so its ACTION_UP is not taken as a tap.
				isPointerUp = true;
				if (isScroolToBottom() || isScroolToTop()) {
					// Past the top or bottom limit the vertical pull is damped, e.g. 30 pixels of
					// finger movement become 10.
					distanceY /= 3.0f;
				}
				mCurMatrix.postTranslate(-distanceX, -distanceY);
				center(true, false);
				setImageMatrixCenter();
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public void onLongPress(MotionEvent motionEvent) {}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return false;
	}
	
	/**
	 * For an image shorter than the area, the limit is its centred position; e.g. view 1000 and
	 * image 600 give a limit of 200, so a top of 250 counts.
	 */
	private boolean isScroolToTop() {
		boolean result = false;
		RectF rect = getCurrentRect();
		if (mCenterRegion == null) {
			if (isOneScreen()) {
				float topLimit = (getHeight() - rect.height()) / 2;
				result = (rect.top > topLimit);
			} else {
				result = (rect.top >= 0);
			}
		} else {
			// 如果在一个屏幕上，等价于没有mCenterRegion
			if (isOneScreen()) {
				float topLimit = (getHeight() - rect.height()) / 2;
				result = (rect.top > topLimit);
			} else {
				result = (rect.top >= mCenterRegion.top);
			}
		}
		return result;
	}
	
	private boolean isScroolToBottom() {
		boolean result = false;
		RectF rect = getCurrentRect();
		if (mCenterRegion == null) {
			if (isOneScreen()) {
				float bottomLimit = getHeight() / 2 + rect.height() / 2;
				result = (rect.bottom <= bottomLimit);
			} else {
				result = (rect.bottom <= getHeight());
			}
		} else {
			if (isOneScreen()) {
				float bottomLimit = getHeight() / 2 + rect.height() / 2;
				result = (rect.bottom <= bottomLimit);
			} else {
				result = (rect.bottom <= mCenterRegion.bottom);
			}
			
		}
		return result;
	}
	
	/**
	 * True when the image is shorter than the view, or than mCenterRegion if that is set.
	 */
	private boolean isOneScreen() {
		boolean result = false;
		RectF rect = getCurrentRect();
		if (mCenterRegion == null) {
			result = rect.height() < getHeight();
		} else {
			result = (rect.height() < mCenterRegion.height());
		}
		return result;
	}
}
