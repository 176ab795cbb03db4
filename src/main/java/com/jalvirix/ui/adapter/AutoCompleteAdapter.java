package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Names filtered as the user types: an item matches when its text contains the input, or when
 * one of its pinyin readings (the set at the same index, e.g. "bjyy" for 北京医院) does. A filter
 * keeps at most maxMatch items; an empty input shows them all.
 */
public class AutoCompleteAdapter<T> extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final int resource;
    private final int maxMatch;
    private List<T> items;
    private List<T> shown;
    private List<Set<String>> pinyinGroups = new ArrayList<Set<String>>();
    private Filter filter;

    public AutoCompleteAdapter(Context context, int resource, List<T> items, int maxMatch) {
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.items = items;
        this.shown = new ArrayList<T>(items);
        this.maxMatch = maxMatch;
    }

    public void setItems(List<T> items) {
        this.items = items;
        this.shown = new ArrayList<T>(items);
        notifyDataSetChanged();
    }

    /**
     * Index i holds the readings of item i.
     */
    public void setPinyinGroups(List<Set<String>> groups) {
        this.pinyinGroups = groups;
    }

    public void setPolyphoneSets(List<Set<String>> sets) {
        setPinyinGroups(sets);
    }

    public int getFilteredCount() {
        return shown.size();
    }

    public int getItemCount() {
        return getFilteredCount();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(resource, parent, false);
        }
        textViewOf(view).setText(String.valueOf(getItem(position)));
        return view;
    }

    /**
     * The row's TextView: the row itself, android:id/text1, its first TextView, or one added to it.
     */
    private static TextView textViewOf(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        View text = view.findViewById(android.R.id.text1);
        if (text instanceof TextView) {
            return (TextView) text;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                return (TextView) group.getChildAt(i);
            }
        }
        TextView added = new TextView(view.getContext());
        added.setId(android.R.id.text1);
        int padding = Math.round(12 * view.getResources().getDisplayMetrics().density);
        added.setPadding(padding, padding, padding, padding);
        group.addView(added);
        return added;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> source = items;
                    List<Set<String>> readings = pinyinGroups;
                    List<T> matches = new ArrayList<T>();
                    if (constraint == null || constraint.length() == 0) {
                        matches.addAll(source);
                    } else {
                        String input = constraint.toString().toLowerCase(Locale.getDefault());
                        for (int i = 0; i < source.size() && matches.size() < maxMatch; i++) {
                            T item = source.get(i);
                            if (matchesItem(String.valueOf(item), i < readings.size() ? readings.get(i) : null, input)) {
                                matches.add(item);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shown = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    private static boolean matchesItem(String text, Set<String> readings, String input) {
        if (text.toLowerCase(Locale.getDefault()).contains(input)) {
            return true;
        }
        if (readings != null) {
            for (String reading : readings) {
                if (reading != null && reading.toLowerCase(Locale.getDefault()).contains(input)) {
                    return true;
                }
            }
        }
        return false;
    }
}
