/*
 * Turns touch input on the video surface into pan, pinch-zoom and tap actions on a companion
 * myVideoView. A touch listener installed by initGesture passes each event to a GestureDetector
 * and a ScaleGestureDetector, then tracks one-finger drags itself. Pans write mOfsX/mOfsY and
 * pinches write DisplayScale on m_vv, which then lays itself out again. The m_drag bit flags and
 * mEatNextDrag are shared between the touch listener and the scale callbacks so that panning stays
 * off during a pinch. m_vv and m_parent must be assigned, and initGesture called, before touches
 * or size changes arrive.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class myGestureView extends VideoView {

    static MediaPlayer m_player;

    public View m_parent;
    public myVideoView m_vv;
    DownloadedItem m_curItem=null;
    Boolean m_loop=false;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * Bit flags: 1 while a finger is down, 2 while a pinch is in progress. Only a value of exactly
     * 1 allows panning.
     */
    private int m_drag=0;
    /**
     * Raw screen position of the last processed drag point, used as the base for the next delta.
     */
    private float m_dragX=0;
    private float m_dragY=0;
    /**
     * Set when a pinch ends with a finger still down, so the first following move re-bases the
     * drag instead of jumping by the distance the finger travelled during the pinch.
     */
    private boolean mEatNextDrag=false;

    public myGestureView(Context context) {
        super(context);
    }

    public myGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public myGestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        Log.d("sizechanged",(w+"   "+h));
        // Re-applies the current display mode so the video layout follows the new view size. m_vv
        // and m_parent must be non-null by this point.
        m_vv.setDisplayMode(m_vv.mDisplayMode,m_parent);
        super.onSizeChanged(w,h,oldw,oldh);
    }

    public  boolean initGesture(View parent){


        mScaleGestureDetector = new ScaleGestureDetector(MainActivity.m_ma, new MyScaleGestureListener());
        mGestureDetector=new GestureDetector(MainActivity.m_ma,new MySimpleOnGestureListener());
        setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Both detectors see every event first, so onScaleBegin can set bit 2 before the
                // MOVE case below checks m_drag.
                mGestureDetector.onTouchEvent(motionEvent);
                mScaleGestureDetector.onTouchEvent(motionEvent);
                float x = motionEvent.getRawX();
                float y = motionEvent.getRawY();

                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        m_drag |= 1;
                        m_dragX=x;
                        m_dragY=y;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                        m_drag &= ~1;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used, so moving the view does not shift the
                        // reference point of the next delta.
                        // Only a one-finger drag pans; during a pinch the scale detector works alone.
                        if(m_drag==1){
                            // after a pinch, restart the drag from the current position
                            if(mEatNextDrag)
                            {
                                mEatNextDrag=false;
                                m_dragX=x;
                                m_dragY=y;
                            }
                            // Example: a move from raw x 100 to 130 adds 30 to mOfsX, and the
                            // reference point becomes 130.
                            m_vv.mOfsX+=(x-m_dragX);
                            m_vv.mOfsY+=(y-m_dragY);
                            m_dragX=x;
                            m_dragY=y;
                            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            // The right and bottom margins are the negatives of the left and top
                            // ones (30 and -30 for an offset of 30), so the wrap-content view
                            // shifts by the offset.
                            mLayoutParams.setMargins((int)m_vv.mOfsX,(int)m_vv.mOfsY,(int)-m_vv.mOfsX,(int)-m_vv.mOfsY );
                            Log.d("@@@","setLayoutParams"   );
                            m_vv.setLayoutParams(mLayoutParams);
                        }
                        break;
                }

                return true;
            }
        });
        return mScaleGestureDetector!=null;

    }

    private class MyScaleGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {

        private float oldScale = 1;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d("onScale","scale="+detector.getScaleFactor());
            // Each factor is relative to the previous callback, so the products accumulate:
            // starting at 1.0, factors 1.1 and then 1.05 give 1.155.
            m_vv.DisplayScale *= detector.getScaleFactor();
            m_vv.scaleVideo(m_parent);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            m_drag |= 2;
            oldScale = m_vv.DisplayScale;
            Log.d("onScaleBegin","scale="+detector.getScaleFactor());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            m_drag &= ~2;
            if((m_drag&1)==1) mEatNextDrag=true;
            Log.d("onScaleEnd","scale="+detector.getScaleFactor());
        }

    }

    private class MySimpleOnGestureListener
            extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // A confirmed single tap, one that is not part of a double tap, toggles the controls.
            // Hiding them enters full screen and showing them leaves it.
            if(m_parent.findViewById(R.id.controls).getVisibility()== View.VISIBLE) {
                MainActivity.m_ma.setFullScreen(true);
                m_parent.findViewById(R.id.controls).setVisibility(View.INVISIBLE);
            }else {
                m_parent.findViewById(R.id.controls).setVisibility(View.VISIBLE);
                MainActivity.m_ma.setFullScreen(false);

            }
            return true;
        }
    }
}
