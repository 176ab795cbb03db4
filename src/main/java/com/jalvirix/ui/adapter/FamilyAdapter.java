package com.jalvirix.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.entities.FamilyMember;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Family members with one of them chosen. As a list (dialogs, patient lists) each row is the
 * FamilyMemberAdapter row, the chosen one highlighted; as a grid each cell is the member's name,
 * the chosen one filled, and a last cell adds a person. Row ids are positions.
 */
public class FamilyAdapter extends FamilyMemberAdapter {

    /**
     * The same colour as COLOR_CHOSEN_ROW but fully opaque. Alpha 0x1A is 26/255, about 10%, so
     * list rows get only a light tint.
     */
    private static final int COLOR_CHOSEN = 0xFF2DB7A4;
    private static final int COLOR_CHOSEN_ROW = 0x1A2DB7A4;

    private final boolean listStyle;
    /**
     * -1 means no member is chosen. It is not reset by setData, so it can point past a shorter
     * list.
     */
    private int selectedPosition = -1;
    /**
     * The avatar of each list row inflated so far, kept so release can cancel their loads. Each
     * view is added once, when its row is created.
     */
    private final List<ImageView> avatars = new ArrayList<ImageView>();

    public FamilyAdapter(Context context, List<FamilyMember> families, boolean listStyle) {
        super(context, families, null);
        this.listStyle = listStyle;
    }

    /**
     * A list with the member at selectedPosition chosen; -1 chooses none.
     */
    public FamilyAdapter(Context context, List<FamilyMember> families, int selectedPosition) {
        this(context, families, true);
        this.selectedPosition = selectedPosition;
    }

    public void setData(List<FamilyMember> families) {
        updateMembers(families);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Chooses the member with this family id, or none when no member has it.
     */
    public void setSelectedFamilyId(int familyId) {
        // Reset before the search, so an id no member has clears the choice instead of keeping the
        // previous one.
        selectedPosition = -1;
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).familyId == familyId) {
                selectedPosition = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void setSelectedId(int familyId) {
        setSelectedFamilyId(familyId);
    }

    public FamilyMember getSelectedFamily() {
        // The range check covers a position left over after setData shrank the list; null is
        // returned then.
        return selectedPosition >= 0 && selectedPosition < members.size() ? members.get(selectedPosition) : null;
    }

    public FamilyMember getSelectedItem() {
        return getSelectedFamily();
    }

    @Override
    public int getCount() {
        // The grid has one more cell than members, at position members.size(), for adding a
        // person: 3 members give 4 cells.
        return listStyle ? members.size() : members.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean chosen = position == selectedPosition;
        if (listStyle) {
            View view = super.getView(position, convertView, parent);
            // A null convertView means super inflated a new row, so its avatar is recorded exactly
            // once.
            if (convertView == null) {
                avatars.add(((FamilyMemberViewHolder) view.getTag()).avatar);
            }
            // 0 clears the tint from a recycled row that showed the chosen member before.
            view.setBackgroundColor(chosen ? COLOR_CHOSEN_ROW : 0);
            return view;
        }
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            // 10dp in pixels for this screen: 30px at density 3.0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    context.getResources().getDisplayMetrics());
            cell.setPadding(padding, padding, padding, padding);
            cell.setGravity(Gravity.CENTER);
            cell.setSingleLine(true);
        }
        // Only the grid reaches this point, so position members.size() is always the add cell.
        boolean addCell = position == members.size();
        cell.setText(addCell ? context.getString(R.string.add) : members.get(position).name);
        // 0 removes the add icon from a recycled cell that was the add cell before.
        cell.setCompoundDrawablesWithIntrinsicBounds(0, addCell ? R.drawable.ic_add_selctor : 0, 0, 0);
        cell.setBackgroundColor(chosen ? COLOR_CHOSEN : 0xFFF2F2F2);
        cell.setTextColor(chosen ? 0xFFFFFFFF : 0xFF333333);
        return cell;
    }

    /**
     * Called when the screen closes: stops the avatar loads still running for its rows.
     */
    public void release() {
        for (ImageView avatar : avatars) {
            ImageLoader.cancelDisplay(avatar);
        }
        avatars.clear();
    }
}
