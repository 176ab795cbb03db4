package com.jalvirix.common.log;

import android.support.v4.app.Fragment;

import com.jalvirix.common.dialog.UploaderHelper;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.listener.OnActionListener;
import com.jalvirix.listener.OnCallbackListener;
import com.jalvirix.listener.OnCancelListener;
import com.jalvirix.listener.OnCloseListener;
import com.jalvirix.listener.OnCompleteListener;
import com.jalvirix.listener.OnConfirmListener;
import com.jalvirix.listener.OnContentChangeListener;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.listener.OnDismissListener;
import com.jalvirix.listener.OnFinishListener;
import com.jalvirix.listener.OnFragmentActionListener;
import com.jalvirix.listener.OnHideListener;
import com.jalvirix.listener.OnIndexChangeListener;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.listener.OnItemCheckedListener;
import com.jalvirix.listener.OnDetailItemListener;
import com.jalvirix.listener.OnLoadMoreListener;
import com.jalvirix.listener.OnMessageListener;
import com.jalvirix.listener.OnNavigationListener;
import com.jalvirix.listener.OnProgressListener;
import com.jalvirix.listener.OnRecordSelectedListener;
import com.jalvirix.listener.OnRefreshListener;
import com.jalvirix.listener.OnResultListener;
import com.jalvirix.listener.OnSearchListener;
import com.jalvirix.listener.OnSelectItemListener;
import com.jalvirix.listener.OnSelectListener;
import com.jalvirix.listener.OnSelectionResultListener;
import com.jalvirix.listener.OnShowListener;
import com.jalvirix.listener.OnStateChangeListener;
import com.jalvirix.listener.OnStatusChangeListener;
import com.jalvirix.listener.OnToggleListener;
import com.jalvirix.listener.ViewFactory;
import com.jalvirix.ui.view.IncreaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide hub holding one listener list per callback type. Lists are plain ArrayLists with no
 * locking, so register and dispatch on one thread. The field names do not match the listener types
 * they hold, so go by the type.
 */
public class CallbackDispatcher {

    /**
     * A listener added while a dispatch loop runs over the same list causes a
     * ConcurrentModificationException, and removal from a callback can too.
     */
    private List<OnDetailItemListener> detailItemListeners = new ArrayList<>();
    private List<OnSearchListener> networkListeners = new ArrayList<>();
    private List<OnDataChangeListener> loadingListeners = new ArrayList<>();
    private List<OnNavigationListener> dataListeners = new ArrayList<>();
    private List<OnActionListener> startListeners = new ArrayList<>();
    private List<OnToggleListener> scrollListeners = new ArrayList<>();
    private List<OnStateChangeListener> pageListeners = new ArrayList<>();
    private List<OnProgressListener> downloadListeners = new ArrayList<>();
    private List<OnFragmentActionListener> viewListeners = new ArrayList<>();
    private List<OnMessageListener> imageListeners = new ArrayList<>();
    private List<OnDismissListener> lifecycleListeners = new ArrayList<>();
    private List<OnFinishListener> refreshListeners = new ArrayList<>();
    private List<OnRecordSelectedListener> recordListeners = new ArrayList<>();
    private List<OnStatusChangeListener> tokenListeners = new ArrayList<>();
    private List<UploaderHelper.UploadListener> httpListeners = new ArrayList<>();
    private List<OnInputListener> inputListeners = new ArrayList<>();
    private List<OnShowListener> actionListeners = new ArrayList<>();
    private List<OnCompleteListener> callListeners = new ArrayList<>();
    private List<OnCloseListener> sessionListeners = new ArrayList<>();
    private List<OnIndexChangeListener> errorListeners = new ArrayList<>();
    private List<OnCancelListener> tabListeners = new ArrayList<>();
    private List<OnLoadMoreListener> pushListeners = new ArrayList<>();
    private List<OnCallbackListener> sizeListeners = new ArrayList<>();
    private List<OnRefreshListener> resultListeners = new ArrayList<>();
    private List<ViewFactory> messageListeners = new ArrayList<>();
    private List<OnHideListener> visibilityListeners = new ArrayList<>();
    private List<OnResultListener> selectionListeners = new ArrayList<>();
    private List<OnConfirmListener> dialogListeners = new ArrayList<>();
    private List<OnSelectionResultListener> clickListeners = new ArrayList<>();
    private List<OnContentChangeListener> eventListeners = new ArrayList<>();
    private List<OnItemCheckedListener> keyListeners = new ArrayList<>();
    private List<OnSelectItemListener> playListeners = new ArrayList<>();
    private List<OnSelectListener> closeListeners = new ArrayList<>();


