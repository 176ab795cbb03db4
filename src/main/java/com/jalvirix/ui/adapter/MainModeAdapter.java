/*
 * Fills the cells of the main function menu, one per MainModeEntity, with an icon, the function
 * name and a not-open label, and reuses views through a tag holder. An entity whose enable state
 * reads as "0" is drawn disabled, with grey text, the label visible and the "_nor" icon. Any other
 * entity is drawn enabled with the normal icon. Icons are picked by comparing the function name
 * with string resources. Taps on enabled cells go to the listener set through
 * setOnModeClickListener.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.entities.MainModeEntity;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;

public class MainModeAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<MainModeEntity> modes;

	private OnModeClickListener listener;

	/**
	 * The list is kept by reference, so later changes to it show up once the adapter is told the
	 * data changed.
	 */
	public MainModeAdapter(Context c, ArrayList<MainModeEntity> modes) {
		this.context = c;
		this.modes = modes;
	}

	@Override
	public int getCount() {
		return modes.size();
	}

	@Override
	public Object getItem(int position) {
		return modes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HospitalHolder holder = null;
		if (convertView == null) {
			holder = new HospitalHolder();
			// Inflated without a parent, so layout params on the root of the item layout are
			// ignored.
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_main_adapter, null);
			holder.container = (LinearLayout) convertView.findViewById(R.id.hospital_ll);
			holder.logoView = (ImageView) convertView.findViewById(R.id.hospital_logo);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_hospitalName);
			holder.closedView=(TextView) convertView.findViewById(R.id.tv_notOpen);
			convertView.setTag(holder);
		} else {
			holder = (HospitalHolder) convertView.getTag();
		}
		if (modes.size() > 0) {
			final MainModeEntity mode=modes.get(position);
			if(mode!=null){
				// Concatenating with "" makes a null name the text "null", so the equals calls in
				// the icon lookup never run on null.
				String name=""+mode.getFunctionName();
				holder.nameView.setText(name);
				// Compares the enable state's string form, so both the number 0 and the string "0"
				// select the disabled look.
				if("0".equals(""+mode.getEnableState())){
					// A disabled view does not perform clicks, so the listener set below fires
					// only for enabled cells.
					holder.container.setEnabled(false);
					holder.nameView.setTextColor(context.getResources().getColor(R.color.app_percent_backgroud));
					holder.closedView.setVisibility(View.VISIBLE);

					holder.logoView.setImageResource(getNormalIconRes(context, name));
				}else {
					holder.container.setEnabled(true);
					holder.nameView.setTextColor(context.getResources().getColor(R.color.main_text_color_def));
					holder.closedView.setVisibility(View.INVISIBLE);

					holder.logoView.setImageResource(getIconRes(context, name));
				}
				// A new listener is bound on each call and captures this position's entity, so a
				// recycled view reports the entity it currently shows.
				holder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						// The click is reported to the tracking agent before it is passed on.
						VdsAgent.onClick(this, v);
						// The listener may still be unset; in that case taps do nothing.
						if (listener != null) {
							listener.onModeClick(mode);
						}
					}
				});
			}
		}

		return convertView;
	}

	public interface OnModeClickListener {
		void onModeClick(MainModeEntity mode);
	}

	class HospitalHolder {
		LinearLayout container;
		ImageView logoView;
		TextView nameView;
		TextView closedView;
    }

	public void setOnModeClickListener(OnModeClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Grey "_nor" icons for disabled functions. The first name that matches wins; an unmatched
	 * name keeps the default office icon.
	 */
	private int getNormalIconRes(Context context, String name){
		//默认首页图标
		int logoRes = R.drawable.homeicon_office_nor;

		if (name.equals("科室介绍"))
		{
			logoRes = R.drawable.homeicon_department_nor;
		}else 
		if (name.equals(context.getString(R.string.hospital_department)))
		{
			logoRes = R.drawable.homeicon_office_nor;
		}else
		if (name.equals(context.getString(R.string.expert_introduction)))
		{
			logoRes = R.drawable.homeicon_professor_nor;
		}else 
		if (name.equals(context.getString(R.string.hospital_navigation)))
		{
			logoRes = R.drawable.homeicon_nav_nor;
		}else 
		if (name.equals(context.getString(R.string.today_registration)))
		{
			logoRes = R.drawable.homeicon_day_nor;
		}else 
		if (name.equals(context.getString(R.string.order_registration)))
		{
			logoRes = R.drawable.homeicon_registered_nor;
		}else 
		if (name.equals(context.getString(R.string.clinic_pay)))
		{
			logoRes = R.drawable.homeicon_class_nor;
		}else 
		if (name.equals(context.getString(R.string.outpatient_clinic))||
				name.equals(context.getString(R.string.balance_query)))
		{
			// Two different function names share the balance icon; the recharge branch below also
			// takes two names.
			logoRes = R.drawable.homeicon_balance_nor;
		}else 
		if (name.equals(context.getString(R.string.attendance_prepaid))||
				name.equals("门诊充值"))
		{
			logoRes = R.drawable.homeicon_recharge_nor;
		}else 
		if (name.equals(context.getString(R.string.transaction_records)))
		{
			logoRes = R.drawable.homeicon_trade_nor;
		}else
		if (name.equals(context.getString(R.string.report_query)))
		{
			logoRes = R.drawable.homeicon_inquire_nor;
		}else 
		if (name.equals(context.getString(R.string.report_remaind)))//报告提醒
		{
			logoRes = R.drawable.homeicon_remind_nor;
		}else 
		if (name.equals(context.getString(R.string.upload_report)))
		{
			logoRes = R.drawable.homeicon_update_nor;
		}else 
		if (name.equals(context.getString(R.string.hospitalize_comment)))
		{
			logoRes = R.drawable.homeicon_class_nor;
		}else 
		if (name.equals(context.getString(R.string.smart_examining)))
		{
			logoRes = R.drawable.homeicon_smart_nor;
		}else 
		if (name.equals(context.getString(R.string.health_card)))
		{
			logoRes = R.drawable.homeicon_card_nor;
		}else 
		if (name.equals(context.getString(R.string.inpatient_detail)))//住院详单
		{
			logoRes = R.drawable.homeicon_hospital_nor;
		}else 
		if (name.equals(context.getString(R.string.inpatient_plagde)))//住院预交金
		{
			logoRes = R.drawable.homeicon_deposit_nor;
		}else
		if (name.equals(context.getString(R.string.take_no_waiting)))//取号不等候
		{
			logoRes = R.drawable.homeicon_lineup_nor;
		}else
		if (name.equals(context.getString(R.string.outpatient_detail)))//门诊详单
		{
			logoRes = R.drawable.homeicon_outpatient_nor;
		}
		return logoRes;
	}
	
	/**
	 * Same name-to-icon table as getNormalIconRes, using the enabled icons. The two must stay in
	 * step, or a function's icon changes when it is turned on or off.
	 */
	private int getIconRes(Context context, String name) {
		int logoRes = R.drawable.homeicon_office;
		
		if (name.equals("科室介绍"))
		{
			logoRes = R.drawable.homeicon_department;
		}else 
		if (name.equals(context.getString(R.string.hospital_department)))
		{
			logoRes = R.drawable.homeicon_office;
		}else 
		if (name.equals(context.getString(R.string.expert_introduction)))
		{
			logoRes = R.drawable.homeicon_professor;
		}else 
		if (name.equals(context.getString(R.string.hospital_navigation)))
		{
			logoRes = R.drawable.homeicon_nav;
		}else 
		if (name.equals(context.getString(R.string.today_registration)))
		{
			logoRes = R.drawable.homeicon_day;
		}else 
		if (name.equals(context.getString(R.string.order_registration)))
		{
			logoRes = R.drawable.homeicon_registered;
		}else 
		if (name.equals(context.getString(R.string.clinic_pay)))
		{
			logoRes = R.drawable.homeicon_class;
		}else 
		if (name.equals(context.getString(R.string.outpatient_clinic))||
				name.equals(context.getString(R.string.balance_query)))
		{
			logoRes = R.drawable.homeicon_balance;
		}else 
		if (name.equals(context.getString(R.string.attendance_prepaid))||
				name.equals("门诊充值"))
		{
			logoRes = R.drawable.homeicon_recharge;
		}else 
		if (name.equals(context.getString(R.string.transaction_records)))
		{
			logoRes = R.drawable.homeicon_trade;
		}else 
		if (name.equals(context.getString(R.string.report_query)))
		{
			logoRes = R.drawable.homeicon_inquire;
		}else 
		if (name.equals(context.getString(R.string.report_remaind)))//报告提醒
		{
			logoRes = R.drawable.homeicon_remind;
		}else 
		if (name.equals(context.getString(R.string.upload_report)))
		{
			logoRes = R.drawable.homeicon_update;
		}else 
		if (name.equals(context.getString(R.string.hospitalize_comment)))
		{
			logoRes = R.drawable.homeicon_class;
		}else 
		if (name.equals(context.getString(R.string.smart_examining)))
		{
			logoRes = R.drawable.homeicon_smart;
		}else 
		if (name.equals(context.getString(R.string.health_card)))
		{
			logoRes = R.drawable.homeicon_card;
		}else 
		if (name.equals(context.getString(R.string.inpatient_detail)))//住院详单
		{
			logoRes = R.drawable.homeicon_hospital;
		}else 
		if (name.equals(context.getString(R.string.inpatient_plagde)))//住院预交金
		{
			logoRes = R.drawable.homeicon_deposit;
		}else
		if (name.equals(context.getString(R.string.take_no_waiting)))//取号不等候
		{
			logoRes = R.drawable.homeicon_lineup;
		}else
		if (name.equals(context.getString(R.string.outpatient_detail)))//门诊详单
		{
			logoRes = R.drawable.homeicon_outpatient;
		}
		return logoRes;
	}
	
}
