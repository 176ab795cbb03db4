/*
 * Adds a medical card for a family member at the hospital held in HospitalHolder. initData reads
 * the registration id, family member, card type and card name from the intent and fills the
 * labels. A confirm tap checks that a card number was entered, then sends addPatientCard. When the
 * reply has status "0", the returned family member is written to the cache and that member's
 * locally stored cards are replaced by the server's card list, after which the screen finishes
 * with RESULT_OK.
 */
package com.jalvirix.ui.activity.user.takeno;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TakeNoAddCardAcitivity extends BaseActivity implements View.OnClickListener
{
    private TextView cardNameView, hospitalView, cardTypeView;
    private EditText cardNumInput;
    private Button confirmButton;

    private Hospital hospital;
    private FamilyMember family;
    private String cardType, cardName;
    private String registrationId;

    private PatientApi familyRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeno_addcard);
        initData();
    }

    private void initData()
    {
        TitleBarHelper.create(this,0,"添加卡");
        registrationId = getIntent().getStringExtra("riId");
        // The intent must carry an "entity" bundle; if it lacks the "family" entry, family is null
        // and the labels below stay empty.
        family = (FamilyMember) getIntent().getBundleExtra("entity").getSerializable("family");
        cardType = getIntent().getStringExtra("cardType");
        cardName = getIntent().getStringExtra("cardName");
        // The hospital comes from the shared holder, not the intent, so the holder must be filled
        // before this screen opens; its code and name are also sent with the request.
        hospital = HospitalHolder.getInstance().hospital;
        cardNameView = (TextView) findViewById(R.id.tv_cardName);
        hospitalView = (TextView) findViewById(R.id.tv_cardHospital);
        cardTypeView = (TextView) findViewById(R.id.edt_cardtype2);
        cardNumInput = (EditText) findViewById(R.id.edt_cardNum);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);

        familyRequest = new BaseApi<PatientApi>().resolveApi(BaseApi.ApiType.FAMILY);

        if(family != null)
        {
            cardNameView.setText(family.name);
            // The card type view shows the readable cardName, while cardType is the value sent to
            // the server.
            cardTypeView.setText(""+cardName);
            hospitalView.setText(hospital.name);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        if(v.getId() == R.id.btn_confirm)
        {
            // Read into a final local so the callback's toasts and the request use the number as
            // it was when confirm was tapped.
            final String cardNum = cardNumInput.getText().toString();
            if (CommonUtils.isBlank(cardNumInput.getText().toString()))
            {
                ToastUtils.showToastText(this, "请填写卡号", Toast.LENGTH_SHORT);
            } else
            {
                showLoadingDialog(this);
                // Arguments in order: registration id, an empty string, card type, card number,
                // hospital code, hospital name, another empty string, then the callback.
                familyRequest.addPatientCard(TakeNoAddCardAcitivity.this, registrationId, "", cardType ,cardNum, hospital.code,hospital.name,"" ,new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        if(TakeNoAddCardAcitivity.this != null)
                        {
                            dismissLoadingDialog();
                            ToastUtils.showToastText(TakeNoAddCardAcitivity.this, "添加"+cardName+"失败,请重试", Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException
                    {
                        // The dialog is closed before the body is read, so it closes on every
                        // reply, including one whose JSON fails to parse.
                        dismissLoadingDialog();
                        if(TakeNoAddCardAcitivity.this != null)
                        {
                            try
                            {
                                String json = response.body().string();
                                JSONObject obj = new JSONObject(json);
                                // getString throws JSONException when "status" is missing, which
                                // lands in the catch below with no toast.
                                if (obj.getString("status").equals("0"))
                                {
                                    JSONObject data = obj.optJSONObject("data");
                                    FamilyMember familyMember = JsonParseUtil.parseFamily(data);
                                    if (familyMember != null)
                                    {
                                        ToastUtils.showToastText(TakeNoAddCardAcitivity.this, "添加"+cardName+"成功", Toast.LENGTH_SHORT);
                                        if(family != null && family.familyId == familyMember.familyId)
                                        {
                                            // When the returned member matches the opened one by
                                            // familyId, it takes over the local rowId so the cache
                                            // update writes to the existing row.
                                            familyMember.rowId = family.rowId;
                                        }
                                        // Cards are tagged with the member's familyId while
                                        // parsing; a missing "cardlist" throws JSONException
                                        // before the cache is touched.
                                        List<MedicalCard> mcList = JsonParseUtil.parseMedicalCardList(data.getString("cardlist"), familyMember.familyId);
                                        CacheEntityDao.updateCacheEntity(TakeNoAddCardAcitivity.this, familyMember);
                                        // All cards already stored under this familyId are deleted
                                        // and then replaced one by one from the server list, so
                                        // the local store ends up matching the reply.
                                        List<MedicalCard> mcs = MedicalCardDbHelper.findList(TakeNoAddCardAcitivity.this, "subjection='" + familyMember.familyId + "'", null, false);
                                        if (mcs != null && mcs.size() > 0)
                                        {
                                            MedicalCardDbHelper.deleteList(TakeNoAddCardAcitivity.this, mcs);
                                        }
                                        for (MedicalCard mc : mcList)
                                        {
                                            MedicalCardDbHelper.save(TakeNoAddCardAcitivity.this, mc);
                                        }
                                        Intent mIntent = new Intent();
                                        setResult(RESULT_OK, mIntent);
                                        finish();
                                    } else
                                    {
                                        // Reached when the reply has status "0" but its data does
                                        // not yield a family member.
                                        showToastStr(TakeNoAddCardAcitivity.this, "加载有误", true);
                                    }
                                } else if (!showOfflineDialogIfNeeded(json))
                                {
                                    // getString throws if "msg" is absent; an empty msg falls back
                                    // to a default text built from cardName.
                                    String msgCause = obj.getString("msg");
                                    if (TextUtils.isEmpty(msgCause))
                                    {
                                        msgCause = "添加"+cardName+"失败";
                                    }
                                    showToastStr(TakeNoAddCardAcitivity.this, msgCause, true);
                                }
                            } catch (JSONException e)
                            {
                                // Malformed JSON is only logged; the dialog is already closed and
                                // the screen stays open.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }
}