    /**
     * The enum holder creates the single instance lazily and thread-safely on first access.
     */
    public static CallbackDispatcher getInstance() {
        return InstanceHolder.Instance.getInstance();
    }

    /**
     * Three-way mapping: added without infoUpdated gives onDetailItemAdd, infoUpdated gives
     * onUpdateInfo whatever added is, and neither gives onDetailItemRemove.
     */
    public void dispatchDetailItemChange(boolean added, boolean infoUpdated) {
        for (OnDetailItemListener consumer : detailItemListeners) {
            if (added && !infoUpdated) {
                consumer.onDetailItemAdd();
            } else if (infoUpdated) {
                consumer.onUpdateInfo();
            } else {
                consumer.onDetailItemRemove();
            }
        }

    }

    /**
     * A false flag does nothing.
     */
    public void dispatchRecordsRefreshed(boolean refreshed) {
        for (OnDetailItemListener consumer : detailItemListeners) {
            if (refreshed) {
                consumer.onRecordsRefreshed();
            }
        }

    }

    /**
     * isAdd picks onAdd, otherwise onRemove, with the same member and tag.
     */
    public void dispatchResult(boolean isAdd, FamilyMember familyMember, String tag) {
        for (OnDataChangeListener consumer : loadingListeners) {
            if (isAdd) {
                consumer.onAdd(familyMember, tag);
            } else {
                consumer.onRemove(familyMember, tag);
            }
        }
    }


    /**
     * true calls onPrevious and false calls onNext.
     */
    public void dispatchSwitch(boolean rules) {
        for (OnNavigationListener consumer : dataListeners) {
            if (rules) {
                consumer.onPrevious();
            } else {
                consumer.onNext();
            }
        }
    }

    public void dispatchStart() {
        for (OnActionListener consumer : startListeners) {
            consumer.onAction();
        }
    }

    /**
     * The arguments are passed unchanged to every search listener's onSubmit.
     */
    public void dispatchUpdate(int levelType, String department, String doctorTitle, String orderType, int scheduleType, int pageIndex, boolean platform) {
        for (OnSearchListener consumer : networkListeners) {
            consumer.onSubmit(levelType, department, doctorTitle, orderType, scheduleType, pageIndex, platform);
        }
    }

    public void dispatchIndex(int index) {
        for (OnSearchListener consumer : networkListeners) {
            consumer.onTabSelected(index);
        }
    }

    public void dispatchChange(int index, int levelType, boolean platform) {
        for (OnSearchListener consumer : networkListeners) {
            consumer.onPageSelected(index, levelType, platform);
        }
    }

    public void dispatchVisibility(boolean listsVisibility) {
        for (OnToggleListener consumer : scrollListeners) {
            consumer.onToggle(listsVisibility);
        }
    }

    /**
     * Checked maps to onStart and unchecked to onStop.
     */
    public void dispatchToggle(boolean isChecked) {
        for (OnStateChangeListener consumer : pageListeners) {
            if (isChecked) {
                consumer.onStart();
            } else {
                consumer.onStop();
            }
        }
    }

    public void dispatchTime(boolean animating, long animatedDuration) {
        for (OnProgressListener consumer : downloadListeners) {
            consumer.onProgress(animating, animatedDuration);
        }
    }

    /**
     * The name says hide, but it calls onFragmentRemove.
     */
    public void dispatchFragmentHide(Fragment fragment, IncreaseFragment.IncreaseType iconSource, int titleId) {
        for (OnFragmentActionListener consumer : viewListeners) {
            consumer.onFragmentRemove(fragment, iconSource, titleId);
        }
    }

    /**
     * The name says show, but it calls onFragmentAdd.
     */
    public void dispatchFragmentShow(Fragment fragment, IncreaseFragment.IncreaseType iconSource, int titleId) {
        for (OnFragmentActionListener consumer : viewListeners) {
            consumer.onFragmentAdd(fragment, iconSource, titleId);
        }
    }


    public void dispatchMessage(String message) {
        for (OnMessageListener consumer : imageListeners) {
            consumer.onMessage(message);
        }
    }


    public void dispatchClose() {
        for (OnDismissListener consumer : lifecycleListeners) {
            consumer.onDismiss();
        }
    }

    public void dispatchFinish() {
        for (OnFinishListener consumer : refreshListeners) {
            consumer.onFinish();
        }
    }

    /**
     * The name says saved, but listeners receive onRecordSelected.
     */
    public void dispatchRecordSaved(MedicalLRecord medicalLRecord) {
        for (OnRecordSelectedListener consumer : recordListeners) {
            consumer.onRecordSelected(medicalLRecord);
        }
    }

