/*
 * Shows medical record attachments as a grid of thumbnails, each with a download progress ring,
 * and decides what a tap on a cell opens. A tap maps the grid position to an index among the type
 * "1" (image) attachments and builds parallel arrays of thumbnail URLs, full download URLs and
 * upload types for those images. It then opens ImagePagerActivity at that index, or first shows a
 * traffic dialog when the attachment's size is over 1, it is not cached locally, and the device is
 * connected over a non-Wi-Fi network with auto download still on. The dialog's checkbox can store
 * a preference that stops the dialog from appearing again. The context must be an Activity,
 * because the pager is started for a result from it.
 */
package com.jalvirix.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.activity.records.ImagePagerActivity;
import com.jalvirix.ui.view.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalvirix.common.image.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quanliucheng.jxrmyy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    private static final String TAG = "ImageGridAdapter";
    private LayoutInflater inflater;
    private Context context;
    /**
     * Built once in the constructor and shared by every cell's image request.
     */
    protected DisplayImageOptions displayOptions;
    
    /**
     * Intent extra keys used by openImagePager; the URL, thumbnail and upload type extras are
     * arrays with one entry per image attachment, in list order.
     */
    public static final String EXTRA_INDEX = "image_index";
    public static final String EXTRA_URLS = "image_urls";
    public static final String EXTRA_THUMBNAILS = "iamge_thumbnail";
    public static final String EXTRA_UPLOAD_TYPES = "image_uploadtype";
    public static final String EXTRA_IMAGE_ID = "image_id";
    public static final String EXTRA_FAMILY_ID = "family_id";
    /**
     * Request code passed to startActivityForResult when the pager opens, so the activity can
     * match the returned result.
     */
    protected static final int REQUEST_CODE_PAGER = 101;
    protected List<MedicalRecordAttach> attachments;

    public ImageGridAdapter(Context context, List<MedicalRecordAttach> attachments) {
        // The list is kept by reference, and setAttachments clears and refills this same list
        // object.
        this.attachments = attachments;
        this.context = context;
        inflater = LayoutInflater.from(context);
        displayOptions = buildDisplayOptions();
    }

    public void setAttachments(List<MedicalRecordAttach> attachments){
        // A null list is ignored and the current attachments stay shown.
        if(null != attachments){
            this.attachments.clear();
            this.attachments.addAll(attachments);
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() {
        return attachments.size();

    }

    @Override
    public Object getItem(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        LogManager.logDebug(TAG, "getView : " + position + " convertView : " + convertView);
        if (convertView == null) {
            // Inflating with the parent and attachToRoot false gives the cell layout params from
            // the grid while leaving it to the grid to add the view.
            convertView = inflater.inflate(R.layout.medical_hlist_itemfixedwidthhigh,
                    parent, false);
            holder = new ImageViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.img_thumbnail);
            holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.progress);
            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
        }

        final ImageViewHolder viewHolder = holder;
        // Loads the small thumbnail with the shared options; the listener resets the ring to 0
        // when loading starts and hides it on completion or failure.
        ImageLoader.getInstance().displayImage(attachments.get(position).smallimgurl,
                holder.image, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        viewHolder.progressBar.setProgress(0);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current,
                                                 int total) {
                        // Converts bytes read to a percentage; 512 of 2048 gives round(25.0) = 25.
                        viewHolder.progressBar.setProgress(Math.round(100.0f * current / total));
                    }
                });

        return convertView;
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reports the click to the GrowingIO agent before any handling.
        VdsAgent.onItemClick(this, parent, view, position, id);
        LogManager.logDebug(TAG, "onItemClick : " + position + " data : " + String.valueOf(attachments.get(position)));
        MedicalRecordAttach attach = attachments.get(position);
        String attachsize = attach.attachsize;
        // The three arrays are parallel: each holds one entry per type "1" attachment in list
        // order, so one index selects the matching thumbnail, full URL and upload type.
        String[] thumbnailUrls = getSmallImageUrls();
        String[] urls = getFullImageUrls();
        String[] uploadTypes = getUploadTypes();
        if(null != thumbnailUrls && null != urls) {
            // Maps the grid position to its index among the image attachments.
            int imageIndex = 0;
            // For types [1, 2, 1, 1] and a tap on position 3, two type "1" entries come before it,
            // so the pager opens at index 2.
            for (int i = 0; i < position; i++) {
                if (attachments.get(i).attachtype.equals("1")) {
                    imageIndex++;
                }
            }
            position = imageIndex;
            // Clamps to the last image: with types [1, 2], a tap on position 1 yields index 1,
            // which becomes 0 for a one-image array.
            if(urls.length <= position){
                position = urls.length -1;
            }
            // attachtype and attachsize must be numeric strings, because parseInt and parseFloat
            // throw NumberFormatException otherwise.
            int clickedType = Integer.parseInt(attach.attachtype);
            if(Float.parseFloat(attachsize) > 1 && !isAttachCached("http://" + attach.mid, clickedType)){
                // The dialog appears only when the device is connected and isDownloadDeferred is
                // false, meaning auto download is on and the connection is not Wi-Fi; offline or
                // on Wi-Fi the attachment opens directly.
                if(NetworkUtils.isNetworkConnected(context) && !isDownloadDeferred()){
                    showTrafficDialog(clickedType, position, thumbnailUrls, urls,uploadTypes, attach.mid ,attach.raid);
                }else{
                    if(clickedType == 1){
                        openImagePager(position, thumbnailUrls, urls, uploadTypes,attach.mid ,attach.raid);
                    }else{
                        openAttachment(context, attach.mid);
                    }
                }
            }else{
                // Small or already cached attachments open at once without asking.
                if(Integer.parseInt(attach.attachtype) == 1){
                    openImagePager(position, thumbnailUrls, urls, uploadTypes,attach.mid ,attach.raid);
                }else{
                    openAttachment(context, attach.mid);
                }
            }
        }

    }

    private DisplayImageOptions buildDisplayOptions(){
        // Shows a placeholder while loading and a failure image on error, caches in memory and on
        // disk, downsamples by an integer factor, and decodes as RGB_565 at 2 bytes per pixel.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.img_download_failed).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        return displayOptions;
    }

    static class ImageViewHolder {
        ImageView image;
        RoundProgressBar progressBar;
    }

    public void clearImageCache(){
        // Clears only the in-memory image cache; the disk cache is left as it is.
        com.jalvirix.common.image.ImageLoader.clearMemoryCache();
    }

    /**
     * Type 1 is checked in the image disk cache; any other type is checked as a file in the PDF
     * cache directory.
     */
    private boolean isAttachCached(String fileName, int attachType) {
        boolean isCached = true;
        if(attachType == 1) {
            if (MyApplication.getDiskCache().get(fileName) == null) {
                isCached = false;
            }
        }else{
            isCached = isFileCached(fileName);
        }

        return isCached;
    }

    private boolean isFileCached(String fileName){
        boolean exists = false;
        File cachedFile = new File(StorageConstants.pdfCacheDir, fileName);
        if(cachedFile.exists()){
            exists = true;
        }
        return exists;
    }

    private void setAutoDownloadPdf(boolean isAutoDownload){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the next isDownloadDeferred call sees the new value.
        sp.edit().putBoolean("auto_download_pdf",isAutoDownload).commit();
    }

    /**
     * Returns true when auto download is off (the stored default is on) or the device is on Wi-Fi;
     * in either case onItemClick skips the traffic dialog.
     */
    protected boolean isDownloadDeferred(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoDownload = sp.getBoolean("auto_download_pdf", true);
        boolean isWifi = NetworkUtils.isWifiConnected(context);
        return !autoDownload || isWifi;
    }

    private void showTrafficDialog(final int clickedType,final int position, final String[] thumbnailUrls, 
    		final String[] urls, final String[] uploadTypes, final String imageId, final String familyId){
        final Dialog dialog;
        // The dialog is 75% of the screen width, for example 810 px on a 1080 px screen, with its
        // height wrapping the content.
        int width = Math.round(CommonUtils.screenWidth(context) * 0.75f);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog = new Dialog(context, R.style.upload_dialog);
        // Back dismisses the dialog, but a touch outside it does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        View contentView = View.inflate(context, R.layout.dialog_network_traffic, null);
        dialog.addContentView(contentView, layoutParams);
        View btnOk = contentView.findViewById(R.id.btn_confirm);
        View btnCancel = contentView.findViewById(R.id.btn_cancel);
        final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.check_remeber);
        // One listener serves both buttons: it always dismisses first, and only the confirm button
        // goes on to open the attachment.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                if(v.getId() == R.id.btn_confirm){
                    // Checking the box stores auto_download_pdf as false, which makes
                    // isDownloadDeferred return true, so later large uncached taps open without
                    // the dialog.
                    if (checkBox.isChecked()){
                        setAutoDownloadPdf(false);
                    }
                    if (clickedType == 1){
                        openImagePager(position, thumbnailUrls, urls, uploadTypes,imageId,familyId);
                    }else{
                        openAttachment(context, imageId);
                    }
                }else if(v.getId() == R.id.btn_cancel){
                }
            }
        };

        btnOk.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        // The dialog is a Dialog instance, so it is shown through VdsAgent.showDialog.
        if (!(dialog instanceof Dialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog((Dialog) dialog);
        }
    }
    
    private String[] getSmallImageUrls(){
    	List<MedicalRecordAttach> mItems = attachments;
        String[] temp;
        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach data : mItems){
            if(data.attachtype.equals("1")){
                list.add(data.smallimgurl);
            }
        }
        temp = list.toArray(new String[list.size()]);
        return temp;
    }

    private String[] getFullImageUrls(){
        // Each full URL is the download base followed by a query holding the active account's uid
        // and token and the attachment's mid.
        String downloadUrl = ApiUrls.downloadAttachmentUrl;
        List<MedicalRecordAttach> attachs = attachments;
        String[] temp;
        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach attach : attachs){
            if(attach.attachtype.equals("1")){
                list.add(downloadUrl + buildAuthenticatedUrl(attach.mid));
            }
        }
        temp = list.toArray(new String[list.size()]);
        return temp;
    }

    private String[] getUploadTypes(){
        List<MedicalRecordAttach> attachs = attachments;
        String[] temp;
        List<String> list = new ArrayList<String>();
        for (MedicalRecordAttach attach : attachs){
            if(attach.attachtype.equals("1")){
                list.add(attach.uploadType);
            }
        }
        temp = list.toArray(new String[list.size()]);
        return temp;
    }
    
    private void openImagePager(int position, String[] thumbnailUrls, String[] urls,String [] uploadTypes,
    		String imageId, String familyId) {
        // Casts the context to Activity and starts the pager for a result; the index, the three
        // arrays, and the tapped attachment's mid and raid go along as extras.
        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(ImageGridAdapter.EXTRA_INDEX, position);
        intent.putExtra(ImageGridAdapter.EXTRA_URLS, urls);
        intent.putExtra(ImageGridAdapter.EXTRA_THUMBNAILS, thumbnailUrls);
        intent.putExtra(ImageGridAdapter.EXTRA_UPLOAD_TYPES, uploadTypes);
        intent.putExtra(ImageGridAdapter.EXTRA_IMAGE_ID, imageId);
        intent.putExtra(ImageGridAdapter.EXTRA_FAMILY_ID, familyId);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_PAGER);

    }

    private void openAttachment(Context context, String attachId) {
    }

    private String buildAuthenticatedUrl(String mraid){
        // Requires an active account, since its uid and token are read directly; the lookup runs
        // once for each image URL built.
        UserAccount account = StatefulEntityDao.findOneActive(context);
        String familysuffix = "?uid=" + account.getUid() + "&ticket=" + account.getToken() + "&mraid=" + mraid;
        LogManager.logDebug(TAG, "mraid=" + mraid);
        return familysuffix;
    }
}
