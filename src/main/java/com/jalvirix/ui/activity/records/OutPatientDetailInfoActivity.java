/*
 * Shows a patient's outpatient or inpatient charges day by day: a horizontal calendar of daily
 * totals sits above a pager with one list page per day, and both stay on the same selected date.
 * onCreate reads the intent extras and requests a window of days around the chosen date.
 * onResponse parses the JSON reply into per-day CategoryGroup records in dayRecords and, according
 * to loadMode, either builds the calendar and pager or widens their range. The ordered map
 * dateAmounts is the shared index that calendar cells, pager pages and edge dates all follow.
 * Pulling at either end fetches ten more days, and picking a date in the dialog restarts the
 * initial load.
 */
package com.jalvirix.ui.activity.records;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.CategoryGroup;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.ListGroup;
import com.jalvirix.ui.adapter.GroupItemAdapter;
import com.jalvirix.ui.anim.ExpandAnimation;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.HorizontalRefreshRecycleView;
import com.jalvirix.ui.view.PullToRefreshViewPager;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import devs.mulham.horizontalcalendar.HorizontalCalendarView;
import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 门诊／住院记录（明细）
 */
public class OutPatientDetailInfoActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener,
        View.OnClickListener, DatePickerDialog.OnDateSetListener,
        PullToRefreshBase.OnRefreshListener2, HttpHelper.HttpCallback {
    private static final String TAG = "OutPatientDetailInfo";

    /**
     * 门诊加载模式
     */
    private static final int MODE_PREVIOUS = 1;
    private static final int MODE_NEXT = 2;
    private static final int MODE_RELOAD = 3;
    private static final int MODE_INITIAL = 4;

    /******网络交互*****/
    private static final String REQUEST_MEDICAL = ApiUrls.getOutpatientListRegUrl;
    /**
     * Each URL is also the key under which a pending call is stored and cancelled, and onResponse
     * matches the reply's request URL against both of them.
     */
    private static final String REQUEST_INPATIENT = ApiUrls.stayHospitalListUrl;

    /**
     * Set to one day before the current moment each time refreshCalendar runs. It stays null until
     * then, and getEdgeDate returns it when dateAmounts is empty.
     */
    private Date yesterday;
    /***
     * 控件
     */
    private TextView dateText;
    private TextView tipText;
    private HorizontalRefreshRecycleView calendarRefreshView;
    private HorizontalCalendarView calendarView;
    private PullToRefreshViewPager refreshViewPager;
    private ViewPager viewPager;


    /****日历*****/
    private HorizontalCalendar horizontalCalendar;

    /***
     * 数据相关
     */
    private String cardNum;
    private FamilyMember family;
    private Date selectedDate;  //当前选择的日期

    /**
     * Keys are kept in ascending date order as the range loops build them, so the first and last
     * keys are the edges of the visible range. Values are amount strings such as "0.00" or "12.5".
     * Pager pages and calendar cells follow this order.
     */
    private LinkedHashMap<Date, String> dateAmounts = new LinkedHashMap<>();   //门诊／住院记录日期所对应的金额

    /**
     * Holds every day record received so far, with left loads prepended and right loads appended.
     * It is cleared only when a new date is picked in the dialog.
     */
    private List<CategoryGroup> dayRecords = new ArrayList<>(); //某天的记录

    private DetailPagerAdapter adapter;

    private String label;
    /**
     * Read from the "isFinish" extra. When true, the inpatient info button closes this screen
     * instead of opening the inpatient detail screen.
     */
    private boolean finished = false;   // 是否结算

    /**
     * Tells onResponse how to merge the reply: MODE_INITIAL builds the calendar and pager, while
     * MODE_PREVIOUS and MODE_NEXT extend them to the left or right. The pull handlers set it, and
     * it returns to MODE_INITIAL after a merge or a failure.
     */
    private int loadMode = MODE_INITIAL;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_outpatient_detail_info);

        label = getLabelExtra();
        Calendar dateExtra = getDateExtra();
        // Without a date extra, selectedDate stays null. The request helpers then return empty
        // strings, and onResponse later picks a date from the reply.
        selectedDate = dateExtra == null ? null : dateExtra.getTime();

        calendarRefreshView = (HorizontalRefreshRecycleView) findViewById(R.id.calendarView);
        calendarRefreshView.setOnRefreshListener(this);
        calendarView = (HorizontalCalendarView) calendarRefreshView.getRefreshableView();

        refreshViewPager = (PullToRefreshViewPager) findViewById(R.id.pull_refresh_viewpager);
        refreshViewPager.setOnRefreshListener(this);

        dateText = (TextView) findViewById(R.id.clinic_date_edit);
        dateText.setText(formatDateWithWeekday(selectedDate));
        dateText.setOnClickListener(this);

        findViewById(R.id.backBtn).setOnClickListener(this);

        tipText = (TextView) findViewById(R.id.tv_tip);

        finished = getIntent().getBooleanExtra("isFinish", false);

        family = loadFamily();
        TextView title = (TextView) findViewById(R.id.title);
        if (family != null) {   //设置页面标题
            title.setText(family.name);
        }

        findViewById(R.id.tv_inpatient_info).setOnClickListener(this);
        // The label string decides this button, which API requestRecords calls and which empty tip
        // a page shows, so it must equal the inpatient_detail resource exactly.
        if (TextUtils.equals(label, getString(R.string.inpatient_detail))) {
            findViewById(R.id.tv_inpatient_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_inpatient_info).setVisibility(View.GONE);
        }

        // The initial window runs from five days before the selected date to five days after it,
        // capped at yesterday by computeStartDate.
        requestRecords(getCardNoExtra(), computeDaysBefore(selectedDate, 5), computeStartDate(selectedDate, 5));

    }

    /**
     * Applies the mode through mainHandler so that both pull views change together on the main
     * thread.
     */
    private void setRefreshMode(final PullToRefreshBase.Mode mode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                calendarRefreshView.setMode(mode);
                refreshViewPager.setMode(mode);
            }
        });
    }

    /**
     * Rebuilds the calendar range and dateAmounts after an initial load. startDate is the last day
     * to show, as computed by computeStartDate. The range starts five days before selectedDate, so
     * selectedDate must be set before this is called.
     */
    private void refreshCalendar(Date startDate) {
        Calendar endDateBefore = Calendar.getInstance();
        endDateBefore.add(Calendar.DATE, -1);
        yesterday = endDateBefore.getTime();

        Calendar endDate = Calendar.getInstance();

        // Example: when startDate was capped to yesterday's midnight, it lies a fraction of a day
        // before yesterday's current time, which truncates to 0, so only pulling from the start is
        // allowed. When startDate is five days before yesterday, diff is -5 and both directions
        // are allowed.
        int diff = daysBetween(yesterday, startDate);//昨天与传入日期的天数差
        LogManager.logDebug(TAG, "diff value : " + diff);
        if (diff >= -5 && diff < 0) {  //加载左右方向
            endDate.setTime(startDate);
            setRefreshMode(PullToRefreshBase.Mode.BOTH);
        } else if (diff >= 0) { //向左
            endDate.setTime(startDate);
            setRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            endDate.setTime(startDate);
            setRefreshMode(PullToRefreshBase.Mode.BOTH);
        }

        // endDate is one day past startDate and serves as an exclusive bound, so startDate itself
        // becomes the last calendar day.
        endDate.add(Calendar.DATE, 1);

        Calendar stop = new GregorianCalendar();
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(selectedDate);
        // The start keeps selectedDate's time of day, and each step adds one day, so every
        // generated date carries that same time.
        startCalendar.add(Calendar.DATE, -5);
        Date date = startCalendar.getTime();

        List<Date> availableDate = new ArrayList<>();
        // Example: a selectedDate ten days before yesterday gives a startDate five days later, so
        // the loop runs from five days before to five days after selectedDate.
        while (date.before(endDate.getTime())) { //构造可用日期
            availableDate.add(date);
            stop.setTime(date);
            stop.add(Calendar.DATE, 1);
            date = stop.getTime();
        }

        LinkedHashMap<Date, String> datedMedicalMoney = new LinkedHashMap<>();

        for (Date d : availableDate) {
            CategoryGroup condition = findRecordByDate(formatDate(d));

            // A day with no record gets "0.00". A day with a record gets its price rounded half up
            // to two places and then turned into a double string, so 12.5 shows as "12.5" and 3
            // shows as "3.0".
            double originPrice = condition == null ? 0 : condition.price.doubleValue();
            Double currentPrice = new BigDecimal(originPrice).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            String priceStr = condition == null ? ("0.00") : String.valueOf(currentPrice);

            datedMedicalMoney.put(d, priceStr);
            LogManager.logDebug(TAG, "date : " + d + " count : " + Double.parseDouble("0.00"));
        }

        // Replaced wholesale, so any range built by earlier extendRange calls is dropped on a new
        // initial load.
        dateAmounts.clear();
        dateAmounts.putAll(datedMedicalMoney);

        // The calendar is built once from the computed range, selected date and amount map. Later
        // loads pass the new map, range and startDate to the existing instance instead.
        if (horizontalCalendar == null)
            horizontalCalendar = new HorizontalCalendar.Builder(this, calendarView)
                    .a(startCalendar.getTime())
                    .b(endDate.getTime())
                    .a(5)
                    .a("EEE")
                    .b("dd")
                    .c("MMM")
                    .b(true)
                    .c(false)
                    .a(Color.LTGRAY, Color.WHITE)
                    .b(0)
                    .c(selectedDate)
                    .a(datedMedicalMoney)
                    .a();
        else {
            horizontalCalendar.a(datedMedicalMoney);
            horizontalCalendar.b(startCalendar.getTime());
            horizontalCalendar.d(startDate);
            horizontalCalendar.c(endDate.getTime());
            horizontalCalendar.a();
        }

        // A new listener is set on every call. The pager index is taken to be the calendar's
        // position, since both the calendar's amount map and the pager's pages come from
        // dateAmounts in the same order.
        horizontalCalendar.a(new HorizontalCalendarListener() {
            @Override
            public void a(final Date date, final int position) {
                LogManager.logDebug(TAG, "    onDateSelected ------ > +  " + date);

                selectedDate = date;
                dateText.setText(formatDateWithWeekday(date));

                // The pager switch is delayed 300 ms and is not animated, while selectedDate and
                // the date text change at once.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(position, false);
                    }
                }, 300);

            }
        });
    }

    /**
     * Creates a new adapter from the aligned pages each time, so it must run after refreshCalendar
     * has filled dateAmounts. It opens the page for targetDate, or the first page when that date
     * is not in range.
     */
    private void setupPager(Date targetDate) {
        viewPager = refreshViewPager.getRefreshableView();

        adapter = new DetailPagerAdapter(getSupportFragmentManager(), alignRecords(dayRecords), label);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(indexOfDate(formatDate(targetDate)), false);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Produces exactly one page per dateAmounts key, in key order. Each page is the first source
     * group whose name equals the key's yyyy-MM-dd string, or an empty group named with that date.
     * An empty source therefore yields only placeholder pages, which ListFragment shows as having
     * no records.
     */
    private List<CategoryGroup> alignRecords(List<CategoryGroup> source) {
        List<CategoryGroup> recordGroups = new ArrayList<>();

        List<Date> dates = new ArrayList<>(dateAmounts.keySet());
        for (Date date : dates) {
            CategoryGroup temp = new CategoryGroup();
            String dateStr = formatDate(date);
            for (CategoryGroup object : source) {
                if (TextUtils.equals(object.name, dateStr)) {
                    temp = object;
                    break;
                }
            }

            // A matched group always has a name, so this only names a new placeholder, which
            // dateAt and onPageSelected later parse as a date.
            if (TextUtils.isEmpty(temp.name)) {
                temp.name = formatDate(date);
            }
            recordGroups.add(temp);
        }
        return recordGroups;
    }

    /**
     * Searches the dateAmounts keys one by one by formatted date. A date outside the range falls
     * back to page 0.
     */
    private int indexOfDate(String date) {
        List<Date> dates = new ArrayList<>(dateAmounts.keySet());
        for (int i = 0; i < dates.size(); i++) {
            if (TextUtils.equals(formatDate(dates.get(i)), date)) {
                return i;
            }
        }
        return 0;

    }

    /**
     * Widens the calendar and pager range after a pull load. moveDate is the new last day, and the
     * first day is the current first key, pushed ten days earlier when loading to the left.
     * Amounts already in dateAmounts are kept, and new days are looked up in dayRecords.
     */
    private void extendRange(boolean isPrevious, final Date moveDate) {
        final GregorianCalendar stop = new GregorianCalendar();

        Calendar endCalendar;
        Calendar startCalendar;

        // Example: with keys from day A to day B, loading to the left yields A minus ten through
        // B, because moveDate equals B at midnight and the end bound is one day past it.
        if (isPrevious) {   //向左加载
            endCalendar = Calendar.getInstance();
            endCalendar.setTime(moveDate);
            endCalendar.add(Calendar.DATE, 1);

            startCalendar = Calendar.getInstance();
            startCalendar.setTime(getEdgeDate(false));
            startCalendar.add(Calendar.DATE, -10);

        } else {//向右加载
            endCalendar = Calendar.getInstance();
            // Uses the same mode choice as refreshCalendar but with a ten-day band. A moveDate up
            // to ten days before yesterday allows both directions; yesterday or later allows only
            // pulling from the start.
            int diff = daysBetween(yesterday, moveDate);
            if (diff >= -10 && diff < 0) {
                endCalendar.setTime(moveDate);
                setRefreshMode(PullToRefreshBase.Mode.BOTH);
            } else if (diff >= 0) {
                endCalendar.setTime(moveDate);
                setRefreshMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                endCalendar.setTime(moveDate);
                setRefreshMode(PullToRefreshBase.Mode.BOTH);
            }
            endCalendar.add(Calendar.DATE, 1);

            startCalendar = Calendar.getInstance();
            startCalendar.setTime(getEdgeDate(false));
        }

        // Dates run one day apart from startCalendar up to, but not including, endCalendar.
        List<Date> availableDate = new ArrayList<>();
        Date movedFromDate = startCalendar.getTime();
        while (movedFromDate.before(endCalendar.getTime())) { //构造可用日期
            availableDate.add(movedFromDate);
            stop.setTime(movedFromDate);
            stop.add(Calendar.DATE, 1);
            movedFromDate = stop.getTime();
        }

        LinkedHashMap<Date, String> datedMedicalMoney = new LinkedHashMap<>();

        for (Date d : availableDate) {
            String count;
            // Reuse needs an equal Date, meaning the same instant. Otherwise the amount is
            // recomputed from dayRecords with the same rounding as refreshCalendar.
            if (dateAmounts.containsKey(d)) {
                count = dateAmounts.get(d);
                datedMedicalMoney.put(d, count);
            } else {
                CategoryGroup condition = findRecordByDate(formatDate(d));

                double price = condition == null ? 0 : condition.price.doubleValue();
                Double countMedical = new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                String priceStr = condition == null ? ("0.00") : String.valueOf(countMedical);

                datedMedicalMoney.put(d, priceStr);
            }

            LogManager.logDebug(TAG, "date : " + d);
        }


        dateAmounts.clear();
        dateAmounts.putAll(datedMedicalMoney);

        // The pager update is posted, so it runs after this method's calendar update and reads the
        // new dateAmounts. It keeps the page for selectedDate showing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.updateRecords(alignRecords(dayRecords));
                viewPager.setCurrentItem(indexOfDate(formatDate(selectedDate)), false);
            }
        });

        // The calendar gets the new map and range in the same order refreshCalendar uses for an
        // existing calendar.
        horizontalCalendar.a(datedMedicalMoney);
        horizontalCalendar.b(startCalendar.getTime());
        horizontalCalendar.c(endCalendar.getTime());
        horizontalCalendar.a();
    }

    /**
     * Opens the date dialog at yesterday's date. The year range ends at yesterday's year.
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        now.add(Calendar.DATE, -1);

        int year = now.get(Calendar.YEAR);
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                year,
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.b(now);
        dpd.setYearRange(1900, year);

        FragmentManager fragmentManager = getFragmentManager();
        // When the picker is a DialogFragment it is shown through VdsAgent; otherwise it is shown
        // through its own show method.
        if (!(dpd instanceof DialogFragment)) {
            dpd.show(fragmentManager, "datePicker");
        } else {
            VdsAgent.showDialogFragment((DialogFragment) dpd, fragmentManager, "datePicker");
        }
    }

    private String getLabelExtra() {      //获取label,用于区分门诊／住院
        String label = getIntent().getStringExtra("label");
        return TextUtils.isEmpty(label) ? "" : label;
    }

    private Calendar getDateExtra() {  //获取门(住)诊日期标签
        // The extra must hold a Calendar, since the cast fails on any other serialized type. A
        // missing extra gives null.
        Calendar date = (Calendar) getIntent().getSerializableExtra("date");
        return date == null ? null : date;
    }

    private String getPhoneNumExtra() {
        String phoneNum = getIntent().getStringExtra("phoneNum");
        return TextUtils.isEmpty(phoneNum) ? "" : phoneNum;
    }

    private String getCardNoExtra() {
        String cardNo = getIntent().getStringExtra("extra_card_no");
        return TextUtils.isEmpty(cardNo) ? "" : cardNo;
    }

    private int getFamilyIdExtra() {
        return getIntent().getIntExtra("extra_family_id", -1);
    }


    /**
     * 数据相关
     */
    private FamilyMember loadFamily() {
        // Looks up the cached family member by the "extra_family_id" extra. A missing extra
        // queries id -1.
        return CacheEntityDao.findCacheEntity(this, "familyid='" + getFamilyIdExtra() + "'", null, false);
    }

    /**
     * Returns the first record whose name equals the yyyy-MM-dd string, or null. With duplicate
     * days, the earlier one wins.
     */
    private CategoryGroup findRecordByDate(String unformatedDate) {
        for (CategoryGroup group : dayRecords) {
            if (TextUtils.equals(group.name, unformatedDate)) {
                return group;
            }
        }
        return null;
    }

    /**
     * 工具
     */
    private String formatDateWithWeekday(Date date) {
        // Returns an empty string for null. The weekday is the device locale's short name.
        return date == null ? "" : (new SimpleDateFormat("yyyy-MM-dd").format(date))
                + " " + DateFormat.format("EEE", date);
    }

    private String formatDate(Date date) {
        return date == null ? "" : (new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    private Date parseDate(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(date);
    }

    /****
     * HTTP 交互
     ******/

    private void requestRecords(String cardNo, String start, String end) {
        // When no family member was loaded, nothing is requested and no loading dialog is shown.
        // start and end are yyyy-MM-dd strings, or empty when derived from a null date.
        if (family != null) {
            showLoadingDialog(this);
            BaseApi<MedicalApi> baseApi = new BaseApi<>();
            MedicalApi api = baseApi.resolveApi(BaseApi.ApiType.PATIENTCARD);

            Hospital hospital = HospitalHolder.getInstance().hospital;
            String hPatientNum = hospital == null ? "" : hospital.code;

            String phoneNum = getPhoneNumExtra();   //页面跳过来的手机号码
            // The phone number from the intent takes precedence, and the selected family member's
            // mobile is the fallback.
            if (TextUtils.isEmpty(phoneNum)) phoneNum = family.mobile;  //选择就诊人的手机号码

            Call httpCall;
            // Any earlier call of the same kind is cancelled first, so only the latest request of
            // each kind stays pending.
            if (TextUtils.equals(label, getString(R.string.inpatient_detail))) {  //住院清单与流水
                cancelRequest(REQUEST_INPATIENT);
                httpCall = api.queryStayBills(this, hPatientNum, phoneNum, cardNo, start, end, this);
            } else {
                cancelRequest(REQUEST_MEDICAL);
                httpCall = api.queryAppointments(this, hPatientNum, phoneNum, cardNo, start, end, this);
            }

            // Both branches store the call under REQUEST_MEDICAL, which is also the key onDestroy
            // cancels.
            putRequest(REQUEST_MEDICAL, httpCall);
        }
    }

    /**
     * Turns the "alldata" JSON array into one CategoryGroup per element. name is the element's
     * "date", price is "todaymoney" rounded half up to two places, and sections holds one
     * ListGroup per "itemlist" entry.
     */
    private List<CategoryGroup> parseRecords(String allData) {
        JSONArray array = JsonParseUtil.parseJsonArray(allData);
        List<CategoryGroup> groups = new ArrayList<>();

        // A null or empty array yields an empty list, which leaves every day as a placeholder
        // page.
        if (array == null || array.length() == 0) {
            return groups;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            String name = object.optString("date");

            Double time = object.optDouble("todaymoney");
            Double price = new BigDecimal(time).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            JSONArray itemlist = object.optJSONArray("itemlist");

            CategoryGroup categoryGroup = new CategoryGroup();
            categoryGroup.name = name;
            categoryGroup.price = price;
            ArrayList<ListGroup> list = new ArrayList<>();
            categoryGroup.sections = list;

            for (int j = 0; j < itemlist.length(); j++) {
                JSONObject o = itemlist.optJSONObject(j);
                ListGroup mListGroup = new ListGroup();

                // names and extras are parallel lists: each value is added together with its
                // display label at the same index. addDetailRows relies on that pairing, so add or
                // reorder fields in both lists at once. Every item gets all eight pairs, and
                // missing keys become empty strings through optString.
                String docNo = o.optString("rcptno");
                mListGroup.names.add(docNo);
                mListGroup.extras.add("单据号");

                String itemName = o.optString("itemname");
                mListGroup.names.add(itemName);
                mListGroup.extras.add("名称");

                String unit = o.optString("unit");
                mListGroup.names.add(unit);
                mListGroup.extras.add("单位");

                String price1 = o.optString("price");
                mListGroup.names.add(price1);
                mListGroup.extras.add("单价");

                String count = o.optString("numcount");
                mListGroup.names.add(count);
                mListGroup.extras.add("数量");

                String gold = o.optString("saleprice");
                mListGroup.names.add(gold);
                mListGroup.extras.add("优惠金额");

                String total = o.optString("itemmoney");
                mListGroup.names.add(total);
                mListGroup.extras.add("金额");

                String date = o.optString("date");
                mListGroup.names.add(date);
                mListGroup.extras.add("就诊日期");

                list.add(mListGroup);
            }

            groups.add(categoryGroup);
        }

        return groups;
    }

    /**
     * Ends both pull animations on the main thread. It is called after each pull merge and on
     * failure.
     */
    private void finishRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                calendarRefreshView.onRefreshComplete();
                refreshViewPager.onRefreshComplete();
            }
        });
    }

    /**
     * Sets only the calendar view's mode, and bothWay overrides whatever hasNext chose.
     */
    private void updateRefreshMode(boolean hasNext, boolean bothWay) {
        if (hasNext) {
            calendarRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        } else {//后一天的模式
            calendarRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

        if (bothWay) {
            calendarRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    /**
     * Returns the last day of a request window as yyyy-MM-dd. With days = 5, a date two days
     * before yesterday gives yesterday, a date eight days before gives the date plus five, and
     * yesterday or later gives the date itself. With days = 0, the date itself is always returned.
     */
    private String computeStartDate(Date today, int days) {
        if (today == null) return "";

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.DAY_OF_MONTH, -1);

        // Here, yesterday is one day before the current moment, so diff counts whole days and
        // truncates toward zero.
        int diff = daysBetween(endCalendar.getTime(), today);
        Calendar calendar = Calendar.getInstance();
        if (diff >= -days && diff <= 0) {
            calendar.setTime(today);
            calendar.add(Calendar.DATE, -diff);
        } else if (diff >= 0) {
            calendar.setTime(today);
        } else {
            calendar.setTime(today);
            calendar.add(Calendar.DATE, days);
        }
        return formatDate(calendar.getTime());
    }

    /**
     * Returns the date minus the given number of days as yyyy-MM-dd, or an empty string for null.
     */
    private String computeDaysBefore(Date today, int days) {
        if (today == null) return "";

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DATE, -days);
        return formatDate(calendar.getTime());
    }

    /**
     * Counts whole days from smdate to bdate, truncated toward zero: 36 hours later gives 1, 36
     * hours earlier gives -1, and anything under a day in either direction gives 0. Both dates
     * must be non-null.
     */
    private int daysBetween(Date smdate, Date bdate) {
        long time1 = smdate.getTime();
        long time2 = bdate.getTime();
        long between_days = (time2 - time1) / (1000 * 3600 * 24);
        return (int) between_days;
    }


    /**
     * Returns the first key when isLast is false and the last key otherwise. When dateAmounts is
     * empty, it returns yesterday.
     */
    private Date getEdgeDate(boolean isLast) {
        Set<Date> keySet = dateAmounts.keySet();
        List<Date> dates = new ArrayList<>();
        dates.addAll(keySet);
        return dates.isEmpty() ? yesterday : isLast ? dates.get(dates.size() - 1) : dates.get(0);
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending call stored under REQUEST_MEDICAL before the base class tears down.
        cancelRequest(REQUEST_MEDICAL);
        super.onDestroy();
    }


    /**
     * 事件相关
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        // Every click is first handed to VdsAgent and then dispatched on the view id.
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.clinic_date_edit) {
            showDatePicker();
        } else if (v.getId() == R.id.backBtn) {
            finish();
        } else if (v.getId() == R.id.tv_inpatient_info) {   //住院信息明细
            // When finished is true, the button simply closes this screen. Otherwise it opens the
            // inpatient detail screen with the family member's ids and the card number, and it
            // does nothing without a family member.
            if (!finished) {
                if (family != null) {
                    Intent intent = new Intent(this, InPatientDetailInfoActivity.class);
                    intent.putExtra("cid", family.cid);
                    intent.putExtra("riId", family.familyId + "");
                    intent.putExtra("cardNum", getCardNoExtra());
                    intent.putExtra("ishis", "0");
                    startActivity(intent);
                }
            } else finish();
        }
    }

    /**
     * Restarts the load for a newly picked date. The text and selectedDate change at once, old
     * records are dropped, and the reply is merged in whatever loadMode is current, normally
     * MODE_INITIAL.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only the date fields are set, so selectedDate keeps the current time of day.
        calendar.set(year, monthOfYear, dayOfMonth);
        String weekday = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()) + " " + DateFormat.format("EEE", calendar.getTime()).toString();

        dateText.setText(weekday);
        selectedDate = calendar.getTime();
        dayRecords.clear();
        requestRecords(getCardNoExtra(), computeDaysBefore(selectedDate, 5), computeStartDate(selectedDate, 5));
    }

    @Override
    public void onFailure(Call httpCall, IOException e) {
        dismissLoadingDialog();
        // A failed call resets loadMode so the next reply is treated as an initial load, and it
        // stops any running pull animation.
        loadMode = MODE_INITIAL;
        finishRefresh();
        LogManager.logInfo(TAG);
    }

    @Override
    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
        dismissLoadingDialog();
        // The body is read once here and reused for the status check, the parsing and the error
        // message.
        final String body = httpResponse.body().string();

        String url = httpResponse.request().url().toString();
        if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
            // Only replies whose request URL string equals one of the two list URLs are handled;
            // any other reply is ignored after the status check.
            if (TextUtils.equals(url, REQUEST_MEDICAL) || TextUtils.equals(url, REQUEST_INPATIENT)) { //门诊列表
                try {
                    JSONObject object = JsonParseUtil.parseJsonObject(body);
                    JSONObject data = object.optJSONObject("data");

                    final String tip = data.optString("hospitalwords");
                    final List<CategoryGroup> groups = parseRecords(data.optString("alldata"));

                    // An initial reply is appended to dayRecords, which starts empty and is
                    // emptied again by onDateSet. Its records decide the selected date when none
                    // was given.
                    if (loadMode == MODE_INITIAL) {
                        dayRecords.addAll(groups);
                        Date targetDate = selectedDate;

                        // When no date was passed in, the selected date becomes yesterday if the
                        // reply has no records, otherwise the last record's date. Both inner
                        // branches pick the last element, since with one record index 0 is also
                        // the last.
                        if (selectedDate == null) {
                            if (dayRecords.isEmpty()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.DATE, -1);
                                selectedDate = calendar.getTime();
                            } else {
                                if (dayRecords.size() > 1) {
                                    selectedDate = parseDate(dayRecords.get(dayRecords.size() - 1).name);
                                } else {
                                    selectedDate = parseDate(dayRecords.get(0).name);
                                }
                            }
                        }

                        // The window's last day, found with the same five-day rule as the request,
                        // becomes the end of the calendar range.
                        final Date statDate = parseDate(computeStartDate(selectedDate, 5));
                        // View setup is posted through mainHandler instead of being run directly in
                        // this callback.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshCalendar(statDate);
                                setupPager(selectedDate);
                                dateText.setText(formatDateWithWeekday(selectedDate));
                                tipText.setText(tip);
                            }
                        });
                    } else if (loadMode == MODE_PREVIOUS) {
                        // Reset here, before the posted merge runs, so that a new pull can set its
                        // own mode.
                        loadMode = MODE_INITIAL;

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dayRecords.addAll(0, groups);
                                    // For a left load, the records are prepended and the range
                                    // then grows from ten days before the first key up to the
                                    // current last key, because computeStartDate with 0 days
                                    // returns that key itself.
                                    extendRange(true, parseDate(computeStartDate(getEdgeDate(true), 0)));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                finishRefresh();
                            }
                        });
                    } else if (loadMode == MODE_NEXT) {
                        loadMode = MODE_INITIAL;

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dayRecords.addAll(groups);
                                    // For a right load, the records are appended and the range
                                    // then ends at computeStartDate(last key, 10). That is
                                    // yesterday when the last key is within ten days of it, the
                                    // last key plus ten when it is further back, or the key itself
                                    // when it is yesterday or later.
                                    extendRange(false, parseDate(computeStartDate(getEdgeDate(true), 10)));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                finishRefresh();
                            }
                        });
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // When the base class does not show its offline dialog, the server's "msg" field is
            // shown as a toast if the body parses as JSON.
            if (!showOfflineDialogIfNeeded(body)) {
                final JSONObject object = JsonParseUtil.parseJsonObject(body);
                if (object != null) showToastStr(this, object.optString("msg"), true);
            }
        }
    }

    /**
     * Loads the ten days before the current first key, ending at that key. The MODE_PREVIOUS
     * branch of onResponse merges the reply.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {//向左加载
        loadMode = MODE_PREVIOUS;

        String endDate = formatDate(getEdgeDate(false));
        requestRecords(getCardNoExtra(), computeDaysBefore(getEdgeDate(false), 10), endDate);
    }

    /**
     * Loads from the current last key to computeStartDate(last key, 10). The MODE_NEXT branch of
     * onResponse merges the reply.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) { //向右加载
        loadMode = MODE_NEXT;

        Date edge = getEdgeDate(true);
        String startDate = formatDate(edge);
        requestRecords(getCardNoExtra(), startDate, computeStartDate(edge, 10));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * A swipe makes the page's date the selected date and passes it to the calendar. The page name
     * must be a yyyy-MM-dd string, which alignRecords ensures; a parse error leaves selectedDate
     * unchanged.
     */
    @Override
    public void onPageSelected(int position) {
        try {
            LogManager.logDebug(TAG, "onPageSelected" + position);
            selectedDate = parseDate(adapter.dateAt(position));

            dateText.setText(formatDateWithWeekday(selectedDate));
            horizontalCalendar.d(selectedDate);
            horizontalCalendar.b(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves one ListFragment per day record from its own copy of the list. PagerAdapter's default
     * getItemPosition reports every page as unchanged, so notifyDataSetChanged changes the page
     * count but does not rebuild pages already created.
     */
    public static class DetailPagerAdapter extends FragmentStatePagerAdapter {
        List<CategoryGroup> records = new ArrayList<>();
        String label;

        public DetailPagerAdapter(android.support.v4.app.FragmentManager fm, List<CategoryGroup> records, String label) {
            super(fm);
            this.records.addAll(records);
            this.label = label;
        }

        public void updateRecords(List<CategoryGroup> updated) {
            records.clear();
            records.addAll(updated);
            notifyDataSetChanged();
        }

        /**
         * Calls getItem for the current page and for the pages preItems away on either side,
         * within bounds. The lower page is built only when its index is above 0, and the upper
         * page only when its index is below getCount().
         */
        public void prefetchPages(int currentItem, int preItems) {
            if (currentItem - preItems > 0) {
                getItem(currentItem - preItems);
            }

            if (currentItem + preItems < getCount()) {
                getItem(currentItem + preItems);
            }

            getItem(currentItem);
            notifyDataSetChanged();
        }

        /**
         * Returns the yyyy-MM-dd name of a page's record. The index must be within records.
         */
        private String dateAt(int index) {
            return records.get(index).name;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("ListFragment", "----------- : " + position);
            // Each call builds a new fragment that carries the record, its page index and the
            // label.
            return ListFragment.newInstance(records.get(position), position, label);
        }

        @Override
        public int getCount() {
            return records.size();
        }

    }


    /**
     * Shows one day's total and its items as an expandable list. Tapping an item fills and
     * animates its detail rows and resets the row tapped before it.
     */
    @Instrumented
    public static class ListFragment extends Fragment {
        private CategoryGroup dayRecord;
        private int position;
        private String label;
        private ListView listView;
        private TextView amountText;

        private View childItemView; //子item对应的View
        private TextView nameText, valueText; //子item对应的就诊项目名称，项目值

        private LinearLayout childLayout; // 码值和名字的整体布局

        private ExpandAnimation ea; //动画

        private GroupItemAdapter.GroupViewHolder selectedVH = null; //之前选中的ViewHolder

        private LayoutInflater inflater;

        private GroupItemAdapter adapter;

        /**
         * State travels in the arguments bundle, which the framework keeps when it recreates the
         * fragment; putSerializable stores the record as a Serializable.
         */
        public static ListFragment newInstance(CategoryGroup group, int position, String label) {
            ListFragment fragment = new ListFragment();

            Bundle arguments = new Bundle();
            arguments.putSerializable("item", group);
            arguments.putInt("position", position);
            arguments.putString("label", label);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            dayRecord = (CategoryGroup) getArguments().getSerializable("item");
            position = getArguments().getInt("position");
            label = getArguments().getString("label");
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            View content = inflater.inflate(R.layout.fragment_list, container, false);

            amountText = (TextView) content.findViewById(R.id.edt_amount);

            initViews(content);
            bindData(content);
            return content;
        }

        private void initViews(View content) {
            listView = (ListView) content.findViewById(R.id.list_view);
            inflater = LayoutInflater.from(getActivity());
        }

        private void bindData(final View parent) {
            LogManager.logDebug("ListFragment", " positon : " + position);
            // A missing or item-less record shows the empty tip that matches the label (inpatient
            // or outpatient), hides the list and shows a total of "0.00".
            if (dayRecord == null || dayRecord.sections == null || dayRecord.sections.isEmpty()) {
                if (TextUtils.equals(label, getString(R.string.inpatient_detail))) {
                    parent.findViewById(R.id.layout_inpatient_tip).setVisibility(View.VISIBLE);
                    parent.findViewById(R.id.layout_medical_tip).setVisibility(View.GONE);
                } else {
                    parent.findViewById(R.id.layout_medical_tip).setVisibility(View.VISIBLE);
                    parent.findViewById(R.id.layout_inpatient_tip).setVisibility(View.GONE);
                }

                listView.setVisibility(View.GONE);      //如果没有记录不显示个listview
                amountText.setText("0.00");//设置'总金额'
            } else {
                parent.findViewById(R.id.layout_inpatient_tip).setVisibility(View.GONE);
                parent.findViewById(R.id.layout_medical_tip).setVisibility(View.GONE);

                // The total is the record's rounded price as a string, such as "12.5".
                amountText.setText(String.valueOf(dayRecord.price));
                final List<ListGroup> datas = dayRecord.sections;
                if (datas != null && !datas.isEmpty()) {   //如果有记录且就诊项目不为空
                    listView.setVisibility(View.VISIBLE);
                    // The adapter and click listener are created on the first bind only; later
                    // binds just swap the items.
                    if (adapter == null) {
                        adapter = new GroupItemAdapter(getActivity(), datas);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            @Instrumented
                            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                                VdsAgent.onItemClick(this, parent, view, position, id);
                                // The click's position parameter shadows the fragment's page
                                // position field; here it is the tapped item's index in datas.
                                adapter.setSelectedPosition(position);

                                /****复位***/
                                if (selectedVH != null) {
                                    // The previously tapped row is found by its ViewHolder tag,
                                    // since the ListView may have recycled its view. Its arrow
                                    // icon is reset, and its detail layout is animated when not
                                    // already gone.
                                    View respectiveView = parent.findViewWithTag(selectedVH);    //查找之前被选中的ViewHolder对应的view
                                    if (respectiveView != null) {
                                        TextView date = (TextView) respectiveView.findViewById(R.id.edt_amount);
                                        date.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_default, 0);

                                        View child = (respectiveView.findViewById(R.id.child_layout));
                                        if (child != null && child.getVisibility() != View.GONE) {
                                            final ExpandAnimation ea = new ExpandAnimation(child);
                                            child.startAnimation(ea);
                                        }
                                    }
                                }
                                // Remembered so the next tap can reset this row.
                                selectedVH = (GroupItemAdapter.GroupViewHolder) view.getTag();


                                ListGroup item = datas.get(position);
                                if (item != null) {
                                    childLayout = (LinearLayout) view.findViewById(R.id.child_layout);
                                    // Cleared before filling, so rows from an earlier tap or a
                                    // recycled view do not pile up.
                                    if (childLayout.getChildCount() > 0) { //每次展开子item时，清空布局
                                        childLayout.removeAllViews();
                                    }
                                    addDetailRows(item);
                                    animateChildLayout(view, position);
                                }
                            }
                        });
                    } else {
                        adapter.setItems(datas);
                    }
                }
            }
        }

        /**
         * Adds one label/value row per pair from item.extras and item.names, which must be the
         * same length, and hides the divider under the last row.
         */
        private void addDetailRows(ListGroup item) {
            int namesSize = item.names.size();
            for (int i = 0; i < namesSize; i++) {
                childItemView = inflater.inflate(R.layout.child_item, null);
                nameText = (TextView) childItemView.findViewById(R.id.tv_name);
                valueText = (TextView) childItemView.findViewById(R.id.edt_name);
                View view = childItemView.findViewById(R.id.divider);

                if (i == namesSize - 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                nameText.setText(item.extras.get(i));    //设置名字
                valueText.setText(item.names.get(i));    //设置值
                childLayout.addView(childItemView);
            }
        }

        /**
         * 处理展开与收缩动画
         */

        private void animateChildLayout(final View itemView, int position) {
            // A new animation starts on every tap. The arrow icon is updated only when it ends,
            // based on the layout's visibility at that moment.
            ea = new ExpandAnimation(childLayout);
            ea.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    final TextView countText = (TextView) itemView.findViewById(R.id.edt_amount);
                    if (childLayout.getVisibility() == View.VISIBLE) {
                        countText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_active, 0);
                    } else {
                        countText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_default, 0);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            childLayout.startAnimation(ea);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            // Each lifecycle hook calls the base class first and then reports the change to
            // VdsAgent; onPause, onResume and setUserVisibleHint follow the same order.
            VdsAgent.onFragmentHiddenChanged(this, hidden);
        }

        @Override
        public void onPause() {
            super.onPause();
            VdsAgent.onFragmentPause(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            VdsAgent.onFragmentResume(this);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        }
    }
}
