/*
 * Backs the bookmark panel's ListView by reading Bookmark.m_aBookmarks directly, so it holds no
 * copy and must be told of changes through updateList. Each row uses the tab_row layout with a
 * ViewHolder stored in the row's tag. The row's image acts as a delete button whose tag carries
 * the bookmark id passed to Bookmark.removeBookmark.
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

public class BookmarkListAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    public Bundle bCache;

    public BookmarkListAdapter(Context context)
    {
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return  Bookmark.m_aBookmarks.size();
    }

    @Override
    public Object getItem(int position)
    {
        return Bookmark.m_aBookmarks.get(position);
    }

    /**
     * The item id is the list position, not the bookmark's own id, which lives only in the image
     * tag.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void updateList()
    {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            // Inflating with a null parent means the layout parameters of the row's root element
            // are not applied.
            convertView = layoutInflater.inflate(R.layout.tab_row, null);
            holder = new ViewHolder();
            holder.uTitle = convertView.findViewById(R.id.title);
            holder.uUrl = convertView.findViewById(R.id.url);
            holder.uImage = convertView.findViewById(R.id.imageView);

            convertView.setTag(holder);
            // The listener is attached once per inflated row and reads the id from the tag at
            // click time, so it still points at the right bookmark when the row is recycled.
            holder.uImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Integer id = (Integer)v.getTag();
                    Bookmark.removeBookmark(id);
                }
            });
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.uImage.setImageResource(R.drawable.icon_delete);

        Bookmark bookmark = Bookmark.m_aBookmarks.get (position);
        if (bookmark != null)
        {
            holder.uImage.setTag(bookmark.id);
            holder.uUrl.setText(bookmark.url);
            holder.uTitle.setText(bookmark.title);
        }
        else
        {
            // A null slot shows "?" and tags the icon with 0. Since bid starts at 1 and only
            // counts up, no bookmark gets id 0, so a tap here removes nothing.
            holder.uImage.setTag(0);
            holder.uUrl.setText("?");
            holder.uTitle.setText("?");
        }
        return convertView;
    }

    static class ViewHolder
    {
        TextView uTitle;
        TextView uUrl;
        ImageView uImage;
    }
}
