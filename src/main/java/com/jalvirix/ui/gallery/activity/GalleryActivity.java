/*
 * Lets the user pick up to nine images from external storage, or a single image in head-portrait
 * mode, grouped by folder. Once the storage permission is granted, scanImages queries MediaStore
 * on a worker thread. It builds the path list for the newest photo's folder and one AlbumDir per
 * folder, then hands both to the main thread through scanHandler, which fills the grid and builds
 * the folder popup. The selection lives in static state on GalleryAdapter and in selectedTotal, so
 * onDestroy clears it. Results go back as a "datas" string list or, for a single pick, as a path
 * under "head_portrait".
 */
package com.jalvirix.ui.gallery.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirix.common.log.LogManager;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.gallery.bean.AlbumDir;
import com.jalvirix.ui.gallery.view.DirPopupWindow;
import com.jalvirix.ui.gallery.view.MoveGridview;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Receives taps on the bottom bar, OK text and back button, image clicks and selection counts from
 * GalleryAdapter, scroll-driven bar hide/show from MoveGridview, and folder choices from
 * DirPopupWindow.
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener, GalleryAdapter.OnImageClickListener, GalleryAdapter.OnSelectChangeListener, MoveGridview.OnBottomBarListener, DirPopupWindow.OnDirSelectListener{
    private static final String TAG = "GalleryActivity";
    /**
     * Request code for the camera capture started in openCamera and handled in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 3023;
    /**
     * Request code whose result is read for an updated "datas" selection list in onActivityResult.
     */
    public static final int REQUEST_PICK = 1;
    /**
     * Static, so it outlives a single instance; it mirrors the size of GalleryAdapter's selected
     * paths and is reset to 0 in onDestroy.
     */
    private static int selectedTotal = 0;
    /**
     * Cap for multi-select; used in the "(n/9)" label and in the camera-photo check.
     */
    private static final int MAX_SELECT = 9;
    private static String cameraFileName = "";

    private ImageView arrowImage;
    private Button backButton;
    private TextView chooseDirText;
    private TextView selectedText;
    private MoveGridview gridView;
    private GalleryAdapter imageAdapter;
    private RelativeLayout bottomBar;
    /**
     * Replaced by a new animation on each hide or show of the bottom bar.
     */
    private Animation slideAnimation;
    /**
     * Measured in onCreate; the folder popup takes 70% of it.
     */
    private int screenHeight;
    /**
     * 当前的文件夹路径
     */
    private String currentDirPath;
    /**
     * 当前选择的文件夹
     */
    private File currentDir;

    /**
     * 头像模式，只选择一张
     */
    private boolean headPortrait = false;
    private File tempDir;

    /**
     * Updates only the counter; each caller sets selectedText itself.
     */
    public static void setSelectedTotal(int total){
        selectedTotal = total;
    }
    /**
     * Grows by each folder's file count while scanImages walks the cursor.
     */
    int totalCount = 0;
    /**
     * Backs the grid; publishScan replaces it, while onDirSelected and onActivityResult change it
     * in place. Index 0 holds the "2130837771" entry when present, so camera photos go to index 1.
     */
    private List<String> imagePaths = new ArrayList<String>();

    /**
     * Runs on the main thread from scanHandler and gives a new adapter the path list and a folder
     * path.
     */
    private void showImages(){
        if(imagePaths.isEmpty()){
            Toast.makeText(getApplicationContext(), R.string.no_scan_photo, Toast.LENGTH_SHORT).show();
        } else {
            // More than one entry means at least one real image besides the "2130837771" entry, so
            // the folder of albums[0] (the newest photo's folder) is used. With only the entry,
            // e.g. ["2130837771"], the folder is "/".
            if (imagePaths.size()>1){
                currentDir = new File(albums.get(0).getPath());
            }else{
                currentDir = new File("/");
            }
            imageAdapter = new GalleryAdapter(GalleryActivity.this, imagePaths,
                    R.layout.gallery_grids_item,currentDir.getAbsolutePath(),headPortrait);
            imageAdapter.setClickListener(this);
            gridView.setAdapter(imageAdapter);
            imageAdapter.setSelectListener(this);
        }
    }

    /**
     * 底部栏状态，1表示初始，2表示显示，3表示隐藏
     */
    private int barState = 1;
    // 临时的辅助类，用于防止同一个文件夹的多次扫描
    private HashSet<String> scannedDirs = new HashSet<String>();
    /**
     * Index 0 is the "latest photo" entry built from the newest cursor row, followed by one entry
     * per distinct folder.
     */
    private List<AlbumDir> albums = new ArrayList<AlbumDir>();
    /**
     * Null until the first scan result arrives; onClick checks for this before showing it.
     */
    private DirPopupWindow dirPopup;

    /**
     * Created on the first scan and reused by later ones.
     */
    private ProgressDialog scanProgressDialog;
    @SuppressLint("HandlerLeak")
    private Handler scanHandler = new Handler(){
        public void handleMessage(Message msg) {
            // The dialog was shown by a runnable that scanImages posted to this same queue before
            // the worker started, so it is already showing when this message arrives.
            scanProgressDialog.dismiss();
            showImages();
            // 初始化文件夹选择弹窗
            setupDirPopup();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: headPortrait must be set before bindViews hides the OK text, and
        // screenHeight before any popup is built. Scanning starts only from onPermissionGranted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity_main);
        headPortrait = isHeadPortrait();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
        bindViews();
        requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * False when there is no intent or the "head_portrait" extra is absent.
     */
    private boolean isHeadPortrait() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra("head_portrait", false);
    }

    /**
     * Reapplies a selection the caller passed as "datas" to the shared adapter state, the counter
     * and the label. If the extra is missing, nothing changes.
     */
    private void restoreSelected() {
        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<String> m = intent.getStringArrayListExtra("datas");
            if( m != null){
                GalleryAdapter.setSelectedPaths(m);
                setSelectedTotal(m.size());
                selectedText.setText(getString(R.string.gallery_ok)+"("+selectedTotal+"/"+MAX_SELECT+")");
            }
        }
    }
    /**
     * isDelDir is true only after a camera capture. In that case currentDirPath, already set to
     * the camera folder, is kept and cameraPhotoPath is moved to index 1. Without mounted external
     * storage it shows a toast and returns before any dialog appears.
     */
    private void scanImages(final boolean isDelDir,final String cameraPhotoPath){
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Toast.makeText(this, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
            return;
        }
        //显示进度条
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                if(scanProgressDialog == null){
                    scanProgressDialog = ProgressDialog.show(GalleryActivity.this,null,getString(R.string.loading));
                }else{
                    scanProgressDialog.show();
                }
            }
        });
        new Thread(new Runnable() {

            @Override
            public void run() {
                // These lists are built on the background thread and handed to the main thread
                // only once they are complete.
                final List<String> imagePaths = new ArrayList<String>();
                final boolean fromCamera = isDelDir;
                final List<AlbumDir> albums = new ArrayList<AlbumDir>();
                // The shared set is emptied so every folder is counted again on each scan.
                scannedDirs.clear();
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = getContentResolver();
                // Matches three MIME types, newest modified first, so the first row is the most
                // recent image.
                Cursor cursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[] { "image/jpeg", "image/png","image/jpg"}, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                if (cursor == null || cursor.getCount() == 0) {
                    // With no cursor or an empty one, the list still gets the "2130837771" entry,
                    // so showImages never sees an empty list and the grid keeps a cell whose path
                    // has no leading "/". An empty cursor is closed first.
                    if (cursor != null) {
                        cursor.close();
                    }
                    imagePaths.add(0, "2130837771");
                    if (!isFinishing()) publishScan(imagePaths, albums);
                    return;
                }
                // The newest row's folder becomes the current folder unless the scan follows a
                // camera capture.
                cursor.moveToFirst();
                // 扫描首个文件，其实是最近拍摄的照片
                AlbumDir setDir = new AlbumDir();
                String firstStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if(!fromCamera){
                    // For example, "/sdcard/DCIM/Camera/a.jpg" gives currentDirPath
                    // "/sdcard/DCIM/Camera".
                    currentDirPath=firstStr.substring(0, firstStr.lastIndexOf("/"));
                }
                Log.d(TAG, " first dir path : "+currentDirPath);
                // The "latest photo" entry points at the current folder, uses the newest image as
                // its thumbnail and starts selected; its count is filled in after the loop.
                setDir.setPath(currentDirPath);
                setDir.setThumbPath(firstStr);
                setDir.setName(getString(R.string.latest_photo));
                setDir.setSelected(true);
                albums.add(setDir);
                // 遍历所有的文件夹
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // 获取该图片的路径
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (firstStr == null) {
                        firstStr = path;
                    }
                    // 判断是否一张扫描过
                    File parentFile = new File(path).getParentFile();
                    if (parentFile == null) {
                        continue;
                    }
                    String dirPath = parentFile.getAbsolutePath();
                    // Only the first, and so newest, image met in each folder becomes that
                    // folder's thumbnail; later rows from the same folder are skipped.
                    if (scannedDirs.contains(dirPath)) {
                        continue;
                    } else {
                        scannedDirs.add(dirPath);
                    }
                    // 初始化image文件夹
                    AlbumDir d = new AlbumDir();
                    d.setPath(dirPath);
                    d.setThumbPath(path);
                    // The name is the last path segment, e.g. "/sdcard/DCIM/Camera" gives
                    // "Camera".
                    d.setName(dirPath.substring(dirPath.lastIndexOf("/") + 1));
                    // 将父文件夹中所有的image文件进行过滤
                    int count = 0;
                    // Lists the folder on disk rather than using MediaStore. The match is
                    // case-sensitive, so "a.JPG" is not counted.
                    String[] list = parentFile.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg"))
                                return true;
                            return false;
                        }
                    });
                    if (list != null) {
                        // Only the current folder's files go into the grid, added in reverse of
                        // the order File.list returned them.
                        if (dirPath.equals(currentDirPath)) {
                            for (int i = list.length - 1; i >= 0; i--) {
                                imagePaths.add(parentFile + "/" + list[i]);
                            }
                        }
                    }
                    // A null listing, such as for an unreadable folder, counts as 0.
                    count = list == null ? 0 : list.length;
                    totalCount += count;
                    d.setCount(count);
                    albums.add(d);
                }
                cursor.close();
                // Set before the entry is added, so it equals the current folder's file count;
                // with 12 files the count is 12 and the list later holds 13.
                albums.get(0).setCount(imagePaths.size());
                if(!imagePaths.contains("2130837771")){
                    imagePaths.add(0, "2130837771");
                }
                // Removes the first copy of the photo, which the disk listing may already hold,
                // then puts it right after the entry. For example, [entry, a, b, photo] becomes
                // [entry, photo, a, b].
                if (fromCamera) {
                    imagePaths.remove(cameraPhotoPath);
                    imagePaths.add(1, cameraPhotoPath);
                }
                // The work runs on a background thread, but showImages and setupDirPopup have to
                // run on the main thread, so they are started through scanHandler. Nothing is sent
                // once the activity is finishing.
                if (!isFinishing()) publishScan(imagePaths, albums);
            }
        }).start();
    }

    /**
     * Swaps both fields on the main thread so the grid and popup are never built from half-filled
     * lists. The message sent here is handled after this runnable returns.
     */
    private void publishScan(final List<String> paths, final List<AlbumDir> dirs) {
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                imagePaths = paths;
                albums = dirs;
                scanHandler.sendEmptyMessage(0x0110);
            }
        });
    }

    /**
     * Finds the views and registers listeners. The label starts from the static count, e.g.
     * "(0/9)" after the gallery_ok text.
     */
    private void bindViews() {
        gridView = (MoveGridview) findViewById(R.id.id_gridView);
        chooseDirText = (TextView) findViewById(R.id.id_choose_dir);
        arrowImage = (ImageView) findViewById(R.id.imageView);
        selectedText = (TextView) findViewById(R.id.tv_selected);
        backButton = (Button) findViewById(R.id.backBtn);
        bottomBar = (RelativeLayout) findViewById(R.id.id_bottom_ly);
        selectedText.setText(getString(R.string.gallery_ok) + "(" + selectedTotal + "/" + MAX_SELECT + ")");
        bottomBar.setOnClickListener(this);
        selectedText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The grid reports scrolling through hideBottomBar and showBottomBar.
        gridView.setOnBelowLayout(this);
        // In head-portrait mode the OK text is hidden, since a single pick is returned by
        // returnResult.
        if (headPortrait) {
            selectedText.setEnabled(true);
            selectedText.setVisibility(View.INVISIBLE);
        }
    }

    public void resetSelectedCount() {
        setSelectedTotal(0);
    }

    /**
     * Appends the folder's .jpg, .png and .jpeg files in reverse of File.list order. A null
     * listing adds nothing.
     */
    private void addDirImages(final File directory) {
        String[] list = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg")) return true;
                return false;
            }
        });
        if (list != null) {
            for (int i = list.length - 1; i >= 0; i--) {
                imagePaths.add(directory + "/" + list[i]);
            }
        }

    }

    /**
     * Rebuilds the grid from disk for the chosen folder. Only the folder equal to currentDirPath,
     * such as the "latest photo" entry, gets the "2130837771" entry at index 0; other folders have
     * none.
     */
    @Override
    public void onDirSelected(AlbumDir info) {
        imagePaths.clear();
        currentDir = new File(info.getPath());
        if (currentDir.getAbsolutePath().equals(currentDirPath)) {
            addDirImages(currentDir);
            imagePaths.add(0, "2130837771");
        } else{
            addDirImages(currentDir);
        }
        imageAdapter = new GalleryAdapter(GalleryActivity.this, imagePaths,
                R.layout.gallery_grids_item,currentDir.getAbsolutePath(),headPortrait);
        imageAdapter.setClickListener(this);
        gridView.setAdapter(imageAdapter);
        imageAdapter.setSelectListener(this);
        chooseDirText.setText(info.getName());
        // Dismissing runs the popup's dismiss listener, which restores the window alpha and the
        // arrow icon.
        dirPopup.dismiss();
    }

    private void loadAllImages() {
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getContentResolver();
        Cursor cursor = mContentResolver.query(mImageUri, null,
                MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[] { "image/jpeg", "image/png","image/jpg"}, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            String curDir = path.substring(0, path.lastIndexOf("/"));
            if (curDir.equals(currentDirPath)) {
                imagePaths.add(path);
            }
        }
    }

    /**
     * Written by openCamera and read in onActivityResult: a .png in the public DCIM folder named
     * by the current time in milliseconds.
     */
    private String cameraPhotoPath;
    /**
     * Asks a camera app to write to cameraPhotoPath through EXTRA_OUTPUT. Any exception while
     * building or starting the intent shows the open_camera toast.
     */
    private void openCamera() {
        try {
            cameraFileName = System.currentTimeMillis() + ".jpg";
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            cameraPhotoPath = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
            LogManager.logDebug(TAG, " mCurCameraPhotoPath : " + cameraPhotoPath);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPhotoPath)));
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            Toast.makeText(GalleryActivity.this, R.string.open_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns one path under "head_portrait", the same key the caller uses for the boolean mode
     * flag, and finishes.
     */
    private void returnResult(String path) {
        Intent intent = new Intent();
        intent.putExtra("head_portrait", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears the static selection so the next gallery starts at 0. The adapter is null if no scan
     * result ever arrived.
     */
    @Override
    protected void onDestroy() {
        resetSelectedCount();
        if (imageAdapter != null) imageAdapter.clearSelected();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Copies an updated selection from the returned "datas" into the shared adapter state, the
        // counter and the label.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            if (data != null) { // result from pick

                GalleryAdapter.setSelectedPaths(data.getStringArrayListExtra("datas"));
                if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
                setSelectedTotal(GalleryAdapter.getSelectedPaths().size());
                selectedText.setText(getString(R.string.gallery_ok) + "(" + selectedTotal + "/" + MAX_SELECT + ")");
            }
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) { // result from camera

            // Null when no capture was started by this instance.
            if (cameraPhotoPath == null) return;
            final String path = new String(cameraPhotoPath);
            final String dir = path.substring(0, path.lastIndexOf("/"));
            // If the photo's folder is not the current one, it becomes current and a rescan in
            // camera mode runs 300 ms later, unless the activity is finishing or the storage
            // permission is gone.
            if (!dir.equals(currentDirPath)) {
                currentDirPath = dir;
                scanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            scanImages(true, path);
                        }
                    }
                }, 300);
            }
            // Shows the photo at once, right after the entry. This relies on imagePaths already
            // holding at least one element.
            imagePaths.add(1, path);
            if (!headPortrait) {
                // 取当前已有选择的图片
                List<String> seleImages = new ArrayList<String>(GalleryAdapter.getSelectedPaths());
                // 添加所选
                seleImages.add(path);
                // When MAX_SELECT is exceeded, the photo stays in the grid but is not selected.
                if (seleImages.size() > MAX_SELECT) {
                    Toast.makeText(GalleryActivity.this, R.string.upload_num_file_decs, Toast.LENGTH_SHORT).show();
                } else {
                    GalleryAdapter.setSelectedPaths(seleImages);
                    setSelectedTotal(GalleryAdapter.getSelectedPaths().size());
                    selectedText.setText(getString(R.string.gallery_ok) + "(" + selectedTotal + "/" + MAX_SELECT + ")");
                }
                // Relies on a scan having already created the adapter.
                imageAdapter.notifyDataSetChanged();

            } else {
                returnResult(path);
            }
            // add to system file
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(cameraPhotoPath));
            intent.setData(uri);
            sendBroadcast(intent);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSelectChanged(int selectCount, String imagePath, boolean isAdd) {
        setSelectedTotal(selectCount);
        selectedText.setText(getString(R.string.gallery_ok) + "(" + selectCount + "/" + MAX_SELECT + ")");
    }

    @Override
    public void onClick(View v) {
        // Opens the folder popup below the bar and dims the window to 50%; the dismiss listener
        // undoes both changes.
        if (v == bottomBar) {
            if (dirPopup != null) {
                dirPopup.setAnimationStyle(R.style.gallery_anim_popup_dir);
                dirPopup.showAsDropDown(bottomBar, 0, 0);
                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = .5f;
                getWindow().setAttributes(lp);
                arrowImage.setImageResource(R.drawable.ic_photoicon_sel);
            }
        } else if(v == selectedText){
            // An empty selection only shows a toast. Otherwise the paths are copied into an
            // ArrayList, the type putStringArrayListExtra takes.
            if(GalleryAdapter.getSelectedPaths().isEmpty()){
                ToastUtils.showToastRes(this, R.string.toast_choose_upload_photo_error,Toast.LENGTH_SHORT);
            }else {
                List<String> list = new ArrayList<String>();
                list.addAll(GalleryAdapter.getSelectedPaths());

                // 向主界面返回数据
                Intent _result = new Intent();
                _result.putStringArrayListExtra("datas", (ArrayList<String>) list);
                setResult(RESULT_OK, _result);

                finish();
            }
        }else if(v == backButton){
            finish();
        }
    }

    @Override
    public void onImageClick(View v, String filePath) {
        if (filePath.startsWith("/")) {
            returnResult(filePath);
        } else {
            requestPermissionIfNeeded(Manifest.permission.CAMERA);
        }
    }


    @Override
    public void hideBottomBar() {
        Log.v(TAG, "200000002");
        if (barState == 1 || barState == 2) {
            slideAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) 150);
            slideAnimation.setDuration(1000);
            slideAnimation.setFillAfter(true);
            bottomBar.startAnimation(slideAnimation);
            barState = 3;
        }
    }

    @Override
    public void showBottomBar() {
        Log.v(TAG, "100000001");
        if (barState == 1) {
            barState = 2;
        }
        if (barState == 3) {
            slideAnimation = new TranslateAnimation(0.0f, 0.0f, (float) 150, 0.0f);
            slideAnimation.setDuration(1000);
            slideAnimation.setFillAfter(true);
            bottomBar.startAnimation(slideAnimation);
            barState = 2;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "GalleryActivity-dispatchTouchEvent-ACTION_DOWN");
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "GalleryActivity-dispatchTouchEvent-ACTION_UP");
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPermissionGranted(String permission) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            restoreSelected();
            scanImages(false, null);
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 110 is handled by passing on the first permission when it was granted.
            case 110:
                // A denial does nothing here, so the gallery stays empty without the storage
                // permission.
                if (grantResults.length > 0 && permissions.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs after every scan and builds a new popup over the current albums at 70% of the screen
     * height, e.g. 1920 px gives 1344 px. Folder choices come back through onDirSelected.
     */
    private void setupDirPopup() {
        dirPopup = new DirPopupWindow(GalleryActivity.this, ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.7),
                albums, LayoutInflater.from(getApplicationContext()).inflate(R.layout.gallery_list_dir, null));

        // 监听窗口关闭事件
        dirPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
                arrowImage.setImageResource(R.drawable.ic_photoicon);
            }
        });
        dirPopup.setOnDirSelectListener(this);
    }
}
