/*
 * Feeds a list of doctors into an AdapterView, one row per doctor showing avatar, name, rank,
 * specialty, three counts and an order button. The adapter works on its own copy of the doctor
 * list, which setDoctors refills in place before notifying the view. getView stores each row's
 * position on its order button, and onClick reads that position back to look up the doctor and
 * hand it to the OnDoctorClickListener. The button label is chosen from clinicType, which is fixed
 * for the adapter's lifetime.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.entities.Doctor;
import com.jalvirix.ui.view.CircleImageView;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class DoctorAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = "DoctorAdapter";

    private String clinicType;
    private Context context;
    private LayoutInflater inflater;
    private List<Doctor> doctors;
    private OnDoctorClickListener listener;

    public DoctorAdapter(Context context, List<Doctor> doctors,
            OnDoctorClickListener l, String clinicType) {
        this.context = context;
        // Copying means later changes to the caller's list don't reach the adapter; only
        // setDoctors changes the rows shown.
        this.doctors = new ArrayList<>(doctors);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = l;
        this.clinicType = clinicType;
    }

    /**
     * Clears and refills the same list instance rather than replacing it, then notifies so the
     * view rebinds; a null argument is ignored and the current rows stay.
     */
    public void setDoctors(List<Doctor> doctors) {
        if (doctors != null) {
            this.doctors.clear();
            this.doctors.addAll(doctors);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return doctors.size();
    }

    @Override
    public Object getItem(int position) {
        return doctors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The doctor's own id is used, so an id follows its doctor rather than its row position.
        return doctors.get(position).doctorId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DoctorViewHolder holder;
        // A row is inflated only when there is no recycled view; its child views are looked up
        // once and cached in a holder on the view's tag, so later binds skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.item_doctor, null);
            holder = new DoctorViewHolder();

            holder.avatar = (CircleImageView) view.findViewById(R.id.img_ic);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.rankView = (TextView) view.findViewById(R.id.tv_rank);
            holder.goodAtView = (TextView) view.findViewById(R.id.tv_good_at);
            holder.orderCountView = (TextView) view
                    .findViewById(R.id.tv_order_count);
            holder.valueCountView = (TextView) view
                    .findViewById(R.id.tv_value_count);
            holder.attentionCountView = (TextView) view
                    .findViewById(R.id.tv_attention_count);
            holder.orderButton = (TextView) view.findViewById(R.id.tv_order);
            // The listener is attached only at inflate time and the adapter handles every order
            // click itself, so the row is identified through the button's tag, which is set on
            // every bind below.
            holder.orderButton.setOnClickListener(this);

            view.setTag(holder);
        } else {
            holder = (DoctorViewHolder) view.getTag();
        }

        Doctor doc = (Doctor) this.getItem(position);
        holder.nameView.setText(doc.name);
        holder.rankView.setText(doc.grade);

        // 擅长领域
        String spec = doc.specialty;
        // Null, blank or "未知" specialties show a fixed placeholder text instead.
        if (spec == null || spec.equals("") || spec.equals("未知")) {
            spec = "暂无擅长领域介绍";
        }

        holder.goodAtView.setText(spec);
        // Each count is formatted into a string resource with one argument, e.g. an orderCount of
        // 12 fills that resource's placeholder with 12.
        holder.orderCountView.setText(context.getString(R.string.order_count,
                doc.orderCount));
        holder.valueCountView.setText(context
                .getString(R.string.value, doc.commentCount));
        holder.attentionCountView.setText(context.getString(
                R.string.attention_count, doc.collectionCount));

        // clinicType must be non-null, since equals is called on it; a value other than the two
        // handled leaves the button's text as the layout or an earlier bind set it.
        if (clinicType.equals("当日挂号")) {
            holder.orderButton.setText("挂号");
        } else if (clinicType.equals("预约挂号")) {
            holder.orderButton.setText("预约");
        }

        // Set on every bind, including recycled rows, so the tag always names the row currently
        // shown; onClick depends on this.
        holder.orderButton.setTag(position); // use as position

        ImageLoader.loadImage(doc.photo,
                holder.avatar, context);

        return view;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The tag is the Integer set in getView, unboxed; e.g. a click on the third row's button
        // gives position 2 and the doctor at index 2.
        int position = (Integer) v.getTag();
        LogManager.logDebug(TAG, "position : " + position);

        Doctor doctor = (Doctor) getItem(position);
        // With no listener the click is only logged.
        if (listener != null) {
            // is order click
            listener.onDoctorClick(v, doctor);
        }
    }

    /**
     * Cached child views of one inflated row, reused for as long as the row is recycled.
     */
    static class DoctorViewHolder {
        CircleImageView avatar;
        TextView nameView;
        TextView rankView;
        TextView goodAtView;
        TextView collectionView;
        TextView reserved1;
        TextView orderCountView;
        TextView valueCountView;
        TextView attentionCountView;
        TextView orderButton;
    }

    /**
     * Called when a button in a doctor list item view is clicked.
     */
    public interface OnDoctorClickListener {
        public void onDoctorClick(View view, Doctor doctor);
    }

}
