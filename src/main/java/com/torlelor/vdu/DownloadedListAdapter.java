/*
 * Shows the static list of downloaded items in a list view, one row per entry, and wires each
 * row's buttons to actions on that list. Rows are recycled through a ViewHolder kept as the row's
 * tag. Click listeners are attached once, when a row is inflated, and find their item at click
 * time from the item id that each bind writes to the button's tag. After the popup menu's delete
 * and remove actions change the list, they call updateList so the view redraws. Thumbnails without
 * a bitmap are reloaded on a background thread, but only while the main mode is DOWNLOADS.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class DownloadedListAdapter extends BaseAdapter {

    /**
     * Built once from the constructor's context and used to inflate both row layouts.
     */
    private LayoutInflater layoutInflater;
    /**
     * Created lazily in getView when the first item is bound.
     */
    public Bundle bCache;

    /*******  Firstly declare the views from the layout file  *******/
    static class ViewHolder {
        TextView uTitle;
        TextView uUrl;
        TextView uSize;
        ImageView uImage;
        ImageView uMenu;
        ImageView uPlay;
        ImageView uFolder;
        ImageView uRename;
        ImageView uClose;
    }

    public DownloadedListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Count and items are read straight from the static DownloadedItem.m_aDownloaded, so any
        // change to that list must be followed by updateList or the view and the list disagree.
        return DownloadedItem.m_aDownloaded.size();
    }

    @Override
    public Object getItem(int position) {
        return DownloadedItem.m_aDownloaded.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an entry before it is removed.
        return position;
    }

    public void updateList( )
    {
        // Makes the list view ask for its rows again through getView; call it after m_aDownloaded
        // changes.
        notifyDataSetChanged();
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            if(MainActivity.m_vert){
                convertView = layoutInflater.inflate(R.layout.downloaded_row_vert, null);
            } else{
                convertView = layoutInflater.inflate(R.layout.downloaded_row, null);
            }

            /*******  Create ViewHolder object to hold its views  *******/
            holder = new ViewHolder();
            holder.uTitle = convertView.findViewById(R.id.title);
            holder.uUrl = convertView.findViewById(R.id.url);
            holder.uSize = convertView.findViewById(R.id.size);
            holder.uImage = convertView.findViewById(R.id.imageView);

            holder.uMenu = convertView.findViewById(R.id.menu);
            holder.uPlay = convertView.findViewById(R.id.play);

            // Lets a recycled convertView hand back its holder in the else branch below, with no
            // findViewById calls.
            convertView.setTag(holder);

            // This listener is made once per inflated row, not once per bind, so it cannot capture
            // position. It reads the item id from the button's tag, which each bind refreshes.
            holder.uMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The tag holds DownloadedItem.id set during binding, not the list position,
                    // and that id is what every action below receives.
                    final int cur = (Integer) v.getTag();
                    Log.d("rename", "***" + v);
                    PopupMenu popup = new PopupMenu(MainActivity.m_ma, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    Menu menu = popup.getMenu();
                    inflater.inflate(R.menu.menudownloaded, menu);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Delete and remove both call removeDownloaded, with true and false,
                            // and then refresh the list. The other actions leave the list as it is
                            // and do not refresh it here.
                            switch (item.getItemId()) {
                                case R.id.menudelete:
                                    DownloadedItem.removeDownloaded(cur, true);
                                    updateList();
                                    break;
                                case R.id.menuremove:
                                    DownloadedItem.removeDownloaded(cur, false);
                                    updateList();
                                    break;
                                case R.id.menurename:
                                    DownloadedItem.renameFile(cur);
                                    break;
                                case R.id.menushare:
                                    // Sharing is skipped when the id no longer resolves to an
                                    // item.
                                    DownloadedItem di=DownloadedItem.getDownloadItem(cur);
                                    if(di!=null){
                                        Helper.shareFile(di.fname, null);
                                    }
                                    break;
                                case R.id.menuconvert:
                                    DownloadedItem.convertToAac_async(cur);
                                    break;
                                case R.id.menugallery:
                                    DownloadedItem.movetogallery(cur);
                                    break;
                                case R.id.menupath:
                                    DownloadedItem.openFolder(cur);
                                    break;
                            }
                            return true;
                        }
                    });

                    // The gallery entry's title flips depending on whether the item is already in
                    // the gallery, so a single menu id serves both directions.
                    MenuItem mi = menu.findItem(R.id.menugallery);
                    if (mi != null) {
                        DownloadedItem di = DownloadedItem.getDownloadItem(cur);
                        if (di != null) {
                            if(DownloadToGallery.isInGallery(di)){
                                mi.setTitle(MainActivity.m_ma.getResources().getString(R.string.str_menu_local));
                            } else {
                                mi.setTitle(MainActivity.m_ma.getResources().getString(R.string.str_menu_gallery));
                            }
                        }
                    }

                    // MenuPopupHelper is used instead of popup.show() so the icons can be forced
                    // visible; the cast depends on the popup's menu being a MenuBuilder.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(MainActivity.m_ma, (MenuBuilder) menu, v);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();
                }
            }); //onclick


            // Tapping the thumbnail reopens the page the item came from in a new browser tab.
            // Nothing happens when the item is gone or has no siteurl.
            holder.uImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int cur = (Integer) v.getTag();

                    DownloadedItem di = DownloadedItem.getDownloadItem(cur);
                    if (di == null)
                        return;

                    if (di.siteurl == null) {
                        return;
                    }
                    Log.d("share", "siteurl:" + di.siteurl);
                    // Switches to browser mode, selects the browse tab in the bottom bar, then
                    // adds a tab for siteurl and makes it the current tab.
                    MainActivity.m_ma.setMainMode(MainActivity.MainMode.BROWSER);
                    BottomNavigationView b = MainActivity.m_ma.m_layout.findViewById(R.id.idbottombar);
                    b.setSelectedItemId(R.id.id_browse);
                    TabItem ti=TabItem.addWebView(di.siteurl, null);

                    TabItem.setCurTab(ti.m_tabid);

                }
            });


            holder.uPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int cur = (Integer) v.getTag();
                    // Playback is asked for by item id, taken from the tag.
                    myVideoView.playDownloaded(cur);
                }
            });

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DownloadedItem di=(DownloadedItem)getItem(position);
        if(di!=null) {
            if(bCache==null) bCache=new Bundle();

            if (holder.uClose != null) {
                holder.uClose.setTag(di.id);
            }
            if (holder.uFolder != null) {
                holder.uFolder.setTag(di.id);
            }
            if (holder.uRename != null) {
                holder.uRename.setTag(di.id);
            }
            // The tags are rewritten on every bind so the listeners of a recycled row act on the
            // item it now shows.
            holder.uMenu.setTag(di.id);
            holder.uPlay.setTag(di.id);
            holder.uImage.setTag(di.id);


            if (holder.uUrl.getText().toString() != di.url) {
                // The url field shows the file name, not the url.
                holder.uUrl.setText(di.fname);
                if(di.bmp!=null){
                    holder.uImage.setImageBitmap(di.bmp);
                } else {
                    holder.uImage.setImageResource(R.drawable.thumb_video);
                    // nLoadState 0 means no reload has started. Setting it to 1 before the thread
                    // starts stops later binds from starting a second one. Outside DOWNLOADS mode
                    // it stays 0, so a later bind can still start the reload.
                    if(di.nLoadState==0){
                        if(MainActivity.m_ma.m_mainmode== MainActivity.MainMode.DOWNLOADS) {
                            di.nLoadState = 1;
                            new Thread("reloadThumb") {
                                public void run() {
                                    try {
                                        di.reloadThumb();
                                    } catch (Exception e) {
                                        // A failed reload is only logged; nLoadState stays 1, so
                                        // this bind path starts no further reload.
                                        Log.e("Error", "reloadThumb+" + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    }
                }
            }

            holder.uTitle.setText(di.title);



            // The size is shown in whole kb below 1 MiB and in whole mb from there on, with the
            // remainder dropped: 524288 bytes shows as 512 kb and 1572864 bytes as 1 mb.
            long l=di.bytes;
            if(l<1024*1024){
                holder.uSize.setText((l/1024)+" kb");
            } else {
                holder.uSize.setText((l/(1024*1024))+" mb");
            }

        } else {
            holder.uUrl.setText("test");
        }

        return convertView;
    }


}