    public void dispatchCode(int statusCode, String appointmentCode) {
        for (OnStatusChangeListener consumer : tokenListeners) {
            consumer.onStatusChanged(statusCode, appointmentCode);
        }
    }

    /**
     * dispatchProgress, dispatchError and dispatchWarning all share the upload listener list and
     * differ only in which callback they invoke.
     */
    public void dispatchProgress(String tag, int current, int total) {
        for (UploaderHelper.UploadListener consumer : httpListeners) {
            consumer.onProgress(tag, current, total);
        }
    }

    /**
     * Calls onComplete, so upload listeners get both success and failure through the same
     * callback.
     */
    public void dispatchError(int requestId, String errMsg, String tag, String error) {
        for (UploaderHelper.UploadListener consumer : httpListeners) {
            consumer.onComplete(requestId, errMsg, tag, error);
        }
    }

    public void dispatchWarning(int requestId, String errMsg, String tag) {
        for (UploaderHelper.UploadListener consumer : httpListeners) {
            consumer.onStatus(requestId, errMsg, tag);
        }
    }

    public void dispatchText(String text) {
        for (OnSelectListener consumer : closeListeners) {
            consumer.onSelect(text);
        }
    }

    public void dispatchResume() {
        for (OnShowListener consumer : actionListeners) {
            consumer.onShow();
        }
    }

    /**
     * The name says pause, but it calls onComplete on the OnCompleteListener list.
     */
    public void dispatchPause() {
        for (OnCompleteListener consumer : callListeners) {
            consumer.onComplete();
        }
    }

    /**
     * The name says destroy, but it calls onClose.
     */
    public void dispatchDestroy() {
        for (OnCloseListener consumer : sessionListeners) {
            consumer.onClose();
        }
    }

    public void dispatchPage(int pageId) {
        for (OnIndexChangeListener consumer : errorListeners) {
            consumer.onIndexChanged(pageId);
        }
    }

    public void dispatchBack() {
        for (OnCancelListener consumer : tabListeners) {
            consumer.onCancel();
        }
    }

    public void dispatchLayout() {
        for (OnLoadMoreListener consumer : pushListeners) {
            consumer.onLoadMore();
        }
    }

    public void dispatchSelect() {
        for (OnCallbackListener consumer : sizeListeners) {
            consumer.onCallback();
        }
    }

    public void dispatchReset() {
        for (OnRefreshListener consumer : resultListeners) {
            consumer.onRefresh();
        }
    }

    /**
     * createView is always called with two nulls, and any views it returns are dropped.
     */
    public void dispatchPlay() {
        for (ViewFactory consumer : messageListeners) {
            consumer.createView(null, null);
        }
    }

    public void dispatchHide() {
        for (OnHideListener consumer : visibilityListeners) {
            consumer.onHide();
        }
    }

    public void dispatchTitle(String title) {
        for (OnResultListener consumer : selectionListeners) {
            consumer.onResult(title);
        }
    }

    public void dispatchAction(boolean action, int position, String key) {
        for (OnConfirmListener consumer : dialogListeners) {
            consumer.onConfirm(action, position, key);
        }
    }

    /**
     * Overloads dispatchState(boolean) but feeds a different list; the int argument decides which
     * one runs.
     */
    public void dispatchState(boolean state, int keyId) {
        for (OnSelectionResultListener consumer : clickListeners) {
            consumer.onSelectionResult(state, keyId);
        }
    }

    public void dispatchOption(int position, boolean option) {
        for (OnItemCheckedListener consumer : keyListeners) {
            consumer.onItemChecked(position, option);
        }
    }

    public void dispatchSearch(String id, int key, boolean flag) {
        for (OnSelectItemListener consumer : playListeners) {
            consumer.onSelectItem(id, key, flag);
        }
    }

    /**
     * Codes 1 to 4 select text, warning, error and hint; any other value notifies nobody.
     */
    public void dispatchKey(int position, String key) {
        for (OnContentChangeListener consumer : eventListeners) {
            if (position == 1) {
                consumer.onText(key);
            } else if (position == 2) {
                consumer.onWarning(key);
            } else if (position == 3) {
                consumer.onError(key);
            } else if (position == 4) {
                consumer.onHint(key);
            }
        }
    }

    public void dispatchMenu(String type) {
        for (OnInputListener consumer : inputListeners) {
            consumer.onInput(type);
        }
    }


    /**
     * Every add method ignores a listener already present by equals, so registering twice still
     * gives one call per dispatch.
     */
    public void addDetailItemListener(OnDetailItemListener callback) {
        if (!detailItemListeners.contains(callback)) {
            detailItemListeners.add(callback);
        }
    }

