/*
 * Shows a hospital notice, passed in as the "hospitalnotice" intent extra, as HTML in a single
 * TextView. The layout's own text stays when the extra is missing.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class BookingRegisterGuildlineActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BookingRegisterGuildlineActivity";

    private TextView treatmentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookingregister_guildlines_autoobtain);
        CommonUtils.bindBackButton(this);
        initViews();
        showHospitalNotice();
    }

    public void initViews() {
        treatmentTextView = (TextView) findViewById(R.id.treatment_txt);
    }

    public void showHospitalNotice() {
        String extraHospitalNotice = getIntent()
                .getStringExtra("hospitalnotice");
        // The literal string "null" is treated like a missing extra, so nothing is rendered and
        // the layout's default text stays.
        if(null != extraHospitalNotice&& !extraHospitalNotice.equals("null")) {
            treatmentTextView
                    .setText(Html.fromHtml(extraHospitalNotice));
        }
    }

    @Override
    @Instrumented
    public void onClick(View arg0) {
        VdsAgent.onClick(this, arg0);
    }

}
