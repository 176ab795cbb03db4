/*
 * Lists a user's cards, picking an icon, a type label and a second line of text from each card's
 * cardtype code. getView inflates or recycles a row kept in a ViewHolder, then runs one branch for
 * each code from 1 to 6. Codes 1, 5 and 6 show the hospital name on the second line, and codes 2,
 * 3 and 4 show the area name.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.entities.MedicalCard;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class NewMyCardAdapter extends BaseAdapter {
	public static final String TAG = "NewMyCardAdapter";
	/**
	 * context and cards are public and may be assigned directly.
	 */
	public Context context;
	public List<MedicalCard> cards;

    /**
     * This constructor leaves context and cards null, so callers must assign both before the
     * adapter is attached, or getCount and getView fail.
     */
    public NewMyCardAdapter(){}

	public NewMyCardAdapter(Context context,
			List<MedicalCard> cards) {
		this.context = context;
		this.cards = cards;
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are found once per inflated row and kept in the ViewHolder tag for reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.mycard_item, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_cardType);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_cardName);
			holder.numberView = (TextView) convertView
					.findViewById(R.id.tv_cardNumber);
			holder.cityView = (TextView) convertView
					.findViewById(R.id.tv_cardcardcity);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MedicalCard item = cards.get(position);
		// Example: cardtype 2 shows the cardtypeone drawable, the label "社保卡", the card number and
		// the area name. A code outside 1 to 6 matches no branch, so a recycled row keeps the icon
		// and text of the card it showed before.
		if (item.cardtype == 1) {// 就诊卡
            holder.iconView.setImageResource(R.drawable.cardtypetwo);
            holder.nameView.setText("就诊卡");
            holder.numberView.setText(item.cardNum);
            holder.cityView.setVisibility(View.VISIBLE);;
            holder.cityView.setText(item.hospitalName);
		}else if (item.cardtype == 2) {// 社保卡
            holder.iconView.setImageResource(R.drawable.cardtypeone);
            holder.nameView.setText("社保卡");
            holder.numberView.setText(item.cardNum);
            holder.cityView.setVisibility(View.VISIBLE);
            holder.cityView.setText(item.areaname);
		} else if (item.cardtype == 3) {// 健康卡
            holder.iconView.setImageResource(R.drawable.cardtypethree);
            holder.nameView.setText("健康卡");
            holder.numberView.setText(item.cardNum);
            holder.cityView.setVisibility(View.VISIBLE);
            holder.cityView.setText(item.areaname);

		} 
		else if (item.cardtype == 4) {// 市民卡
            holder.iconView.setImageResource(R.drawable.cardtypefour);
            holder.nameView.setText("市民卡");
            holder.numberView.setText(item.cardNum);
            holder.cityView.setVisibility(View.VISIBLE);
            holder.cityView.setText(item.areaname);

		} 
		else if (item.cardtype == 5) {// 住院卡
            holder.iconView.setImageResource(R.drawable.cardtype_five);
            // Only this label comes from a string resource; the other labels are literals.
            holder.nameView.setText(R.string.inpatient_card);
            holder.numberView.setText(item.cardNum);
            holder.cityView.setVisibility(View.VISIBLE);
            holder.cityView.setText(item.hospitalName);
		}
        else if (item.cardtype == 6) {// 身份证
            holder.iconView.setImageResource(R.drawable.cardtype_six);
            holder.nameView.setText("身份证");
            holder.numberView.setText(item.cardNum);
            holder.cityView.setVisibility(View.VISIBLE);
            holder.cityView.setText(item.hospitalName);
        }

		return convertView;
	}

	static final class ViewHolder {
        public ImageView iconView;
		public TextView nameView;
		public TextView numberView;
        public TextView cityView;
	}
}
