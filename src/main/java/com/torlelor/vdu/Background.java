/*
 * A full-screen translucent overlay, kept as one static instance, dims the main layout behind
 * slide-in panels and closes them when tapped. createBackground builds the overlay and adds it to
 * MainActivity's layout once. showView fades the overlay in and slides one panel in from a chosen
 * side. hideViews fades the overlay out and slides the tab, bookmark and history panels out.
 * showView and hideViews use bck directly, so createBackground must have run first and
 * deleteBackground must not have run since.
 */
package com.torlelor.vdu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

public class Background extends View
{
    /**
     * The single shared overlay; it is null until createBackground runs and is null again after
     * deleteBackground.
     */
    public static Background bck = null;

    public Background(Context context)
    {
        super(context);
    }

    /**
     * Fades the overlay from transparent to opaque over 200 ms even when the panel is already
     * visible, then slides the panel with the given id into place if it is not yet visible.
     */
    public static void showView(final int viewId, final boolean bAnimateFromLeft)
    {
        Background.bck.setAlpha (0f);
        // setListener(null) clears a listener left behind by hideViews, whose end callback would
        // otherwise make the overlay invisible again once this fade finishes.
        Background.bck.animate().alpha(1f).setDuration(200).setListener(null);
        Background.bck.setVisibility(View.VISIBLE);

        final View showView = MainActivity.m_ma.m_layout.findViewById(viewId);
        if(showView.getVisibility() == View.VISIBLE)
        {
            return;
        }
        else
        {
            // Starts the panel one full width off screen and animates it to 0; for a 300-pixel
            // panel that is -300 when entering from the left and +300 from the right.
            showView.setTranslationX (bAnimateFromLeft ? - showView.getWidth() : showView.getWidth() );
            showView.setVisibility(View.VISIBLE);
            ObjectAnimator animation = ObjectAnimator.ofFloat (showView, "translationX", 0f);
            animation.setDuration(200);
            animation.start();
        }
    }

    /**
     * Slides a visible panel out by its own width toward the chosen side over 200 ms; a panel that
     * is already INVISIBLE is left untouched.
     */
    public static void hideView(final int viewId, final boolean sliderOut_toLeft)
    {
        final View hideView = MainActivity.m_ma.m_layout.findViewById(viewId);
        if(hideView.getVisibility() == View.INVISIBLE)
        {
            return;
        }
        else
        {
            ObjectAnimator oa = ObjectAnimator.ofFloat(hideView, "translationX", sliderOut_toLeft ? -hideView.getWidth() : hideView.getWidth());
            oa.setDuration(200);
            oa.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Once the panel is off screen it becomes invisible and its offset is reset to
                    // 0, so the next showView starts from a known position and isViewVisible
                    // reports it hidden.
                    hideView.setVisibility(View.INVISIBLE);
                    hideView.setTranslationX (0);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });
            oa.start();
        }
    }

    /**
     * The tab view leaves to the left while bookmarks and history leave to the right; hideView
     * skips any panel that is not open, so only the open one animates.
     */
    public static void hideViews()
    {
        if(Background.bck.getVisibility() == View.VISIBLE)
        {
            Background.bck.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The overlay turns invisible only when the fade ends, so during the fade it
                    // still receives taps.
                    Background.bck.setVisibility(View.INVISIBLE);
                }
            });
        }

        Background.hideView (R.id.id_tabview, true);
        Background.hideView (R.id.id_bookmarkview, false);
        Background.hideView (R.id.id_historyview, false);
    }

    /**
     * Detaches the overlay from whatever parent holds it and drops the instance; it does nothing
     * when no overlay exists.
     */
    public static void deleteBackground()
    {
        if (Background.bck == null)
        {
            return;
        }
        if (Background.bck.getParent() != null)
        {
            ((ViewManager)Background.bck.getParent()).removeView(Background.bck);
        }
        Background.bck = null;
    }

    /**
     * Returns the existing overlay or builds one. The new overlay fills the layout except for a
     * bottom margin of m_bottomBarHeight, which keeps the bottom bar uncovered. It sits at
     * elevation 9 and uses black with alpha 0x88, about 53 percent opaque. It starts invisible,
     * and a tap on it hides all panels.
     */
    public static Background createBackground()
    {
        if (Background.bck != null)
        {
            return Background.bck;
        }
        Background.bck = new Background(MainActivity.m_ma);
        Background.bck.setId (R.id.id_background);
        Background.bck.setElevation(9.0f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins (0, 0, 0, MainActivity.m_bottomBarHeight);
        Background.bck.setLayoutParams(layoutParams);
        Background.bck.setBackgroundColor(0x88000000);
        Background.bck.setVisibility (View.INVISIBLE );
        MainActivity.m_ma.m_layout.addView (Background.bck);
        Background.bck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Background.hideViews();
            }
        });
        return Background.bck;
    }

    /**
     * Reports whether the view with this id in the main layout is VISIBLE; a view that cannot be
     * found counts as not visible.
     */
    static boolean isViewVisible(int viewId)
    {
        View myTabview = MainActivity.m_ma.m_layout.findViewById (viewId);
        if (myTabview == null)
        {
            return false;
        }
        return (myTabview.getVisibility() == View.VISIBLE);

    }
}
