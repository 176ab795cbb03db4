/*
 * Binds a list of medical cards to rows that show the hospital name and card number, each with a
 * modify icon and a delete icon. Modify opens AddMedicalcardActivity for a result and records the
 * card's mid in the static selectedMid. Delete opens a confirmation dialog, and confirming sends a
 * request through PatientApi. On status "0" it replaces the current family member, updates the
 * cache, removes the card from the local database, and then posts to the caller's handler to drop
 * the row and resize the list. Any other status shows the server message, and a redirect status
 * also sends the user to login.
 */
package com.jalvirix.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.user.AddMedicalcardActivity;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定就诊卡页面 删除就诊卡 适配器
 */
public class MedicalCardAdapter extends BaseAdapter implements OnClickListener {
    private static final String TAG = "MedicalCardAdapter";
    private static final int REQUEST_CODE_MODIFY = 7;
    /**
     * Static, so every adapter instance shares it. It keeps the mid of the last card whose modify
     * icon was tapped, as a string, until the next modify tap overwrites it.
     */
    public static String selectedMid;
    Activity activity;
    List<MedicalCard> cards;
    private Handler handler;
    /**
     * Each successful delete replaces this with the parsed family member, so later deletes send
     * the updated familyId.
     */
    private FamilyMember currentFamily;
    HashMap<Object, Object> paramMap = new HashMap<>();
    String ticket;
    private PatientApi apiClient;
    /**
     * Holds the latest delete request, so each adapter tracks at most one request at a time.
     */
    private Call currentCall;
    /**
     * Each adapter keeps one dialog, and opening a new one first dismisses any dialog that is
     * still showing.
     */
    private Dialog deleteDialog;

    public MedicalCardAdapter(Activity activity, List<MedicalCard> cards, Handler handler, FamilyMember familyMember) {
        this.activity = activity;
        this.cards = cards;
        this.handler = handler;
        this.currentFamily = familyMember;
        // The FAMILY api is cast to PatientApi, so construction throws ClassCastException if
        // resolveApi returns another type.
        apiClient = (PatientApi) new BaseApi().resolveApi(BaseApi.ApiType.FAMILY);
    }

    /**
     * Width of the current display in pixels, used to size the delete dialog.
     */
    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so a card's id changes when a card above it is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its views looked up only once. The holder is stored as the tag, so
        // recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater
                    .from(activity)
                    .inflate(R.layout.activity_user_addview_medicalcard,
                            null);

            holder.hospitalNameView = (TextView) convertView.findViewById(R.id.tv_hospitalname);

            holder.medicalNumView = (TextView) convertView
                    .findViewById(R.id.tv_medicalnum);

