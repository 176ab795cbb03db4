/*
 * Base list adapter that holds the items and the row layout id and delegates per-row binding to
 * convert. getView takes a recycled or new ViewHolder for the row, passes it with the row's item
 * to convert, and returns the holder's root view. Item ids are simply positions.
 */
package com.jalvirix.ui.gallery.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseGalleryAdapter<T> extends BaseAdapter {
    protected final int layoutRes;
    protected LayoutInflater inflater;
    protected Context context;
    protected List<T> items;

    public BaseGalleryAdapter(Context context, List<T> items, int layoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder may come from a view recycled from another position, so convert must set
        // every state it relies on.
        ViewHolder helper = getViewHolder(position, convertView, parent);
        convert(helper, getItem(position));
        return helper.getConvertView();
    }

    private ViewHolder getViewHolder(int position, View convertView, ViewGroup parent) {
        return ViewHolder.get(context, convertView, parent, layoutRes, position);
    }

    public abstract void convert(ViewHolder helper, T item);
}
