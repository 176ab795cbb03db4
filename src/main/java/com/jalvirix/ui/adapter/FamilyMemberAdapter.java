/*
 * Shows a user's family members, one row per FamilyMember with avatar, name, relation and
 * real-name certification state. Avatars go through ImageLoader.display with display options built
 * once in the constructor that fall back to a default portrait. The member list is shared with the
 * caller and refilled in place by updateMembers. saveMemberStatus separately writes a status to
 * the active account through StatefulEntityDao.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.UserAccount;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 *
 * 家人列表数据加载器
 *
 */
public class FamilyMemberAdapter extends BaseAdapter {
    private static final String TAG = "FamilyMemberAdapter";

    Context context;
    List<FamilyMember> members;
    LayoutInflater inflater;
    com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    Handler handler;

    public FamilyMemberAdapter(Context context, List<FamilyMember> members,
            Handler handler) {
        super();
        this.context = context;
        this.members = members;
        this.handler = handler;

        // Builds displayOptions before any row can be bound.
        initDisplayOptions();

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears then refills the shared list, so the argument must be non-null and a different list:
     * passing the adapter's own list would empty it on clear before addAll copies anything.
     */
    public void updateMembers(List<FamilyMember> memebersTemp) {
        members.clear();
        members.addAll(memebersTemp);
        notifyDataSetChanged();
    }

    /**
     * Width in pixels of the display that the given context reports.
     */
    public int getScreenWidth(Context con) {
        return con.getResources().getDisplayMetrics().widthPixels;
    }

    public void loadImage(String uri, ImageView imageView) {
        ImageLoader.display(uri, imageView, displayOptions);
    }

    /**
     * Enables or disables the view per the flag, which layout state lists can use to style it, and
     * always sets the text.
     */
    private void setViewState(TextView view, boolean enabled, String text) {
        if (enabled) {
            view.setEnabled(true);
        } else {
            view.setEnabled(false);
        }
        view.setText(text);
    }

    /**
     * A certified member gets an enabled icon and the "certificated" text; otherwise the icon is
     * disabled and the text is "uncertificated".
     */
    private void setCertificationState(ImageView img, TextView text,
            boolean isCertificated) {

        if (isCertificated) {
            img.setEnabled(true);
            text.setText(R.string.certificated);
        } else {
            img.setEnabled(false);
            text.setText(R.string.uncertificated);
        }
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The member's family id serves as the row id.
        return members.get(position).familyId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FamilyMemberViewHolder holder;

        if (view == null) {
            holder = new FamilyMemberViewHolder();
            view = inflater.inflate(
                    R.layout.item_family, null);
            holder.avatar = (ImageView) view.findViewById(R.id.img_ic);
            holder.realNameIcon = (ImageView) view.findViewById(R.id.img_real);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.relationView = (TextView) view
                    .findViewById(R.id.tv_relation);
            holder.certificationView = (TextView) view
                    .findViewById(R.id.tv_certification);

            view.setTag(holder);
        } else {
            holder = (FamilyMemberViewHolder) view.getTag();
            // A recycled row still shows the previous member's photo; resetting it to the default
            // portrait first keeps that photo from showing under the new member while the new
            // image loads.
            holder.avatar.setImageResource(R.drawable.ic_personage);
        }

        FamilyMember member = members.get(position);
        LogManager.logDebug(TAG, " head url : " + position + " "
                + member.headShotUrl);

        holder.nameView.setText(member.name);

        // 本人
        boolean isSelf = (member.isRegisteredBySelf == 1);
        // Only members whose isRegisteredBySelf is 1 get an enabled relation view; any other value
        // disables it.
        setViewState(holder.relationView, isSelf, member.relation);

        // 等于1 表示已认证
        boolean isRealName = false;

        // Any value other than 1, including 0, counts as not certified.
        if (member.isRealName == 1) {
            isRealName = true;
        }
        setCertificationState(holder.realNameIcon, holder.certificationView,
                isRealName);

        loadImage(members.get(position).headShotUrl, holder.avatar);

        return view;
    }

    // 头像显示配置
    private void initDisplayOptions()
    {
        // ic_personage is shown both when the URI is empty and when loading fails; images are
        // cached in memory and on disk and decoded as RGB_565.
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_personage)
                .showImageForEmptyUri(R.drawable.ic_personage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    static class FamilyMemberViewHolder {
        ImageView avatar;

        TextView nameView;

        TextView relationView;

        TextView certificationView;

        ImageView realNameIcon;
    }

    /**
     * Loads the active account, sets its state to status and writes it back to the local database;
     * no row is refreshed.
     */
    protected void saveMemberStatus(int status) {
        // 更新修改状态到本地数据库
        UserAccount person = StatefulEntityDao.findOneActive(context);
        person.setState(status);

        StatefulEntityDao.update(context, person);

    }
}