            holder.modifyButton = (ImageView) convertView
                    .findViewById(R.id.iv_medicalCardModify);
            holder.deleteButton = (ImageView) convertView
                    .findViewById(R.id.iv_medicalCardDel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.hospitalNameView.setText(cards.get(position).hospitalName);
        holder.medicalNumView.setText(cards.get(position).cardNum);
        final LayoutInflater inflater = LayoutInflater.from(activity);

        // Listeners are set again on every bind, replacing the ones from the row's previous
        // position, and each listener captures this call's position.
        holder.modifyButton.setOnClickListener(new OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Launches with request code REQUEST_CODE_MODIFY (7) and the title text, then sets
                // selectedMid from the tapped card.
                startEditActivity(AddMedicalcardActivity.class, REQUEST_CODE_MODIFY, "修改就诊卡");
                selectedMid = cards.get(position).mid + "";
            }
        });

        holder.deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                deleteDialog = new Dialog(activity, R.style.dialog);
                View layout = inflater.inflate(R.layout.activity_user_deletemedicalcard, null);

                // The dialog is 75% of the screen width, rounded. On a 1080 px screen
                // Math.round(810.0) gives 810 px, and the height wraps the content.
                int weight = Math.round(screenWidth(activity) * 0.75f);
                final LayoutParams params = new LayoutParams(weight, LayoutParams.WRAP_CONTENT);
                deleteDialog.setCancelable(true);
                deleteDialog.setCanceledOnTouchOutside(true);
                VdsAgent.showDialog(deleteDialog);
                deleteDialog.getWindow().setContentView(layout, params);

                View btnCancel = layout.findViewById(R.id.userout_btn_cancel);
                View btnSure = layout.findViewById(R.id.userout_btn_sure);
                OnClickListener dialogOnClickListener = new OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Both buttons close the dialog first, and only the sure button goes on to
                        // send a request.
                        deleteDialog.dismiss();
                        if (v.getId() == R.id.userout_btn_sure) {
                            Map<String, String> params = new HashMap<>();
                            UserAccount userAccount = StatefulEntityDao
                                    .findOneActive(activity);
                            params.put("uid", userAccount.getUid());
                            params.put("ticket", userAccount.getToken());
                            params.put("riid", String.valueOf(currentFamily.familyId));
                            params.put("mcid", cards.get(position).mid + "");
                            // Cancels an earlier request that is not yet cancelled before the new
                            // one replaces it in currentCall.
                            if (currentCall != null && !currentCall.isCanceled()) {
                                currentCall.cancel();
                            }
                            currentCall = apiClient.bindMedicalCard(activity, String.valueOf(currentFamily.familyId), cards.get(position).mid + "", new HttpHelper.HttpCallback() {
                                @Override
                                public void onFailure(Call call, IOException exception) {
                                    // Failure is only logged: the dialog is already closed, the
                                    // row stays, and no message is shown.
                                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String res = response.body().string();
                                    LogManager.logDebug(TAG, "删除就诊卡返回实体为＝" + res);
                                    try {
                                        JSONObject jsonObject = new JSONObject(res);
                                        // Only status "0" takes the success path. getString throws
                                        // JSONException if "status" is missing, and that lands in
                                        // the catch below.
                                        if (jsonObject.getString("status").equals(
                                                "0")) {
                                            FamilyMember familyMember = JsonParseUtil.parseFamily(jsonObject.optJSONObject("data"));
                                            // Copies the old rowId onto the freshly parsed object,
                                            // so the cache update refers to the same record.
                                            familyMember.rowId = currentFamily.rowId;
                                            currentFamily = familyMember;
                                            CacheEntityDao.updateCacheEntity(activity, currentFamily);
                                            LogManager.logDebug(TAG, "删除成功");

                                            // quotes are doubled so the card number stays inside the SQL literal
                                            MedicalCard card = MedicalCardDbHelper.find(activity, "cardNum='" + String.valueOf(cards.get(position).cardNum).replace("'", "''") + "'", null, false);
                                            // Deletes the local card found by its card number, not
                                            // by its mid.
                                            MedicalCardDbHelper.delete(activity, card);
                                            // The list and view changes are posted to the handler
                                            // given to the constructor, so they run on that
                                            // handler's thread. cards.remove uses the position
                                            // captured when the row was bound.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    cards.remove(position);
                                                    ListView lv = (ListView) activity.findViewById(R.id.list_medicalCards);
                                                    // Re-measures the ListView height before notifying.
                                                    // dispatchDataChange then broadcasts the new family
                                                    // member, tagged with this adapter's TAG.
                                                    setListViewHeight(lv, MedicalCardAdapter.this, cards.size());
                                                    notifyDataSetChanged();
                                                    CallbackDispatcher.getInstance().dispatchDataChange(true, currentFamily, TAG);
                                                }
                                            });
                                        } else {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Parses the raw body again to read "msg" for the
                                                    // toast.
                                                    JSONObject jsonObject = JsonParseUtil
                                                            .parseJsonObject(res);
                                                    String errormsg = jsonObject
                                                            .optString("msg");
                                                    ToastUtils.showToastText(activity,errormsg,Toast.LENGTH_SHORT);
                                                    // On a redirect status, the active account's state
                                                    // is set to 1 and saved, and then the login screen
                                                    // replaces this activity.
                                                    if (JsonParseUtil
                                                            .isStatusRedirect(res)) {
                                                        updateUserCardCount(1);
                                                        navigateToLogin();
                                                    }
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        // Parse errors are only printed, and no toast or list
                                        // change follows.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (v.getId() == R.id.userout_btn_cancel) {
                            return;
                        }
                    }
                };
                btnCancel.setOnClickListener(dialogOnClickListener);
                btnSure.setOnClickListener(dialogOnClickListener);

            }
        });
        return convertView;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Runs only where this adapter is registered as a click listener. The modify icon id just
        // logs, and any other id does nothing.
        VdsAgent.onClick(this, v);
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (v.getId()) {
            case R.id.iv_medicalCardModify:
                LogManager.logDebug(TAG, "修改");
                break;

            default:
                break;
        }
    }

    /**
     * Caches the four row views so each inflated row looks them up once.
     */
    static final class ViewHolder {
        TextView hospitalNameView;
        TextView medicalNumView;
        ImageView modifyButton;
        ImageView deleteButton;
    }

    /**
     * Hands the height recalculation for the given list view to ListViewUtils.setListViewHeight.
     */
    private void setListViewHeight(ListView listView, BaseAdapter adapter, int count) {
        ListViewUtils.setListViewHeight(listView, 0, 0);
    }

    /**
     * Writes the argument into the active account's state and saves it through StatefulEntityDao.
     * The redirect path passes 1.
     */
    protected void updateUserCardCount(int isLogin) {
        UserAccount userAccount = StatefulEntityDao.findOneActive(activity);
        userAccount.setState(isLogin);
        StatefulEntityDao.update(activity, userAccount);
    }

    public interface OnDeleteFinishedListener {
        void onFinished();
    }

    /**
     * CLEAR_TOP removes activities above an existing LoginActivity in the task. finish closes the
     * current screen, so pressing back does not return to it.
     */
    protected void navigateToLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * SINGLE_TOP reuses the target if it is already on top. The text goes in the "extra" extra,
     * and the result returns to the activity with requestCode.
     */
    private void startEditActivity(Class clazz, int requestCode, CharSequence text) {
        Intent commentIntent = new Intent(activity, clazz);
        commentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        commentIntent.putExtra("extra", text);
        activity.startActivityForResult(commentIntent, requestCode);
    }
}
