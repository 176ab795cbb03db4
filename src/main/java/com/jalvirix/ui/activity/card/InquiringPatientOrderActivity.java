/*
 * Lists the outpatient orders of one card at the selected hospital and lets the user pay for or
 * open each order. onCreate finishes at once when no hospital is selected; otherwise it sends the
 * order request. The reply is parsed into PatientOrder objects, copied into the shared orderList
 * and shown by initListView, both through runnables posted to handler. Pull-to-refresh and an
 * input event carrying this screen's TAG send the same request again, each send first cancelling
 * the one stored under requestTag. Row buttons carry their position in a tag so the adapter can
 * pick the order for the pay or detail screen.
 */
package com.jalvirix.ui.activity.card;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.InquiryOrderDao;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.InquiryOrder;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InquiringPatientOrderActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, OnInputListener,HttpHelper.HttpCallback {

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;

    /**
     * Request code for the pay screen started by openPayPage.
     */
    public static final int REQUEST_CODE_PAY = 101;

    public static final String EXTRA_CARD_NO = "extra_card_no";
    public static final String EXTRA_FAMILY_ID = "extra_family_id";

    private static final String TAG = "InquiringPatientOrderActivity";
    /**
     * Equal to the order-list endpoint URL and used as the key for cancelRequest and putRequest.
     */
    public static final String requestTag = ApiUrls.getOutpatientListUrl;
    private PullToRefreshListView pullToRefreshListView;

    /**
     * Shared with the adapter by reference: replies clear and refill this same list instead of
     * replacing it.
     */
    private List<PatientOrder> orderList = new ArrayList<PatientOrder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a selected hospital the screen finishes before any layout or request; the else
        // branch keeps the rest of setup from running.
        if(!checkHospitalSelected()){
            finish();
        }else{
            setContentView(R.layout.activity_patient_order);
            findViewById(R.id.btn_back).setOnClickListener(this);
            findViewById(R.id.tv_pay_record).setOnClickListener(this);
            showLoadingDialog(this);
            // The family id extra is sent as text, so a missing extra sends "-1"; the hospital id
            // comes from the HospitalHolder singleton.
            requestOrders(String.valueOf(getFamilyId()), HospitalHolder.getInstance().hospital.pkregHospitalId, getCardNo());
            // Registered here and removed in onDestroy, which is the span during which onInput can
            // trigger reloads.
            registerEventBus();
        }

    }

    private int getOrderType() {
        // A missing type extra gives -1.
        return getIntent().getIntExtra("type", -1);
    }

    private String getCardNo() {
        String str = getIntent().getStringExtra(EXTRA_CARD_NO);
        if (TextUtils.isEmpty(str)) {
            str = "";
        }
        return str;
    }

    private int getFamilyId() {
        return getIntent().getIntExtra(EXTRA_FAMILY_ID, -1);
    }

    /**
     * Runs after each successful reply: it builds a new adapter over orderList, attaches the
     * refresh listener, stops the refresh indicator and switches to the unsupported view when the
     * list is empty.
     */
    private void initListView() {
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        ListView listView = pullToRefreshListView.getRefreshableView();
        listView.setDivider(null);

        PatientOrderAdapter adapter = new PatientOrderAdapter(this, orderList);
        listView.setAdapter(adapter);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        stopRefreshing();
        if (orderList.isEmpty()) {
            showUnsupportedView();
        }
    }


    private void showUnsupportedView() {
        findViewById(R.id.list).setVisibility(View.GONE);
        findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the previous call under requestTag before sending, so pull-to-refresh and onInput
     * don't stack requests; the reply arrives in onResponse or onFailure.
     */
    private void requestOrders(String fId, String hospitalId, String cardNo) {
        cancelRequest(requestTag);
        MedicalApi patientCardApi = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
        Call call = patientCardApi.getPatientInfo(this, fId, hospitalId, cardNo, this);
        putRequest(requestTag, call);
    }

    private void loadLocalOrders() {
        queryLocalOrders(getOrderType());
        List<InquiryOrder> localOrders = new ArrayList<InquiryOrder>();
        for (int i = 0; i < localOrders.size(); i++) {
            localOrders.add(localOrders.get(i));
        }
    }

    private void postLoadLocalOrders() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadLocalOrders();
            }
        });
    }

    private void postInitListView(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                initListView();
            }
        });
    }

    /**
     * Uses pullToRefreshListView directly, so initListView must already have assigned it; the
     * posted variant checks for null because a failure can arrive before the first successful
     * reply.
     */
    private void stopRefreshing() {
        pullToRefreshListView.onRefreshComplete();
    }

    private void postStopRefreshing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pullToRefreshListView != null) {
                    stopRefreshing();
                }
            }
        });
    }

    /**
     * Turns a missing data array into an empty list, so the list code never receives null.
     */
    private List<PatientOrder> parseOrdersOrEmpty(String result) {
        List<PatientOrder> orders = parseOrders(result);
        if (orders == null) {
            orders = new ArrayList<PatientOrder>();
        }
        return orders;
    }

    /**
     * Gson maps the data array into PatientOrder objects using their SerializedName keys, and the
     * loop then fills outPatientBodies separately from each raw array element.
     */
    private List<PatientOrder> parseOrders(String result) {
        List<PatientOrder> orders4api = null;
        JSONObject jsonObject = JsonParseUtil.parseJsonObject(result);
        JSONArray dataArray = jsonObject.optJSONArray("data");
        if (dataArray == null) {
            return null;
        }
        Gson gson = new Gson();
        LogManager.logVerbose(TAG, "dataArray: " + dataArray.toString());
        Type type = new TypeToken<ArrayList<PatientOrder>>(){}.getType();
        orders4api = gson.fromJson(dataArray.toString(),type);

        // outPatientBodies is bound to key b, so the raw outPatientBodies text of element i is
        // copied into order i, which relies on Gson keeping the array order; e.g. data
        // [{"outPatientBodies":"x"}] gives one order with "x", and a missing key gives an empty
        // string.
        for (int i = 0; i <dataArray.length() ; i++) {
            JSONObject jsonObject4Order = dataArray.optJSONObject(i);
            String outPatientBodies = jsonObject4Order.optString("outPatientBodies");
            LogManager.logDebug(TAG," parse : "+outPatientBodies);
            orders4api.get(i).outPatientBodies = outPatientBodies;
        }
        return  orders4api;
    }

    private void onOrdersParsed(List<PatientOrder> orders) {
    }

    /**
     * Returns every cached inquiry order, or an empty list when the DAO returns null.
     */
    private List<InquiryOrder> queryLocalOrders(int type) {
        List<InquiryOrder> orders = InquiryOrderDao.findAllInquiryOrders(this);
        if (orders == null) {
            orders = new ArrayList<InquiryOrder>();
        }
        return orders;
    }

    private void openPayPage(PatientOrder order) {
        // registrationId must be integer text because parseInt throws NumberFormatException on
        // null or anything else; the parsed value is sent as family_id and the order id is sent as
        // a string.
        int familyId = Integer.parseInt(order.registrationId);
        Intent intent = new Intent(this, InquiringPatientPayActivity.class);
        intent.putExtra("card_no", order.cardNo);
        intent.putExtra("family_id", familyId);
        intent.putExtra("project_name", order.projectName);
        intent.putExtra("time", order.visitDate);
        intent.putExtra("department", order.deptName);
        intent.putExtra("pay_cout", order.amount);
        intent.putExtra("visit_no", order.visitNo);
        intent.putExtra("order_id", String.valueOf(order.orderId));
        // Passes this screen's tag, so an input event carrying TAG triggers a reload here.
        intent.putExtra("tag", TAG);
        startActivityForResult(intent, REQUEST_CODE_PAY);
    }

    /**
     * Opens the detail screen with the order id as text and the amount unchanged.
     */
    private void openOrderDetail(PatientOrder order) {
        Intent intent = new Intent(this, InquiryPatientDetailActivity.class);
        intent.putExtra("extra_outpatient_id", String.valueOf(order.orderId));
        intent.putExtra("amount", order.amount);
        startActivity(intent);
    }

    /**
     * Called from onClick with the intent's card number and family id and the pay record title
     * from resources.
     */
    private void openPayRecords(String cardNo, int familyId, String pageTitle) {
        Intent intent = new Intent(this, TradeRecordsActivity.class);
        intent.putExtra("extra_card_no", cardNo);
        intent.putExtra("extra_family_id", familyId);
        intent.putExtra("extra_title", pageTitle);
        intent.putExtra("type", 3);
        startActivity(intent);
    }

    private void registerEventBus() {
        CallbackDispatcher.getInstance().addInputListener(this);
    }

    private void unregisterEventBus() {
        CallbackDispatcher.getInstance().removeInputListener(this);
    }

    /**
     * Removes the input listener and cancels requests before the base class teardown runs.
     */
    @Override
    protected void onDestroy() {
        unregisterEventBus();
        cancelAllRequests();
        super.onDestroy();
    }

    /**
     * Both refresh directions send the same request; initListView sets the mode to
     * PULL_FROM_START.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        requestOrders(String.valueOf(getFamilyId()), HospitalHolder.getInstance().hospital.pkregHospitalId, getCardNo());
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        requestOrders(String.valueOf(getFamilyId()), HospitalHolder.getInstance().hospital.pkregHospitalId, getCardNo());
    }

    /**
     * Stops the refresh indicator and posts the error toast through handler; orderList keeps its
     * previous contents.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        LogManager.logDebug(TAG," onFailure : "+call.request().url().toString());
        postStopRefreshing();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastRes(InquiringPatientOrderActivity.this, R.string.toast_inquiry_order_list_error, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        String result = response.body().string();
        LogManager.logDebug(TAG," onResponse : "+result);
        // Success needs both an HTTP success code and an ok JSON status; any other reply leaves
        // orderList unchanged.
        if(response.isSuccessful() && JsonParseUtil.isStatusOk(result)){
            final List<PatientOrder> orders4ResultList  = parseOrdersOrEmpty(result);
            // Clears and refills the list the adapter holds on the main thread, so the adapter
            // keeps the same list object.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    orderList.clear();
                    orderList.addAll(orders4ResultList);
                }
            });
            // Posted after the refill runnable on the same handler, so initListView already sees
            // the new items when it checks for an empty list.
            postInitListView();
        } else {
            postStopRefreshing();
            // An offline dialog replaces the toast; otherwise the server's msg is preferred over
            // the fixed error text.
            if (showOfflineDialogIfNeeded(result)) {
                return;
            }
            JSONObject jo = JsonParseUtil.parseJsonObject(result);
            String msg = jo != null ? jo.optString("msg") : "";
            if (TextUtils.isEmpty(msg)) {
                ToastUtils.showToastRes(this, R.string.toast_inquiry_order_list_error, Toast.LENGTH_SHORT);
            } else {
                showToastStr(this, msg, true);
            }
        }

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.tv_pay_record) {
            openPayRecords(getCardNo(), getFamilyId(), getString(R.string.inquiring_patient_pay_record));
        }
    }

    @Override
    public void onInput(String tag) {
        if (TextUtils.equals(tag, TAG)) {
            showLoadingDialog(this);
            requestOrders(String.valueOf(getFamilyId()), HospitalHolder.getInstance().hospital.pkregHospitalId, getCardNo());
        }
    }

    /**
     * Gson target for one order; JSON keys come from the SerializedName annotations, not from the
     * field names.
     */
    public static class PatientOrder {
        @SerializedName("id")
        public int orderId;
        @SerializedName("bsProjectName")
        public String projectName = "\u8bca\u95f4";//项目 name

        @SerializedName("bsPatientName")
        public String patientName;//患者姓名

        @SerializedName("bsDeptName")
        public String deptName;//科室名称

        @SerializedName("bsDoctorName")
        public String doctorName;

        @SerializedName("riid")
        public String registrationId;

        @SerializedName("bsCardNo")
        public String cardNo;

        @SerializedName("bsAmount")
        public String amount; //合计

        @SerializedName("pkRegHospital")
        public String hospitalId;//医院id

        @SerializedName("bsVisitDate")
        public String visitDate;//就诊时间

        @SerializedName("bsVisitNo")
        public String visitNo;//就诊号

        @SerializedName("b")
        public String outPatientBodies;//门诊药品，解析后从原始JSON单独赋值
    }

    /**
     * Holds the activity's orderList itself, so the refills done in onResponse are what the rows
     * show.
     */
    class PatientOrderAdapter extends BaseAdapter implements View.OnClickListener {

        LayoutInflater inflater;
        List<PatientOrder> items;
        String successText;
        String failureText;

        public PatientOrderAdapter(Context context, List<PatientOrder> items) {
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            successText = context.getString(R.string.success);
            failureText = context.getString(R.string.failuer);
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
            // Uses the server order id as the row id.
            return items.get(position).orderId;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            ViewHolder holder;
            PatientOrder item = items.get(position);
            // Inflates the row and wires the buttons only for a new view; recycled views reuse the
            // holder and just rebind the texts and position tags.
            if (view == null) {
                view = inflater.inflate(R.layout.item_inquiry_patient_order, null);
                holder = new ViewHolder();

                holder.timeView = (TextView) view.findViewById(R.id.tv_time);
                holder.feeCountView = (TextView) view.findViewById(R.id.tv_fee_count);
                holder.projectNameView = (TextView) view.findViewById(R.id.tv_projectName);
                holder.departmentView = (TextView) view.findViewById(R.id.tv_department);
                holder.patientView = (TextView) view.findViewById(R.id.tv_patient);

                holder.payButton = (Button) view.findViewById(R.id.btn_pay);
                holder.detailButton = (Button) view.findViewById(R.id.btn_detail);
                holder.payButton.setOnClickListener(this);
                holder.detailButton.setOnClickListener(this);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.projectNameView.setText(item.projectName);
            holder.patientView.setText(item.patientName);
            holder.timeView.setText(item.visitDate);
            holder.feeCountView.setText(item.amount);
            holder.departmentView.setText(item.deptName);
            // Stores the current position on both buttons because a recycled view can move to
            // another position; onClick reads it back.
            holder.payButton.setTag(position);
            holder.detailButton.setTag(position);
            return view;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Resolves the order from the stored position; one listener serves both buttons, which
            // are told apart by view id.
            int position = (Integer) v.getTag();
            PatientOrder item = (PatientOrder) getItem(position);
            if (v.getId() == R.id.btn_pay) {
                openPayPage(item);
            } else if (v.getId() == R.id.btn_detail) {
                openOrderDetail(item);
            }
        }

        class ViewHolder {
            TextView timeView;
            TextView feeCountView;
            TextView projectNameView;
            TextView departmentView;
            TextView patientView;
            Button payButton;
            Button detailButton;
        }
    }
}
