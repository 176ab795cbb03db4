/*
 * Shows the details of one card of four kinds, chosen by the "extra" intent string (修改就诊卡, 修改社保卡,
 * 修改健康卡 or 修改市民卡), and lets the user open an editor for it or pick an area or hospital.
 * loadCardData fills the labels from the intent extras once in onCreate. A click on the
 * card-number row first fills in the hospital or area from the locally stored MedicalCard for the
 * active user and member id if this screen has not already got one, then opens the editor with a
 * request code per kind. onActivityResult saves picker results into the shared fields, or passes
 * an editor's OK result straight back to the caller and finishes.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.ui.activity.records.AutoPickActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

/**
 * 就诊卡信息
 *
 */
public class CardDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvCardType;
    private TextView tvCardNum;
    private TextView tvTitle;
    private LinearLayout layoutCardNum, layoutArea, layoutHospital;
    /**
     * Filled only from the intent in loadCardData; displayValue is shown as the hospital label for
     * 就诊卡 and in tvName for the other three kinds.
     */
    private String cardType, cardNum, memberId, displayValue;
    private TextView tvName, tvAuto;
    /**
     * Start as null and are set either by the hospital picker result or by the database lookup on
     * the first card-number click.
     */
    private String hospitalName, hospitalCode;

    private static final int REQUEST_CHOOSE_AREA = 1001;
    private static final String EMPTY = "";

    /**
     * Sent to the hospital picker as the "isfirst" extra; this class never changes it.
     */
    private String isFirst = "1";

    /**
     * -1 means the area is not yet known; the area chooser result or the database lookup replaces
     * it, and the click handler tests for -1 to decide whether to query.
     */
    private int areaId = -1;
    /**
     * Must differ from 1001 and from the fixed codes 1111, 2222, 3333 and 4444 so onActivityResult
     * can tell the results apart.
     */
    private static final int REQUEST_PICK_HOSPITAL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before bindViews because findViewById only finds views once the layout
        // is inflated.
        setContentView(R.layout.activity_carddetail);
        bindViews();
        CommonUtils.bindBackButton(this);
        loadCardData();
        super.onCreate(savedInstanceState);
    }

    private void bindViews() {
        this.tvCardType = (TextView) findViewById(R.id.edt_cardtype2);
        this.tvCardNum = (TextView) findViewById(R.id.edt_cardnum2);
        this.tvTitle = (TextView) findViewById(R.id.textView2);
        this.layoutCardNum = (LinearLayout) findViewById(R.id.layout_cardnum2);
        this.layoutArea = (LinearLayout) findViewById(R.id.layout_area2);

        this.tvName = (TextView) findViewById(R.id.edt_name);
        this.layoutHospital = (LinearLayout) findViewById(R.id.layout_hospital);
        this.tvAuto = (TextView) findViewById(R.id.tv_auto);

        // The three rows share this activity as listener, and onClick branches on the view id.
        layoutArea.setOnClickListener(this);
        layoutHospital.setOnClickListener(this);

        layoutCardNum.setOnClickListener(this);
    }

    private void loadCardData() {

        // The "extra" value decides which branch runs below; any other value leaves the labels as
        // the layout defines them.
        cardType = getIntent().getStringExtra("extra"); // 修改就诊卡
        cardNum = getIntent().getStringExtra("extra2");
        memberId = getIntent().getStringExtra("extra3");
        displayValue = getIntent().getStringExtra("extra4");

        if (cardType.equals("修改就诊卡")) {
            tvCardType.setText("就诊卡");
            tvCardNum.setText(cardNum != null ? cardNum : EMPTY);
            tvTitle.setText("就诊卡详情");

            // Only 就诊卡 shows the hospital row; the other kinds show the area row instead.
            layoutArea.setVisibility(View.GONE);
            layoutHospital.setVisibility(View.VISIBLE);
            // 自动选择医院值传递
            tvAuto.setText(displayValue != null ? displayValue : EMPTY);
        } else if (cardType.equals("修改社保卡")) {
            tvCardType.setText("社保卡");
            tvCardNum.setText(cardNum != null ? cardNum : EMPTY);
            tvTitle.setText("社保卡详情");
            // tvName is also where the area chooser writes the chosen area name, so a new pick
            // overwrites this value.
            tvName.setText(displayValue != null ? displayValue : EMPTY);

            layoutArea.setVisibility(View.VISIBLE);
            layoutHospital.setVisibility(View.GONE);
        } else if (cardType.equals("修改健康卡")) {
            tvCardType.setText("健康卡");
            tvCardNum.setText(cardNum != null ? cardNum : EMPTY);
            tvTitle.setText("健康卡详情");
            tvName.setText(displayValue != null ? displayValue : EMPTY);

            layoutArea.setVisibility(View.VISIBLE);
            layoutHospital.setVisibility(View.GONE);
        } else if (cardType.equals("修改市民卡")) {
            tvCardType.setText("市民卡");
            tvCardNum.setText(cardNum != null ? cardNum : EMPTY);
            tvTitle.setText("市民卡详情");
            tvName.setText(displayValue != null ? displayValue : EMPTY);

            layoutArea.setVisibility(View.VISIBLE);
            layoutHospital.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.layout_cardnum2) {
            if (cardType.equals("修改就诊卡")) {
                // Reads the database only when no hospital is known, so a hospital picked on this
                // screen wins over the stored one.
                if (CommonUtils.isBlank(hospitalName)) {
                    // The selection matches the active user's uid and the member id;
                    // String.valueOf turns a null memberId into the text "null" before it is
                    // escaped.
                    MedicalCard medicalCard = MedicalCardDbHelper.find(
                            this,
                            "userID="
                                    + StatefulEntityDao.findOneActive(this).uid
                                    + " AND mid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId)), null, false);
                    if (null != medicalCard) {
                        hospitalName = medicalCard.hospitalName;
                        hospitalCode = medicalCard.hospitalCode;
                    }
                }
                Intent intent = new Intent(this, MedicalCardNumActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Concatenating with "" turns a null cardNum into the string "null".
                intent.putExtra("cardnum", "" + cardNum);
                intent.putExtra("hospitalname", hospitalName);
                intent.putExtra("hospitalcode", hospitalCode);
                // Code 4444 is handled by the second branch of onActivityResult.
                startActivityForResult(intent, 4444);
            } else if (cardType.equals("修改社保卡")) {
                // Queries once; after that areaId holds the parsed area and later clicks reuse it.
                if (areaId == -1) {
                    MedicalCard medicalCard = MedicalCardDbHelper.find(
                            this,
                            "userID="
                                    + StatefulEntityDao.findOneActive(this).uid
                                    + " AND mid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId)), null, false);
                    if (null != medicalCard)
                        areaId = Integer.parseInt(medicalCard.area);
                }
                // Each kind has its own code (1111 here, 2222 health, 3333 citizen card), but
                // onActivityResult treats all three the same; if no card was found the area is
                // sent as "-1".
                startAddInsuranceActivity(AddInsurancecardActivity.class,
                        1111, cardType, cardNum, memberId, "" + areaId);
            } else if (cardType.equals("修改健康卡")) {
                if (areaId == -1) {
                    MedicalCard medicalCard = MedicalCardDbHelper.find(
                            this,
                            "userID="
                                    + StatefulEntityDao.findOneActive(this).uid
                                    + " AND mid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId)), null, false);

                    if (null != medicalCard)
                        areaId = Integer.parseInt(medicalCard.area);
                }
                startAddInsuranceActivity(AddInsurancecardActivity.class,
                        2222, cardType, cardNum, memberId, "" + areaId);
            } else if (cardType.equals("修改市民卡")) {
                if (areaId == -1) {
                    MedicalCard medicalCard = MedicalCardDbHelper.find(
                            this,
                            "userID="
                                    + StatefulEntityDao.findOneActive(this).uid
                                    + " AND mid=" + DatabaseUtils.sqlEscapeString(String.valueOf(memberId)), null, false);
                    if (null != medicalCard)
                        areaId = Integer.parseInt(medicalCard.area);
                }
                startAddInsuranceActivity(AddInsurancecardActivity.class,
                        3333, cardType, cardNum, memberId, "" + areaId);
            }

        }
        // These are separate ifs, but the three ids differ, so at most one branch runs per click.
        if (v.getId() == R.id.layout_area2) {

            startChooseArea();
        }
        if (v.getId() == R.id.layout_hospital) {
            startPickActivity(AutoPickActivity.class, REQUEST_PICK_HOSPITAL,
                    getString(R.string.pick_hospital), "filter", isFirst);

        }

    }

    private void startPickActivity(Class clazz, int requestCode,
                                   CharSequence extra, String filter, String flag) {
        // The single-top flag avoids stacking a second picker if one is already on top.
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", extra);
        intent.putExtra("filter", filter);
        intent.putExtra("isfirst", flag);
        startActivityForResult(intent, requestCode);
    }

    public void startChooseArea() {
        Intent intent = new Intent(this, ChooseArea.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CHOOSE_AREA);
    }

    /**
     * Called with the same argument order each time: type, number, member id, area id as a string.
     */
    private void startAddInsuranceActivity(Class clazz, int requestCode,
                                           String extra, String extra2, String extra3, String extra4) {

        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The type goes under the key "extraa" while the other keys mirror this screen's own; each
        // value passes through "" + so a null arrives as "null".
        intent.putExtra("extraa", extra);
        intent.putExtra("cardnum", "" + extra2);
        intent.putExtra("extra3", "" + extra3);
        intent.putExtra("extra4", "" + extra4);
        startActivityForResult(intent, requestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the editor's result, "extra3" and "extra4" unchanged and finishes, so the
        // caller sees the edit outcome as if this screen produced it.
        if ((requestCode == 1111
                || requestCode == 2222
                || requestCode == 3333)
                && resultCode == RESULT_OK) {
            Intent intent1 = new Intent();
            String result = data.getStringExtra("result");
            String pkcard = data.getStringExtra("extra3");
            String area = data.getStringExtra("extra4");
            intent1.putExtra("result", result);
            intent1.putExtra("extra3", pkcard);
            intent1.putExtra("extra4", area);
            setResult(RESULT_OK, intent1);
            finish();
        } else if (requestCode == 4444
                && resultCode == RESULT_OK) {
            Intent intent2 = new Intent();
            String result2 = data.getStringExtra("result");
            // For 4444 the member id comes from this screen, not from the editor, and is returned
            // under "pkcard" along with the hospital name and code.
            String pkcard2 = memberId;
            String hospitalname = data.getStringExtra("hospitalname");
            String hospitalcode = data.getStringExtra("hospitalcode");
            intent2.putExtra("result", result2);
            intent2.putExtra("pkcard", pkcard2);
            intent2.putExtra("hospitalname", hospitalname);
            intent2.putExtra("hospitalcode", hospitalcode);
            setResult(RESULT_OK, intent2);
            finish();
        } else if (requestCode == REQUEST_CHOOSE_AREA
                && resultCode == RESULT_OK) {

            // Defaults to -1 when the extra is missing, which makes the next card-number click
            // look the area up in the database again.
            int myid = data.getIntExtra("areaid", -1);// 返回的id
            String area = data.getStringExtra("choosecity");// 返回的地区名字
            areaId = myid;
            tvName.setText(area);

        } else if (requestCode == REQUEST_PICK_HOSPITAL
                && resultCode == RESULT_OK) {
            // Storing the name makes the next card-number click skip the database lookup and send
            // this hospital to the editor.
            hospitalName = data.getCharSequenceExtra("result").toString();
            hospitalCode = data.getStringExtra("hospitalcode");
            tvAuto.setText(data.getCharSequenceExtra("result"));
        }
        // The base class gets every result after this class has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
