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
 * locking, so register and dispatch on one thread.
 */
public class CallbackDispatcher {

    /**
     * A listener added while a dispatch loop runs over the same list causes a
     * ConcurrentModificationException, and removal from a callback can too.
     */
    private List<OnDetailItemListener> detailItemListeners = new ArrayList<>();
    private List<OnSearchListener> searchListeners = new ArrayList<>();
    private List<OnDataChangeListener> dataChangeListeners = new ArrayList<>();
    private List<OnNavigationListener> navigationListeners = new ArrayList<>();
    private List<OnActionListener> actionListeners = new ArrayList<>();
    private List<OnToggleListener> toggleListeners = new ArrayList<>();
    private List<OnStateChangeListener> stateChangeListeners = new ArrayList<>();
    private List<OnProgressListener> progressListeners = new ArrayList<>();
    private List<OnFragmentActionListener> fragmentActionListeners = new ArrayList<>();
    private List<OnMessageListener> messageListeners = new ArrayList<>();
    private List<OnDismissListener> dismissListeners = new ArrayList<>();
    private List<OnFinishListener> finishListeners = new ArrayList<>();
    private List<OnRecordSelectedListener> recordSelectedListeners = new ArrayList<>();
    private List<OnStatusChangeListener> statusChangeListeners = new ArrayList<>();
    private List<UploaderHelper.UploadListener> uploadListeners = new ArrayList<>();
    private List<OnInputListener> inputListeners = new ArrayList<>();
    private List<OnShowListener> showListeners = new ArrayList<>();
    private List<OnCompleteListener> completeListeners = new ArrayList<>();
    private List<OnCloseListener> closeListeners = new ArrayList<>();
    private List<OnIndexChangeListener> indexChangeListeners = new ArrayList<>();
    private List<OnCancelListener> cancelListeners = new ArrayList<>();
    private List<OnLoadMoreListener> loadMoreListeners = new ArrayList<>();
    private List<OnCallbackListener> callbackListeners = new ArrayList<>();
    private List<OnRefreshListener> refreshListeners = new ArrayList<>();
    private List<ViewFactory> viewFactories = new ArrayList<>();
    private List<OnHideListener> hideListeners = new ArrayList<>();
    private List<OnResultListener> resultListeners = new ArrayList<>();
    private List<OnConfirmListener> confirmListeners = new ArrayList<>();
    private List<OnSelectionResultListener> selectionResultListeners = new ArrayList<>();
    private List<OnContentChangeListener> contentChangeListeners = new ArrayList<>();
    private List<OnItemCheckedListener> itemCheckedListeners = new ArrayList<>();
    private List<OnSelectItemListener> selectItemListeners = new ArrayList<>();
    private List<OnSelectListener> selectListeners = new ArrayList<>();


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
        for (OnDataChangeListener consumer : dataChangeListeners) {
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
        for (OnNavigationListener consumer : navigationListeners) {
            if (rules) {
                consumer.onPrevious();
            } else {
                consumer.onNext();
            }
        }
    }

    public void dispatchStart() {
        for (OnActionListener consumer : actionListeners) {
            consumer.onAction();
        }
    }

    /**
     * The arguments are passed unchanged to every search listener's onSubmit.
     */
    public void dispatchUpdate(int levelType, String department, String doctorTitle, String orderType, int scheduleType, int pageIndex, boolean platform) {
        for (OnSearchListener consumer : searchListeners) {
            consumer.onSubmit(levelType, department, doctorTitle, orderType, scheduleType, pageIndex, platform);
        }
    }

    public void dispatchIndex(int index) {
        for (OnSearchListener consumer : searchListeners) {
            consumer.onTabSelected(index);
        }
    }

    public void dispatchChange(int index, int levelType, boolean platform) {
        for (OnSearchListener consumer : searchListeners) {
            consumer.onPageSelected(index, levelType, platform);
        }
    }

    public void dispatchVisibility(boolean listsVisibility) {
        for (OnToggleListener consumer : toggleListeners) {
            consumer.onToggle(listsVisibility);
        }
    }

    /**
     * Checked maps to onStart and unchecked to onStop.
     */
    public void dispatchToggle(boolean isChecked) {
        for (OnStateChangeListener consumer : stateChangeListeners) {
            if (isChecked) {
                consumer.onStart();
            } else {
                consumer.onStop();
            }
        }
    }

    public void dispatchTime(boolean animating, long animatedDuration) {
        for (OnProgressListener consumer : progressListeners) {
            consumer.onProgress(animating, animatedDuration);
        }
    }

    /**
     * The name says hide, but it calls onFragmentRemove.
     */
    public void dispatchFragmentHide(Fragment fragment, IncreaseFragment.IncreaseType iconSource, int titleId) {
        for (OnFragmentActionListener consumer : fragmentActionListeners) {
            consumer.onFragmentRemove(fragment, iconSource, titleId);
        }
    }

