/*
 * Lists a user's bookings and registrations, each with the doctor's photo and details, a status
 * label and a review link. getView works out the status text from regtype and status, and the
 * review link's text and visibility from the visit date and isreviewed, then binds the remaining
 * fields. Tapping the review link opens the detail screen for reviewed entries. Otherwise it
 * starts the comment screen for a result and passes the row position along. addItems and getItems
 * both work on the list passed to the constructor.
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
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.activity.user.registration.AlreadySeeDoctorDetailActivity;
import com.jalvirix.ui.activity.user.registration.CommentActivity2;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class RegisterHospitalAdapter extends BaseAdapter {
	private static final String TAG = "MyRegisterHospitalAdapter";

	/**
	 * This is the caller's list by reference: addItems appends to it and getItems returns the same
	 * object.
	 */
	private List<MyRegisterHospitalEntity> items;

	/**
	 * It must be an Activity whenever a review is started, because goToComment casts it to call
	 * startActivityForResult.
	 */
	private Context context;

	public RegisterHospitalAdapter(Context context,
			List<MyRegisterHospitalEntity> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * 为适配器添加数据
	 * 
	 * @param items
	 */
	public void addItems(List<MyRegisterHospitalEntity> items) {
        // If either list is null, nothing is appended and the view is not refreshed.
        if(this.items != null && items != null){
            this.items.addAll(items);
            notifyDataSetChanged();
        }
	}

	public List<MyRegisterHospitalEntity> getItems() {
		return items;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // 处理适配器优化问题
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_hos_comment, null);
            holder.reserveIdView = (TextView) convertView.findViewById(R.id.tv_reserveid);
            // The reservation id view is made visible once, when the row is inflated, and is not
            // hidden afterwards.
            holder.reserveIdView.setVisibility(View.VISIBLE);
            holder.statusView = (TextView) convertView.findViewById(R.id.quhao);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.img_icon);
            holder.doctorNameView = (TextView) convertView
					.findViewById(R.id.tv_doctorName);
            holder.doctorRankView = (TextView) convertView
					.findViewById(R.id.tv_doctorRank);
            holder.hospitalView = (TextView) convertView
					.findViewById(R.id.tv_hospital);
            holder.departmentView = (TextView) convertView
					.findViewById(R.id.tv_doctor_depart);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.realNameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.feeView = (TextView) convertView.findViewById(R.id.tv_fee);
			holder.commentView = (TextView) convertView
					.findViewById(R.id.tv_comment);
			convertView.setTag(holder);
		}else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Final so the click listener created below can capture this row's entity.
        final MyRegisterHospitalEntity entity =items.get(position);
        holder.reserveIdView.setText(entity.reserveid);
        // Tested in order and the first match wins. regtype 0 with status 0 is booked. regtype 1
        // with status 0, 6 or 7 is registered, awaiting payment or failed. After that, status
        // alone decides. Example: regtype 1 with status 1 fails the first four tests and shows
        // "已退号". A combination that matches nothing, such as regtype 0 with status 6, leaves the
        // recycled row's earlier text.
        if(entity.regtype == 0 && entity.status == 0){
            holder.statusView.setText("已预约");
        }else if(entity.regtype == 1 && entity.status == 0){
            holder.statusView.setText("已挂号");
        }else if(entity.regtype == 1 && entity.status == 6){
            holder.statusView.setText("待支付");
        }else if(entity.regtype == 1 && entity.status == 7){
            holder.statusView.setText("挂号失败");
        }else if(entity.status == 1){
            holder.statusView.setText("已退号");
        }else if(entity.status == 2){
            holder.statusView.setText("爽约");
        }else if(entity.status == 4){
            holder.statusView.setText("已取号");
        }else if(entity.status== 5){
            holder.statusView.setText("停诊");
        }else if(entity.status == 3){
            holder.statusView.setText("已就诊");
        }
        // If CommonUtils.isToday accepts the visit date, the link is hidden. Otherwise a reviewed
        // or returned entry also hides it, and only isreviewed 0 shows "点评". Any other isreviewed
        // value leaves visibility as the recycled row had it.
        if(CommonUtils.isToday(entity.regdate)){
            holder.commentView.setVisibility(View.GONE);
        }else if(entity.isreviewed == 1 || entity.status == 1){
            holder.commentView.setText("已点评");
            holder.commentView.setVisibility(View.GONE);
        }else if(entity.isreviewed == 0){
            holder.commentView.setText("点评");
            holder.commentView.setVisibility(View.VISIBLE);
        }

		// The photo goes through the image2 loader, which takes the context as well.
		ImageLoader.loadImage(entity.doctorphoto, holder.iconView, this.context);
		holder.doctorNameView.setText(entity.doctorname);
		holder.doctorRankView.setText(entity.doctorrank);
		holder.hospitalView.setText(entity.hospitalname);
		holder.departmentView.setText(entity.departmentname);
		// Example of the result: the date, then the weekday in parentheses, then the time, joined
		// with no spaces.
		holder.timeView.setText(entity.regdate + "(" + entity.regWeek + ")"
                + entity.regtime);
        holder.realNameView.setText(entity.realname);
        holder.feeView.setText(entity.bsregisterfee+"");
		// A new listener is set on each bind, replacing the one from the row this view showed
		// before.
		holder.commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// isreviewed 1 opens the detail screen; any other value opens the comment screen.
				if (entity.isreviewed == 1)
					goToDetail(entity);
				else
					goToComment(entity, position);
			}

		});
		return convertView;
	}

	/**
	 * 转到评论界面
	 * 
	 * @param entity
	 */
	private void goToComment(MyRegisterHospitalEntity entity, int position) {
		// The entity travels as a Serializable inside a Bundle stored under "bundle", with the row
		// index as a separate "position" extra. The screen is started for a result with request
		// code 7009.
		Intent i = new Intent(context, CommentActivity2.class);
		Bundle b = new Bundle();
		b.putSerializable("entity", entity);
		i.putExtra("bundle", b);
		i.putExtra("position", position);
		((Activity) context).startActivityForResult(i, 7009);
		// 点评之后需要更新界面
		notifyDataSetChanged();
	}

	/**
	 * 转到详情界面
	 * 
	 * @param entity
	 */
	private void goToDetail(MyRegisterHospitalEntity entity) {
		// Uses the same bundle layout as goToComment, but starts the screen without waiting for a
		// result.
		Intent i = new Intent(context, AlreadySeeDoctorDetailActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("entity", entity);
		i.putExtra("bundle", b);
		context.startActivity(i);
	}

	static final class ViewHolder {
        public TextView reserveIdView;
        public TextView statusView;
		public ImageView iconView;
        public TextView doctorNameView;
        public TextView doctorRankView;
        public TextView hospitalView;
        public TextView departmentView;
		public TextView timeView;
        public TextView realNameView;
        public TextView feeView;
		public TextView commentView;
        public TextView spareView;
	}

}
