/*
 * Turns touch gestures on the selected ZoomImageView into local zoom and pan, and reports them to
 * a GalleryListener through a Handler on the UI thread. Two-finger moves in onTouch zoom relative
 * to the scale at ACTION_DOWN. onScroll pans an enlarged image until an edge is reached, then lets
 * the Gallery scroll. A fling becomes a DPAD key press, so one gesture moves one item. The public
 * fields scrolling, pinching and swipedRight are read and reset by the owning activity.
 */
package com.belnenex.clientv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.belnenex.util.TimeUtils;

@SuppressLint("HandlerLeak")
public class MyGallery extends Gallery implements View.OnTouchListener {

	public interface GalleryListener {

		public void onTranslate(float scale, float posX, float posY);
		public void onScale(float scale, float polX, float polY);
		public void onDesktopRequest();
		public void onGalleryIdle(Boolean pinching);
	}
	
	private GalleryListener listener;
	private ZoomImageView zoomView;
	private float startScale, touchStartX;
	public Boolean scrolling = false, pinching = false;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listener != null) {
					float[] m = zoomView.getPanFractions();
					float polX = m[0], polY = m[1];
					float scale = (Float)msg.obj;
					// Clamps the reported scale: 10 becomes 8, 0.5 becomes 0.8; the local zoom is
					// not clamped here.
					if(scale>8) scale =8;
					if(scale<0.8f) scale = 0.8f;
					listener.onScale(scale, polX, polY);
				}
				break;
			case 1:
				if (listener != null) {
					float[] m = zoomView.getPanFractions();
					float transX = m[0], transY = m[1];
					listener.onTranslate(zoomView.getScale(), transX, transY);
				}
				break;
			case 2:
				if(listener!=null)
					listener.onGalleryIdle(pinching);
				break;
			case 3:
				if(listener!=null)
					listener.onDesktopRequest();
				break;
			}
		}
	};
	private float downX;
	private float upX;
	public boolean swipedRight;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The touch listener sees events before onTouchEvent, and onTouch returns false, so the
		// Gallery still gets them.
		setOnTouchListener(this);
	}
	
	private boolean isRightward(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

    public GalleryListener getScaleOrTranslateListener() {
		return listener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(TimeUtils.isThrottled())
			return true;
		// A rightward fling presses DPAD_LEFT (previous item), a leftward one DPAD_RIGHT (next
		// item). A throttled fling is consumed without moving.
		int keyCode = isRightward(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		this.onKeyDown(keyCode, null);
		return false;
	}


	@Override
	public void onLongPress(MotionEvent e) {
		handler.sendEmptyMessage(3);
		super.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		scrolling=true;
		View v = getSelectedView();
		if(v instanceof ZoomImageView){
			ZoomImageView iv = (ZoomImageView) v;
			zoomView = iv;
		}else{
			super.onScroll(e1, e2, distanceX, distanceY);
			return false;
		}

        float[] m = new float[9];
		zoomView.getImageMatrix().getValues(m);
		float width = zoomView.getImageWidth() * zoomView.getScale();
		float height = zoomView.getImageHeight() * zoomView.getScale();

		// Only an image larger than the view in either dimension is panned; m[2] is the matrix's x
		// translation.
		if((int)width>getWidth()||(int)height>getHeight()){
			float left = m[2];
			float right = width + left;
			Rect r = new Rect();
			zoomView.getGlobalVisibleRect(r);
			// A positive distanceX means the finger moves left. Example: width 1600 in a 1080-wide
			// view with left -200 gives right 1400, so the image pans. At left -600, right is 1000
			// and the Gallery scrolls on. A purely vertical drag of a zoomed image does nothing.
			if (distanceX>0) {
				if (r.left>0) {
					super.onScroll(e1, e2, distanceX, distanceY);
				}else{
					if(right<getWidth()){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						zoomView.panBy(-distanceX, -distanceY);
						handler.sendEmptyMessage(1);
					}
				}
			}else if(distanceX<0){
				if(r.right<getWidth()){
					super.onScroll(e1, e2, distanceX, distanceY);
				}else{
					if(left>0){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						zoomView.panBy(-distanceX, -distanceY);
						handler.sendEmptyMessage(1);
					}
				}
			}
		}else{
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View view = getSelectedView();
		Message msg = new Message();
		if(view instanceof ZoomImageView){
			zoomView = (ZoomImageView) view;
		}else{
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Resets the pinch baseline and captures the scale the pinch is measured from.
			touchStartX = 0;
			startScale = zoomView.getScale();
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE&&event.getPointerCount()==2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			float currentLen = (float) Math.sqrt(x * x + y * y);
			pinching=true;
			handler.sendEmptyMessage(2);
			// Example: a baseline of 200 px and a current distance of 300 px at start scale 1 zoom
			// to 1.5 about the midpoint of the two fingers.
			if (touchStartX==0) {
				touchStartX = currentLen;
			}else if(currentLen/touchStartX!=1){
				float scale = currentLen / touchStartX;
				float polX = event.getX(1) + x / 2;
				float polY = event.getY(1) + y / 2;
				zoomView.zoomTo(startScale*scale, polX, polY);
				msg.what = 0;
				msg.obj = startScale * scale;
				handler.sendMessage(msg);
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			View v = getSelectedView();
			if(v instanceof ZoomImageView){
				zoomView = (ZoomImageView) v;
				zoomView.center(true, true);
			}
			upX = event.getX();
			// swipedRight changes only on moves over 150 px; shorter ones keep the last direction.
			if (Math.abs(upX - downX) > 150) {
				if (upX > downX)
					swipedRight = true;
				else
					swipedRight = false;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		}
		return super.onTouchEvent(event);
	}

	public void setScaleOrTranslateListener(GalleryListener listener) {
		this.listener = listener;
	}
}
