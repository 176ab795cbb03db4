package com.jalvirix.ui.gallery.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalvirix.ui.gallery.bean.AlbumDir;
import com.jalvirix.ui.gallery.common.BaseGalleryAdapter;
import com.jalvirix.ui.gallery.common.ViewHolder;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * The album chooser that drops down over the photo grid: one row per folder with its first photo,
 * name and photo count. Picking a row marks it and reports it to the listener.
 */
public class DirPopupWindow extends PopupWindow {

    public interface OnDirSelectListener {
        void onDirSelected(AlbumDir dir);
    }

    private OnDirSelectListener dirSelectListener;

    /**
     * contentView is shown as is; the folder list is its first ListView, added when it has none.
     */
    public DirPopupWindow(Context context, int width, int height, final List<AlbumDir> dirs, View contentView) {
        // Focusable, so the popup takes key and touch focus and the back key reaches it.
        super(contentView, width, height, true);
        // A background is set so that outside touches and back dismiss the popup on older
        // platforms.
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setTouchable(true);
        setOutsideTouchable(true);

        ListView listView = findListView(contentView);
        // Without a ListView, contentView must be a ViewGroup, or the cast below throws.
        if (listView == null) {
            listView = new ListView(context);
            ((ViewGroup) contentView).addView(listView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        final DirAdapter adapter = new DirAdapter(context, dirs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Single selection: every flag is cleared before the picked folder is marked.
                for (AlbumDir dir : dirs) {
                    dir.setSelected(false);
                }
                // position indexes dirs directly, which holds while the list has no header views.
                AlbumDir selected = dirs.get(position);
                selected.setSelected(true);
                adapter.notifyDataSetChanged();
                // The popup is not dismissed here; that is left to the listener.
                if (dirSelectListener != null) {
                    dirSelectListener.onDirSelected(selected);
                }
            }
        });
    }

    public void setOnDirSelectListener(OnDirSelectListener listener) {
        this.dirSelectListener = listener;
    }

    /**
     * Depth-first in child order, so the first ListView found wins.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static class DirAdapter extends BaseGalleryAdapter<AlbumDir> {

        DirAdapter(Context context, List<AlbumDir> dirs) {
            super(context, dirs, R.layout.item_gallery_dir);
        }

        @Override
        public void convert(ViewHolder helper, AlbumDir item) {
            helper.setText(R.id.tv_dir_name, item.getName());
            helper.setText(R.id.tv_dir_count, item.getCount() + "张");
            helper.setImageFile(R.id.img_dir_thumb, item.getThumbPath());
            helper.setVisible(R.id.img_dir_selected, item.isSelected());
        }
    }
}