    public void addNetworkListener(OnSearchListener callback) {
        if (!networkListeners.contains(callback)) {
            networkListeners.add(callback);
        }
    }

    public void addScrollListener(OnToggleListener callback) {
        if (!scrollListeners.contains(callback)) {
            scrollListeners.add(callback);
        }
    }

    public void addPageListener(OnStateChangeListener callback) {
        if (!pageListeners.contains(callback)) {
            pageListeners.add(callback);
        }
    }

    public void addLoadingListener(OnDataChangeListener callback) {
        if (!loadingListeners.contains(callback)) {
            loadingListeners.add(callback);
        }
    }

    public void addDataListener(OnNavigationListener callback) {
        if (!dataListeners.contains(callback)) {
            dataListeners.add(callback);
        }
    }

    public void addStartListener(OnActionListener callback) {
        if (!startListeners.contains(callback)) {
            startListeners.add(callback);
        }
    }

    public void addInputListener(OnInputListener callback) {
        if (!inputListeners.contains(callback)) {
            inputListeners.add(callback);
        }
    }

    public void addDownloadListener(OnProgressListener callback) {
        if (!downloadListeners.contains(callback)) {
            downloadListeners.add(callback);
        }
    }

    public void addViewListener(OnFragmentActionListener callback) {
        if (!viewListeners.contains(callback)) {
            viewListeners.add(callback);
        }
    }

    public void addImageListener(OnMessageListener callback) {
        if (!imageListeners.contains(callback)) {
            imageListeners.add(callback);
        }
    }

    public void addLifecycleListener(OnDismissListener callback) {
        if (!lifecycleListeners.contains(callback)) {
            lifecycleListeners.add(callback);
        }
    }

    public void addRefreshListener(OnFinishListener callback) {
        if (!refreshListeners.contains(callback)) {
            refreshListeners.add(callback);
        }
    }

    public void addRecordListener(OnRecordSelectedListener callback) {
        if (!recordListeners.contains(callback)) {
            recordListeners.add(callback);
        }
    }

    public void addTokenListener(OnStatusChangeListener callback) {
        if (!tokenListeners.contains(callback)) {
            tokenListeners.add(callback);
        }
    }

    public void addHttpListener(UploaderHelper.UploadListener callback) {
        if (!httpListeners.contains(callback)) {
            httpListeners.add(callback);
        }
    }

    /**
     * Shares a name with the upload overload but registers into the cancel list; overload
     * resolution by argument type picks the list.
     */
    public void addHttpListener(OnCancelListener callback) {
        if (!tabListeners.contains(callback)) {
            tabListeners.add(callback);
        }
    }

    public void addCallListener(OnCompleteListener callback) {
        if (!callListeners.contains(callback)) {
            callListeners.add(callback);
        }
    }

    public void addSessionListener(OnCloseListener callback) {
        if (!sessionListeners.contains(callback)) {
            sessionListeners.add(callback);
        }
    }

    public void addErrorListener(OnIndexChangeListener callback) {
        if (!errorListeners.contains(callback)) {
            errorListeners.add(callback);
        }
    }

    public void addClickListener(OnSelectionResultListener callback) {
        if (!clickListeners.contains(callback)) {
            clickListeners.add(callback);
        }
    }

    public void addDialogListener(OnConfirmListener callback) {
        if (!dialogListeners.contains(callback)) {
            dialogListeners.add(callback);
        }
    }

    public void addCloseListener(OnSelectListener callback) {
        if (!closeListeners.contains(callback)) {
            closeListeners.add(callback);
        }
    }

    public void addActionListener(OnShowListener callback) {
        if (!actionListeners.contains(callback)) {
            actionListeners.add(callback);
        }
    }

    public void addVisibilityListener(OnHideListener callback) {
        if (!visibilityListeners.contains(callback)) {
            visibilityListeners.add(callback);
        }
    }

    public void addPlayListener(OnSelectItemListener callback) {
        if (!playListeners.contains(callback)) {
            playListeners.add(callback);
        }
    }

    public void addSizeListener(OnCallbackListener callback) {
        if (!sizeListeners.contains(callback)) {
            sizeListeners.add(callback);
        }
    }

    public void addEventListener(OnContentChangeListener callback) {
        if (!eventListeners.contains(callback)) {
            eventListeners.add(callback);
        }
    }

    public void addKeyListener(OnItemCheckedListener callback) {
        if (!keyListeners.contains(callback)) {
            keyListeners.add(callback);
        }
    }

