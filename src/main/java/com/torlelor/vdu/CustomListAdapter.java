/*
 * Feeds a ListView for the current tab. Row 0 is a header showing the open page's title, URL,
 * thumbnail and scan state, and each later row shows one found video from the current TabItem's
 * m_aListFound, offset by one. getView reuses recycled rows through ViewHolder tags and rebuilds a
 * video row's download buttons only when that row's cache key changes. Clicks on the close, scan
 * and download buttons change the tab's state or start work, and updateList then posts
 * notifyDataSetChanged so the list redraws from the new data.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomListAdapter extends BaseAdapter
{
    /**
     * Shared by all adapters; each newly inflated row takes the next value as its holder id.
     */
    static int counter=0;

    public Bundle bCache;
    /**
     * Cached child views of one row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder
    {
        /**
         * Stays null until this row is first drawn as the header while scanning; it is then looked
         * up once and its blink animation is started.
         */
        TextView uScanning = null;
        Button uScan;
        TextView uTitle;
        TextView uUrl;
        TextView uSize;
        ImageView uImage;
        ImageView uClose;

        LinearLayout uDownloadlines;

        int id = -1;
        /**
         * Key of the download buttons currently built into uDownloadlines; an empty key forces a
         * rebuild the next time the row shows an item.
         */
        String crc;
    }

    private LayoutInflater layoutInflater;

    public CustomListAdapter(Context aContext)
    {
        layoutInflater = LayoutInflater.from(aContext);
    }

    /**
     * Adds one row for the header at position 0; with no current tab the list is empty.
     */
    @Override
    public int getCount()
    {
        TabItem curTI = TabItem.getCurTabitem();
        if(curTI==null)
            return 0;
        return (curTI.m_aListFound.size() + 1);
    }

    @Override
    public Object getItem(int position)
    {
        TabItem curTI = TabItem.getCurTabitem();
        if(curTI==null)
            return null;

        // Position 0 is the header row, which has no FoundItem; position 3 maps to list index 2.
        if(position<=0) {
            return null;
        }

        return curTI.m_aListFound.get(position-1);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Posts the refresh to the list view's message queue, so the data-set change is signalled on
     * the UI thread and runs after the current click handler finishes.
     */
    public static void updateList() {
        final ListView lv = MainActivity.m_ma.m_layout.findViewById(R.id.id_list);
        lv.post(new Runnable() {
            public void run() {
                ((CustomListAdapter)lv.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        //A ViewHolder keeps references to children views to avoid unneccessary calls
        //to findViewById() on each row.
        ViewHolder holder;

        //When convertView is not null, we can reuse it directly, there is no need
        //to reinflate it. We only inflate a new View when the convertView supplied
        //by ListView is null.
        if (convertView == null)
        {
            if(MainActivity.m_vert)
                convertView = layoutInflater.inflate(R.layout.list_row, null);
            else
                convertView = layoutInflater.inflate(R.layout.list_row, null);

            // New rows get their holder and listeners only once. The listeners read the current
            // tab and the clicked view's tag at click time, so they stay correct after the row is
            // recycled for another item.
            holder = new ViewHolder();
            holder.id = counter++;
            holder.uTitle = convertView.findViewById(R.id.title);
            holder.uUrl = convertView.findViewById(R.id.url);
            holder.uSize = convertView.findViewById(R.id.size);
            holder.uScan = convertView.findViewById(R.id.bScan);
            holder.uImage = convertView.findViewById(R.id.imageView);
            holder.uClose = convertView.findViewById(R.id.close);
            holder.uDownloadlines = convertView.findViewById(R.id.downloadlines);
            holder.crc = "";

            convertView.setTag(holder);

            holder.uClose.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View aV)
                {
                    // The close button's tag is set to the row's FoundItem when an item row is
                    // built, so the click removes that item from the current tab.
                    TabItem curTI = TabItem.getCurTabitem();
                    if(curTI!=null) {
                        FoundItem fi = (FoundItem) aV.getTag();
                        curTI.deleteVideo(fi);
                    }
                    updateList();
                }
            });
            holder.uScan.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View aV)
                {
                    TabItem curTI = TabItem.getCurTabitem();
                    if(curTI!=null) {
                        // Rescans the page loaded in the tab's web view; the scan runs
                        // asynchronously, so the list is refreshed now to show the new scan state.
                        Helper.scanSiteAsync(curTI,curTI.m_webview.getUrl());
                        updateList();
                    }
                    updateList();
                }
            });
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }


        TabItem curTI = TabItem.getCurTabitem();
        FoundItem fi = null;
        if(curTI!=null && position>0) {
            fi = curTI.m_aListFound.get(position - 1);
        }

        // Header row: it uses the same layout but shows the page itself and the scan controls.
        if(fi==null)
        {
            // "*" marks that the tab has no thumbnail URL; in that case no image is fetched and
            // the placeholder is shown.
            String thumbUrl = "*";
            if(curTI.m_thumburl !=null)
                thumbUrl = curTI.m_thumburl;

            holder.uTitle.setText(curTI.m_webview.getTitle());
            holder.uUrl.setText(curTI.m_webview.getUrl());

            {
                // The thumbnail is set only in FOUND mode, and the placeholder is used whenever
                // ImageCache returns null.
                if(MainActivity.m_ma.m_mainmode == MainActivity.MainMode.FOUND) {
                    Bitmap bm = null;

                    if(thumbUrl.compareTo("*")!=0)
                    {
                        bm = ImageCache.getOrDownloadImage(thumbUrl);
                    }
                    if (bm == null){
                        holder.uImage.setImageResource(R.drawable.thumb_video);
                    } else{
                        holder.uImage.setImageBitmap(bm);
                    }
                }
            }

            if(curTI.m_scanmode == TabItem.ScanMode.MODE_SCANNING) {
                // Fades alpha from 0.4 to 1.0 over 1000 ms and restarts forever to make a blink;
                // it is created once per recycled row.
                if(holder.uScanning==null) {
                    holder.uScanning = convertView.findViewById(R.id.scanning);
                    Animation anim = new AlphaAnimation(0.4f, 1.0f);
                    anim.setDuration(1000); //You can manage the blinking time with this parameter
                    anim.setRepeatMode(Animation.RESTART);
                    anim.setRepeatCount(Animation.INFINITE);

                    holder.uScanning.startAnimation(anim);
                }
                holder.uScanning.setVisibility(View.VISIBLE);
            } else {
                if(holder.uScanning!=null)
                    holder.uScanning.setVisibility(View.GONE);
            }
            // The scan button is offered only when no scan mode is active.
            holder.uScan.setVisibility(curTI.m_scanmode==TabItem.ScanMode.MODE_NONE?View.VISIBLE:View.GONE);

            holder.uImage.setVisibility(View.VISIBLE);
            holder.uSize.setVisibility(View.GONE);
            holder.uUrl.setVisibility(View.VISIBLE);

            holder.uClose.setVisibility(View.GONE);


            // Clearing the buttons and the key means that if this view later shows an item, the
            // key cannot match and the buttons are rebuilt.
            holder.uDownloadlines.removeAllViews();
            holder.crc="";
            return convertView;
        }

        // Item row: hide the header-only controls, which may still be visible if this view was
        // last used as the header.
        if(holder.uScanning!=null)
            holder.uScanning.setVisibility(View.GONE);
        holder.uScan.setVisibility(View.GONE);

        int width = MainActivity.m_ma.m_layout.getWidth();

        // Combines the layout width, item id and update value, e.g. "1080-5-2"; a new width or
        // update value changes the key and triggers a rebuild.
        String id = width + "-" + fi.id + "-" + fi.update;

        if(!holder.crc.equals(id)) {
            holder.crc = id;

            holder.uDownloadlines.removeAllViews();
            LinearLayout ll = null;
            int nbwidth     = 0;
            for(VideoFormat vf :fi.aFormats) {
                View vi = layoutInflater.inflate(R.layout.downloadbutton, null);
                vi.setTag(vf);
                // Each button is 1.5 times the top bar height, e.g. 96 gives 144.
                int w = (MainActivity.m_topBarHeight * 3 / 2);
                vi.setLayoutParams(new RelativeLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView downloadtxt = vi.findViewById(R.id.size);
                // Counts under 10 bytes are shown as the resolution instead. Otherwise integer
                // division truncates, so 500000 bytes reads "488 kb" and 5000000 reads "4 mb".
                if(vf.bytes < 10)
                    downloadtxt.setText(vf.res);
                else if(vf.bytes < 1024*1024){
                    downloadtxt.setText(""+vf.bytes/1024+" kb");
                } else
                {
                    downloadtxt.setText(""+vf.bytes/(1024*1024)+" mb");
                }

                downloadtxt = vi.findViewById(R.id.format);
                downloadtxt.setText(vf.ext);

                downloadtxt = vi.findViewById(R.id.resolution);
                downloadtxt.setText(vf.format);

                vi.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View aV)
                    {
                        // The item is looked up by the format's parentid at click time, so a click
                        // after the item was removed does nothing.
                        VideoFormat vf = (VideoFormat)aV.getTag();
                        FoundItem foundItem = TabItem.getFoundItem(vf.parentid);
                        if(foundItem==null)
                            return;
                        Helper.askToDownload(foundItem.title,vf);
                    }
                });

                // Starts a new button row when the next button would pass the layout width: at
                // width 1080 with w 144, seven buttons fit (1008) and the eighth (1152) wraps.
                if(ll == null || nbwidth + w > width) {
                    nbwidth = 0;
                    ll = (LinearLayout)layoutInflater.inflate(R.layout.downloadrow, null);
                    holder.uDownloadlines.addView(ll);
                }

                ll.addView(vi);
                nbwidth += w;
            }

            if(bCache==null)
                bCache = new Bundle();

            // The first format's URL becomes the row's URL text, or an empty string if there are
            // no formats or the URL is null.
            VideoFormat v = null;
            if(fi.aFormats.size()>0)
                v = fi.aFormats.get(0);


            String url = "";
            if(v!=null)
                url = v.url;
            if(url==null)
                url = "";

            // Lets the close listener find the item this row currently shows.
            holder.uClose.setTag(fi);

            holder.uUrl.setText(url);
            // Both item types show the close button and hide the image, size and URL views.
            if(fi.type.equals("ytdownloader")) {
                holder.uClose.setVisibility(View.VISIBLE);
                holder.uImage.setVisibility(View.GONE);
                holder.uSize.setVisibility(View.GONE);
                holder.uUrl.setVisibility(View.GONE);
            } else {
                holder.uClose.setVisibility(View.VISIBLE);
                holder.uImage.setVisibility(View.GONE);
                holder.uSize.setVisibility(View.GONE);
                holder.uUrl.setVisibility(View.GONE);
            }

            // Items without a title take the page title, stored back into the item so later draws
            // and download prompts use it.
            if(fi.title==null)
                fi.title = curTI.m_webview.getTitle();

            holder.uTitle.setText(fi.title);
            holder.uSize.setText(fi.type);


        }
        else {
            // Key unchanged: the row already shows this item's buttons and text, so nothing is
            // redrawn.
            return convertView;
        }

        return convertView;

    }
}
