/*
 * Decouples event producers from consumers. Code gets the single shared instance through
 * getInstance and registers listeners with the add methods. Other code then calls a dispatch
 * method, which walks the matching list and invokes one callback on each listener in registration
 * order. Add methods skip a listener already present by equals, so one listener is called at most
 * once per dispatch, and remove methods take it out again. The listener lists are the only state,
 * and they live as long as the shared instance, so a registered listener stays reachable until its
 * owner removes it. An exception thrown by one listener ends the loop and skips every later
 * listener in that list.
 */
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
     * Every list starts empty, is not reassigned anywhere in this class, and keeps registration
     * order, which is the order its callbacks fire. Each dispatch walks its list with a for-each
     * iterator. A listener that adds to or removes from that same list during the walk can make
     * the iterator throw ConcurrentModificationException, so such changes have to wait until the
     * dispatch call returns.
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
     * Returns the dispatcher held by the enum's one constant. The JVM builds that constant once,
     * when InstanceHolder is first used, so every caller on any thread gets the same object with
     * no explicit locking here.
     */
    public static CallbackDispatcher getInstance() {
        return InstanceHolder.Instance.getInstance();
    }

    /**
     * Three-way mapping: added without infoUpdated gives onDetailItemAdd, infoUpdated gives
     * onUpdateInfo whatever added is, and neither gives onDetailItemRemove.
     */
    public void dispatchDetailItemChange(boolean added, boolean infoUpdated) {
        // Each listener gets exactly one of the three callbacks per call. The flags do not change
        // inside the loop, so all listeners get the same one. Example:
        // dispatchDetailItemChange(false, false) calls onDetailItemRemove on every detail-item
        // listener.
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
        // Uses the same detail-item list as dispatchDetailItemChange. A listener registered
        // through addDetailItemListener therefore hears the add, update and remove events as well
        // as this refresh event.
        for (OnDetailItemListener consumer : detailItemListeners) {
            if (refreshed) {
                consumer.onRecordsRefreshed();
            }
        }

    }

    /**
     * isAdd picks onAdd, otherwise onRemove, with the same member and msg.
     */
    public void dispatchDataChange(boolean isAdd, FamilyMember familyMember, String msg) {
        // Example: dispatchDataChange(false, member, "m") calls onRemove(member, "m") on each
        // listener. The member and message are handed on as given, with no check here.
        for (OnDataChangeListener consumer : dataChangeListeners) {
            if (isAdd) {
                consumer.onAdd(familyMember, msg);
            } else {
                consumer.onRemove(familyMember, msg);
            }
        }
    }


    /**
     * A single boolean selects the direction, so every call yields exactly one callback per
     * listener. true gives onPrevious and false gives onNext; there is no value that signals
     * neither.
     */
    public void dispatchNavigation(boolean previous) {
        for (OnNavigationListener consumer : navigationListeners) {
            if (previous) {
                consumer.onPrevious();
            } else {
                consumer.onNext();
            }
        }
    }

    /**
     * Takes no arguments. With no registered listeners the call does nothing.
     */
    public void dispatchAction() {
        for (OnActionListener consumer : actionListeners) {
            consumer.onAction();
        }
    }

    /**
     * The seven arguments reach onSubmit on every search listener unchanged and in the same order.
     * Nothing here checks the date strings or the int codes, so their format is whatever the
     * listeners expect.
     */
    public void dispatchSubmit(int tag, String text, String startDate, String endDate, int status, int which, boolean useCache) {
        for (OnSearchListener consumer : searchListeners) {
            consumer.onSubmit(tag, text, startDate, endDate, status, which, useCache);
        }
    }

    /**
     * Shares searchListeners with dispatchSubmit and dispatchPageSelected, so one registration
     * receives tab, page and submit events alike.
     */
    public void dispatchTabSelected(int index) {
        for (OnSearchListener consumer : searchListeners) {
            consumer.onTabSelected(index);
        }
    }

    /**
     * index, pageSize and useCache are passed through unchanged. No bounds check is made, so a
     * negative or out-of-range page reaches the listeners as is.
     */
    public void dispatchPageSelected(int index, int pageSize, boolean useCache) {
        for (OnSearchListener consumer : searchListeners) {
            consumer.onPageSelected(index, pageSize, useCache);
        }
    }

    /**
     * The toggle state is passed through, so listeners receive the new state rather than having to
     * flip their own.
     */
    public void dispatchToggle(boolean isOn) {
        for (OnToggleListener consumer : toggleListeners) {
            consumer.onToggle(isOn);
        }
    }

    /**
     * true maps to onStart and false to onStop.
     */
    public void dispatchStateChange(boolean started) {
        for (OnStateChangeListener consumer : stateChangeListeners) {
            if (started) {
                consumer.onStart();
            } else {
                consumer.onStop();
            }
        }
    }

    /**
     * isComplete and size arrive together in one callback. The long parameter carries sizes beyond
     * the int range.
     */
    public void dispatchProgress(boolean isComplete, long size) {
        for (OnProgressListener consumer : progressListeners) {
            consumer.onProgress(isComplete, size);
        }
    }

    /**
     * The remove and add dispatchers share fragmentActionListeners and pass the same three values;
     * only the callback name differs. containerId is handed on untouched, so listeners must know
     * which container it refers to.
     */
    public void dispatchFragmentRemove(Fragment fragment, IncreaseFragment.IncreaseType type, int containerId) {
        for (OnFragmentActionListener consumer : fragmentActionListeners) {
            consumer.onFragmentRemove(fragment, type, containerId);
        }
    }

    public void dispatchFragmentAdd(Fragment fragment, IncreaseFragment.IncreaseType type, int containerId) {
        for (OnFragmentActionListener consumer : fragmentActionListeners) {
            consumer.onFragmentAdd(fragment, type, containerId);
        }
    }


    /**
     * The message string reaches every message listener unchanged, including null or empty values.
     */
    public void dispatchMessage(String message) {
        for (OnMessageListener consumer : messageListeners) {
            consumer.onMessage(message);
        }
    }


    /**
     * dismiss, finish, show, complete, close, cancel, loadMore, callback, refresh and hide all
     * take no arguments and only differ in list and callback name. Each one is a no-op when its
     * list is empty.
     */
    public void dispatchDismiss() {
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
     * Every listener receives the same record reference. A listener that changes the record
     * changes what later listeners in the list see.
     */
    public void dispatchRecordSelected(MedicalLRecord medicalLRecord) {
        for (OnRecordSelectedListener consumer : recordSelectedListeners) {
            consumer.onRecordSelected(medicalLRecord);
        }
    }

    /**
     * The status code and message travel together; no code value is interpreted here.
     */
    public void dispatchStatusChanged(int statusCode, String message) {
        for (OnStatusChangeListener consumer : statusChangeListeners) {
            consumer.onStatusChanged(statusCode, message);
        }
    }

    /**
     * dispatchUploadProgress, dispatchUploadComplete and dispatchUploadStatus all share the upload
     * listener list and differ only in which callback they invoke.
     */
    public void dispatchUploadProgress(String filePath, int index, int progress) {
        // index and progress are not range-checked here, so listeners see exactly the values the
        // caller passed.
        for (UploaderHelper.UploadListener consumer : uploadListeners) {
            consumer.onProgress(filePath, index, progress);
        }
    }

    public void dispatchUploadComplete(int index, String description, String badCaseid, String filePath) {
        for (UploaderHelper.UploadListener consumer : uploadListeners) {
            consumer.onComplete(index, description, badCaseid, filePath);
        }
    }

    public void dispatchUploadStatus(int msgCode, String description, String filePath) {
        for (UploaderHelper.UploadListener consumer : uploadListeners) {
            consumer.onStatus(msgCode, description, filePath);
        }
    }

    /**
     * selectListeners is separate from selectItemListeners. dispatchSelect reaches only listeners
     * added through addSelectListener.
     */
    public void dispatchSelect(String selectedString) {
        for (OnSelectListener consumer : selectListeners) {
            consumer.onSelect(selectedString);
        }
    }

    public void dispatchShow() {
        for (OnShowListener consumer : showListeners) {
            consumer.onShow();
        }
    }

    public void dispatchComplete() {
        for (OnCompleteListener consumer : completeListeners) {
            consumer.onComplete();
        }
    }

    public void dispatchClose() {
        for (OnCloseListener consumer : closeListeners) {
            consumer.onClose();
        }
    }

    /**
     * The index is forwarded without bounds checks, so listeners must handle values outside their
     * own range.
     */
    public void dispatchIndexChanged(int index) {
        for (OnIndexChangeListener consumer : indexChangeListeners) {
            consumer.onIndexChanged(index);
        }
    }

    public void dispatchCancel() {
        for (OnCancelListener consumer : cancelListeners) {
            consumer.onCancel();
        }
    }

    public void dispatchLoadMore() {
        for (OnLoadMoreListener consumer : loadMoreListeners) {
            consumer.onLoadMore();
        }
    }

    public void dispatchCallback() {
        for (OnCallbackListener consumer : callbackListeners) {
            consumer.onCallback();
        }
    }

    public void dispatchRefresh() {
        for (OnRefreshListener consumer : refreshListeners) {
            consumer.onRefresh();
        }
    }

    /**
     * createView is called with null for both arguments and its return value is dropped. The call
     * matters only for what each factory does inside createView, and any factory reached through
     * here must accept two nulls.
     */
    public void dispatchCreateView() {
        for (ViewFactory consumer : viewFactories) {
            consumer.createView(null, null);
        }
    }

    public void dispatchHide() {
        for (OnHideListener consumer : hideListeners) {
            consumer.onHide();
        }
    }

    /**
     * The result string is forwarded unchanged to every result listener.
     */
    public void dispatchResult(String result) {
        for (OnResultListener consumer : resultListeners) {
            consumer.onResult(result);
        }
    }

    /**
     * All three values reach onConfirm in one call, so a listener reads resultCode and resultText
     * together with the isConfirm flag.
     */
    public void dispatchConfirm(boolean isConfirm, int resultCode, String resultText) {
        for (OnConfirmListener consumer : confirmListeners) {
            consumer.onConfirm(isConfirm, resultCode, resultText);
        }
    }

    /**
     * succeed and type are passed through as given; this method does not interpret the type value.
     */
    public void dispatchSelectionResult(boolean succeed, int type) {
        for (OnSelectionResultListener consumer : selectionResultListeners) {
            consumer.onSelectionResult(succeed, type);
        }
    }

    /**
     * index and isChecked arrive together, so a listener learns which item changed and its new
     * state in one call.
     */
    public void dispatchItemChecked(int index, boolean isChecked) {
        for (OnItemCheckedListener consumer : itemCheckedListeners) {
            consumer.onItemChecked(index, isChecked);
        }
    }

    /**
     * Reaches only listeners added with addSelectItemListener, not those added with
     * addSelectListener.
     */
    public void dispatchSelectItem(String message, int value, boolean flag) {
        for (OnSelectItemListener consumer : selectItemListeners) {
            consumer.onSelectItem(message, value, flag);
        }
    }

    public void dispatchContentChange(int kind, String text) {
        for (OnContentChangeListener consumer : contentChangeListeners) {
            // kind picks one of four callbacks: 1 gives onText, 2 gives onWarning, 3 gives onError
            // and 4 gives onHint. Any other value, such as 0 or 5, matches no branch and no
            // callback runs. Example: dispatchContentChange(3, "x") calls onError("x") on each
            // listener.
            if (kind == 1) {
                consumer.onText(text);
            } else if (kind == 2) {
                consumer.onWarning(text);
            } else if (kind == 3) {
                consumer.onError(text);
            } else if (kind == 4) {
                consumer.onHint(text);
            }
        }
    }

    /**
     * The typed text is forwarded as given to every input listener.
     */
    public void dispatchInput(String text) {
        for (OnInputListener consumer : inputListeners) {
            consumer.onInput(text);
        }
    }


    /**
     * contains compares with equals, so adding the same listener twice leaves one entry that is
     * called once per dispatch. Two distinct objects that are equal also count as one. Every add
     * method below follows this pattern for its own list.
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

    /**
     * View factories are deduplicated the same way as listeners, so a factory added twice still
     * sees one createView call per dispatchCreateView.
     */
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
     * ArrayList.remove(Object) drops the first equal element and does nothing when none matches.
     * Removing an unregistered or already removed listener therefore has no effect. Because add
     * never stores duplicates, one call removes a listener completely. Every remove method below
     * does the same for its own list.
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
     * The dispatcher is created in the enum constructor when the single constant Instance is
     * initialized. The constant then holds it for the life of the class.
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
