/*
 * Shows m_aHistory as rows with a title, a shortened url, a visit time and a delete icon. The
 * icon's tag holds the entry id, and tapping it calls History.removeHistory, which saves the list
 * and refreshes this adapter.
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

import java.text.SimpleDateFormat;

public class HistoryListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    public Bundle bCache;

    static class ViewHolder {
        TextView uTitle;
        TextView uUrl;
        TextView uTime;
        ImageView uImage;
    }

    public HistoryListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Count and items come straight from the static history list, so updateList must follow
        // any change to it.
        return History.m_aHistory.size();
    }

    @Override
    public Object getItem(int position) {
        return History.m_aHistory.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateList()
    {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HistoryListAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.history_row, null);
            holder = new HistoryListAdapter.ViewHolder();
            holder.uTitle = convertView.findViewById(R.id.title);
            holder.uTime = convertView.findViewById(R.id.time);
            holder.uUrl = convertView.findViewById(R.id.url);
            holder.uImage = convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);

            // Set once per inflated row. It reads the id from the tag, so on a recycled row it
            // acts on the entry shown now.
            holder.uImage.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     History.removeHistory((Integer)v.getTag());
                 }
             }
            );

        } else {
            holder = (HistoryListAdapter.ViewHolder) convertView.getTag();
        }


        // Set on every bind, including rows that are recycled.
        holder.uImage.setImageResource(R.drawable.icon_delete);


        History h=History.m_aHistory.get(position);

        if(h!=null){
            // Formats the time as year-month-day with a 24-hour clock down to seconds; the
            // formatter is created again on each bind.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(h.time);

            // The entry id, not the position, goes on the icon, since removeHistory looks entries
            // up by id.
            holder.uImage.setTag(h.id);

            holder.uUrl.setText(UrlItem.prettifyUrl(h.url));
            holder.uTitle.setText(h.title);
            holder.uTime.setText(strDate);
        } else {
            // Ids start at 1, so tag 0 matches no entry and a tap does nothing.
            holder.uImage.setTag(0);

            holder.uUrl.setText("?");
            holder.uTitle.setText("?");
            holder.uTime.setText("?");
        }


        return convertView;
    }

}
