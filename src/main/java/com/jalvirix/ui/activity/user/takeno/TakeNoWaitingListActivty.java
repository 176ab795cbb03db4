/*
 * Lists registrations waiting for a queue number and leads one through card choice, a status check
 * and number taking. loadWaitingList fetches the list on create and again on each refreshHandler
 * tick, and showEntities renders it. Tapping an item stores selectedEntity and selectedPosition
 * and opens a type-0 dialog; confirming it opens TakeNoLookCardActivity, whose result sets cardNo
 * and cardType and calls queryStatus. queryStatus and requestLineStatus both report to this
 * activity's onResponse, which tells them apart by request URL. A positive status check leads
 * through a type-1 dialog to the pay page, otherwise the number is requested directly; a
 * successful request updates the matching entity in place.
 */
package com.jalvirix.ui.activity.user.takeno;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.activity.user.registration.MyRegisterHospitalActivity;
import com.jalvirix.ui.activity.user.takeno.parser.TakeNoResponseParser;
import com.jalvirix.ui.adapter.TakeNoAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TakeNoWaitingListActivty extends BaseActivity implements View.OnClickListener,
        HttpHelper.HttpCallback,TakeNoAdapter.OnTakeNoClickListener{

    /**
     * Request codes that let onActivityResult tell a card-selection result from a payment result.
     */
    public  static  final int REQ_SELECT_CARD = 1001;
    public  static  final int REQ_PAY = 1002;

    private  static  final  String TAG =  "TakeNoWaitingListActivty";
    /**
     * Both URL constants serve as keys in the inherited requestMap and as the strings onResponse
     * compares with the response's request URL, so the URL must match exactly.
     */
    private  static  final  String CANCEL_QUERY_KEY  = ApiUrls.getTakeNoUrl;
    private  static  final  String STATUS_QUERY_KEY  = ApiUrls.isPayOrderUrl;
    /**
     * Holds only the most recent list request; onDestroy cancels it.
     */
    private Call pendingCall;

    private PullToRefreshListView pullRefreshList = null;
    private ListView waitingListView;
    private TakeNoAdapter waitingAdapter;
    private Dialog confirmDialog = null;
    private ArrayList<MyRegisterHospitalEntity> entityList = new ArrayList<>();
    private int selectedPosition = -1;
    private MyRegisterHospitalEntity selectedEntity;
    /**
     * cardNo and cardType come from the card-selection result and are reused for the pay page and
     * the number request.
     */
    private String cardNo;
    private RegistrationApi2 registerApi;
    private String extra;
    private  int  cardType ;
    /**
     * 30000 ms, so the list reloads every 30 seconds.
     */
    private int refreshIntervalMs = 30000;

    /**
     * Each tick schedules the next one before reloading, so the cycle repeats until the activity
     * is finishing; the isFinishing check is what ends it.
     */
    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()){
                return;
            }
            refreshHandler.sendEmptyMessageDelayed(0, refreshIntervalMs);
            entityList.clear();
            loadWaitingList();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activivt_take_no_list);
        initViews();
        // Only the first load shows the loading dialog; timer reloads run without one, and the
        // callback dismisses it either way.
        showLoadingDialog(this);
        loadWaitingList();
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.take_no_waiting));
        extra = getIntent().getStringExtra("extra");
        pullRefreshList = (PullToRefreshListView) findViewById(R.id.list_take_no);
        // Pull-to-refresh is turned off; the timer is the only source of reloads.
        pullRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        waitingListView = pullRefreshList.getRefreshableView();

        registerApi = (RegistrationApi2) new BaseApi().resolveApi(BaseApi.ApiType.REGISTRATION);
        // The first timer tick comes 30 seconds after the views are set up, in addition to the
        // immediate load in onCreate.
        refreshHandler.sendEmptyMessageDelayed(0, refreshIntervalMs);
    }

    /**
     * Any earlier status request still under the same key is cancelled first, so only the latest
     * one is tracked in requestMap.
     */
    private void queryStatus(String reghistoryid){
        showLoadingDialog(this);
        cancelRequest(STATUS_QUERY_KEY);
        Call call = registerApi.loadRegHistoryDetail(this, reghistoryid, this);
        requestMap.put(STATUS_QUERY_KEY, call);
    }

    /**
     * 请求取号
     * @param selectedEntity
     * @param cardNo
     * @param cardType
     */
    private void requestLineStatus(MyRegisterHospitalEntity selectedEntity,String cardNo,int cardType){
        // Sends the selected registration's history id, reserve id, password and hospital id
        // together with the chosen card, under the number-taking key.
        cancelRequest(CANCEL_QUERY_KEY);
        Call  call =registerApi.confirmRegistration(this, selectedEntity.reghistoryid, selectedEntity.reserveid,
                selectedEntity.password, cardNo, cardType,  selectedEntity.hospitalid,this);
        requestMap.put(CANCEL_QUERY_KEY, call);
    }


    @Override
    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
        // Dismisses the loading dialog for both request kinds, whichever one answered.
        dismissLoadingDialog();
        String str = httpResponse.body().string();
        LogManager.logDebug(TAG, " onResponse : "+str);
        if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(str)){

            // Dispatch is by exact URL string: the status URL goes here, the number-taking URL to
            // the branch below, and any other URL is ignored.
            if (httpResponse.request().url().toString().equals(STATUS_QUERY_KEY)) {//订单状态
                    boolean isSuccess = TakeNoResponseParser.isSuccess(str);
                    if (isSuccess) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showConfirmDialog(1, selectedEntity, selectedPosition);
                            }
                        });
                    } else {//请求线路
                        // Called directly from the response callback, so the number request starts
                        // without a confirmation dialog.
                        requestLineStatus(selectedEntity,cardNo,cardType);
                    }

            } else if (httpResponse.request().url().toString().equals(CANCEL_QUERY_KEY)) {//取号接口
                JSONObject result = TakeNoResponseParser.parseData(str);
               // A missing "bsrestut" defaults to 1 and counts as failure; only 0 is success.
               final Integer  resultCode = result.optInt("bsrestut",1);
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       if (resultCode == 0) {//成功
                           String linNo = result.optString("lineno");
                           String  frontpeople =  result.optString("frontpeople");
                           // Every entity with the selected history id gets the new line number
                           // and waiting count and status 4, then the adapter is refreshed with
                           // the whole list.
                           for (MyRegisterHospitalEntity entity : entityList) {
                               if (selectedEntity.reghistoryid.equals(entity.reghistoryid)) {
                                   entity.lineNo = linNo;
                                   entity.frontpeople = frontpeople;
                                   entity.status = 4;
                               }
                           }
                           waitingAdapter.setData(entityList);
                           showToastIfAttached(TakeNoWaitingListActivty.this,"");
                       } else {
                           // Failure shows the type-2 dialog; confirming it schedules another
                           // refresh tick.
                           showConfirmDialog(2, null, -1);
                       }
                   }
               });
            }

        } else {
            // When the offline dialog handles the response, no toast follows; otherwise the server
            // "msg" is shown, or an empty string when the body is not a JSON object.
            if (showOfflineDialogIfNeeded(str)) {
                return;
            }
            JSONObject obj = JsonParseUtil.parseJsonObject(str);
            String retMsg = obj != null ? obj.optString("msg") : "";
            showToastStr(TakeNoWaitingListActivty.this, retMsg, true);
        }
    }

    @Override
    public void onFailure(Call httpCall, IOException e) {
        dismissLoadingDialog();
    }

    /**
     * Runs on the main thread through mainHandler. An empty or null list shows the empty-state
     * layout and wires its history button; the adapter is created only the first time, and later
     * calls pass the data in with setData.
     */
    private void showEntities(final List<MyRegisterHospitalEntity> entities) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (entities == null || entities.isEmpty()) {
                    findViewById(R.id.layout_nothing_tip).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_order_his).setOnClickListener(TakeNoWaitingListActivty.this);
                    pullRefreshList.setVisibility(View.GONE);
                    return;
                }
                if (waitingListView.getAdapter() == null) {
                    waitingAdapter = new TakeNoAdapter(TakeNoWaitingListActivty.this, entities);
                    pullRefreshList.setAdapter(waitingAdapter);
                    waitingAdapter.setOnTakeNoClickListener(TakeNoWaitingListActivty.this);
                } else {
                    waitingAdapter.setData(entities);
                }
            }
        });
    }

    /**
     * type selects the string pair and whether Cancel shows: 1 and 2 keep Cancel, 3 and 4 hide it,
     * and 0 or any other value uses the default strings with Cancel. Only the confirm button acts:
     * 1 opens payment, 0 opens card selection, and 2, 3 or 4 schedule another refresh tick.
     */
    private void showConfirmDialog(final int type,final MyRegisterHospitalEntity entity, final int position) {
        boolean isShowCancelBtn = true;
        int contentId = R.string.take_num_confirm_content;
        int contentDescId = R.string.take_num_confirm_content_desc;
        String doubleDesc = "";
        if (type == 1) {
            contentId = R.string.take_num_confirm_content_1;
            contentDescId = R.string.take_num_confirm_content_desc_1;
            isShowCancelBtn = true;
        } else if (type == 2) {
            contentId = R.string.take_num_confirm_content_2;
            contentDescId = R.string.take_num_confirm_content_desc_2;
            isShowCancelBtn = true;
        } else if (type == 3) {
            contentId = R.string.take_num_confirm_content_3;
            contentDescId = R.string.take_num_confirm_content_desc_3;
            isShowCancelBtn = false;
        } else if (type == 4) {
            contentId = R.string.take_num_confirm_content_2;
            contentDescId = R.string.take_num_confirm_content_desc_2;
            isShowCancelBtn = false;
        }

        confirmDialog = DialogHelper.showTwoButtonDialog(this, contentId, contentDescId, doubleDesc, isShowCancelBtn
                , new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        // Dismissed before acting, for every button, so the dialog never stays
                        // open.
                        confirmDialog.dismiss();
                        if (view.getId() == R.id.userout_btn_sure) {
                            if (type == 1) {//交费
                                openPayPage(REQ_PAY, cardNo, selectedEntity,position);
                            }else if(type == 0){//点击选择列表的列表，打开选卡view，选择就诊卡
                                // Uses the riid of the entity passed in; from onTakeNoClick this
                                // is the same object as selectedEntity.
                                openLookCard(entity.riid,REQ_SELECT_CARD, selectedEntity,position);
                            }else if(type ==3 || type ==4 || type ==2){
                                refreshHandler.sendEmptyMessageDelayed(0, refreshIntervalMs);
                            }
                        }
                    }
                });
        // Shown through the analytics hook when it is a Dialog, and with show() otherwise.
        Dialog dialog = confirmDialog;
        if (!(dialog instanceof Dialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog((Dialog) dialog);
        }
    }

    /**
     * 使用RiId对应的就诊person， 选卡
     * @param riId
     */
    private void openLookCard(int riId,int  requestCode, MyRegisterHospitalEntity entity,int position) {

        // Uses the same familyid cache lookup as TakeNoLookCardActivity, so that screen only opens
        // for a member it will find; otherwise the user is asked to add the member.
        if (CacheEntityDao.findCacheEntity(this, "familyid='" + riId + "'", null, false) != null) {
            Intent intent = new Intent(this, TakeNoLookCardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("position",position);
            // An empty business type is passed, so the card screen filters with "".
            intent.putExtra("busi","");
            intent.putExtra("riId", String.valueOf(riId));
            startActivityForResult(intent, requestCode);
        } else {
            showToastStr(this, "您未添加该就诊人,请添加就诊人", true);
        }
    }

    /**
     * 打开交费页面
     * @param requestCode
     * @param cardNo
     * @param entity
     * @param position
     */
    private  void openPayPage(int  requestCode, String cardNo, MyRegisterHospitalEntity entity,int  position){
        // The entity travels serialized inside a Bundle under "bundle", with the card number and
        // the list position as separate extras.
        Bundle   bundle =  new Bundle();
        bundle.putSerializable("entity",entity);
        Intent  intent = new Intent(TakeNoWaitingListActivty.this, TokeNoPayActivty.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("bundle",bundle);
        intent.putExtra("extra_card_no", cardNo);
        intent.putExtra("position", position);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 回调刷新数据
        if(requestCode == REQ_SELECT_CARD && resultCode == RESULT_OK){//选卡  -》 查询订单状态（是否 交费）  --》请求取号
            if(data!=null){
                cardNo = data.getStringExtra("cardNum");
                // Integer.parseInt throws when the returned "cardType" is missing or not numeric,
                // so the card screen must return a numeric string.
                cardType = Integer.parseInt(data.getStringExtra("cardType"));
                // Writes the chosen type back onto the selected entity before the status query
                // starts.
                selectedEntity.cardtype=""+cardType;
                //查询交费
                queryStatus(selectedEntity.reghistoryid);
            }

        }else if( requestCode == REQ_PAY && resultCode == RESULT_OK){//交费-》请求取号

            if(data!=null){
                // errorType defaults to 1 when absent. 0 requests the number with the stored card,
                // 1 shows the type-4 dialog, and any other value shows the type-3 dialog.
                int errorType = data.getIntExtra("errorType",1);
                selectedPosition = data.getIntExtra("position",-1);
                if(errorType == 0){
                    requestLineStatus(selectedEntity,cardNo,cardType);
                }else if(errorType == 1){
                    showConfirmDialog(4,null,0);
                }else {
                    showConfirmDialog(3,null,0);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the last list request; status and number-taking calls are kept in
        // requestMap, not here.
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    @Override
    public void onTakeNoClick(MyRegisterHospitalEntity entity, int position) {
        //选中队列，弹出 提示
        selectedEntity = entity;
        selectedPosition = position;
        showConfirmDialog(0, selectedEntity,position);

    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (view.getId() == R.id.btn_order_his) {
            // Go to order list
            Intent intent = new Intent(this, MyRegisterHospitalActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }


    private void loadWaitingList() {
      // Each call replaces pendingCall, and a successful response replaces entityList with the
      // parsed list before rendering it.
      pendingCall =   registerApi.loadHospitalInfo(this, extra,new HttpHelper.HttpCallback(){

            @Override
            public void onFailure(Call httpCall, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                dismissLoadingDialog();
                if(TakeNoWaitingListActivty.this!=null) {
                    String str = httpResponse.body().string();
                    if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(str)) {
                        entityList = GsonHelper.parseRegisteredHospitals(str);
                        showEntities(entityList);
                    } else {
                        if (showOfflineDialogIfNeeded(str)) {
                            return;
                        }
                        JSONObject obj = JsonParseUtil.parseJsonObject(str);
                        String retMsg = obj != null ? obj.optString("msg") : "";
                        showToastStr(TakeNoWaitingListActivty.this, retMsg, true);
                    }
                }
            }
        });
    }

}