    public void addPushListener(OnLoadMoreListener callback) {
        if (!pushListeners.contains(callback)) {
            pushListeners.add(callback);
        }
    }

    public void addResultListener(OnRefreshListener callback) {
        if (!resultListeners.contains(callback)) {
            resultListeners.add(callback);
        }
    }

    public void addMessageListener(ViewFactory callback) {
        if (!messageListeners.contains(callback)) {
            messageListeners.add(callback);
        }
    }

    public void addSelectionListener(OnResultListener callback) {
        if (!selectionListeners.contains(callback)) {
            selectionListeners.add(callback);
        }
    }


    /**
     * Every remove does nothing for a listener that is not registered. Listeners stay held by this
     * singleton until removed, so owners should remove themselves when they finish.
     */
    public void removeDetailItemListener(OnDetailItemListener callback) {
        detailItemListeners.remove(callback);
    }

    public void removeNetworkListener(OnSearchListener callback) {
        networkListeners.remove(callback);
    }

    public void removeScrollListener(OnToggleListener callback) {
        scrollListeners.remove(callback);
    }

    public void removePageListener(OnStateChangeListener callback) {
        pageListeners.remove(callback);
    }

    public void removeLoadingListener(OnDataChangeListener callback) {
        loadingListeners.remove(callback);
    }

    public void removeDataListener(OnNavigationListener callback) {
        dataListeners.remove(callback);
    }

    public void removeStartListener(OnActionListener callback) {
        startListeners.remove(callback);
    }

    public void removeInputListener(OnInputListener callback) {
        inputListeners.remove(callback);
    }

    public void removeDownloadListener(OnProgressListener callback) {
        downloadListeners.remove(callback);
    }

    public void removeViewListener(OnFragmentActionListener callback) {
        viewListeners.remove(callback);
    }

    public void removeImageListener(OnMessageListener callback) {
        imageListeners.remove(callback);
    }

    public void removeLifecycleListener(OnDismissListener callback) {
        lifecycleListeners.remove(callback);
    }

    public void removeRefreshListener(OnFinishListener callback) {
        refreshListeners.remove(callback);
    }

    public void removeRecordListener(OnRecordSelectedListener callback) {
        recordListeners.remove(callback);
    }

    public void removeTokenListener(OnStatusChangeListener callback) {
        tokenListeners.remove(callback);
    }

    public void removeHttpListener(UploaderHelper.UploadListener callback) {
        httpListeners.remove(callback);
    }

    /**
     * Removes from the cancel list, matching the OnCancelListener overload of addHttpListener.
     */
    public void removeHttpListener(OnCancelListener callback) {
        tabListeners.remove(callback);
    }

    public void removeCallListener(OnCompleteListener callback) {
        callListeners.remove(callback);
    }

    public void removeSessionListener(OnCloseListener callback) {
        sessionListeners.remove(callback);
    }

    public void removeErrorListener(OnIndexChangeListener callback) {
        errorListeners.remove(callback);
    }

    public void removeCloseListener(OnSelectListener callback) {
        closeListeners.remove(callback);
    }

    public void removeActionListener(OnShowListener callback) {
        actionListeners.remove(callback);
    }

    public void removeVisibilityListener(OnHideListener callback) {
        visibilityListeners.remove(callback);
    }

    public void removePlayListener(OnSelectItemListener callback) {
        playListeners.remove(callback);
    }

    public void removeSizeListener(OnCallbackListener callback) {
        sizeListeners.remove(callback);
    }

    public void removeEventListener(OnContentChangeListener callback) {
        eventListeners.remove(callback);
    }

    public void removeKeyListener(OnItemCheckedListener callback) {
        keyListeners.remove(callback);
    }

    public void removePushListener(OnLoadMoreListener callback) {
        pushListeners.remove(callback);
    }

    public void removeResultListener(OnRefreshListener callback) {
        resultListeners.remove(callback);
    }

    public void removeMessageListener(ViewFactory callback) {
        messageListeners.remove(callback);
    }

    public void removeSelectionListener(OnResultListener callback) {
        selectionListeners.remove(callback);
    }

    public void removeDialogListener(OnConfirmListener callback) {
        dialogListeners.remove(callback);
    }

    public void removeClickListener(OnSelectionResultListener callback) {
        clickListeners.remove(callback);
    }

    /**
     * An enum singleton has one instance per class loader and also holds up against serialization.
     */
    private enum InstanceHolder {
        Instance;
        private CallbackDispatcher dispatcher;

        InstanceHolder() {
            dispatcher = new CallbackDispatcher();
        }

        private CallbackDispatcher getInstance() {
            return dispatcher;
        }
    }
}
