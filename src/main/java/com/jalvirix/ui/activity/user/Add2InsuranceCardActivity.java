/*
 * Lets the user enter or edit a social insurance, health, citizen or ID card number together with
 * an area, and hands both back to the caller through setResult. initData first sets the labels
 * from the extras, then initEditMode may fill in an existing card's number and area. Tapping the
 * area row or the card number row opens a picker screen whose result lands in onActivityResult and
 * updates areaId, cardNum and the shown text. The confirm button checks that both fields are
 * filled, then finishes with a result intent holding the card number and the area id as a string.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

/**
 * 社保卡，健康卡，市民卡增加Activity
 */
public class Add2InsuranceCardActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "Add2InsuranceCardActivity";

    /**
     * Request code for the area picker; the card number screen uses the literal 50021, so the two
     * codes must stay distinct for onActivityResult to tell them apart.
     */
    private static final int CHOOSE_AREA_REQUEST = 1111;//城市
    private LinearLayout areaLayout, cardNumLayout;//地区LL，卡号LL
    private TextView nameText, cardNumText;//地区名，卡号

    private TextView titleText;//标题
    private TextView cardTypeText;//卡类型
    private String extraFlag;//修改／增加
    private String cardNum;//卡号
    /**
     * Primary key of the card being edited; used only in the confirm branch without a source flag,
     * both to look up the stored card's area and as the pkcard result extra.
     */
    private String pkCard;
    private String areaName;//地区
    private Button sureButton;//确定按钮

    /**
     * The result sends this as text, so an unchanged value arrives at the caller as "-1".
     */
    private int areaId = -1;//地区ID
    /**
     * Set only when the card number screen returns. The typed-card result below uses the shown
     * number instead.
     */
    private String resultCardNum;
    private String sourceFlag;//Extra来源标志

    /**
     * initData writes hints and labels into the views, so initViews must run first; here the
     * content view, the view lookups and the back-button binding all happen before super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add2insurancecard);

        initViews();
        initData();

        CommonUtils.bindBackButton(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Routes the confirm button and both picker rows to onClick; the area and number texts are
     * filled only by the pickers or by initEditMode.
     */
    private void initViews(){
        areaLayout = (LinearLayout) findViewById(R.id.layout_area);
        cardNumLayout = (LinearLayout) findViewById(R.id.layout_cardnum);
        nameText = (TextView) findViewById(R.id.edt_name);
        cardNumText = (TextView) findViewById(R.id.edt_cardnum);
        titleText = (TextView) findViewById(R.id.textView2);
        cardTypeText = (TextView) findViewById(R.id.edt_cardtype2);
        sureButton = (Button) findViewById(R.id.btn_sure);

        sureButton.setOnClickListener(this);
        areaLayout.setOnClickListener(this);
        cardNumLayout.setOnClickListener(this);
    }

    /**
     * Reads every extra and sets the labels from the numeric source flag; initEditMode runs last,
     * so its detail title replaces the title set here.
     */
    private void initData(){
        Intent intent = getIntent();
        sourceFlag = intent.getStringExtra("extra");
        extraFlag = intent.getStringExtra("extraflag");
        cardNum = intent.getStringExtra("cardnum");
        pkCard = intent.getStringExtra("pkcard");
        areaName = intent.getStringExtra("areaname");

        //判断Extra来源
        if(!CommonUtils.isBlank(sourceFlag)){
            // The flag must be numeric, since parseInt throws NumberFormatException on other text;
            // values other than 2, 3, 4 and 6 keep the layout's own texts.
            if(Integer.parseInt(sourceFlag) == 2){
                //社保卡
                cardNumText.setHint("请输入社保卡号");
                titleText.setText("社保卡");
                cardTypeText.setText("社保卡");
            }else if(Integer.parseInt(sourceFlag) == 3){
                //健康卡
                cardNumText.setHint("请输入健康卡号");
                titleText.setText("健康卡");
                cardTypeText.setText("健康卡");
            }else if(Integer.parseInt(sourceFlag) == 4){
                //市民卡
                cardNumText.setHint("请输入市民卡号");
                titleText.setText("市民卡");
                cardTypeText.setText("市民卡");
            }else if(Integer.parseInt(sourceFlag) == 6){
                //身份证
                cardNumText.setHint("请输入身份证号");
                titleText.setText("身份证");
                cardTypeText.setText("身份证");
            }
        }

        //判断进入修改还是增加
        initEditMode();
    }

    /**
     * For the four 修改 values, shows the existing card; a blank flag or 修改就诊卡 returns early, and
     * any other text also changes nothing. Example: extraFlag 修改健康卡 with cardnum and areaname
     * extras shows both and titles the page 健康卡详情.
     */
    private void initEditMode() {
        //根据修改类型显示已有卡信息
        if(CommonUtils.isBlank(extraFlag) || extraFlag.equals("修改就诊卡")){
            return;
        }else if (extraFlag.equals("修改社保卡")){
            //社保卡
            cardTypeText.setText("社保卡");
            cardNumText.setText(cardNum);
            titleText.setText("社保卡详情");
            nameText.setText(areaName);
        }else if(extraFlag.equals("修改健康卡")){
            //健康卡
            cardTypeText.setText("健康卡");
            cardNumText.setText(cardNum);
            titleText.setText("健康卡详情");
            nameText.setText(areaName);
        }else if(extraFlag.equals("修改市民卡")){
            //市民卡
            cardTypeText.setText("市民卡");
            cardNumText.setText(cardNum);
            titleText.setText("市民卡详情");
            nameText.setText(areaName);
        }else if(extraFlag.equals("修改身份证")){
            //身份证
            cardTypeText.setText("身份证");
            cardNumText.setText(cardNum);
            titleText.setText("身份证详情");
            nameText.setText(areaName);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.layout_area:
                //地区选择
                openAreaChooser();
                break;
            case R.id.layout_cardnum:
                // Opens the number entry screen under request code 50021, passing the source flag
                // as extra2 and the current number so an edit can start from it.
                Intent intent = new Intent(Add2InsuranceCardActivity.this, AddInsurancecardActivity.class);
                intent.putExtra("extra2",sourceFlag);
                intent.putExtra("cardnum", cardNum);
                intent.putExtra("extraflag", extraFlag);
                startActivityForResult(intent, 50021);
                break;
            case R.id.btn_sure:

                // Both checks read the shown texts, so an area filled in by initEditMode passes
                // even while areaId is still -1.
                if(CommonUtils.isBlank(nameText.getText().toString())){
                    ToastUtils.showToastText(this, "请选择地区", 0);
                    return;
                }
                if(CommonUtils.isBlank(cardNumText.getText().toString())){
                    ToastUtils.showToastText(this, "请选择卡号", 0);
                    return;
                }
                // With a source flag, the screen returns the shown card number and the area id,
                // which may still be -1.
                if(!CommonUtils.isBlank(sourceFlag)){
                    //社保卡，健康卡，市民卡
                    Intent intent1 = new Intent();
                    intent1.putExtra("result", cardNumText.getText().toString());
                    intent1.putExtra("mCurAreaID", "" + areaId);
                    this.setResult(RESULT_OK, intent1);
                    finish();
                    return;
                }
                //判断是否修改
                Intent intent2 = new Intent();
                // Without a picked area, the area comes from the stored card that matches the
                // active user's uid and pkCard; for example, a stored area of "12" makes
                // mCurAreaID "12". If no card matches, -1 is kept, and a non-numeric area string
                // makes parseInt throw.
                if (areaId == -1) {
                    UserAccount activeUser = StatefulEntityDao.findOneActive(Add2InsuranceCardActivity.this);
                    MedicalCard medicalCard = MedicalCardDbHelper.find(this, "userID="+activeUser.uid+" AND mid="+quoteSqlLiteral(pkCard), null, false);
                    if (medicalCard != null) {
                        areaId = Integer.parseInt(medicalCard.area);
                    }
                }

                intent2.putExtra("result", cardNumText.getText().toString());
                intent2.putExtra("pkcard", pkCard);
                intent2.putExtra("mCurAreaID", "" + areaId);
                this.setResult(RESULT_OK, intent2);
                finish();
                break;
        }
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside it, so ab'c becomes 'ab''c';
     * null gives the bare keyword NULL, and under SQL rules mid=NULL matches no row.
     */
    private static String quoteSqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Opens the area picker as single top; its answer comes back in onActivityResult under
     * CHOOSE_AREA_REQUEST.
     */
    public void openAreaChooser() {
        Intent intent = new Intent(Add2InsuranceCardActivity.this, ChooseArea.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, CHOOSE_AREA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers fall through with every earlier value kept; a missing areaid extra
        // resets areaId to -1.
        if (requestCode == CHOOSE_AREA_REQUEST && resultCode == RESULT_OK) {// 城市选择
            int areaID = data.getIntExtra("areaid", -1);
            String areaName = data.getStringExtra("choosecity");
            areaId = areaID;

            nameText.setText(areaName);

        } else if (requestCode == 50021 && resultCode == RESULT_OK) {//卡号
            // The number screen must return result as a CharSequence extra; cardNum is also
            // updated, so reopening that screen starts from the new number.
            resultCardNum = data.getCharSequenceExtra("result").toString();
            cardNum = resultCardNum;
            cardNumText.setText(resultCardNum); // 显示已选择的卡号

        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
