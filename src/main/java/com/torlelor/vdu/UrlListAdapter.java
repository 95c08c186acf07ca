/*
 * Shows UrlItem.m_aUrllist in a ListView, one row per entry with its title and prettified URL.
 * Each row keeps its UrlItem as the tag of its URL text view. A click on the row reads that tag
 * back and hands it to UrlItem.selectUrl, which loads the entry in the current tab. updateList has
 * to be called after the list is replaced or re-sorted.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class UrlListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    public Bundle bCache;

    public UrlListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return UrlItem.m_aUrllist.size();
    }

    @Override
    public Object getItem(int position) {
        // Indexes the static list directly, so the list must not shrink between getCount and this
        // call.
        return UrlItem.m_aUrllist.get(position);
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
            convertView = layoutInflater.inflate(R.layout.url_row, null);
            holder = new ViewHolder();
            holder.uTitle = convertView.findViewById(R.id.title);
            holder.uUrl = convertView.findViewById(R.id.url);
            convertView.setTag(holder);
            // The listener is attached once per inflated row and looks up the item only on click,
            // so a recycled row opens whatever entry it last showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UrlItem.selectUrl((UrlItem)((ViewHolder)v.getTag()).uUrl.getTag());
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UrlItem item = (UrlItem) getItem(position);
        if (item != null){
            if(bCache == null) bCache = new Bundle();
            // Stores the item that the row's click listener will pass to selectUrl.
            holder.uUrl.setTag(item);
            holder.uUrl.setText(UrlItem.prettifyUrl(item.url));
            holder.uTitle.setText(item.title);
        } else{
            holder.uUrl.setText("test");
        }
        return convertView;
    }
    static class ViewHolder {
        TextView uTitle;
        TextView uUrl;
    }

}
