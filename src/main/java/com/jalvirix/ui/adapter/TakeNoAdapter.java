/*
 * Lists a patient's appointments together with the state of number-taking. Depending on status,
 * each row shows queue details, a take-number button or a hint about when taking opens. getView
 * first sets visibility by status and then calls bindTakeNoStatus, which overrides that visibility
 * for status 0 based on the time checks in CommonUtils. A tap on the button reaches the
 * OnTakeNoClickListener only for an entry whose status is 0 and whose riid is positive.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class TakeNoAdapter extends BaseAdapter {

    /**
     * An owned copy: the constructor and setData copy the caller's entries in, so later changes to
     * the caller's list show only after another setData.
     */
    private List<MyRegisterHospitalEntity> entities = new ArrayList<MyRegisterHospitalEntity>();

    private LayoutInflater inflater;

    private OnTakeNoClickListener takeNoListener;

    public TakeNoAdapter(Context context, List<MyRegisterHospitalEntity> entities) {
        this.entities.addAll(entities);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list is ignored and leaves the current rows as they are; an empty list clears them.
     */
    public void setData(List<MyRegisterHospitalEntity> entities) {
        if (null != entities) {
            this.entities.clear();
            this.entities.addAll(entities);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_take_no, null);
            viewHolder = new ViewHolder();
            viewHolder.patientName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.takeNoDesc = (TextView) convertView.findViewById(R.id.tv_take_no_desc);
            viewHolder.reserveId = (TextView) convertView.findViewById(R.id.tv_reserveid);
            viewHolder.hospital = (TextView) convertView.findViewById(R.id.tv_hospital);
            viewHolder.doctorName = (TextView) convertView.findViewById(R.id.tv_doctorName);
            viewHolder.departmentName = (TextView) convertView.findViewById(R.id.tv_doctor_depart);
            viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.fee = (TextView) convertView.findViewById(R.id.tv_fee);
            viewHolder.takeButton = (TextView) convertView.findViewById(R.id.tv_take);
            viewHolder.lineNo = (TextView) convertView.findViewById(R.id.tv_num);
            viewHolder.tip1 = (TextView) convertView.findViewById(R.id.tv_tip_1);
            viewHolder.tip2 = (TextView) convertView.findViewById(R.id.tv_tip_2);
            viewHolder.lineLayout = convertView.findViewById(R.id.layout_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MyRegisterHospitalEntity entity = entities.get(position);
        viewHolder.patientName.setText(entity.realname);
        viewHolder.reserveId.setText(entity.reserveid);
        viewHolder.hospital.setText(entity.hospitalname);
        viewHolder.doctorName.setText(entity.doctorname);
        viewHolder.departmentName.setText(entity.departmentname);
        viewHolder.time.setText(entity.regdate + "(" + entity.weekday + ")" + entity.regtime);
        // The fee is passed through CommonUtils.formatMoney and then placed into the money_rmb
        // format string.
        viewHolder.fee.setText(String.format(convertView.getContext().getString(R.string.money_rmb), CommonUtils.formatMoney(entity.bsclinicfee)));
        viewHolder.takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Looks the entry up again at tap time, using the position captured when the row
                // was bound.
                MyRegisterHospitalEntity entity = entities.get(position);
                int status = entity.status;
                // Taps on other statuses, on entries with riid 0 or less, or before a listener is
                // set do nothing.
                if (takeNoListener != null && status == 0 && entity.riid > 0) {
                    takeNoListener.onTakeNoClick(entity, position);
                }
            }
        });
        if (entity.status == 4) {// 已经取号
            viewHolder.lineLayout.setVisibility(View.VISIBLE);
            viewHolder.lineNo.setText(entity.lineNo);
            // An empty frontpeople counts as 0 people ahead; any other text has to parse as an
            // integer.
            int frontPeople = Integer.parseInt(TextUtils.isEmpty(entity.frontpeople) ? "0" : entity.frontpeople);
            // tip1 is shown only when CommonUtils.toVisibility(frontPeople) returns 0, and hidden
            // otherwise.
            viewHolder.tip1.setVisibility(CommonUtils.toVisibility(frontPeople) == 0 ? View.VISIBLE : View.GONE);
            viewHolder.tip1.setText(CommonUtils.buildNumberSpan(viewHolder.tip1.getContext(), frontPeople));
            viewHolder.tip2.setText(CommonUtils.statusText(frontPeople));
            viewHolder.takeNoDesc.setVisibility(View.GONE);
            viewHolder.takeButton.setVisibility(View.GONE);
        } else if (entity.status == 3) {// 爽约
            viewHolder.lineLayout.setVisibility(View.GONE);
            viewHolder.takeNoDesc.setVisibility(View.VISIBLE);
            viewHolder.takeButton.setVisibility(View.VISIBLE);
            viewHolder.takeButton.setText(viewHolder.tip1.getContext().getString(R.string.treamented));
        } else if (entity.status == 5) {// 停诊
            viewHolder.lineLayout.setVisibility(View.GONE);
            viewHolder.takeButton.setVisibility(View.GONE);
        } else {
            // Status 0 also lands here with everything hidden; bindTakeNoStatus below then decides
            // what such a row shows.
            viewHolder.lineLayout.setVisibility(View.GONE);
            viewHolder.takeNoDesc.setVisibility(View.GONE);
            viewHolder.takeButton.setVisibility(View.GONE);
            viewHolder.takeButton.setText(viewHolder.takeButton.getContext().getString(R.string.take_no));
        }

        // Must run after the status branches so that, for status 0, its visibility and text
        // settings win over the ones set above.
        bindTakeNoStatus(entity, viewHolder);

        return convertView;
    }

    /**
     * Acts only on status 0. The hint starts as canTakeTime followed by " 开始取号" in the theme
     * colour, and the deadline is regdate and endTakeTime joined by one space. Past the deadline,
     * the button is hidden and the hint changes to "已过取号时间" in the divider colour. Before the
     * deadline, elapsedStatus on regdate plus canTakeTime decides the row. A result of -1 or less
     * keeps the hint and hides the button. Any other result hides the hint and shows the button.
     */
    private void bindTakeNoStatus(MyRegisterHospitalEntity entity, ViewHolder viewHolder) {
        String canGetNumTime = entity.canTakeTime;
        String canGetNumEndTime = entity.regdate + " " + entity.endTakeTime;

        if (entity.status == 0) {
            viewHolder.takeNoDesc.setText(canGetNumTime + " 开始取号");
            viewHolder.takeNoDesc.setVisibility(View.VISIBLE);
            viewHolder.takeNoDesc.setTextColor(viewHolder.takeButton.getResources().getColor(R.color.main_theme_color));

            boolean afterCanGetEndTime = CommonUtils.isBeforeNow(canGetNumEndTime);
            if (afterCanGetEndTime) {
                //超过了取号截止时间
                viewHolder.takeButton.setVisibility(View.GONE);
                viewHolder.takeNoDesc.setText("已过取号时间");
                viewHolder.takeNoDesc.setTextColor(viewHolder.takeButton.getResources().getColor(R.color.main_devider_background));
            } else {
                // 还没超过取号截止时间

                int status = CommonUtils.elapsedStatus(entity.regdate + " " + entity.canTakeTime);
                if (status <= -1) {
                    viewHolder.takeButton.setVisibility(View.GONE);
                } else {
                    viewHolder.takeNoDesc.setVisibility(View.GONE);
                    viewHolder.takeButton.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    class ViewHolder {
        TextView patientName, reserveId, hospital, doctorName, departmentName, time, fee;
        TextView takeButton, takeNoDesc;
        TextView lineNo, tip1, tip2;
        View lineLayout;
    }

    /**
     * Until this is called, taps on the button are ignored.
     */
    public void setOnTakeNoClickListener(OnTakeNoClickListener listener) {
        this.takeNoListener = listener;
    }

    public interface OnTakeNoClickListener {
        void onTakeNoClick(MyRegisterHospitalEntity entity, int position);
    }
}
