/*
 * Shows one row per message category with its icon, title, the latest message's time and text, and
 * an unread marker. The category code decides whether a row reads the category's remind message or
 * its info message, and the timestamp is formatted relative to today. Drawing an unread row also
 * notifies CallbackDispatcher, so binding has an effect beyond the view. Track points sit in a
 * separate list that callers read by position.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.utils.DateUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.Category;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.entities.Message;
import com.jalvirix.entities.MessageTrackPoint;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Category> categories;
    private List<MessageTrackPoint> trackPoints;

    private Context context;

    /**
     * Fields are set only when the inflater service is available. Otherwise they all stay null and
     * getView returns convertView unchanged.
     */
    public CategoryAdapter(Context context, @NonNull List<Category> categories,
                           List<MessageTrackPoint> trackPoints) {

        if (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) != null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.categories = categories;
            this.trackPoints = trackPoints;
            this.context = context;
        }
    }

    /**
     * An empty track point list yields a fresh MessageTrackPoint instead of an index error.
     * Otherwise position must be a valid index into trackPoints.
     */
    public MessageTrackPoint getTrackPoint(int position) {
        return trackPoints.isEmpty() ? new MessageTrackPoint() : trackPoints.get(position);
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Queries StatefulEntityDao on every call, and getView calls it once per row bound.
     */
    protected boolean hasLoginUser() {
        return StatefulEntityDao.findOneActive(context) != null;
    }

    @Override
    public int getCount() {

        return categories.size();
    }

    @Override
    public Object getItem(int position) {

        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (inflater != null) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_message_category, null, false);
            }

            // Hides the divider only on the final row. The explicit VISIBLE branch matters because
            // a recycled view that last served the final row would otherwise keep its divider
            // hidden.
            if (position == getCount() - 1) {
                view.findViewById(R.id.line).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }

            TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
            ImageView icWarn = (ImageView) view.findViewById(R.id.ic_warn);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            Category category = categories.get(position);
            InfoMessage infoMessage = category.infoMessage;
            Message remindMessage = category.remindMessage;

            tvTitle.setText(category.name);

            // With no logged-in user, the date is hidden only for the category whose name equals
            // this literal. Every other case shows the date, which also resets recycled views.
            if (!hasLoginUser() && category.name.equals("提醒")) {
                tvDate.setVisibility(View.GONE);
            } else {
                tvDate.setVisibility(View.VISIBLE);
            }

            // With neither message present, the date and content are blanked.
            if ((infoMessage == null) && (remindMessage == null)) {
                tvDate.setText("");
                tvContent.setText("");
            } else if (category.code.equals("REMIND")) {
                tvDate.setText(formatTime(remindMessage.sendtime));
                tvContent.setText(remindMessage.msgcontent);
                if (isUnread(remindMessage.state)) {
                    icWarn.setVisibility(View.VISIBLE);
                    // Fires each time an unread row is bound, so scrolling or redrawing repeats
                    // the dispatch.
                    CallbackDispatcher.getInstance().dispatchConfirm(false, 2, null);
                } else {
                    icWarn.setVisibility(View.INVISIBLE);
                }
            } else {
                tvDate.setText(formatTime(infoMessage.bsPublishTime));
                tvContent.setText(infoMessage.bsDescription);
                if (isUnread(infoMessage.bsIsRead)) {
                    icWarn.setVisibility(View.VISIBLE);
                    CallbackDispatcher.getInstance().dispatchConfirm(false, 2, null);
                } else {
                    icWarn.setVisibility(View.INVISIBLE);
                }
            }

            // The icon is reloaded on every bind, including recycled rows.
            ImageLoader.loadImageNoPlaceholder(category.iconUrl, icon, context);
        }

        return view;
    }

    /**
     * Only 0 counts as unread, and any other value is treated as read.
     */
    private boolean isUnread(int state) {

        return state == 0;
    }

    /**
     * Divides sendTime by 1000 before each DateUtil call. A time on today's date yields the today
     * string with the minute-formatted time filled in, and yesterday works the same way. Other
     * dates use formatBlank when the text before the first '-' matches today's, and
     * formatBlankPattern when it does not.
     */
    private String formatTime(long sendTime) {

        String todayDateString = DateUtil.getTodayDate();
        String yesterdayDataString = DateUtil.getYesterdayDate();
        String dateString = DateUtil.formatDate(sendTime / 1000);

        if (dateString.equals(todayDateString)) {

            String date = DateUtil.formatMinuteChar(sendTime / 1000);
            return context.getString(R.string.today, date);
        } else if (dateString.equals(yesterdayDataString)) {

            String date = DateUtil.formatMinuteChar(sendTime / 1000);
            return context.getString(R.string.yesterday, date);
        } else {

            // Compares only the text before the first '-' of the two formatted dates to choose
            // between the two remaining formats.
            if (dateString.split("-")[0].equals(todayDateString.split("-")[0])) {

                return DateUtil.formatBlank(sendTime / 1000);
            } else {

                return DateUtil.formatBlankPattern(sendTime / 1000);
            }
        }
    }
}
