/*
 * Displays a treatment notice passed in by the launching screen. The HTML text comes from the
 * "treatmentNotice" intent extra and is rendered into a single TextView after the back button is
 * bound.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class TreatmentNoticeActivity extends BaseActivity {

    private static String TAG = "TreatmentNoticeActivity";
    private TextView noticeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_treatment_notice);
        CommonUtils.bindBackButton(this);
        initViews();
        showNotice();
        super.onCreate(savedInstanceState);
    }

    public void initViews() {
        noticeText = (TextView) findViewById(R.id.treatment_txt);
    }

    public void showNotice() {
        String treatmentNotice = getIntent().getStringExtra("treatmentNotice");
        // Skips rendering when the extra is absent or is the literal text "null", so the TextView
        // keeps its layout default; Html.fromHtml turns the markup into styled text.
        if(treatmentNotice != null && !treatmentNotice.equals("null")) {
            noticeText.setText(Html.fromHtml(treatmentNotice));
        }
    }

}
