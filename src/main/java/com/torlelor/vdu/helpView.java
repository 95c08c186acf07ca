/*
 * Shows and hides one help overlay inflated from R.layout.help on the main activity's layout. The
 * overlay is kept in the static m_helpview, so repeated show calls reuse the same view and hide
 * removes it and clears the field.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class helpView extends View {

    /**
     * Null whenever no overlay is attached; shared by both methods.
     */
    static View m_helpview;

    public helpView(Context context) {
        super(context);
    }

    public helpView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public helpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    static void hideHelpView() {
        if (m_helpview==null) return;
        Log.d("help","hideHelpView");
        // Removes the view and clears the reference, so the next show inflates a new one.
        MainActivity.m_ma.m_layout.removeView(m_helpview);
        m_helpview=null;
    }

    static void showHelpView() {
        Log.d("help","showHelpView");
        // No help is shown while a view with id video is in the layout.
        if (MainActivity.m_ma.m_layout.findViewById(R.id.video)!=null) return;
        if (m_helpview==null) {
            m_helpview = LayoutInflater.from(MainActivity.m_ma).inflate(R.layout.help, null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Margins keep the overlay between the top and bottom bars, and aligning to both
            // parent edges stretches it vertically between them.
            lp.setMargins(0,MainActivity.m_topBarHeight,0,MainActivity.m_bottomBarHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            m_helpview.setLayoutParams(lp);
            MainActivity.m_ma.m_layout.addView(m_helpview);
            m_helpview.setVisibility(VISIBLE);
            m_helpview.setElevation(7);
        } else {
            m_helpview.setVisibility(VISIBLE);
        }
    }

}
