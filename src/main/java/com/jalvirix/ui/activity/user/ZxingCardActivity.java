/*
 * Loads the active account once and binds its avatar, QR image, recommended code and nickname into
 * the card layout. initViews finds the views, builds one shared set of image options and then
 * calls bindData, so the options and the account must be ready before binding. Two private helpers
 * re-query the account table using the selection "state=0".
 */
package com.jalvirix.ui.activity.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

public class ZxingCardActivity extends BaseActivity {

    private TextView nameView;
    private TextView hintView;
    private ImageView thumbnailView;
    private ImageView qrImageView;
    private DisplayImageOptions imageOptions;
    private UserAccount patient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxing_card);
        CommonUtils.bindBackButton(this);
        initViews();
    }

    private void initViews() {
        // The account is loaded before binding because bindData reads its fields directly, so an
        // active account must exist when this screen opens.
        patient = loadPatient();
        thumbnailView = (ImageView) findViewById(R.id.img_myself_thumbnail);
        nameView = (TextView) findViewById(R.id.textview1);
        qrImageView = (ImageView) findViewById(R.id.zxing_image);
        hintView = (TextView) findViewById(R.id.textview3);

        // isImage is true here, so both images decode as ARGB_8888; NONE_SAFE keeps the image
        // unscaled unless it would be too large to show.
        imageOptions = buildImageOptions(true, ImageScaleType.NONE_SAFE);

        bindData();
    }


    private DisplayImageOptions buildImageOptions(boolean isImage, ImageScaleType scaleType) {
        // Also stores the result in imageOptions, so the field and the return value are the same
        // object. Images are cached on disk, rotated by EXIF data and faded in over 300 ms. When
        // isImage is false the smaller RGB_565 format is used.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(scaleType)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .bitmapConfig(isImage ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565)
                .build();
        return imageOptions;
    }

    private void bindData() {
        // The avatar and the QR code are both loaded by URL through the same options.
        ImageLoader.display(patient.headShotUrl, thumbnailView, imageOptions);
        ImageLoader.display(patient.recommendUrl, qrImageView, imageOptions);
        hintView.setText(patient.recommendedCode);
        nameView.setText(patient.nickname);
    }

    private void refreshName() {
        // Takes the first stored account matching "state=0" and changes the name only when one is
        // found.
        UserAccount userAccount = StatefulEntityDao.findOne(this, "state=0", null, false);
        if (userAccount != null) {
            nameView.setText(userAccount.nickname);
        }
    }

    private String getPatientName() {
        // Despite the method name, this returns the account uid, or an empty string when no
        // account matches.
        UserAccount userAccount = StatefulEntityDao.findOne(this, "state=0", null, false);
        return userAccount != null ? userAccount.getUid() : "";
    }

    private UserAccount loadPatient() {
        return StatefulEntityDao.findOneActive(this);
    }
}
