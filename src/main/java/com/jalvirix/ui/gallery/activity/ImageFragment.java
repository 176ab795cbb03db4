/*
 * Shows one image full-screen with zoom and, when show_pick is set, a toggle that adds or removes
 * the image from a selection set capped at nine. newInstance packs the set, file name, folder and
 * flag into arguments that onCreate reads back. The path is file_name when it contains "/",
 * otherwise dir + "/" + file_name. Tapping the image finishes the host activity, and when the
 * toggle is shown the host must be a ViewPagerActivity.
 */
package com.jalvirix.ui.gallery.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.LogManager;
import com.quanliucheng.jxrmyy.R;

import java.util.LinkedHashSet;

@Instrumented
public class ImageFragment extends Fragment implements SubsamplingScaleImageView.OnImageEventListener {

    private static final String TAG = "ImageFragment";

    /**
     * Read back from the arguments; the toggle adds to and removes from this set in place.
     */
    LinkedHashSet<String> selectedSet;
    String fileName;
    String dir;
    boolean showPick;
    SubsamplingScaleImageView imageView;


    /**
     * Packs the arguments that onCreate reads back under the same keys.
     */
    public static ImageFragment newInstance(LinkedHashSet<String> selected, String path, String dir,boolean showPick) {
        ImageFragment f = new ImageFragment();
        Bundle args = new Bundle();
        args.putSerializable("selected_data", selected);
        args.putString("file_name", path);
        args.putString("dir", dir);
        args.putBoolean("show_pick",showPick);
        f.setArguments(args);
        return f;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedSet = (LinkedHashSet<String>) getArguments().getSerializable("selected_data");
        fileName = getArguments().getString("file_name");
        dir = getArguments().getString("dir");
        // show_pick defaults to true when missing.
        showPick = getArguments().getBoolean("show_pick",true);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(container,inflater);
    }

    /**
     * For example, fileName "a.jpg" with dir "/sdcard/DCIM" gives "/sdcard/DCIM/a.jpg", while a
     * name containing "/" is used as it is.
     */
    public View createView(ViewGroup container, LayoutInflater inflater){
        final String filePath;
        if (fileName.contains("/")){
            filePath = fileName;
        }else{
            filePath = dir + "/" + fileName;
        }

        View view = inflater.inflate(R.layout.show_big_pic, container, false);
        ToggleButton selectButton = (ToggleButton) view.findViewById(R.id.photo_select);
        if (showPick){

            selectButton.setVisibility(View.VISIBLE);
            setupToggle(selectButton);
        }else{
            selectButton.setVisibility(View.GONE);
        }

        // The listeners are already attached, so this setChecked also fires onCheckedChanged,
        // which adds the path again; the set ignores the duplicate.
        if (selectedSet.contains(filePath)) {
            selectButton.setChecked(true);
        }
        imageView = (SubsamplingScaleImageView) view.findViewById(R.id.scale_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        imageView.setOnImageEventListener(this);
        imageView.setImage(ImageSource.uri(filePath));
        return view;
    }

    /**
     * On ACTION_UP it notifies the host. If the button is still unchecked, and so about to be
     * checked, while nine paths are already held, it shows a toast and consumes the event so the
     * toggle does not flip. Returning false lets the normal toggle happen.
     */
    private void setupToggle(ToggleButton selectButton) {
        selectButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    ((ViewPagerActivity)getActivity()).markConfirmed();
                    if (!((ToggleButton)v).isChecked()){
                        if (selectedSet.size()>=9){
                            Toast.makeText(getActivity(), R.string.upload_num_file_decs, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        selectButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final String filePath;
                if (fileName.contains("/")){
                    filePath = fileName;
                }else{
                    filePath = dir + "/" + fileName;
                }
                // The size check is repeated here, so checking never grows the set past nine.
                if (isChecked) {
                    // 最多选择9张
                    if (selectedSet.size() < 9) {
                        selectedSet.add(filePath);
                    }
                } else {
                    selectedSet.remove(filePath);
                }
            }
        });
    }

    

    @Override
    public void onPause() {
        super.onPause();
        LogManager.logDebug(TAG, "onPause");

    }

    @Override
    public void onStop() {
        super.onStop();
        LogManager.logDebug(TAG, "onStop");

    }

    @Override
    public void onDestroyView() {
        // Releases the view's decoded image before the view is torn down.
        imageView.recycle();
        super.onDestroyView();
    }

    /**
     * The image event callbacks only log; load errors are not shown to the user.
     */
    @Override
    public void onReady() {
        LogManager.logDebug(TAG, "onReady : ");
    }

    @Override
    public void onImageLoaded() {
        LogManager.logDebug(TAG, "onImageLoaded : ");
    }

    @Override
    public void onPreviewLoadError(Exception e) {
        LogManager.logDebug(TAG, "onPreviewLoadError : "+e.getMessage());
    }

    @Override
    public void onImageLoadError(Exception e) {
        LogManager.logDebug(TAG, "onImageLoadError : "+e.getMessage());
    }

    @Override
    public void onTileLoadError(Exception e) {
        LogManager.logDebug(TAG, "onTileLoadError : "+e.getMessage());
    }

    @Override
    public void onPreviewReleased() {
    }
}
