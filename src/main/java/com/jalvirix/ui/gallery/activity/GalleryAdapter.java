/*
 * Binds gallery grid cells to image paths, lets the user pick up to nine images, and opens a
 * full-screen preview when a local image is tapped. The selection is kept in a static list. Every
 * adapter instance sees the same paths until clearSelected or setSelectedPaths replaces them. Each
 * convert call first resets the recycled cell, then shows either the image layout or the default
 * layout, wires the click handlers, and finally re-applies the selected mark. Taps on non-local
 * entries, taps on the default layout, and all image taps in pick mode go to the
 * OnImageClickListener.
 */
package com.jalvirix.ui.gallery.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvirix.ui.gallery.common.BaseGalleryAdapter;
import com.jalvirix.ui.gallery.common.ViewHolder;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GalleryAdapter extends BaseGalleryAdapter<String> {

    private static final String TAG = "MyAdapter";
    private String dirPath;
    /**
     * Static, so the selection is shared by every GalleryAdapter and outlives any one of them;
     * getSelectedPaths hands out this live list, not a copy.
     */
    private static List<String> selectedPaths = new LinkedList<>();
    private OnSelectChangeListener selectListener = null;
    private OnImageClickListener clickListener = null;
    /**
     * When true, the tick button is hidden and image taps go to clickListener instead of opening
     * the preview.
     */
    private boolean showPick;
    private static final int MAX_SELECT_COUNT = 9;


    public GalleryAdapter(Context context,
                          List<String> datas,
                          int itemLayoutId,
                          String dirPath,
                          boolean showPick) {
        super(context, datas, itemLayoutId);
        this.dirPath = dirPath;
        this.showPick = showPick;
    }

    /**
     * Copies the given paths into the shared selection; items must not be null, since its size is
     * read first.
     */
    public static void setSelectedPaths(List<String> items) {
        // A list over MAX_SELECT_COUNT items is ignored entirely, leaving the previous selection in
        // place.
        if (items.size() <= MAX_SELECT_COUNT) {
            selectedPaths.clear();
            selectedPaths.addAll(items);
        }
    }

    public static List<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * 初始化数据
     */
    @Override
    public void convert(final ViewHolder viewHolder, final String path) {
        final ImageView mImageView = viewHolder.findView(R.id.id_item_image);
        final ImageView selectImg = viewHolder.findView(R.id.id_item_select);
        final TextView textView = viewHolder.findView(R.id.phone_pai);

        //重置状态
        selectImg.setImageResource(R.drawable.gallery_ic_tick_off);
        // A recycled cell still shows the previous path's image and tick, so both are reset before
        // anything else. The tag records which path this cell now shows, and the image click
        // handler reads it back.
        mImageView.setImageResource(R.drawable.empty_photo);
        mImageView.setTag(path);

        //本地图片显示图片布局，否则显示默认布局
        if (path.startsWith("/")) {
            // A path beginning with "/" is treated as an absolute file and loaded through
            // ViewHolder.setImageFile; any other entry gets only the default layout.
            viewHolder.findView(R.id.content_layout).setVisibility(View.VISIBLE);
            viewHolder.findView(R.id.layout_def).setVisibility(View.GONE);

            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.setImageFile(R.id.id_item_image, path);
            selectImg.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else {
            viewHolder.findView(R.id.content_layout).setVisibility(View.GONE);
            viewHolder.findView(R.id.layout_def).setVisibility(View.VISIBLE);
        }

        //隐藏选择按钮
        if (showPick) {
            // Runs after the branch above, so it overrides the VISIBLE state set for local files.
            selectImg.setVisibility(View.GONE);
        }

        //设置选择按钮的点击事件
        viewHolder.setVisible(R.id.id_board, false);
        // Toggles this path in the shared selection. Removing always succeeds. Adding is refused
        // with a toast once nine paths are held: with 9 selected, a tenth tap changes nothing and
        // the listener is not called. The listener receives the selection size after the change.
        selectImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                    selectImg.setImageResource(R.drawable.gallery_ic_tick_off);
                    viewHolder.setVisible(R.id.id_board, false);

                    if (selectListener != null)
                        selectListener.onSelectChanged(selectedPaths.size(), path, false);
                } else {
                    //添加最多选择图片的限制
                    if (selectedPaths.size() >= MAX_SELECT_COUNT) {
                        Toast.makeText(context, R.string.upload_num_file_decs, Toast.LENGTH_SHORT).show();
                    } else {
                        selectedPaths.add(path);
                        selectImg.setImageResource(R.drawable.ic_put_selected);
                        viewHolder.setVisible(R.id.id_board, true);
                        if (selectListener != null)
                            selectListener.onSelectChanged(selectedPaths.size(), path, true);
                    }
                }
            }
        });

        //设置图片的点击事件
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showPick) {
                    if (clickListener != null)
                        clickListener.onImageClick(v, path);
                } else {
                    // The tag was set to path in this convert call, so this equals path; local
                    // files open the preview and anything else is forwarded.
                    String url = v.getTag().toString();

                    if (url.startsWith("/"))
                        openPreview(path);
                    else
                        if (clickListener != null)
                            clickListener.onImageClick(v, path);
                }
            }
        });

        //为更上一层，使得点击事件可以传递到最上层事件
        viewHolder.findView(R.id.layout_def).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onImageClick(v, path);
            }
        });

        //恢复已选中状态
        if (selectedPaths.contains(path)) {
            // Runs last so a selected path's mark wins over the reset at the top of convert,
            // keeping ticks correct when cells are recycled during scrolling.
            selectImg.setImageResource(R.drawable.ic_put_selected);
            viewHolder.setVisible(R.id.id_board, true);
        }
    }

    public void setSelectListener(OnSelectChangeListener listener) {
        this.selectListener = listener;
    }

    public interface OnSelectChangeListener {
        void onSelectChanged(int selectSize, String path, boolean beChecked);
    }

    public void setClickListener(OnImageClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnImageClickListener {
        void onImageClick(View view, String path);
    }

    /**
     * Clears the static list, so every adapter sharing it loses its selection; cells already on
     * screen keep their ticks until they are bound again.
     */
    public void clearSelected() {
        selectedPaths.clear();
    }

    /**
     * Stops the global universal image loader, which serves every caller of
     * ImageLoader.getInstance(), not only this adapter.
     */
    public void releaseLoader() {
        ImageLoader.getInstance().stop();
    }


    /**
     * Starts ViewPagerActivity for a result with request code 1; context must be an Activity, or
     * the cast fails.
     */
    private void openPreview(String path) {
        //启动预览浏览界面
        Intent intent = new Intent(context, ViewPagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //重新生成数据
        List<String> datas = new ArrayList<>();
        List<String> selectedDatas = new ArrayList<>();
        List<String> _datas = this.items;
        List<String> _selectedDatas = selectedPaths;

        // The preview gets copies, so it works on a snapshot of the items and of the shared
        // selection.
        datas.addAll(_datas);
        selectedDatas.addAll(_selectedDatas);

        //去除datas中的相机项
        if (!datas.isEmpty()) {
            // Only the first entry is checked: a non-"/" entry at index 0 is dropped, so the
            // preview positions cover file paths only.
            String filePath = datas.get(0);
            if (!filePath.startsWith("/"))
                datas.remove(0);
        }

        intent.putExtra("dirPath", new String(dirPath));
        // Keeps the leading slash, e.g. "/sdcard/DCIM/a.jpg" gives "/a.jpg", the same form
        // ViewPagerActivity.findPosition compares. No "index" or "showpick" extra is set here, so
        // the preview locates the page by this name and receives showPick as true by default.
        intent.putExtra("fileName", path.substring(path.lastIndexOf("/"), path.length()));
        intent.putStringArrayListExtra("datas", (ArrayList<String>) datas);
        intent.putStringArrayListExtra("selected_datas", (ArrayList<String>) selectedDatas);
        ((Activity) context).startActivityForResult(intent, 1);
    }
}
