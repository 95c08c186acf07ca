/*
 * Shows a local video file in a player page and sizes the video inside that page by a chosen
 * display mode, scale factor and centring offset. The static playDownloaded method inflates the
 * page, adds it to the main layout, links this view and the gesture view to it, and loads the
 * file. It then starts a 200 ms polling task that updates the seek bar, time labels and A-B
 * markers and jumps back when the end marker is passed. Mode, scale and offsets are public fields,
 * and onMeasure reads the parent's size on every layout pass, so m_parent must be assigned before
 * the view is measured. Closing the page undoes the setup: it removes the page, stops polling,
 * restores the orientation and clears keep-screen-on.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class myVideoView extends VideoView {
    /**
     * Page that contains this view; its width and height are the box that onMeasure and
     * setDisplayMode fit the video into.
     */
    public View m_parent;
    public DisplayMode mDisplayMode = DisplayMode.FIT;
    /**
     * Multiplier applied after the mode's sizing; while it is not 1, the next setDisplayMode call
     * resets it instead of changing mode.
     */
    public float DisplayScale = 1.0f;
    /**
     * Like a non-1 scale, a true value makes the next setDisplayMode call reset position and zoom
     * rather than switch mode.
     */
    public boolean mMoved = false;
    /**
     * Left and top margins that centre the sized video in the parent; each is half the leftover
     * space and turns negative when the video is larger than the parent, as in CROP.
     */
    public float mOfsX = 0;
    public float mOfsY = 0;
    /**
     * Set in onPrepared on the normal (non-preview) page and read only for logging in the aspect
     * button handler.
     */
    static MediaPlayer m_player;
    /**
     * Taken from file metadata in setVideoURI; set to 1 when the metadata key is missing.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private RotateMode mRotateMode = RotateMode.ROTATE;
    /**
     * Orientation the activity requested before the first setRotateMode call; 0 is treated as not
     * yet captured.
     */
    private int originalRotateState = 0;
    /**
     * Current list entry; prev, next and play-next use it to find neighbouring items.
     */
    DownloadedItem m_curItem = null;
    /**
     * When true and no start marker is set, completion restarts playback from 0.
     */
    Boolean m_loop = false;
    /**
     * A-B marker positions in milliseconds; -1 means the marker is unset.
     */
    int m_from = -1;
    int m_to = -1;


    public myVideoView(Context context) {
        super(context);
    }

    public myVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public myVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads width and height before handing the URI to VideoView so that FIT and CROP know the
     * aspect ratio, then reapplies the current mode. If anything throws, an alert is shown and the
     * URI is never passed on, because the super call comes after the metadata reads.
     */
    @Override
    public void setVideoURI(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (videoWidth != null)
                mVideoWidth = Helper.myParseInt10(videoWidth);
            else
                mVideoWidth =1;
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (videoHeight != null)
                mVideoHeight = Helper.myParseInt10(videoHeight);
            else
                mVideoHeight = 1;
            super.setVideoURI(uri);
            // Needs m_parent already set, since setDisplayMode reads the parent's size.
            setDisplayMode(mDisplayMode, m_parent);
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                MainActivity.m_ma.alertView("*" + ex.getMessage());
            else
                MainActivity.m_ma.alertView("Could not play this video");
            Log.e("Python", "setVideoURI " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Runs on both success and failure, so the retriever is released whichever path is
            // taken.
            try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Shrinks or grows one side of the parent box to match the mode's aspect ratio and returns the
     * result in wh. Example for a 1080x1920 parent and a 1920x1080 video: FIT takes 1920*1920 >
     * 1080*1080, so height = 1080*1080/1920 = 607. CROP takes the other branch, so width =
     * 1920*1920/1080 = 3413.
     */
    private void getVideoSize(int width, int height, int[] wh) {

        if (mDisplayMode == DisplayMode.FIT) {
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (mVideoWidth * height > width * mVideoHeight) {
                    height = mVideoHeight * width / mVideoWidth;
                } else if (mVideoWidth * height < width * mVideoHeight) {
                    width = mVideoWidth * height / mVideoHeight;
                }
            }
        } else if (mDisplayMode == DisplayMode.FULL_SCREEN) {
            // stretch: keep the parent's size
        } else if (mDisplayMode == DisplayMode.CROP) {
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (mVideoWidth * height < width * mVideoHeight) {
                    height = mVideoHeight * width / mVideoWidth;
                } else if (mVideoWidth * height > width * mVideoHeight) {
                    width = mVideoWidth * height / mVideoHeight;
                }
            }
        } else if (mDisplayMode == DisplayMode.A43) {
            // A43 and A169 use only the parent's size, but they are still skipped when the video
            // size is unknown. For a 1080x1920 parent, 1920*4 > 1080*3 gives a height of 1080*3/4
            // = 810.
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (height * 4 > width * 3) {
                    height = width * 3 / 4;
                } else if (height * 4 < width * 3) {
                    width = height * 4 / 3;
                }
            }
        } else if (mDisplayMode == DisplayMode.A169) {
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                if (height * 16 > width * 9) {
                    height = width * 9 / 16;
                } else if (height * 16 < width * 9) {
                    width = height * 16 / 9;
                }
            }
        }

        // Scale comes last, so zoom multiplies whatever the mode produced. For example, 1.5 turns
        // 1080x607 into 1620x910 after truncation.
        width = (int) (width * DisplayScale);
        height = (int) (height * DisplayScale);

        wh[0] = width;
        wh[1] = height;

    }

    /**
     * Ignores the measure specs from the layout and always measures to the mode-derived size of
     * the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int[] wh = new int[2];
        getVideoSize(m_parent.getWidth(), m_parent.getHeight(), wh);

        Log.d("@@@", "Size:" + wh[0] + "   " + wh[1] + "   " + mDisplayMode);
        setMeasuredDimension(wh[0], wh[1]);

    }

    /**
     * Restores the orientation saved by the first setRotateMode call; nothing happens if none was
     * saved.
     */
    public void resetRotateMode() {
        if (originalRotateState != 0) {
            MainActivity.m_ma.setRequestedOrientation(originalRotateState);
        }
    }

    /**
     * Saves the prior orientation only on the first call, so later toggles don't overwrite it. It
     * then requests the mode's orientation and sets the matching icon on the page's rotate button.
     */
    public void setRotateMode(RotateMode newMode, View vPage) {

        mRotateMode = newMode;
        int orientation = this.getResources().getConfiguration().orientation;

        if (originalRotateState == 0) {
            originalRotateState = MainActivity.m_ma.getRequestedOrientation();
        }

        int icon = 0;
        if (mRotateMode == RotateMode.LOCK_LANDSCAPE) {
            icon = R.drawable.icon_lock_landscape;
            MainActivity.m_ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (mRotateMode == RotateMode.LOCK_PORTRAIT) {
            icon = R.drawable.icon_lock_portrait;
            MainActivity.m_ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            // SCREEN_ORIENTATION_FULL_USER exists only from API 18, so older systems fall back to
            // the full sensor setting.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                MainActivity.m_ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            } else {
                MainActivity.m_ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
            icon = R.drawable.icon_rotate;

        }
        ImageView iv = vPage.findViewById(R.id.rotate);
        iv.setImageResource(icon);

    }

    /**
     * If the video is zoomed or moved, this call only resets scale and position and keeps the
     * current mode, so the next call is the one that switches. It then recomputes the size, the
     * centring margins and the mode label.
     */
    public void setDisplayMode(DisplayMode newMode, View vPage) {
        if (DisplayScale != 1.0 || mMoved) {
            DisplayScale = 1.0f;
            mMoved = false;
            vPage.findViewById(R.id.zoomtext).setVisibility(GONE);
        } else {
            mDisplayMode = newMode;
        }
        int[] wh = new int[2];

        int width = m_parent.getWidth();
        int height = m_parent.getHeight();

        getVideoSize(width, height, wh);

        // Integer division before the value is stored as a float. For a 3413-wide CROP in a 1080
        // parent this gives (1080-3413)/2 = -1166.
        mOfsX = (width - wh[0]) / 2;
        mOfsY = (height - wh[1]) / 2;
        Log.d("@@@", "setdisplaymode " + mOfsX + "   " + mOfsY + "   Video: " + mVideoWidth + "   " + mVideoHeight + "   parent: " + width + "   " + height);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The right and bottom margins are the negatives of the left and top, so the total margin
        // on each axis is zero and the view can extend past the parent.
        lp.setMargins((int) mOfsX, (int) mOfsY, (int) -mOfsX, (int) -mOfsY);
        this.setLayoutParams(lp);

        String text = (mDisplayMode == DisplayMode.FIT ? "Fit" : mDisplayMode == DisplayMode.A43 ? "4:3" : mDisplayMode == DisplayMode.A169 ? "16:9" : mDisplayMode == DisplayMode.FULL_SCREEN ? "Stretch" : mDisplayMode == DisplayMode.CROP ? "Crop" : "error");
        ((TextView) vPage.findViewById(R.id.aspecttext)).setText(text);

        requestLayout();
        invalidate();
        Log.d("inv", "r1");
    }

    /**
     * Shows the zoom percentage, where 1.5 becomes "150%". It then asks for a new layout so
     * onMeasure applies DisplayScale; the offsets are left unchanged.
     */
    public void scaleVideo(View vPage) {
        String text = ((int) (DisplayScale * 100f)) + "%";
        ((TextView) vPage.findViewById(R.id.zoomtext)).setText(text);
        vPage.findViewById(R.id.zoomtext).setVisibility(VISIBLE);
        Log.d("@@@", "scaleVideo");
        requestLayout();
        invalidate();
    }

    public enum RotateMode {
        ROTATE,
        LOCK_LANDSCAPE,
        LOCK_PORTRAIT
    }

    public enum DisplayMode {
        FIT,
        CROP,
        A43,
        A169,
        FULL_SCREEN
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    /**
     * Does nothing for a null item, which covers prev or next having no neighbour. A missing file
     * only shows a toast and leaves the current video playing.
     */
    void setNewDownloadItem(DownloadedItem curItem, View vPage) {
        if (curItem == null)
            return;
        if (!new File(curItem.fname).exists()) {
            String message = MainActivity.m_ma.getResources().getString(R.string.str_notfound);
            message += ":\n" + curItem.fname;
            Toast.makeText(MainActivity.m_ma, message, Toast.LENGTH_SHORT).show();
            return;
        }
        // Markers belong to the old file and are cleared. The polling task then hides their images
        // on its next tick by calling setMarker with -1.
        m_to = -1;
        m_from = -1;
        vPage.findViewById(R.id.to).setBackgroundResource(0);
        vPage.findViewById(R.id.from).setBackgroundResource(0);

        m_curItem = curItem;
        ((TextView) vPage.findViewById(R.id.title)).setText(curItem.title);
        setVideoURI(Uri.fromFile(new File(curItem.fname)));
        start();
    }

    /**
     * Positions a marker image above the seek bar in proportion to pos, or hides it for -1. The
     * long cast keeps width times milliseconds from overflowing an int. Example: a bar 1000 wide,
     * an image 40 wide, pos 600000 and max 1200000 give 960*600000/1200000 = 480.
     */
    private void setMarker(View vPage, int markerID, int imageID, int pos) {
        ImageView iv = vPage.findViewById(imageID);
        if (pos == -1) {
            vPage.findViewById(markerID).setBackgroundResource(0);
            iv.setVisibility(View.INVISIBLE);
            return;
        }
        vPage.findViewById(markerID).setBackgroundResource(R.drawable.border);
        SeekBar sb = vPage.findViewById(R.id.seekBar);
        int width = sb.getWidth();
        int imageWidth = iv.getWidth();
        iv.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        int p = (int) (((long) (width - imageWidth) * pos) / sb.getMax());
        // Changes the layout params only when the position moved, since the poller calls this
        // every 200 ms.
        if (p != lp.leftMargin) {
            lp.leftMargin = p;
            iv.setLayoutParams(lp);
        }
    }

    /**
     * Plays the list entry at idx in normal mode; an index with no entry is ignored.
     */
    static void playDownloaded(int idx) {
        final DownloadedItem downloadItem = DownloadedItem.getDownloadItem(idx);
        if (downloadItem == null)
            return;
        playDownloaded(downloadItem.fname, downloadItem.title, downloadItem, DownloadToGallery.DownloadMode.NORMAL, null, null);
    }

    /**
     * Builds and wires a full player page. A preview page loops, has a download button, and
     * deletes its file on close; a normal page has seek, marker, loop, share and prev/next
     * controls.
     */
    static void playDownloaded(String fname, String title, DownloadedItem curItem, DownloadToGallery.DownloadMode downloadmode, FoundItem video, VideoFormat format) {
        if (fname == null)
            return;
        if (!new File(fname).exists()) {
            String message = MainActivity.m_ma.getResources().getString(R.string.str_notfound);
            message += ":\n" + fname;
            Toast.makeText(MainActivity.m_ma, message, Toast.LENGTH_SHORT).show();
            return;
        }
        View dv = MainActivity.m_ma.m_layout.findViewById(R.id.video);
        // A video view already in the main layout means a player page is open, so a second one is
        // not created.
        if (dv != null){
                return;
        }

        final View vPage = LayoutInflater.from(MainActivity.m_ma).inflate((downloadmode == DownloadToGallery.DownloadMode.PREVIEW ? R.layout.player_preview : R.layout.player), null);
        MainActivity.m_ma.m_layout.addView(vPage);
        vPage.setVisibility(View.VISIBLE);
        // A large elevation draws the page above the other children of the main layout.
        vPage.setElevation(11000.0f);
        ((TextView) vPage.findViewById(R.id.title)).setText(title);
        Uri uri = Uri.fromFile(new File(fname));

        myVideoView vv = vPage.findViewById(R.id.video);
        // Must be set before setVideoURI and setDisplayMode, which both read the parent's size.
        vv.m_parent = vPage;

        MainActivity.m_ma.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myGestureView gv = vPage.findViewById(R.id.gesture);
        gv.m_parent = vPage;
        gv.m_vv = vv;
        gv.initGesture(vPage);

        Log.d("play", uri.toString());
        vv.m_curItem = curItem;
        vv.setVideoURI(uri);
        vv.setDisplayMode(DisplayMode.FIT, vPage);
        vv.setRotateMode(RotateMode.ROTATE, vPage);
        SeekBar sb = vPage.findViewById(R.id.seekBar);
        if (sb != null) {
            // Placeholder maximum until the polling task sees a positive duration and replaces it
            // with the length in milliseconds.
            sb.setMax(100);
        }
        // The tag serves as a flag shared by the seek bar listener and the poller; "seeking" stops
        // the poller from overwriting progress while the user drags.
        vv.setTag("off");

        Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Skips UI updates while the user drags, but the task still reschedules itself
                // below. It stops only when the close button removes its callbacks.
                if (((String) vv.getTag()).compareToIgnoreCase("seeking") != 0) {
                    int curPos = vv.getCurrentPosition();
                    // Enforces the end marker. For example, with from 5000 and to 12000, any poll
                    // at 12000 ms or later seeks back to 5000; without a start marker it seeks to
                    // 0.
                    if (vv.m_to != -1 && curPos >= vv.m_to) {
                        if (vv.m_from != -1)
                            vv.seekTo(vv.m_from);
                        else
                            vv.seekTo(0);
                    }

                    int duration = vv.getDuration();
                    if (duration > 0 && duration != sb.getMax()) {
                        sb.setMax(duration);
                        ((TextView) vPage.findViewById(R.id.duration)).setText(Helper.formatTime(duration));
                    }

                    sb.setProgress(curPos);
                    ((TextView) vPage.findViewById(R.id.curpos)).setText(Helper.formatTime(curPos));

                    vv.setMarker(vPage, R.id.from, R.id.markfrom, vv.m_from);
                    vv.setMarker(vPage, R.id.to, R.id.markto, vv.m_to);
                }
                handler.postDelayed(this, 200);
            }
        };

        // The first tick runs after 500 ms, and later ones run every 200 ms.
        if (sb != null)
            handler.postDelayed(runnable, 500);

        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and does not go on to call the completion listener.
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("play", "VideoError ");
                return true;
            }
        });

        // Priority on completion: preview always loops, then the start marker, then the loop flag,
        // then the play-next setting. Otherwise it closes the page. The end marker is enforced by
        // the poller, not here.
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (downloadmode == DownloadToGallery.DownloadMode.PREVIEW) {
                    vv.seekTo(0);
                    vv.start();
                } else if (vv.m_from != -1) {
                    vv.seekTo(vv.m_from);
                    vv.start();

                } else if (vv.m_loop) {
                    vv.seekTo(0);
                    vv.start();
                } else if (MySettingsFragment.m_playNextVideo) {
                    vv.setNewDownloadItem(DownloadedItem.getNext(vv.m_curItem), vPage);
                } else
                    vPage.findViewById(R.id.closevideo).performClick();


            }
        });
        vv.start();

        // Reverses the setup in playDownloaded; for a preview it also deletes the temporary file.
        vPage.findViewById(R.id.closevideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("play:", "close");
                vPage.setVisibility(INVISIBLE);
                MainActivity.m_ma.setFullScreen(false);
                MainActivity.m_ma.m_layout.removeView(vPage);
                MainActivity.m_ma.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                vv.resetRotateMode();
                handler.removeCallbacks(runnable);
                if (downloadmode == DownloadToGallery.DownloadMode.PREVIEW) {
                    Log.d("play:", "delete Temp File " + fname);
                    (new File(fname)).delete();
                }
            }
        });

        // Tapping the video toggles the control bar and switches full screen to the opposite
        // state.
        vPage.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vPage.findViewById(R.id.controls).getVisibility() == VISIBLE) {
                    vPage.findViewById(R.id.controls).setVisibility(INVISIBLE);
                    MainActivity.m_ma.setFullScreen(true);
                } else {
                    vPage.findViewById(R.id.controls).setVisibility(VISIBLE);
                    MainActivity.m_ma.setFullScreen(false);
                }
            }
        });

        // A preview page gets no play/pause handler; its download button starts a normal download
        // and then closes, which deletes the preview file.
        if (downloadmode != DownloadToGallery.DownloadMode.PREVIEW)
            vPage.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageView iv = vPage.findViewById(R.id.play);
                    if (vv.isPlaying()) {
                        vv.pause();
                        iv.setImageResource(R.drawable.icon_play);
                    } else {
                        vv.start();
                        iv.setImageResource(R.drawable.icon_pause);
                    }
                }
            });
        else {
            vPage.findViewById(R.id.bDownload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.downloadVideo(video, format, DownloadToGallery.DownloadMode.NORMAL);
                    vPage.findViewById(R.id.closevideo).performClick();
                }
            });
        }

        if (downloadmode != DownloadToGallery.DownloadMode.PREVIEW) {
            vPage.findViewById(R.id.minus10).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps back 10 s, clamped at 0.
                    int pos = vv.getCurrentPosition() - 10000;
                    if (pos < 0)
                        pos = 0;
                    vv.seekTo(pos);
                }
            });
            vPage.findViewById(R.id.plus10).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = vv.getCurrentPosition() + 10000;
                    vv.seekTo(pos);
                }
            });
        }

        // Cycles FIT, CROP, 4:3, 16:9, FULL_SCREEN, then FIT. While zoomed or moved, the first
        // click only resets the zoom because of how setDisplayMode works.
        vPage.findViewById(R.id.aspect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_player != null)
                    Log.d("player", "w" + m_player.getVideoWidth() + "  h" + m_player.getVideoHeight());
                if (vv.getDisplayMode() == DisplayMode.FIT)
                    vv.setDisplayMode(DisplayMode.CROP, vPage);
                else if (vv.getDisplayMode() == DisplayMode.CROP)
                    vv.setDisplayMode(DisplayMode.A43, vPage);
                else if (vv.getDisplayMode() == DisplayMode.A43)
                    vv.setDisplayMode(DisplayMode.A169, vPage);
                else if (vv.getDisplayMode() == DisplayMode.A169)
                    vv.setDisplayMode(DisplayMode.FULL_SCREEN, vPage);
                else
                    vv.setDisplayMode(DisplayMode.FIT, vPage);
            }
        });

        // Cycles free rotation, then portrait lock, then landscape lock.
        vPage.findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (vv.mRotateMode == RotateMode.ROTATE) {
                    vv.setRotateMode(RotateMode.LOCK_PORTRAIT, vPage);
                } else if (vv.mRotateMode == RotateMode.LOCK_PORTRAIT) {
                    vv.setRotateMode(RotateMode.LOCK_LANDSCAPE, vPage);
                } else {
                    vv.setRotateMode(RotateMode.ROTATE, vPage);
                }
            }
        });
        if (downloadmode != DownloadToGallery.DownloadMode.PREVIEW) {
            vPage.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Within the first 2 s this goes to the previous item; later it restarts the
                    // current one.
                    if (vv.getCurrentPosition() < 2000) {
                        vv.setNewDownloadItem(DownloadedItem.getPrev(vv.m_curItem), vPage);
                    } else
                        vv.seekTo(0);
                }
            });
            vPage.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vv.setNewDownloadItem(DownloadedItem.getNext(vv.m_curItem), vPage);
                }
            });

            vPage.findViewById(R.id.from).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each click sets the start marker to the current position or clears it if it
                    // is set; the end marker below works the same way.
                    if (vv.m_from == -1) {
                        vv.m_from = vv.getCurrentPosition();
                    } else
                        vv.m_from = -1;
                    vv.setMarker(vPage, R.id.from, R.id.markfrom, vv.m_from);
                }
            });
            vPage.findViewById(R.id.to).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vv.m_to == -1) {
                        vv.m_to = vv.getCurrentPosition();
                    } else
                        vv.m_to = -1;
                    vv.setMarker(vPage, R.id.to, R.id.markto, vv.m_to);
                }
            });
            vPage.findViewById(R.id.loop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles looping and shows a border on the button while it is on.
                    vv.m_loop = !vv.m_loop;
                    vPage.findViewById(R.id.loop).setBackgroundResource(vv.m_loop ? R.drawable.border : 0);
                }
            });

            vPage.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.shareFile(fname, vPage.findViewById(R.id.closevideo));
                }
            });

            // Stores the prepared player in the static field.
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    m_player = mediaPlayer;
                }
            });
            // Keeps the latest progress and seeks only when the drag ends. onProgressChanged also
            // fires for the poller's setProgress calls, so the time label updates from both
            // sources.
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progress = 0;


                @Override
                public void onProgressChanged(SeekBar seekBar, int pr, boolean fromUser) {

                    progress = pr;
                    TextView tv = vPage.findViewById(R.id.curpos);
                    tv.setText(Helper.formatTime(progress));

                }


                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    // Stops the poller from moving the bar under the user's finger.
                    vv.setTag("seeking");
                }


                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    vv.setTag("off");
                    vv.seekTo(progress);
                }
            });

        }

    }
}
