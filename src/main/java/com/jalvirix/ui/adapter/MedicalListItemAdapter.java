/*
 * Shows medical record attachments as image thumbnails in a grid and loads each image through
 * ImageLoader. MedicalActivity.bigPicture picks both the row layout and the image source. In big
 * mode a taller layout is used, and the image comes from the attachment download URL with the
 * active user's uid and ticket appended. Otherwise the attachment's smallimgurl is used.
 */
package com.jalvirix.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.records.MedicalActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class
        MedicalListItemAdapter extends ImageGridAdapter {
    private static final String TAG = "MedicalListItemAdapter";
    Context context2;

    /**
     * Keeps the context as context2 for inflating views and looking up the account, and also
     * assigns the list to the inherited attachments field.
     */
    public MedicalListItemAdapter(Context upCtx, List<MedicalRecordAttach> medicalRecordAttaches) {
        super(upCtx, medicalRecordAttaches);
        context2 = upCtx;
        attachments = medicalRecordAttaches;
    }

    private DisplayImageOptions buildDisplayOptions() {
        return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * A null list is ignored, so the current attachments stay shown. Any other list replaces them
     * and refreshes the grid.
     */
    @Override
    public void setAttachments(List<MedicalRecordAttach> medicalRecordAttaches) {
        if (medicalRecordAttaches != null) {
            attachments = medicalRecordAttaches;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        LogManager.logDebug(TAG, " get view position : " + position + " medicalRecordAttaches : " + attachments.size());
        // With no attachments, or a position past the end, the recycled view is returned
        // unchanged, and it may be null.
        if (attachments == null || attachments.isEmpty()) {
            return convertView;
        }
        if (attachments.size() <= position) {
            return convertView;
        }
        // The layout is chosen only when a view is newly inflated, so a recycled view keeps the
        // layout it was first built with.
        if (convertView == null) {
            if (MedicalActivity.bigPicture) {
                convertView = View.inflate(context2, R.layout.medical_hlist_itembig, null);
                ImageView iv = (ImageView) convertView.findViewById(R.id.img_thumbnail);
                // The big image height is the usable width divided by 0.75. On a 1080 px screen,
                // 1080 - 20 = 1060, and 1060 / 0.75 gives 1413 after the int cast.
                int bigWidth = CommonUtils.screenWidth(context2) - 20;
                LayoutParams params = iv.getLayoutParams();
                params.height = (int) (bigWidth / 0.75);
                iv.setLayoutParams(params);
            } else {
                convertView = View.inflate(context2, R.layout.medical_hlist_item, null);
            }
        }
        ImageView viewById = (ImageView) convertView.findViewById(R.id.img_thumbnail);
        // In big mode the attachment's mid becomes the mraid value of the authenticated download
        // URL.
        final String imageUrl = MedicalActivity.bigPicture ? buildAuthenticatedUrl(attachments.get(position).mid) : attachments.get(position).smallimgurl;
        ImageLoader.display(imageUrl, viewById, displayOptions);
        return convertView;
    }

    /**
     * Builds the query string ?uid=…&ticket=…&mraid=<mrid>, taken from the active account.
     */
    private String buildAuthQuery(String mrid) {

        // Reads uid and ticket from the active account on every call, so each big image request
        // carries the current login.
        UserAccount userAccount = StatefulEntityDao.findOneActive(context2);
        String authUrl;
        authUrl = "?";
        authUrl += "uid=";
        authUrl += userAccount.getUid();
        authUrl += "&";
        authUrl += "ticket=";
        authUrl += userAccount.getToken();
        authUrl += "&";
        authUrl += "mraid=";
        authUrl += mrid;
        return authUrl;
    }

    /**
     * Joins ApiUrls.downloadAttachmentUrl and the query from buildAuthQuery into one URL string.
     */
    private String buildAuthenticatedUrl(String mrid) {
        String url = ApiUrls.downloadAttachmentUrl + buildAuthQuery(mrid);
        return url;
    }
}