    /**
     * The name says show, but it calls onFragmentAdd.
     */
    public void dispatchFragmentShow(Fragment fragment, IncreaseFragment.IncreaseType iconSource, int titleId) {
        for (OnFragmentActionListener consumer : fragmentActionListeners) {
            consumer.onFragmentAdd(fragment, iconSource, titleId);
        }
    }


    public void dispatchMessage(String message) {
        for (OnMessageListener consumer : messageListeners) {
            consumer.onMessage(message);
        }
    }


    public void dispatchClose() {
        for (OnDismissListener consumer : dismissListeners) {
            consumer.onDismiss();
        }
    }

    public void dispatchFinish() {
        for (OnFinishListener consumer : finishListeners) {
            consumer.onFinish();
        }
    }

    /**
     * The name says saved, but listeners receive onRecordSelected.
     */
    public void dispatchRecordSaved(MedicalLRecord medicalLRecord) {
        for (OnRecordSelectedListener consumer : recordSelectedListeners) {
            consumer.onRecordSelected(medicalLRecord);
        }
    }

    public void dispatchCode(int statusCode, String appointmentCode) {
        for (OnStatusChangeListener consumer : statusChangeListeners) {
            consumer.onStatusChanged(statusCode, appointmentCode);
        }
    }

    /**
     * dispatchProgress, dispatchError and dispatchWarning all share the upload listener list and
     * differ only in which callback they invoke.
     */
    public void dispatchProgress(String tag, int current, int total) {
        for (UploaderHelper.UploadListener consumer : uploadListeners) {
            consumer.onProgress(tag, current, total);
        }
    }

    /**
     * Calls onComplete, so upload listeners get both success and failure through the same
     * callback.
     */
    public void dispatchError(int requestId, String errMsg, String tag, String error) {
        for (UploaderHelper.UploadListener consumer : uploadListeners) {
            consumer.onComplete(requestId, errMsg, tag, error);
        }
    }

    public void dispatchWarning(int requestId, String errMsg, String tag) {
        for (UploaderHelper.UploadListener consumer : uploadListeners) {
            consumer.onStatus(requestId, errMsg, tag);
        }
    }

    public void dispatchText(String text) {
        for (OnSelectListener consumer : selectListeners) {
            consumer.onSelect(text);
        }
    }

    public void dispatchResume() {
        for (OnShowListener consumer : showListeners) {
            consumer.onShow();
        }
    }

    /**
     * The name says pause, but it calls onComplete on the OnCompleteListener list.
     */
    public void dispatchPause() {
        for (OnCompleteListener consumer : completeListeners) {
            consumer.onComplete();
        }
    }

    /**
     * The name says destroy, but it calls onClose.
     */
    public void dispatchDestroy() {
        for (OnCloseListener consumer : closeListeners) {
            consumer.onClose();
        }
    }

    public void dispatchPage(int pageId) {
        for (OnIndexChangeListener consumer : indexChangeListeners) {
            consumer.onIndexChanged(pageId);
        }
    }

    public void dispatchBack() {
        for (OnCancelListener consumer : cancelListeners) {
            consumer.onCancel();
        }
    }

    public void dispatchLayout() {
        for (OnLoadMoreListener consumer : loadMoreListeners) {
            consumer.onLoadMore();
        }
    }

    public void dispatchSelect() {
        for (OnCallbackListener consumer : callbackListeners) {
            consumer.onCallback();
        }
    }

    public void dispatchReset() {
        for (OnRefreshListener consumer : refreshListeners) {
            consumer.onRefresh();
        }
    }

    /**
     * createView is always called with two nulls, and any views it returns are dropped.
     */
    public void dispatchPlay() {
        for (ViewFactory consumer : viewFactories) {
            consumer.createView(null, null);
        }
    }

    public void dispatchHide() {
        for (OnHideListener consumer : hideListeners) {
            consumer.onHide();
        }
    }

    public void dispatchTitle(String title) {
        for (OnResultListener consumer : resultListeners) {
            consumer.onResult(title);
        }
    }

    public void dispatchAction(boolean action, int position, String key) {
        for (OnConfirmListener consumer : confirmListeners) {
            consumer.onConfirm(action, position, key);
        }
    }

    /**
     * Overloads dispatchState(boolean) but feeds a different list; the int argument decides which
     * one runs.
     */
    public void dispatchState(boolean state, int keyId) {
        for (OnSelectionResultListener consumer : selectionResultListeners) {
            consumer.onSelectionResult(state, keyId);
        }
    }

