// Stand-in for the QR/barcode scanner screen com.google.zxing.CaptureActivity (built on ZXing's
// Android client, which no registry serves). It cannot use the camera: it returns RESULT_OK with
// the code it was started with (extra "result"), or else with the code typed into its text field.
// The code goes back in the "result" extra and its kind in "CODE_TYPE" ("2" QR code, the default,
// or "1" barcode; a "CODE_TYPE" extra on the starting intent chooses it).
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_CODE_TYPE = "CODE_TYPE";

    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String given = getIntent().getStringExtra(EXTRA_RESULT);
        if (!TextUtils.isEmpty(given)) {
            finishWithCode(given);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        codeEdit = new EditText(this);
        codeEdit.setHint("请输入条码/二维码");
        Button okButton = new Button(this);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(code)) {
                    finishWithCode(code);
                }
            }
        });
        layout.addView(codeEdit);
        layout.addView(okButton);
        setContentView(layout);
    }

    private void finishWithCode(String code) {
        String codeType = getIntent().getStringExtra(EXTRA_CODE_TYPE);
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, code);
        data.putExtra(EXTRA_CODE_TYPE, codeType != null ? codeType : "2");
        setResult(RESULT_OK, data);
        finish();
    }
}
