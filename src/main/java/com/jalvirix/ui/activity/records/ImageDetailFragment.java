/*
 * Shows one record image full screen, loaded through Universal Image Loader and drawn in a
 * SubsamplingScaleImageView. When the activity is ready it shows the thumbnail in the scale view
 * first and then starts the full download, or it goes straight to the full image when both URLs
 * match or the full image is already on disk. Progress drives the round bar, and on completion the
 * disk-cached file is handed to the scale view by URI. A tap toggles the host's title and bottom
 * bars, and a long press opens a dialog to save, auto-print or analyze the image. Saving waits for
 * the storage permission and then copies the cached file on a background thread.
 */
package com.jalvirix.ui.activity.records;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.BitmapUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.FileUtil;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.base.BaseFragment;
import com.jalvirix.ui.view.RoundProgressBar;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.io.File;
import java.util.List;

public class ImageDetailFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "ImageDetailFragment";
    private static final int MAX_RETRY_COUNT = 3;
    private static final String DEFAULT_UPLOAD_TYPE = "0";
    /**
     * Static, so every instance in the process shares it: hiding the bars in one fragment means
     * the next tap in any other instance shows them again.
     */
    private static boolean isTitleShown = true;
    private String imageUrl;
    private String thumbnailUrl;
    private ImageView imageView;
    private SubsamplingScaleImageView scaleImageView;
    private RoundProgressBar progressBar;
    private DisplayImageOptions thumbnailOptions;
    private DisplayImageOptions fullImageOptions;
    private com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener loadingListener;
    private Dialog actionDialog;
    /**
     * Counts reloads after a failed full load; it is never reset, so one fragment makes at most
     * three reloads in its lifetime.
     */
    private int retryCount;
    private String reportId;
    private String familyId;
    private int fromType;

    /**
     * All values travel in the arguments Bundle so the fragment can be recreated by the framework;
     * onCreate reads them back under the same keys.
     */
    public static ImageDetailFragment newInstance(String thumbnailUrl, String imageUrl, String uploadType, String reportId, String familyId, int fromType) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString("thumbnail", thumbnailUrl);
        args.putString("url", imageUrl);
        args.putString("uploadtype", uploadType);
        args.putString("reportid", reportId);
        args.putString("familyId", familyId);
        args.putInt("fromType", fromType);
        f.setArguments(args);
        return f;
    }

    private String uploadType;
    private ImageScaleType sampleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every argument is null (fromType 0) when the fragment was created without arguments.
        imageUrl = getArguments() != null ? getArguments().getString("url") : null;
        thumbnailUrl = getArguments() != null ? getArguments().getString("thumbnail") : null;
        uploadType = getArguments() != null ? getArguments().getString("uploadtype") : null;
        reportId = getArguments() != null ? getArguments().getString("reportid") : null;
        familyId = getArguments() != null ? getArguments().getString("familyId") : null;
        fromType = getArguments() != null ? getArguments().getInt("fromType", 0) : 0;
        // Both option sets are built once here and reused for every load, including retries.
        fullImageOptions = buildFullImageOptions(true, sampleType);
        thumbnailOptions = buildThumbnailOptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (ImageView) v.findViewById(R.id.image);
        scaleImageView = (SubsamplingScaleImageView) v.findViewById(R.id.scale_image);
        scaleImageView.setOnClickListener(this);
        scaleImageView.setOnLongClickListener(this);
        progressBar = (RoundProgressBar) v.findViewById(R.id.progress);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept in a field so onLoadingFailed can pass the same listener to the retry, which keeps
        // retrying through the same path.
        loadingListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                // 加载失败时重试
                if (retryCount < MAX_RETRY_COUNT) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
                    loadFullImage(loadingListener);
                    retryCount = retryCount + 1;
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                LogManager.logDebug(TAG, " onLoadingComplete");
                progressBar.setVisibility(View.GONE);
                // The decoded bitmap is ignored; the scale view reads the file that the disk cache
                // holds for the same URI.
                showCachedImage(imageUri);
            }
        };

        final com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener thumbnailCallback = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                LogManager.logDebug(TAG, "thumbnailCallback onLoadingComplete");
                // The thumbnail fills the scale view while the full image downloads, and only then
                // does the full load start, so the two loads run one after the other.
                scaleImageView.setImage(ImageSource.bitmap(loadedImage));
                loadFullImage(loadingListener);
            }
        };

        // Matching URLs would load the same image twice, and a disk-cached full image needs no
        // preview.
        if (thumbnailUrl.equals(imageUrl) || isCached(imageUrl)) {
            loadFullImage(loadingListener);
        } else {
            loadThumbnail(thumbnailCallback);
        }
    }

    /**
     * Relies on fullImageOptions having cacheOnDisk(true); the key is the raw image URL, the same
     * key used by showCachedImage and saveImageToGallery.
     */
    private boolean isCached(String imageUrl) {
        return MyApplication.getDiskCache().get(imageUrl) != null;
    }

    /**
     * If the file is absent, the scale view keeps whatever it already shows, such as the
     * thumbnail.
     */
    private void showCachedImage(String imageUrl) {
        File imageFile = MyApplication.getDiskCache().get(imageUrl);
        if (imageFile != null) {
            scaleImageView.setImage(ImageSource.uri(Uri.fromFile(imageFile)));
        }
    }

    private void loadThumbnail(ImageLoadingListener loadListener) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(thumbnailUrl, imageView, thumbnailOptions, loadListener);
    }

    /**
     * Both loads target the same ImageView, so a new displayImage call on it takes over from the
     * task still running there.
     */
    private void loadFullImage(ImageLoadingListener loadListener) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl, imageView, fullImageOptions, loadListener, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Converts bytes to a percentage, e.g. 512 of 2048 gives 25.
                progressBar.setProgress(Math.round(100.0f * current / total));
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling first stops callbacks from touching the progress bar and scale view after the
        // views are gone; recycle then frees the scale view's decoded image.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
        scaleImageView.recycle();
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
        super.onDestroyView();
    }

    /**
     * Stores the result in the field as well as returning it. There is no memory caching, so only
     * the disk copy that isCached, showCachedImage and saving need is kept.
     */
    private DisplayImageOptions buildFullImageOptions(boolean highQuality, ImageScaleType sampleType) {
        fullImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(sampleType)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .bitmapConfig(highQuality ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565)
                .build();
        return fullImageOptions;
    }

    /**
     * Unlike the full image, the thumbnail is also cached in memory and falls back to the
     * empty-photo drawable on failure.
     */
    private DisplayImageOptions buildThumbnailOptions() {
        thumbnailOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return thumbnailOptions;
    }

    /**
     * Returns null when the fragment is detached; onLongClick then builds the dialog again on the
     * next long press.
     */
    private Dialog showActionDialog(String uploadType) {
        if (getActivity() == null) {
            return null;
        }
        final Dialog choiceItemDialog = new Dialog(getActivity(), R.style.upload_dialog);
        // The dialog is three quarters of the screen width, e.g. 1080 px gives 810 px.
        int width = Math.round(CommonUtils.screenWidth(getActivity()) * 0.75f);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        choiceItemDialog.setCancelable(true);
        choiceItemDialog.setCanceledOnTouchOutside(true);
        View contentView = View.inflate(getActivity(), R.layout.dialog_pick_item, null);
        choiceItemDialog.addContentView(contentView, params);
        // The auto-print item is offered only for upload type "0".
        if (!uploadType.equals(DEFAULT_UPLOAD_TYPE)) {
            contentView.findViewById(R.id.tv_auto_print).setVisibility(View.GONE);
        }
        // All three items report to this fragment's onClick, which tells them apart by view id.
        contentView.findViewById(R.id.tv_save).setOnClickListener(this);
        contentView.findViewById(R.id.tv_auto_print).setOnClickListener(this);
        contentView.findViewById(R.id.tv_analyze).setOnClickListener(this);
        VdsAgent.showDialog(choiceItemDialog);
        return choiceItemDialog;
    }

    private void dismissDialog() {
        if (actionDialog != null && actionDialog.isShowing()) {
            actionDialog.dismiss();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The dialog is built on the first long press and shown again on later ones.
        if (actionDialog == null) {
            actionDialog = showActionDialog(uploadType);
        } else {
            VdsAgent.showDialog(actionDialog);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.scale_image) {
            if (getActivity() != null) {
                // Marks the host activity's result OK on every tap of the image.
                getActivity().setResult(Activity.RESULT_OK);
                LogManager.logDebug(TAG, "isShowTitle=" + isTitleShown);
                if (isTitleShown) {
                    getActivity().findViewById(R.id.title_family_layout).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.bottom_family_layout).setVisibility(View.GONE);
                    isTitleShown = false;
                } else {
                    getActivity().findViewById(R.id.title_family_layout).setVisibility(View.VISIBLE);
                    // With fromType 1 the bottom bar stays hidden even when the bars are shown
                    // again.
                    if (fromType == 1) {
                        getActivity().findViewById(R.id.bottom_family_layout).setVisibility(View.GONE);
                    } else {
                        getActivity().findViewById(R.id.bottom_family_layout).setVisibility(View.VISIBLE);
                    }
                    isTitleShown = true;
                }
            }
        } else if (v.getId() == R.id.tv_save) {
            // Saving starts only once the permission is granted, through onPermissionGranted; the
            // dialog is closed right away.
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            dismissDialog();
        } else if (v.getId() == R.id.tv_auto_print) {
            final Intent intent = new Intent(getActivity(), AutoPrintActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Passes the URL's query string with "mraid" renamed, e.g. "x/y?mraid=5&t=1" gives
            // "reportid=5&t=1"; with no '?', lastIndexOf gives -1 and the whole URL is sent.
            intent.putExtra("params", imageUrl.substring(imageUrl.lastIndexOf("?") + 1).replace("mraid", "reportid"));
            getActivity().startActivity(intent);
            dismissDialog();
        } else if (v.getId() == R.id.tv_analyze) {
            // The local copy shadows the field, so replacing it from a matching attachment leaves
            // the field unchanged.
            String familyId = this.familyId;
            String selection;
            // Filters by family as well as report only when a family id other than "0" is set;
            // sqlEscapeString quotes each value for the SQL text.
            if (!TextUtils.isEmpty(familyId) && !familyId.equals("0")) {
                selection = "raid=" + DatabaseUtils.sqlEscapeString(familyId) + " AND " + "reportId=" + DatabaseUtils.sqlEscapeString(String.valueOf(reportId));
            } else {
                selection = "reportId=" + DatabaseUtils.sqlEscapeString(String.valueOf(reportId));
            }
            List<MedicalRecordAttach> attachList = MedicalRecordAttachDbHelper.findList(getContext(), selection, null, false);
            String attachId = "";
            if (attachList != null && !attachList.isEmpty()) {
                // Matches this image's attachment by thumbnail URL. With no match, attachId stays
                // empty and the argument's family id is kept, but the report screen is still
                // opened.
                for (MedicalRecordAttach att : attachList) {
                    if (att.smallimgurl.equals(thumbnailUrl)) {
                        attachId = att.mid;
                        familyId = att.raid;
                        break;
                    }
                }
                openAnalyzeReport(attachId, familyId);
            }
            dismissDialog();
        }
    }

    @Override
    protected void onPermissionGranted(String permission) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImageToGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 110:
                // Only the first requested permission is checked; other request codes are left to
                // the base class.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void saveImageToGallery() {
        // The copy, decode and media-store insert do disk I/O, so they run off the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                File file = MyApplication.getDiskCache().get(imageUrl);
                if (file == null) {
                    ToastUtils.showToastText(getActivity(), getString(R.string.toast_save_file_error), Toast.LENGTH_SHORT);
                } else {
                    String filePath = StorageConstants.imageCacheDir;
                    // The gallery copy takes the cache file's name with ".jpg" added and goes into
                    // the app's image directory.
                    String fileName = file.getName() + ".jpg";
                    boolean success = FileUtil.copyFile(file.getAbsolutePath(), filePath + "/" + fileName);
                    if (success) {
                        ToastUtils.showToastText(getActivity(), getString(R.string.toast_save_file, filePath), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.showToastText(getActivity(), getString(R.string.toast_save_file_error), Toast.LENGTH_SHORT);
                    }
                    // The media-store insert and scan run whether or not the copy succeeded, and
                    // only while the fragment is still attached.
                    Bitmap bitmap = BitmapUtils.decodeBitmap(file, 0, 0);
                    Activity activity = getActivity();
                    if (activity != null) {
                        // 吧图片保存到相册里
                        MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, file.getName() + ".jpg", null);
                        // 通知媒体库扫描新文件
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath + "/" + fileName)));
                    }
                }
            }
        }).start();
    }

    private void openAnalyzeReport(String attachId, String familyId) {
        Intent intent = new Intent(getActivity(), AnalyzeReportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The report screen takes an array of attachment ids; here it holds exactly one.
        intent.putExtra("attachIds", new String[]{attachId});
        intent.putExtra("familyId", familyId);
        startActivity(intent);
    }
}
