/*
 * Lists hospital stays, one row per HospitalStay showing date, department, diagnosis, day count
 * and whether the patient is still admitted. The hospital name is fixed per adapter and written
 * into every row. Rows are inflated once and their views cached in a holder on the tag. The
 * in-hospital flag decides the status text, its colour and the label next to the day count.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.HospitalStay;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;

/**
 * 就诊记录adapter
 *
 */
public class HospitalHistoryAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<HospitalStay> histories;
    /**
     * Written into every row, since all stays in this list are shown under one hospital.
     */
    private String hospitalName;

    private LayoutInflater inflater;

    public HospitalHistoryAdapter(Context context,
                                  ArrayList<HospitalStay> histories, String hospitalName) {
        super();
        this.context = context;
        this.histories = histories;
        this.hospitalName = hospitalName;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        HospitalHistoryViewHolder holder;

        // Only a new row is inflated and has its child views cached.
        if (view == null) {
            holder = new HospitalHistoryViewHolder();
            view = inflater.inflate(R.layout.item_hos_his_item,
                    null);
            holder.dateView = (TextView) view.findViewById(R.id.tv_date);
            holder.hospitalNameView = (TextView) view
                    .findViewById(R.id.tv_hospitalName);
            holder.departmentNameView = (TextView) view
                    .findViewById(R.id.tv_departmentName);
            holder.illnessView = (TextView) view.findViewById(R.id.tv_illness);
            holder.dateView = (TextView) view.findViewById(R.id.tv_datetime);
            holder.statusView = (TextView) view.findViewById(R.id.tv_status);

            holder.flagView = (TextView) view.findViewById(R.id.tv_flag);
            holder.dayCountView = (TextView) view
                    .findViewById(R.id.tv_day_count);

            //诊断
            holder.diagnosisView = (TextView) view.findViewById(R.id.left_zhengDuan);

            view.setTag(holder);
        } else {
            holder = (HospitalHistoryViewHolder) view.getTag();
        }

        HospitalStay object = (HospitalStay) this.getItem(position);
        // A null entry leaves the row's views as they were.
        if (object != null) {
            //病症
            String ill = "" + object.diagnosis;
            // An empty or "--" diagnosis hides both the diagnosis text and its label; visibility
            // is set on both branches because rows are recycled.
            if (ill.equals("")|| ill.equals("--")) {
                holder.illnessView.setVisibility(View.GONE);
                holder.diagnosisView.setVisibility(View.GONE);
            } else {
                holder.illnessView.setVisibility(View.VISIBLE);
                holder.diagnosisView.setVisibility(View.VISIBLE);
            }
            holder.illnessView.setText(ill);

            holder.hospitalNameView.setText(hospitalName);
            // The "" prefix turns the department name into a String for setText.
            holder.departmentNameView.setText("" + object.departmentName);

            // stayHospitalDate must be non-null; it is trimmed and one space is appended.
            String date = object.stayHospitalDate.trim() + " ";

            holder.dateView.setText(date);

            // The day count is shown as text, e.g. 5 days shows "5".
            holder.dayCountView.setText("" + object.days);
            // inFlag must be non-null. "是" marks a current stay: green "住院中" with the "已入院" label;
            // any other value gives "已出院" in the default text colour with "共入院".
            if (object.inFlag.equals("是")) {
                holder.statusView.setTextColor(context.getResources().getColor(R.color.green_00c576));
                holder.statusView.setText("住院中");
                holder.flagView.setText(" 已入院 ");
            } else {
                holder.statusView.setTextColor(context.getResources().getColor(R.color.main_text_color_def));
                holder.statusView.setText("已出院");
                holder.flagView.setText(" 共入院 ");
            }

        }
        return view;
    }

    class HospitalHistoryViewHolder {

        TextView dateView;

        TextView hospitalNameView;

        TextView illnessView;

        TextView departmentNameView;

        TextView statusView;

        TextView flagView;

        TextView dayCountView;

        //诊断
        TextView diagnosisView;
    }
}
