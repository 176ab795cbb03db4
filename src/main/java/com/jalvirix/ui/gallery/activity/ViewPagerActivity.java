/*
 * Full-screen pager that previews the gallery's images and carries the selection back to the
 * caller. onCreate reads from the launching Intent the image list, the selected paths, the
 * directory, and either an index or a slash-prefixed file name. It then opens the pager at that
 * position. One LinkedHashSet of selected paths is shared by reference with the pager adapter and
 * every page fragment it creates. When finish runs after markConfirmed, the set is returned as the
 * "datas" extra with RESULT_OK; otherwise no result is set.
 */
package com.jalvirix.ui.gallery.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvirix.ui.adapter.MainPagerAdapter;
import com.jalvirix.ui.base.BaseFragmentActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 相册浏览类
 */
public class ViewPagerActivity extends BaseFragmentActivity {

    private static final String TAG = "ViewPagerActivity";

    private ViewPager viewPager;
    //用以存放浏览的照片地址
    private List<String> images = new ArrayList<>();
    /**
     * LinkedHashSet keeps paths in the order they were added and drops duplicates; this same
     * instance is handed to each page fragment.
     */
    private Set<String> selectedImages = new LinkedHashSet<>();
    private ImagePagerAdapter<String> adapter;
    public static final int MAX_SELECT_COUNT = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, hence before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);    //隐藏标题栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity_view_pager);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        //获取相册传递过来的图片资源
        images.addAll(getIntent().getStringArrayListExtra("datas"));
        //被选择照片资源
        selectedImages.addAll(getIntent().getStringArrayListExtra("selected_datas"));
        String dirPath = getIntent().getStringExtra("dirPath"); //相册照片的根目录
        String fileName = getIntent().getStringExtra("fileName");//被点击图片的文件名
        // -1 means no position was passed; GalleryAdapter passes none, so the file-name lookup is
        // used for it.
        int index = getIntent().getIntExtra("index", -1);
        boolean showPick = getIntent().getBooleanExtra("showpick", true);

        //未传入位置时按文件名查找
        int selectPosition = index == -1 ? findPosition(fileName) : index;
        adapter = new ImagePagerAdapter<>(getSupportFragmentManager(),
                this,
                dirPath,
                images,
                (LinkedHashSet<String>) selectedImages, showPick);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(selectPosition);
    }

    /**
     * 按文件名查找图片所在位置，找不到时返回0
     */
    private int findPosition(String fileName) {
        List<String> list = images;
        int j;
        for (j = 0; j < list.size(); j++) {
            String path = list.get(j);
            // Compares the slash-prefixed last path segment, e.g. "/a.jpg". The first match wins,
            // and no match yields position 0.
            if (path.substring(path.lastIndexOf("/"), path.length()).equals(fileName))
                return j;
        }
        return 0;
    }

    /**
     * Marks the selection as confirmed so finish returns it; if this is never called, leaving the
     * preview reports no selection.
     */
    public void markConfirmed() {
        adapter.confirmed = true;
    }

    @Override
    public void finish() {
        // Without the confirmed flag setResult is not called, so the caller receives the Activity
        // default, RESULT_CANCELED.
        if (adapter.isConfirmed()) {

            // Copied into an ArrayList for the Intent extra; the order follows the set's insertion
            // order.
            List<String> list = new ArrayList<>();
            list.addAll(selectedImages);

            //添加返回数据
            Intent intent = new Intent();
            intent.putStringArrayListExtra("datas", (ArrayList<String>) list);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The null check covers onDestroy running when onCreate never reached the adapter's
        // creation.
        if (adapter != null)
            adapter.releaseLoader();
        super.onDestroy();
    }

    /**
     * Builds one ImageFragment per position from the shared list; T is expected to be String,
     * since getItem casts each item to String.
     */
    static class ImagePagerAdapter<T> extends MainPagerAdapter {

        private List<T> items;
        private int position;
        private int selectedCount = 0;
        private String dirPath;
        private LinkedHashSet<T> selected;
        private static final int PAGE_LIMIT = 3;
        private Context context;
        private boolean showPick;
        private DisplayImageOptions options;
        private boolean confirmed;

        public ImagePagerAdapter(FragmentManager fm, Context context,
                                 String dirPath, List<T> items, LinkedHashSet<T> selected, boolean showPick) {
            super(fm);
            this.dirPath = dirPath;
            this.items = items;
            this.selected = selected;
            this.context = context;
            this.showPick = showPick;

            // A snapshot of the selection size at construction; it does not follow later changes
            // to the set.
            selectedCount = selected.size();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            T obj = items.get(position);
            String uri = (String) obj;
            // A new fragment is built on each call, and all of them get the same selection set, so
            // any change a page makes to it is visible to finish.
            Fragment fragment = ImageFragment.newInstance((LinkedHashSet) selected, uri, dirPath, showPick);
            return fragment;
        }

        public boolean isConfirmed() {
            return confirmed;
        }

        public void releaseLoader() {
            ImageLoader.getInstance().stop();
        }

    }
}
