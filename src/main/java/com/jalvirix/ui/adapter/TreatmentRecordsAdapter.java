/*
 * Lists appointment records with hospital, department, date, time, doctor name and rank, plus a
 * status label. The adapter holds the caller's list itself rather than a copy, so addData appends
 * to that same list and then refreshes the rows. Each status number from 1 to 5 maps to a fixed
 * label, from "已预约" to "停诊".
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 挂号预约记录适配器
 *
 */
public class TreatmentRecordsAdapter extends BaseAdapter {
    private static final String TAG = "TreatmentRecordsAdapter";
    private Context context;
    /**
     * The caller's list, used directly: getCount, getItem and getView all read it, and addData
     * changes it in place.
     */
    private List<MyRegisterHospitalEntity> records;

    /**
     * records must not be null, since getCount calls size() on it without a check.
     */
    public TreatmentRecordsAdapter(Context context, List<MyRegisterHospitalEntity> records) {
        this.context = context;
        this.records = records;
    }

    /**
     * Appends a page of records and refreshes. It does nothing when either the held list or data
     * is null; an empty data list still triggers a refresh.
     */
    public void addData(List<MyRegisterHospitalEntity> data) {
        if (records != null && data != null) {
            records.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Views are inflated only when none is recycled; the holder in the tag lets reused rows
        // skip the lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.adapter_user_treatmentrecords, null);
            viewHolder.hospitalName = (TextView) convertView
                    .findViewById(R.id.tv_hospitalname);
            viewHolder.departmentName = (TextView) convertView
                    .findViewById(R.id.tv_departmentname);
            viewHolder.regDate = (TextView) convertView
                    .findViewById(R.id.tv_regdate);
            viewHolder.regTime = (TextView) convertView
                    .findViewById(R.id.tv_regtime);
            viewHolder.doctorName = (TextView) convertView
                    .findViewById(R.id.tv_doctorname);
            viewHolder.doctorRank = (TextView) convertView
                    .findViewById(R.id.tv_doctorrank);
            viewHolder.statusText = (TextView) convertView
                    .findViewById(R.id.tv_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every field is set on every binding, so a recycled row shows nothing left over from its
        // previous record.
        MyRegisterHospitalEntity entity = records.get(position);

        viewHolder.hospitalName.setText(entity.hospitalname);
        viewHolder.departmentName.setText(entity.departmentname);
        viewHolder.regDate.setText(entity.regdate);
        viewHolder.regTime.setText(entity.regtime);
        viewHolder.doctorName.setText(entity.doctorname);
        viewHolder.doctorRank.setText(entity.doctorrank);
        // Any other status shows no status text.
        if (entity.status == 1) {
            viewHolder.statusText.setText("已预约");
        } else if (entity.status == 2) {
            viewHolder.statusText.setText("已退号");
        } else if (entity.status == 3) {
            viewHolder.statusText.setText("爽约");
        } else if (entity.status == 4) {
            viewHolder.statusText.setText("已取号");
        } else if (entity.status == 5) {
            viewHolder.statusText.setText("停诊");
        } else {
            // Clearing explicitly matters because a recycled row would otherwise keep the label of
            // the record it last showed.
            viewHolder.statusText.setText("");
        }
        return convertView;
    }

    static final class ViewHolder {
        public TextView hospitalName;// 预约医疗机构名称
        public TextView departmentName;// 预约医疗科室名称
        public TextView regDate;// 挂号日期
        public TextView regTime;// 挂号时间
        public TextView doctorName;// 医生姓名
        public TextView doctorRank;// 医生职位名称
        public TextView statusText;// 状态描述
    }

}
