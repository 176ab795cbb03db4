/*
 * Shows user comments, each with name, date, text, symptom, a star rating and a head photo. Rows
 * keep their views in a CommentViewHolder stored in the tag. appendComments grows the shared list
 * for paging. A click on a row is first reported to the GrowingIO VdsAgent and then passed by
 * position to the CommentClickListener registered with setOnCommentClickListener.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.entities.Comment;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class CommentAdapter extends BaseAdapter{
    private List<Comment> comments;
    private Context context;
    private LayoutInflater inflater;
    private CommentClickListener listener;

    public CommentAdapter(Context context, List<Comment> comments){
        this.context = context;
        // Stores the caller's list, so appendComments adds to that same object.
        this.comments = comments;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Does nothing when either list is null; otherwise appends in order and redraws. There is no
     * duplicate check, so a page appended twice appears twice.
     */
    public void appendComments(List<Comment> comments){
        if(comments == null || this.comments == null){
            return;
        }
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Throws if the constructor was given a null list.
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View convertView = view;
        CommentViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_comment, null);
            holder = new CommentViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
            holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
            holder.diseaseView = (TextView) convertView.findViewById(R.id.tv_disease);

            convertView.setTag(holder);
        }else{
            holder = (CommentViewHolder)convertView.getTag();
        }
        Comment comment = comments.get(position);
        holder.nameView.setText(comment.realname);
        holder.dateView.setText(comment.date);
        holder.descView.setText(comment.content);
        // String concatenation renders symptom as text whatever its declared type.
        holder.diseaseView.setText(comment.symptom + "");
        // An empty evaluation shows no rating. A non-empty value
        // must parse as a float, or Float.valueOf throws.
        if(!TextUtils.isEmpty(comment.userevaluation)){
            holder.ratingBar.setRating(Float.valueOf(comment.userevaluation));
        }else{
            holder.ratingBar.setRating(0f);
        }

        // Called on every bind with the current comment's headshoturl and the row's icon view.
        ImageLoader.loadImage(comment.headshoturl, holder.iconView, context);

        // Each bind replaces the row's listener, so the captured position is the one the row shows
        // now. With no listener set, clicks are only reported to VdsAgent.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if(listener != null){
                    listener.onCommentClick(position);
                }
            }
        });


        return convertView;
    }

    /**
     * Can be set after rows are drawn, because the row listeners read this field at click time.
     */
    public void setOnCommentClickListener(CommentClickListener listener){
        this.listener = listener;
    }

    /**
     * Receives the adapter position of the tapped row; getItem with that position returns the
     * Comment.
     */
    public interface CommentClickListener{
        public void onCommentClick(int position);
    }

    static class CommentViewHolder{
        TextView nameView;
        TextView dateView;
        TextView descView;
        ImageView iconView;
        TextView diseaseView;
        RatingBar ratingBar;
    }
}
