/*
 * Lets the user pick a report category from a list loaded from the report-category table, then
 * hands the chosen name back to the calling activity. onCreate builds the list and its adapter
 * before reading the "extra" intent string, because the preselection is written into that adapter.
 * The adapter's selected position is shared state: the intent preselection and each row tap set
 * it, and getView shows the check icon only on that row. A row tap ends the screen with RESULT_OK,
 * while the cancel button finishes without setting a result, so the caller gets the platform's
 * default cancelled result.
 */
package com.jalvirix.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.ReportCategoryDao;
import com.jalvirix.entities.ReportCategory;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseReportTypeActivity extends BaseActivity implements OnClickListener,OnItemClickListener{
    private ListView reportTypeListView;
    private Button cancelButton;
    private static final String TAG="ChooseReportTypeActivity";
    private ReportTypeAdapter adapter;
    private String[] reportTypes = { "检验", "检查", "体检", "病历", "处方", "其它" };
    private List<String> reportNames = new ArrayList<String>();
    /**
     * Holds -1 until the intent or a tap picks a row; -1 matches no adapter position, so no row
     * shows a check.
     */
    private int selectedIndex = -1;
    private boolean isFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choosereporttype);
        initViews();
        reportNames = loadReportTypes();
        adapter = new ReportTypeAdapter(this, reportNames);
        reportTypeListView.setAdapter(adapter);
        selectTypeFromIntent();
        super.onCreate(savedInstanceState);
    }

    private void initViews() {
        reportTypeListView = (ListView) findViewById(R.id.reportType_listview);
        cancelButton = (Button) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);
        reportTypeListView.setOnItemClickListener(this);
    }

    /**
     * Maps each of the six labels to an index from 0 to 5. The index is a position in reportNames,
     * which comes from the database, not in reportTypes. A blank or unknown extra leaves
     * selectedIndex at -1 and no row checked. For example, the third label sets index 2, so the
     * third row returned by the query gets the check icon.
     */
    private void selectTypeFromIntent() {
        String extra = getIntent().getStringExtra("extra");
        if (!CommonUtils.isBlank(extra)) {
            if (extra.equals("检验")) {
                selectedIndex = 0;
                adapter.setSelectedPosition(selectedIndex);   
                // notifyDataSetChanged makes the list rebuild its rows so getView applies the new
                // selected position.
                adapter.notifyDataSetChanged();
            } else if (extra.equals("检查")) {
                selectedIndex = 1;
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
            } else if (extra.equals("体检")) {
                selectedIndex = 2;
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
            } else if (extra.equals("病历")) {
                selectedIndex = 3;
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
            } else if (extra.equals("处方")) {
                selectedIndex = 4;
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
            } else if (extra.equals("其它")) {
                selectedIndex = 5;
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private ArrayList<String> loadReportTypes() {
        ArrayList<String> list = new ArrayList<String>();
        // Only categories whose rid is not 0 are returned. Names are added in the order the query
        // yields them, and that order sets each row's position.
        List<ReportCategory> findList = ReportCategoryDao.findList(this, "rid != 0", null, false);
        for (ReportCategory reportCategory : findList) {
            list.add(reportCategory.name);
        }
        return list;

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
        case R.id.tv_cancel:
            this.finish();
            break;
        }
    }

    /**
     * Rows are the names in items. selectedPosition marks the one row that shows the check icon,
     * and -1 means none.
     */
    static class ReportTypeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> items;
        private Context context;
        private int selectedPosition = -1;

        public ReportTypeAdapter() {
        }

        public ReportTypeAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row view is inflated only when there is no recycled view. Its two child views
            // are cached in a ViewHolder stored as the view's tag, so later calls skip
            // findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_report_type, null);
                viewHolder.nameView = (TextView) convertView
                        .findViewById(R.id.name);
                viewHolder.checkView = (ImageView) convertView
                        .findViewById(R.id.ic_choice);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameView.setText(items.get(position).toString());
            // Both branches set visibility because a recycled view keeps the state of the row it
            // last showed. Without the GONE branch, the old check could appear on the wrong row.
            if (selectedPosition == position) {
                viewHolder.checkView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkView.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            ImageView checkView;
        }

    }
    
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The tapped row is marked, then its name is returned under "reporttype" with RESULT_OK.
        // For example, tapping position 1 returns reportNames.get(1).
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
        selectedIndex = position;
        Intent intent = new Intent();
        intent.putExtra("reporttype", reportNames.get(position).toString());
        // isFirst keeps its initial false value, because nothing in this class assigns it.
        intent.putExtra("isfirst", isFirst);
        setResult(RESULT_OK, intent);
        finish();
    }
}
