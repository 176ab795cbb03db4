/*
 * Backs a grid of images chosen for upload. It holds file paths that start with "/" plus, while
 * fewer than nine pictures are held and delete mode is off, one trailing entry that acts as the
 * add button. Tapping that entry opens GalleryActivity for a result, and tapping a picture opens
 * ViewPagerActivity on it. A long press switches to delete mode, where setData drops the trailing
 * entry and each picture shows a remove button. cancelDeleteMode rebuilds the list so the trailing
 * entry comes back.
 */
package com.jalvirix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.ui.gallery.activity.GalleryActivity;
import com.jalvirix.ui.gallery.activity.ViewPagerActivity;
import com.quanliucheng.jxrmyy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片上传列表适配器
 */

public class UploadListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "UploadListViewAdapter";
    /**
     * Entries in display order. Only the last entry is ever checked for a missing leading "/",
     * which is what marks it as the add entry.
     */
    private List<String> imagePaths = new ArrayList<String>();
    private LayoutInflater inflater;
    private Context context;

    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private boolean deleteMode = false;
    private OnItemDeleteListener deleteListener;
    /**
     * Request code for startActivityForResult, which lets the hosting activity recognise the
     * gallery's result in onActivityResult.
     */
    private static final int REQUEST_GALLERY = 0x0001;

    public UploadListAdapter(Context context, List<String> paths) {
        this.context = context;
        imagePaths.addAll(paths);
        imagePaths.add(getAddButtonImage());
        inflater = LayoutInflater.from(context);
    }

    // 返回添加按钮占位项
    private String getAddButtonImage() {
        return "2130837773";
    }

    // 刷新现有数据
    public void setData(List<String> paths) {
        // Example: 3 pictures plus the add entry make 4 entries. Entering delete mode passes all 4
        // here, countImages gives 3, and the trailing entry is removed. Cancelling passes back the
        // 3 pictures; the last one starts with "/", so the add entry is appended again. A list of
        // 9 pictures gets no add entry.
        if (null != paths) {
            this.imagePaths.clear();
            this.imagePaths.addAll(paths);
            // 如果是删除状态
            if (deleteMode) {
                // 并且数量小于9张，那么就减一个
                if (countImages() < 9) {
                    this.imagePaths.remove(imagePaths.size() - 1);
                }
            } else if (paths.isEmpty()
                    || (countImages() < 9 && paths.get(paths.size() - 1)
                    .startsWith("/"))) {
                LogManager.logDebug(TAG,"refreshData -- >> ");
                // Appended for an empty list, or when fewer than nine pictures are held and no add
                // entry is present yet.
                this.imagePaths.add(getAddButtonImage());// 添加图片
            }

            notifyDataSetChanged();
        }
    }

    // 获取图片的总数，不含末尾的添加按钮
    private int countImages() {
        // Returns the size less one when the last entry is the add entry, and the full size
        // otherwise. An empty list gives -1.
        if (imagePaths.isEmpty()
                || !imagePaths.get(imagePaths.size() - 1).startsWith("/")) {
            return this.imagePaths.size() - 1;
        } else {
            return this.imagePaths.size();
        }
    }

    public void setOnItemDeleteListener(OnItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // 打开已经选择的列表
    private void openPreview(int index) {
        // Sends the tapped path split into folder and file name, its index, every picture path as
        // "datas" and every entry but the last as "selected_datas".
        Intent hereIntent = new Intent(context, ViewPagerActivity.class);
        hereIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        List<String> list = new ArrayList<String>();
        List<String> list2 = new ArrayList<String>();

        // 把选择好的，拷贝给List
        if (imagePaths.get(imagePaths.size() - 1).startsWith("/")) {
            list.addAll(imagePaths);
        } else {
            list.addAll(imagePaths.subList(0, imagePaths.size() - 1));
        }

        list2.addAll(imagePaths.subList(0, imagePaths.size() - 1));
        String curPhoto = imagePaths.get(index);
        File file = new File(curPhoto);
        String dirPath = file.getParent();
        String fileName = file.getName();

        hereIntent.putExtra("dirPath", dirPath);
        hereIntent.putExtra("fileName", fileName);
        hereIntent.putExtra("index", index);
        hereIntent.putStringArrayListExtra("datas", (ArrayList<String>) list);
        hereIntent.putStringArrayListExtra("selected_datas", (ArrayList<String>) list2);
        hereIntent.putExtra("showpick", false);
        context.startActivity(hereIntent);
    }

    // 打开相册
    private void openGallery() {
        List<String> list = new ArrayList<String>();
        // Drops the last entry. This runs only when that entry is the add entry, so the gallery
        // receives exactly the chosen pictures.
        list.addAll(imagePaths.subList(0, imagePaths.size() - 1));
        Intent hereIntent = new Intent(context, GalleryActivity.class);
        hereIntent.putStringArrayListExtra("datas", (ArrayList<String>) list);
        hereIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((Activity) context).startActivityForResult(hereIntent, REQUEST_GALLERY);
    }

    // 取消删除模式
    public void cancelDeleteMode() {
        // Cleared before setData, because setData reads deleteMode to decide whether to append the
        // add entry.
        deleteMode = false;
        // setData gets a copy because it clears imagePaths before adding from its argument;
        // passing imagePaths itself would empty the list.
        List<String> list = new ArrayList<String>();
        list.addAll(this.imagePaths);
        LogManager.logDebug(TAG," cancelDeleteModle size : " + this.imagePaths.size());
        setData(list);
    }

    // 是否处于删除状态
    public boolean isDeleteMode() {
        return deleteMode;
    }

    // 获取item数量
    @Override
    public int getCount() {
        return this.imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return this.imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.medical_upload_list_item,
                    parent, false);
        }
        String path = imagePaths.get(position);
        ImageView chooseImage = (ImageView) convertView.findViewById(R.id.img_choose);

        // 删除按钮
        if (deleteMode) {
            chooseImage.setVisibility(View.VISIBLE);
            // A new listener is set on each binding. It removes this row's entry, refreshes the
            // grid, then reports the removed path and position to the delete listener.
            chooseImage.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    imagePaths.remove(position);
                    LogManager.logDebug(TAG," get view size : " + imagePaths.size());
                    notifyDataSetChanged();
                    if (deleteListener != null) {
                        deleteListener.onItemDelete(path, position);
                    }
                }
            });
        } else {
            chooseImage.setVisibility(View.GONE);
        }

        LogManager.logDebug(TAG,"getView -- >> url " + path + " position : " + position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.img_thumbnail);
        if (!deleteMode && position == imagePaths.size() - 1 && !path.startsWith("/")) {
            LogManager.logDebug(TAG," -------------- >>> ");
            ImageLoader.display("", imageView, getImageOptions());
        } else {
            LogManager.logDebug(TAG," --------------======= >>> " + "file://" + path);
            ImageLoader.display("file://" + path, imageView,
                    getImageOptions());
        }
        return convertView;
    }

    public interface OnItemDeleteListener {
        public void onItemDelete(String path, int position);
    }

    public void clearImageCache() {
        ImageLoader.stop();
    }

    /**
     * Built on first use and then reused. Images are cached in memory, sampled by an integer
     * factor, faded in over 150 ms, turned by EXIF orientation and decoded as RGB_565.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions getImageOptions() {
        if (imageOptions != null) {
            return imageOptions;
        }
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_add_photo_selector).cacheInMemory(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(150)).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        return imageOptions;
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // item点击事件
        if (!deleteMode
                && (position == imagePaths.size() - 1)
                && !imagePaths.get(position).startsWith("/")) {
            openGallery();// 打开相册
        } else {
            openPreview(position);// 预览
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // 如果已有9张图片，或者长按的不是最后一张"+"
        if ((countImages() == 9 || position != imagePaths.size() - 1)
                && !deleteMode) {
            LogManager.logDebug(TAG," onItemLongClick size : " + imagePaths.size());
            deleteMode = true;
            List<String> list = new ArrayList<String>();
            list.addAll(imagePaths);
            // With deleteMode now true, setData removes the trailing add entry from the copy.
            setData(list);
        }
        // Returning true consumes the long press even when delete mode was not entered, so no
        // click follows it.
        return true;// 消费长按事件
    }

}
