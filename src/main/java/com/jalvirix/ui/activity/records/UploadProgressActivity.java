/*
 * Shows the files queued for upload, each with a thumbnail, a progress bar and a status label, and
 * keeps that list in step with the shared UploaderHelper singleton. The activity builds an
 * UploadAdapter, which copies the helper's state when it is created and registers with
 * CallbackDispatcher to receive progress, success and failure callbacks. Each callback is posted
 * to the main thread and applied to the row view tagged with the file's path. Finished rows
 * collapse and leave the list. When the queue drains, the adapter reports through
 * UploadStateListener, so the activity either finishes after a short delay or shows the retry
 * button. Retrying re-enqueues the failed files and replaces the adapter, unregistering the old
 * one first.
 */
package com.jalvirix.ui.activity.records;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.dialog.UploaderHelper;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hosts the upload list and the retry button, holding one UploadAdapter at a time and giving it
 * stateListener so the adapter can report when the queue has drained.
 */
public class UploadProgressActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "UploadProgressActivity";

    private ListView listView;

    /**
     * Replaced on every retry; the old instance must be unregistered before it is dropped, or it
     * keeps receiving upload callbacks.
     */
    private UploadAdapter adapter;

    /**
     * Made visible only when failures remain, and hidden again when a retry starts or the uploads
     * complete.
     */
    private TextView retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upload_progress);
        CommonUtils.bindBackButton(this);
        initViews();
        setupAdapter();
        // Covers reopening the screen after a run that ended with failures, so retry is offered at
        // once instead of waiting for a callback.
        updateRetryVisibility();

        super.onCreate(savedInstanceState);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        retryButton = (TextView) findViewById(R.id.tv_upload_again);
        retryButton.setOnClickListener(this);
    }

    private void updateRetryVisibility() {
        // Both conditions must hold: the helper reports no pending work, and at least one failed
        // file exists; otherwise the button keeps the visibility it already has.
        if (!UploaderHelper.getInstance().hasPendingFiles() && UploaderHelper.getInstance().getFailedFiles().size() > 0) {
            findViewById(R.id.tv_upload_again).setVisibility(View.VISIBLE);
        }
    }

    private void setupAdapter() {
        // The first call creates and registers the adapter and makes it the long-click handler;
        // later calls only redraw from the adapter's own lists and do not re-read the helper.
        if (adapter == null) {
            adapter = new UploadAdapter(this, stateListener);
            listView.setAdapter(adapter);
            listView.setOnItemLongClickListener(adapter);
        } else adapter.refresh();
    }

    private void retryUpload() {
        // Copies the failed list so the list passed to enqueueFiles is separate from the helper's
        // own list; params are null and the helper's stored form id is reused.
        List<String> failed = new ArrayList<String>(UploaderHelper.getInstance().getFailedFiles());
        startUpload(failed, null, UploaderHelper.getInstance().getFormId());
    }

    /**
     * Called by the adapter from runnables posted to its main-thread handler or from the dialog
     * click, so these methods touch views on the UI thread.
     */
    private UploadStateListener stateListener = new UploadStateListener() {
        @Override
        public void onUploadComplete() {
            UploadProgressActivity.this.retryButton.setVisibility(View.GONE);
            // The 500 ms delay is longer than the 300 ms collapse animation, so the last row can
            // finish collapsing before the activity closes.
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 500);
        }

        @Override
        public void onUploadPending(final int size) {
            // After one second it re-checks the helper instead of using size, so the retry button
            // appears only if failures still exist at that moment.
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (UploaderHelper.getInstance().getFailedFiles().size() > 0) {
                        findViewById(R.id.tv_upload_again).setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
    };

    /**
     * Files must be enqueued before uploadNext starts the next transfer; an IOException from
     * either call is only printed, and the screen shows no error.
     */
    private void startUpload(List<String> files, Map<String, String> params, int formId) {
        try {
            UploaderHelper.getInstance().enqueueFiles(files, formId, params, true);
            UploaderHelper.getInstance().uploadNext(params);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the adapter from CallbackDispatcher so the dispatcher stops calling into rows of
        // a destroyed activity.
        if (adapter != null) adapter.unregister();
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Re-enqueues first, then builds a new adapter whose constructor copies the helper's state
        // as it stands after the files were queued again, so the rows match the new queue.
        if (v.getId() == R.id.tv_upload_again) {
            retryUpload();
            if (adapter != null) adapter.unregister();
            adapter = new UploadAdapter(this, stateListener);
            listView.setAdapter(adapter);
            listView.setOnItemLongClickListener(adapter);
            v.setVisibility(View.GONE);
        }
    }


    /**
     * Serves as both list adapter and upload listener; pendingFiles gives the rows, while
     * uploadedFiles, failedFiles, currentPosition and currentPercent decide each row's status.
     * Callback work is posted to handler so that list and view changes run on the UI thread.
     */
    static class UploadAdapter extends BaseAdapter implements OnItemLongClickListener,
            UploaderHelper.UploadListener {

        /**
         * Passed to FadeInBitmapDisplayer, where it is the fade-in duration in milliseconds.
         */
        private static final int MAX_THUMB_SIZE = 300;

        /**
         * Holds the helper's pending files followed by its failed files, as copied at
         * construction; an entry leaves only when its collapse animation ends.
         */
        private List<String> pendingFiles = new ArrayList<>();

        private List<String> uploadedFiles = new ArrayList<>(UploaderHelper.getInstance().getUploadedFiles());

        private List<String> failedFiles = new ArrayList<>(UploaderHelper.getInstance().getFailedFiles());

        private String currentPath = UploaderHelper.getInstance().getCurrentFilePath();

        /**
         * getView treats the row whose position equals this value as the one uploading; it is
         * refreshed from the helper or from onProgress.
         */
        private int currentPosition = UploaderHelper.getInstance().getCurrentIndex();

        private int currentPercent = UploaderHelper.getInstance().getProgress();

        /**
         * Every row view inflated by getView, each tagged with the path it last displayed;
         * recycled views are retagged, so a lookup finds the view currently showing that path.
         */
        private List<View> itemViews = new ArrayList<View>();

        /**
         * Created with the no-argument constructor, so it posts to the looper of the thread that
         * builds the adapter, which is the main thread here.
         */
        private Handler handler = new Handler();

        private Context context;

        /**
         * The latest delete dialog; notifyDataSetChanged dismisses it so a confirmation cannot act
         * on a position captured before the rows changed.
         */
        private Dialog dialog;

        private UploadStateListener listener;

        private DisplayImageOptions displayOptions;

        /**
         * Rows are pending files then failed ones, e.g. pending [a, b] and failed [c] give a, b, c
         * at positions 0, 1 and 2.
         */
        public UploadAdapter(Context context, UploadStateListener l) {
            this.context = context;
            register();
            listener = l;
            pendingFiles.addAll(UploaderHelper.getInstance().getPendingFiles());
            pendingFiles.addAll(failedFiles);
        }

        public void refresh() {
            this.notifyDataSetChanged();
        }

        /**
         * Returns false when the helper declines the removal or throws IOException; the exception
         * is only printed.
         */
        private boolean deleteFile(String file) {
            boolean isok = false;
            try {
                isok = UploaderHelper.getInstance().removeFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return isok;
        }

        /**
         * Must be paired with unregister, which the activity calls on retry and in onDestroy.
         */
        public void register() {
            CallbackDispatcher.getInstance().addUploadListener(this);
        }

        public void unregister() {
            CallbackDispatcher.getInstance().removeUploadListener(this);
        }

        /**
         * 显示删除Dialog
         */
        public void showDeleteDialog(final View v, final int position) {
            // The dialog is 75% of the screen width, rounded, e.g. a 1080 px screen gives an 810
            // px dialog.
            dialog = new Dialog(context, R.style.upload_dialog);
            float scaler = 0.75f;
            final int width = Math.round(CommonUtils.screenWidth(context) * scaler);
            final LayoutParams lp = new LayoutParams(width,
                    LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(true);
            // The back key closes the dialog, but a tap outside it does not.
            dialog.setCanceledOnTouchOutside(false);
            View location = View.inflate(context, R.layout.dialog_userout, null);
            dialog.addContentView(location, lp);
            TextView tip = (TextView) location.findViewById(R.id.tip);

            View btn_sure = location.findViewById(R.id.userout_btn_sure);
            View btn_cancel = location.findViewById(R.id.userout_btn_cancel);
            tip.setText(R.string.upload_alert_delte);
            OnClickListener listener = new OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    dialog.dismiss();
                    if (view.getId() == R.id.userout_btn_sure) {
                        // The file is looked up by the position captured when the dialog opened;
                        // this stays valid because any data change dismisses the dialog first.
                        final String file = pendingFiles.get(position);
                        // On success the row collapses and leaves pendingFiles only when the
                        // animation ends; on failure the row stays and a failure toast is shown.
                        if (deleteFile(file)) {
                            removeItemWithAnimation(v, file);
                            ToastUtils.showToastRes(context, R.string.delete_success, Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.showToastRes(context, R.string.delele_faulure, Toast.LENGTH_SHORT);
                        }

                        // Deleting the last remaining file counts as completion, so the activity
                        // finishes just as it does after a full upload.
                        if (UploaderHelper.getInstance().getFailedFiles().size() == 0
                                && UploaderHelper.getInstance().getPendingFiles().size() == 0) {
                            UploadAdapter.this.listener.onUploadComplete();
                        }

                    } else if (view.getId() == R.id.userout_btn_cancel) {
                        // Canceled.
                    }
                }
            };
            btn_sure.setOnClickListener(listener);
            btn_cancel.setOnClickListener(listener);
            VdsAgent.showDialog(dialog);
        }

        @Override
        public int getCount() {
            return pendingFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return pendingFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public void notifyDataSetChanged() {
            // Closes an open delete dialog before the rows are redrawn.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String f = pendingFiles.get(position);
            if (convertView == null) {
                // Each new view is recorded so the find methods can reach it later by tag.
                convertView = View.inflate(context, R.layout.upload_progress_item, null);
                itemViews.add(convertView);
            } else if (convertView.getLayoutParams() != null) {
                // A recycled view may have been collapsed to height 0 by the removal animation, so
                // its height is restored before reuse.
                convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            ImageView thumb = (ImageView) convertView.findViewById(R.id.img_thumbnail);
            ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.bar);
            TextView indicator = (TextView) convertView.findViewById(R.id.tv_indicator);

            // The path tag is the key the find methods compare against.
            convertView.setTag(f);
            ImageLoader.display("file://" + f, thumb, buildDisplayOptions());
            // Status is chosen in order: uploaded, then failed, then waiting for any row other
            // than currentPosition; only the current row shows currentPercent, with its label
            // hidden. The failed branch leaves the bar's progress as it was.
            if (uploadedFiles.contains(f)) {
                indicator.setVisibility(View.VISIBLE);
                indicator.setText(R.string.upload_done);
                bar.setProgress(100);
            } else if (failedFiles.contains(f)) {
                indicator.setVisibility(View.VISIBLE);
                indicator.setText(R.string.upload_faliure);
            } else if (position != currentPosition) {
                indicator.setVisibility(View.VISIBLE);
                indicator.setText(R.string.upload_wait);
                bar.setProgress(0);
            } else {
                indicator.setVisibility(View.GONE);
                indicator.setText(R.string.upload_uploading);
                bar.setProgress(currentPercent);
                LogManager.logDebug(TAG, "bar : " + bar + " positon : " + position + " cur : " + "");
            }
            return convertView;
        }

        /**
         * Linear scan that returns the bar of the first view tagged with name, or null when no
         * view shows that path; callers check for null.
         */
        private ProgressBar findProgressBar(String name) {
            for (View view : itemViews) {
                if (view.getTag().toString().equals(name)) {
                    ProgressBar bar = (ProgressBar) view.findViewById(R.id.bar);
                    return bar;
                }
            }
            return null;
        }

        /**
         * Same scan as findProgressBar, but it returns the status label.
         */
        private TextView findIndicator(String name) {
            for (View view : itemViews) {
                if (view.getTag().toString().equals(name)) {
                    TextView bar = (TextView) view.findViewById(R.id.tv_indicator);
                    return bar;
                }
            }
            return null;
        }

        private View findItemView(String name) {
            for (View view : itemViews) {
                if (view.getTag().toString().equals(name)) {
                    return view;
                }
            }
            return null;
        }

        /**
         * Built lazily once and then reused; thumbnails are cached in memory, decoded with an
         * integer sample size, rotated by EXIF and stored as RGB_565 at two bytes per pixel.
         */
        private DisplayImageOptions buildDisplayOptions() {
            if (displayOptions != null) return displayOptions;
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.empty_photo).cacheInMemory(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(MAX_THUMB_SIZE))
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            return displayOptions;
        }

        /**
         * Acts only when the helper reports no pending work and its pending list is empty:
         * remaining failures trigger onUploadPending with their count, otherwise onUploadComplete.
         */
        private void checkQueueIdle() {
            if (!UploaderHelper.getInstance().hasPendingFiles()) {
                if (UploaderHelper.getInstance().getPendingFiles().size() == 0) {
                    LogManager.logDebug(TAG, " unupload size : " + UploaderHelper.getInstance().getPendingFiles().size());

                    if (UploaderHelper.getInstance().getFailedFiles().size() > 0) {
                        if (listener != null)
                            listener.onUploadPending(UploaderHelper.getInstance().getFailedFiles().size());
                    } else {
                        if (listener != null)
                            listener.onUploadComplete();
                    }
                }
            }
        }

        /**
         * The path leaves pendingFiles only in onAnimationEnd; collapseView returns without
         * animating when view is null, so no removal happens on that path.
         */
        private void removeItemWithAnimation(View view, final String filePath) {

            collapseView(view, new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    pendingFiles.remove(filePath);
                    refresh();
                    LogManager.logDebug(TAG, "onAnimationEnd  :  size : " + pendingFiles.size() + " filePath : " + filePath);
                }
            });

        }

        private void collapseView(final View target, AnimationListener l) {
            if (target == null) return;
            // Each frame sets the height to initialHeight minus initialHeight times the time
            // fraction, e.g. 200 px at 0.5 gives 100 px and reaches 0 at 1.
            final int initialHeight = target.getMeasuredHeight();
            LogManager.logDebug(TAG, "onAnimationEnd  :  collapse : initialHeight " + initialHeight);
            Animation anim = new Animation() {
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    if (interpolatedTime == 1) {
                        target.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        LogManager.logDebug(TAG, "onAnimationEnd  :  collapse : initialHeight " + initialHeight);
                        target.requestLayout();

                    } else {
                        target.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        LogManager.logDebug(TAG, "onAnimationEnd  :  collapse : initialHeight " + initialHeight);
                        target.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            if (l != null) anim.setAnimationListener(l);
            anim.setDuration(300);
            target.startAnimation(anim);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            LogManager.logDebug(TAG, "onItemLongClick : " + position);
            currentPosition = UploaderHelper.getInstance().getCurrentIndex();

            UploaderHelper.getInstance().hasPendingFiles();
            String name = (String) parent.getAdapter().getItem(position);
            String currentFilePath = UploaderHelper.getInstance().getCurrentFilePath();
            if (currentFilePath == null || !currentFilePath.equals(name)) {
                if (UploaderHelper.getInstance().getPendingFiles().contains(name)
                        || UploaderHelper.getInstance().getFailedFiles().contains(name))
                    showDeleteDialog(v, position);
            }
            return true;
        }

        @Override
        public void onProgress(final String filePath, final int position, final int percent) {
            handler.post(new Runnable() {
                public void run() {
                    currentPath = filePath;
                    currentPosition = position;
                    ProgressBar bar = findProgressBar(filePath);
                    TextView indicator = findIndicator(filePath);
                    if (bar != null) {
                        bar.setProgress(percent);
                    }
                    if (indicator != null) {
                        indicator.setVisibility(View.VISIBLE);
                        indicator.setText(R.string.upload_uploading);
                    }
                }
            });
        }

        @Override
        public void onComplete(int position, String result, String message, final String filePath) {
            LogManager.logDebug(TAG, " onSuccess " + " filepath : " + filePath + " position : " + position + " percent :");
            handler.post(new Runnable() {
                public void run() {
                    currentPosition = UploaderHelper.getInstance().getCurrentIndex();
                    // Removing before adding keeps a single entry per path when the same file
                    // completes more than once.
                    uploadedFiles.remove(filePath);
                    uploadedFiles.add(filePath);
                    notifyDataSetChanged();
                    TextView indicator = findIndicator(filePath);
                    ProgressBar bar = findProgressBar(filePath);
                    if (bar != null) {
                        bar.setProgress(100);
                    }
                    if (indicator != null) {
                        indicator.setVisibility(View.VISIBLE);
                        indicator.setText(R.string.upload_done);
                    }
                    View itemView = findItemView(filePath);
                    removeItemWithAnimation(itemView, filePath);
                    checkQueueIdle();
                    if (pendingFiles.size() == 1) {
                    }
                }
            });
        }


        @Override
        public void onStatus(int position, String message, final String filePath) {
            LogManager.logDebug(TAG, " onFailure " + " filepath : " + filePath + " position : " + position + " percent :");
            handler.post(new Runnable() {
                public void run() {
                    currentPosition = UploaderHelper.getInstance().getCurrentIndex();
                    uploadedFiles.remove(filePath);
                    failedFiles.add(filePath);
                    notifyDataSetChanged();
                    TextView indicator = findIndicator(filePath);
                    ProgressBar bar = findProgressBar(filePath);
                    if (bar != null) {
                    }
                    if (indicator != null) {
                        indicator.setVisibility(View.VISIBLE);
                        indicator.setText(R.string.upload_faliure);
                    }
                    checkQueueIdle();
                }
            });
        }

    }

    /**
     * Implemented by the activity's stateListener; onUploadPending receives the number of failed
     * files left once the queue is idle.
     */
    public interface UploadStateListener {

        void onUploadComplete();

        void onUploadPending(int count);
    }
}
