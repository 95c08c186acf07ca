/*
 * Renders Progress.m_aProgress as rows with a title, a mode label, a percentage, a bar and a close
 * button, reading the shared list on each call. updateList must be called after the list changes
 * for the view to refresh. Each close button cancels its job by id.
 */
package com.torlelor.vdu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressListAdapter extends BaseAdapter {
    /**
     * Caches a row's child views in the row tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView uTitle;
        TextView uMode;
        TextView uPercent;
        ProgressBar uProgress;
        ImageView uClose;
    }

    public ProgressListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    private LayoutInflater layoutInflater;

    @Override
    public int getCount() {
        return Progress.m_aProgress.size();
    }

    @Override
    public Object getItem(int position) {
        return Progress.m_aProgress.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when earlier jobs are removed.
        return position;
    }

    public void updateList() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.progress_row, null);
            holder = new ViewHolder();
            holder.uTitle = convertView.findViewById(R.id.title);
            holder.uProgress = convertView.findViewById(R.id.progressBar);
            holder.uPercent = convertView.findViewById(R.id.percent);
            holder.uMode = convertView.findViewById(R.id.mode);
            holder.uClose = convertView.findViewById(R.id.close);
            convertView.setTag(holder);
            holder.uClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is reset to the bound job's id in every getView call, so a recycled
                    // row cancels the job it currently shows. The row stays until the job is
                    // removed.
                    int id = (int) v.getTag();
                    Progress.cancelProgress(id);
                }
            });

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Progress p = Progress.m_aProgress.get(position);
        if (p != null) {
            holder.uTitle.setText(p.title);
            // percent in tenths, shown with one decimal
            int intpercent = (int) (p.percent * 10);
            if (p.fi==null && p.vf==null)
                holder.uMode.setText(MainActivity.m_ma.getResources().getString(R.string.tb_converting));
            else
                holder.uMode.setText(MainActivity.m_ma.getResources().getString(R.string.tb_downloading));
            // For example 37.46 percent gives intpercent 374, so the row shows "37.4 %" and the
            // bar 374 of 1000. Extra decimals are truncated, not rounded.
            holder.uPercent.setText(intpercent / 10.0f + " %");
            holder.uProgress.setMax(1000);
            holder.uProgress.setProgress(intpercent);
            holder.uClose.setImageResource(R.drawable.icon_close);
            holder.uClose.setTag(p.id);
        }

        return convertView;
    }

}
