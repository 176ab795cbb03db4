/*
 * Lists items showing patient name, reservation id, doctor, department, hospital, time, fee and
 * doctor photo. The adapter itself is the click listener for every row's comment view. getView
 * stores the row position in that view's tag, and onClick reads it back to open CommentActivity2
 * for the matching item with startActivityForResult. replaceItems swaps the list contents in place
 * and redraws.
 */
package com.jalvirix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.entities.CommentItem;
import com.jalvirix.ui.activity.user.registration.CommentActivity2;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class HospitalCommentAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<CommentItem> items;
    private LayoutInflater inflater;

    /**
     * Ignores null. Otherwise it clears and refills the same list object the constructor received,
     * so the caller's list changes too.
     */
    public void replaceItems(List<CommentItem> list){
        if(list != null){
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    public HospitalCommentAdapter(Context context, List<CommentItem> items){
        this.context = context;
        // Keeps the caller's list; replaceItems later changes it in place.
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final View convertView;
        HospitalCommentViewHolder holder;
        // convertView is final and is assigned once in each branch: either a newly inflated row
        // with a fresh holder, or the recycled view with the holder from its tag.
        if (view == null){
            convertView = inflater.inflate(R.layout.item_hos_comment, null);
            holder = new HospitalCommentViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.reserveIdView = (TextView) convertView.findViewById(R.id.tv_reserveid);
            holder.doctorRankView = (TextView) convertView.findViewById(R.id.tv_doctorRank);
            holder.doctorNameView = (TextView) convertView.findViewById(R.id.tv_doctorName);
            holder.doctorDepartView = (TextView) convertView.findViewById(R.id.tv_doctor_depart);
            holder.hospitalView = (TextView) convertView.findViewById(R.id.tv_hospital);
            holder.commentView = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.feeView = (TextView) convertView.findViewById(R.id.tv_fee);
            holder.iconView = (ImageView) convertView.findViewById(R.id.img_icon);

            convertView.setTag(holder);
        }else{
            holder = (HospitalCommentViewHolder) view.getTag();
            convertView = view;
        }

        CommentItem item = items.get(position);
        holder.doctorDepartView.setText(item.departmentName);

        holder.reserveIdView.setText(item.reserveId);
        holder.doctorNameView.setText(item.doctorName);
        holder.doctorRankView.setText(item.doctorRank);
        holder.hospitalView.setText(item.hospitalName);
        holder.nameView.setText(item.realName);
        holder.timeView.setText(item.regTime);
        // String concatenation renders registerFee as text whatever its declared type.
        holder.feeView.setText(item.registerFee + "");

        // The tag is rewritten on every bind, so a recycled row's comment view always carries the
        // position it shows now; the single shared listener depends on this.
        holder.commentView.setTag(position);
        holder.commentView.setOnClickListener(this);

        ImageLoader.loadImage(item.doctorPhoto, holder.iconView, context);
        return convertView;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // The tag is the Integer set in getView, and unboxing it gives the row's position.
        int position = (Integer) view.getTag();
        openCommentDetail(items.get(position), position);

    }

    /**
     * The CommentItem goes in as a Parcelable inside a Bundle under the extra bundle, along with
     * position and a tag extra of true. context must be an Activity, because it is cast to one to
     * call startActivityForResult with request code 101.
     */
    private void openCommentDetail(CommentItem item, int position){
        Intent intent = new Intent(context, CommentActivity2.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        intent.putExtra("bundle", bundle);
        intent.putExtra("position", position);
        intent.putExtra("tag", true);
        ((Activity)context).startActivityForResult(intent, 101);

    }

    class HospitalCommentViewHolder{
        TextView nameView;
        TextView reserveIdView;
        TextView doctorRankView;
        TextView doctorNameView;
        TextView doctorDepartView;
        TextView hospitalView;
        TextView commentView;
        TextView timeView;
        TextView feeView;
        ImageView iconView;
    }
}