    public void dispatchOption(int position, boolean option) {
        for (OnItemCheckedListener consumer : itemCheckedListeners) {
            consumer.onItemChecked(position, option);
        }
    }

    public void dispatchSearch(String id, int key, boolean flag) {
        for (OnSelectItemListener consumer : selectItemListeners) {
            consumer.onSelectItem(id, key, flag);
        }
    }

    /**
     * Codes 1 to 4 select text, warning, error and hint; any other value notifies nobody.
     */
    public void dispatchKey(int position, String key) {
        for (OnContentChangeListener consumer : contentChangeListeners) {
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

    public void addSearchListener(OnSearchListener callback) {
        if (!searchListeners.contains(callback)) {
            searchListeners.add(callback);
        }
    }

    public void addToggleListener(OnToggleListener callback) {
        if (!toggleListeners.contains(callback)) {
            toggleListeners.add(callback);
        }
    }

    public void addStateChangeListener(OnStateChangeListener callback) {
        if (!stateChangeListeners.contains(callback)) {
            stateChangeListeners.add(callback);
        }
    }

    public void addDataChangeListener(OnDataChangeListener callback) {
        if (!dataChangeListeners.contains(callback)) {
            dataChangeListeners.add(callback);
        }
    }

    public void addNavigationListener(OnNavigationListener callback) {
        if (!navigationListeners.contains(callback)) {
            navigationListeners.add(callback);
        }
    }

    public void addActionListener(OnActionListener callback) {
        if (!actionListeners.contains(callback)) {
            actionListeners.add(callback);
        }
    }

    public void addInputListener(OnInputListener callback) {
        if (!inputListeners.contains(callback)) {
            inputListeners.add(callback);
        }
    }

    public void addProgressListener(OnProgressListener callback) {
        if (!progressListeners.contains(callback)) {
            progressListeners.add(callback);
        }
    }

    public void addFragmentActionListener(OnFragmentActionListener callback) {
        if (!fragmentActionListeners.contains(callback)) {
            fragmentActionListeners.add(callback);
        }
    }

    public void addMessageListener(OnMessageListener callback) {
        if (!messageListeners.contains(callback)) {
            messageListeners.add(callback);
        }
    }

    public void addDismissListener(OnDismissListener callback) {
        if (!dismissListeners.contains(callback)) {
            dismissListeners.add(callback);
        }
    }

    public void addFinishListener(OnFinishListener callback) {
        if (!finishListeners.contains(callback)) {
            finishListeners.add(callback);
        }
    }

    public void addRecordSelectedListener(OnRecordSelectedListener callback) {
        if (!recordSelectedListeners.contains(callback)) {
            recordSelectedListeners.add(callback);
        }
    }

    public void addStatusChangeListener(OnStatusChangeListener callback) {
        if (!statusChangeListeners.contains(callback)) {
            statusChangeListeners.add(callback);
        }
    }

    public void addUploadListener(UploaderHelper.UploadListener callback) {
        if (!uploadListeners.contains(callback)) {
            uploadListeners.add(callback);
        }
    }

    public void addCancelListener(OnCancelListener callback) {
        if (!cancelListeners.contains(callback)) {
            cancelListeners.add(callback);
        }
    }

    public void addCompleteListener(OnCompleteListener callback) {
        if (!completeListeners.contains(callback)) {
            completeListeners.add(callback);
        }
    }

    public void addCloseListener(OnCloseListener callback) {
        if (!closeListeners.contains(callback)) {
            closeListeners.add(callback);
        }
    }

    public void addIndexChangeListener(OnIndexChangeListener callback) {
        if (!indexChangeListeners.contains(callback)) {
            indexChangeListeners.add(callback);
        }
    }

    public void addSelectionResultListener(OnSelectionResultListener callback) {
        if (!selectionResultListeners.contains(callback)) {
            selectionResultListeners.add(callback);
        }
    }

    public void addConfirmListener(OnConfirmListener callback) {
        if (!confirmListeners.contains(callback)) {
            confirmListeners.add(callback);
        }
    }

    public void addSelectListener(OnSelectListener callback) {
        if (!selectListeners.contains(callback)) {
            selectListeners.add(callback);
        }
    }

    public void addShowListener(OnShowListener callback) {
        if (!showListeners.contains(callback)) {
            showListeners.add(callback);
        }
    }

    public void addHideListener(OnHideListener callback) {
        if (!hideListeners.contains(callback)) {
            hideListeners.add(callback);
        }
    }

    public void addSelectItemListener(OnSelectItemListener callback) {
        if (!selectItemListeners.contains(callback)) {
            selectItemListeners.add(callback);
        }
    }

    public void addCallbackListener(OnCallbackListener callback) {
        if (!callbackListeners.contains(callback)) {
            callbackListeners.add(callback);
        }
    }

    public void addContentChangeListener(OnContentChangeListener callback) {
        if (!contentChangeListeners.contains(callback)) {
            contentChangeListeners.add(callback);
        }
    }

    public void addItemCheckedListener(OnItemCheckedListener callback) {
        if (!itemCheckedListeners.contains(callback)) {
            itemCheckedListeners.add(callback);
        }
    }

    public void addLoadMoreListener(OnLoadMoreListener callback) {
        if (!loadMoreListeners.contains(callback)) {
            loadMoreListeners.add(callback);
        }
    }

    public void addRefreshListener(OnRefreshListener callback) {
        if (!refreshListeners.contains(callback)) {
            refreshListeners.add(callback);
        }
    }

    public void addViewFactory(ViewFactory callback) {
        if (!viewFactories.contains(callback)) {
            viewFactories.add(callback);
        }
    }

    public void addResultListener(OnResultListener callback) {
        if (!resultListeners.contains(callback)) {
            resultListeners.add(callback);
        }
    }


    /**
     * Every remove does nothing for a listener that is not registered. Listeners stay held by this
     * singleton until removed, so owners should remove themselves when they finish.
     */
    public void removeDetailItemListener(OnDetailItemListener callback) {
        detailItemListeners.remove(callback);
    }

    public void removeSearchListener(OnSearchListener callback) {
        searchListeners.remove(callback);
    }

    public void removeToggleListener(OnToggleListener callback) {
        toggleListeners.remove(callback);
    }

    public void removeStateChangeListener(OnStateChangeListener callback) {
        stateChangeListeners.remove(callback);
    }

    public void removeDataChangeListener(OnDataChangeListener callback) {
        dataChangeListeners.remove(callback);
    }

    public void removeNavigationListener(OnNavigationListener callback) {
        navigationListeners.remove(callback);
    }

    public void removeActionListener(OnActionListener callback) {
        actionListeners.remove(callback);
    }

    public void removeInputListener(OnInputListener callback) {
        inputListeners.remove(callback);
    }

    public void removeProgressListener(OnProgressListener callback) {
        progressListeners.remove(callback);
    }

    public void removeFragmentActionListener(OnFragmentActionListener callback) {
        fragmentActionListeners.remove(callback);
    }

    public void removeMessageListener(OnMessageListener callback) {
        messageListeners.remove(callback);
    }

    public void removeDismissListener(OnDismissListener callback) {
        dismissListeners.remove(callback);
    }

    public void removeFinishListener(OnFinishListener callback) {
        finishListeners.remove(callback);
    }

    public void removeRecordSelectedListener(OnRecordSelectedListener callback) {
        recordSelectedListeners.remove(callback);
    }

    public void removeStatusChangeListener(OnStatusChangeListener callback) {
        statusChangeListeners.remove(callback);
    }

    public void removeUploadListener(UploaderHelper.UploadListener callback) {
        uploadListeners.remove(callback);
    }

    public void removeCancelListener(OnCancelListener callback) {
        cancelListeners.remove(callback);
    }

    public void removeCompleteListener(OnCompleteListener callback) {
        completeListeners.remove(callback);
    }

    public void removeCloseListener(OnCloseListener callback) {
        closeListeners.remove(callback);
    }

    public void removeIndexChangeListener(OnIndexChangeListener callback) {
        indexChangeListeners.remove(callback);
    }

    public void removeSelectListener(OnSelectListener callback) {
        selectListeners.remove(callback);
    }

    public void removeShowListener(OnShowListener callback) {
        showListeners.remove(callback);
    }

    public void removeHideListener(OnHideListener callback) {
        hideListeners.remove(callback);
    }

    public void removeSelectItemListener(OnSelectItemListener callback) {
        selectItemListeners.remove(callback);
    }

    public void removeCallbackListener(OnCallbackListener callback) {
        callbackListeners.remove(callback);
    }

    public void removeContentChangeListener(OnContentChangeListener callback) {
        contentChangeListeners.remove(callback);
    }

    public void removeItemCheckedListener(OnItemCheckedListener callback) {
        itemCheckedListeners.remove(callback);
    }

    public void removeLoadMoreListener(OnLoadMoreListener callback) {
        loadMoreListeners.remove(callback);
    }

    public void removeRefreshListener(OnRefreshListener callback) {
        refreshListeners.remove(callback);
    }

    public void removeViewFactory(ViewFactory callback) {
        viewFactories.remove(callback);
    }

    public void removeResultListener(OnResultListener callback) {
        resultListeners.remove(callback);
    }

    public void removeConfirmListener(OnConfirmListener callback) {
        confirmListeners.remove(callback);
    }

    public void removeSelectionResultListener(OnSelectionResultListener callback) {
        selectionResultListeners.remove(callback);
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
