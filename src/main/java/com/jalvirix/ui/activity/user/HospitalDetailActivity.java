/*
 * Shows a hospital photo and an HTML introduction, both taken from the starting Intent's extras
 * "hospitalphoto" and "bsHospitalIntro". Nothing is fetched from the network.
 */
package com.jalvirix.ui.activity.user;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;

import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.ui.base.BaseActivity;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.quanliucheng.jxrmyy.R;

/**
 * 医院简介
 */
public class HospitalDetailActivity extends BaseActivity {

    private ImageView logoImage;
    private ExpandableTextView introView;
    /*医院简介*/
    private String intro;
    /*医院图片*/
    private String photoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hospitaldetail);
        initViews();
        loadContent();
    }


    private void initViews() {
        TitleBarHelper.create(this, 0, "医院简介");
        logoImage = (ImageView) findViewById(R.id.img);
        introView = (ExpandableTextView) findViewById(R.id.expand_text_view);
    }

    /**
     * 加载医院简介
     */

    private void loadContent() {
        // Appending "" turns a missing extra into the text "null" rather than a null reference
        // passed to Html.fromHtml.
        intro = getIntent().getStringExtra("bsHospitalIntro") + "";
        photoUrl = getIntent().getStringExtra("hospitalphoto");
        ImageLoader.loadImageNoPlaceholder(photoUrl, logoImage, HospitalDetailActivity.this);
        // The two-argument fromHtml needs API 24 (N); older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            introView.setText(Html.fromHtml(intro, Html.FROM_HTML_MODE_COMPACT));
        } else {
            introView.setText(Html.fromHtml(intro));
        }

    }


}
