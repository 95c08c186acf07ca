/*
 * Lists the open tabs from TabItem.listTabItems in a ListView, with one extra first row that
 * offers to add a tab. Positions are shifted by one: position 0 is the add row, and position n
 * shows list entry n-1. Each row's image holds its tab id as a tag, so a click on it can remove
 * that tab. The row of the current tab is highlighted. updateList must be called after the tab
 * list changes so that the view re-reads it.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TabListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    public Bundle bCache;
    TabItem m_ti_empty=new TabItem(null);

    public TabListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The extra row is the add-tab entry, so an empty tab list still gives a count of 1.
        return TabItem.listTabItems.size()+1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the add row and has no TabItem behind it.
        if(position<=0) return null;
        return TabItem.listTabItems.get(position-1);
    }

    public void updateList() {
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.tab_row, null);
            holder = new ViewHolder();
            holder.uTitle = convertView.findViewById(R.id.title);
            holder.uUrl = convertView.findViewById(R.id.url);
            holder.uImage = convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
            // The listener is attached once per inflated row and reads the tag only when clicked,
            // so a recycled row acts on the tab it shows at that moment; the add row's tag of 0
            // fails the check, so nothing is removed from that row.
            holder.uImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if((Integer)v.getTag()>0)TabItem.removeTab((Integer)v.getTag());
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The icon and visibility are reset on every bind because a recycled view may come from
        // the add row, which swaps the icon and hides it.
        holder.uImage.setImageResource(R.drawable.icon_delete);
        holder.uImage.setVisibility(View.VISIBLE);
        TabItem item = null;
        if(position>0){
            item = TabItem.listTabItems.get(position-1);
        }

        if (item != null){
            // The row is highlighted only when its tab id equals TabItem.curTabItem.
            if(item.m_tabid==TabItem.curTabItem){
                convertView.setBackgroundColor(0xffccccff);
            }
            else{
                // The background is cleared explicitly because a recycled row may still carry the
                // highlight.
                convertView.setBackgroundColor(0);
            }
            holder.uImage.setTag(item.m_tabid);
            if(item.m_webview!=null) {
                holder.uUrl.setText(item.m_webview.getUrl());
                holder.uTitle.setText(item.m_webview.getTitle());
            }
        }
        else{
            // first row is the "add tab" entry
            holder.uImage.setTag(0);
            holder.uImage.setImageResource(R.drawable.icon_tabs);
            holder.uImage.setVisibility(View.GONE);
            holder.uUrl.setText(MainActivity.m_ma.getResources().getString(R.string.str_tab_add2));
            convertView.setBackgroundColor(0);
            holder.uTitle.setText(MainActivity.m_ma.getResources().getString(R.string.str_tab_add));
        }
        return convertView;
    }

    static class ViewHolder {
        TextView uTitle;
        TextView uUrl;
        ImageView uImage;
    }
}
