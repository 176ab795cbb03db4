package com.jalvirix.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvirix.entities.DoctorSchedule;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * The doctor's sessions: date and weekday, morning or afternoon, fee and places left. Sessions
 * with places have a button ("挂号" for same-day, "预约" for advance) that reports the session.
 */
public class ScheduleAdapter extends BaseAdapter implements View.OnClickListener {

    public interface ScheduleClickListener {
        /**
         * id is the session's position in the list.
         */
        void onScheduleClick(View view, long id, DoctorSchedule schedule);
    }

    private final Context context;
    private final List<DoctorSchedule> schedules;
    private final ScheduleClickListener listener;
    /**
     * Compared with the today_registration string to choose between "挂号" and "预约".
     */
    private final String label;

    public ScheduleAdapter(Context context, List<DoctorSchedule> schedules,
            ScheduleClickListener listener, String label) {
        this.context = context;
        this.schedules = schedules;
        this.listener = listener;
        this.label = label;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_doctor_schedule, parent, false);
            // One listener serves every row's button. The position tag set on each bind tells
            // onClick which session was tapped.
            convertView.findViewById(R.id.tv_schedule_order).setOnClickListener(this);
        }
        // workType 1 shows "上午". Any other value, including unknown ones, shows "下午".
        DoctorSchedule schedule = schedules.get(position);
        ((TextView) convertView.findViewById(R.id.tv_schedule_date)).setText(
                schedule.workDate + (TextUtils.isEmpty(schedule.workWeek) ? "" : " " + schedule.workWeek));
        ((TextView) convertView.findViewById(R.id.tv_schedule_type)).setText(schedule.workType == 1 ? "上午" : "下午");
        ((TextView) convertView.findViewById(R.id.tv_schedule_fee)).setText(
                context.getString(R.string.money_rmb, schedule.registerFee));
        ((TextView) convertView.findViewById(R.id.tv_schedule_left)).setText("剩余 " + placesLeft(schedule));

        TextView orderButton = (TextView) convertView.findViewById(R.id.tv_schedule_order);
        // Only hasNo == 1 opens the session. Other values disable the button and show "约满".
        boolean open = schedule.hasNo == 1;
        orderButton.setEnabled(open);
        if (!open) {
            orderButton.setText("约满");
        } else if (context.getString(R.string.today_registration).equals(label)) {
            orderButton.setText("挂号");
        } else {
            orderButton.setText("预约");
        }
        // Reset on every bind, since a recycled button may have belonged to another session.
        orderButton.setTag(position);
        return convertView;
    }

    /**
     * Total places minus those taken; the count as sent when either is not a number.
     */
    private static String placesLeft(DoctorSchedule schedule) {
        try {
            // "30" and "12" give "18". "10" and "12" give "-2", because a negative result is not
            // clamped.
            return String.valueOf(Integer.parseInt(schedule.sumOfReg) - Integer.parseInt(schedule.countOfReg));
        } catch (NumberFormatException e) {
            // A null or non-numeric count, e.g. sumOfReg "30" and countOfReg null, shows "30". An
            // empty sumOfReg shows "".
            return TextUtils.isEmpty(schedule.sumOfReg) ? "" : schedule.sumOfReg;
        }
    }

    @Override
    public void onClick(View v) {
        // A disabled button gets no clicks, so only sessions with hasNo == 1 arrive here.
        int position = (Integer) v.getTag();
        if (listener != null) {
            listener.onScheduleClick(v, position, schedules.get(position));
        }
    }
}
