/*
 * Shows the message categories fetched from the server as a list, stores them locally, and keeps a
 * per-user read flag for each category in MessageTrackPoint rows. Each onStart calls loadMessages.
 * A successful response is parsed, has its messages attached, replaces every stored category, and
 * goes to showCategories. That method merges stored read state through buildTrackPoints, saves the
 * points and binds a CategoryAdapter. Tapping a row opens the matching message screen, marks the
 * row read in memory and in storage, and dispatches a confirm event with request code 2; onConfirm
 * reloads only when such an event reports failure.
 */
package com.jalvirix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.ArticleApi;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CategoryDao;
import com.jalvirix.db.MessageTrackPointDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.Category;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MessageTrackPoint;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnConfirmListener;
import com.jalvirix.ui.adapter.CategoryAdapter;
import com.jalvirix.ui.activity.message.HospitalMessageActivity;
import com.jalvirix.ui.activity.message.MessageBaseActivity;
import com.jalvirix.ui.base.BaseFragment;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息通知
 */
public class MessageFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnConfirmListener {

    public static final String ACTIVITY_TYPE = "ACTIVITY";
    public static final String BROADCAST_TYPE = "BROADCAST";
    public static final String NEWS_TYPE = "NEWS";
    private static final String TAG = "MessageFragment";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root here.
        View view = View.inflate(getActivity(), R.layout.fragment_message, null);
        initViews(view);
        return view;
    }

    private RelativeLayout defaultLayout;
    private ImageView defaultImage;
    private TextView defaultText;

    private void initViews(View view) {
        defaultLayout = (RelativeLayout) view.findViewById(R.id.default_layout);
        defaultImage = (ImageView) view.findViewById(R.id.default_iv);
        defaultText = (TextView) view.findViewById(R.id.default_tv);

        messageListView = (ListView) view.findViewById(R.id.listView);
        messageListView.setOnItemClickListener(this);
        // The API object kept in messageRequest serves every later load, so initViews must run
        // before onStart calls loadMessages.
        messageRequest = new BaseApi<ArticleApi>().resolveApi(BaseApi.ApiType.MESSAGE);
        // Registered here and removed in onDestroyView, so each created view adds exactly one
        // confirm listener; onConfirm depends on this registration to reload.
        CallbackDispatcher.getInstance().addConfirmListener(this);

            // The placeholder image and the "(暂无消息)" (no messages) text are set up front;
            // showCategories only makes the default layout visible when a load yields no
            // categories.
            ImageLoader.loadResourceImage(R.drawable.ic_default_message,defaultImage,getActivity());
            defaultText.setText("(" + "暂无消息" + ")");


    }


    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so returning from a message screen refreshes the list and its
        // read flags.
        loadMessages();
    }

    private ArticleApi messageRequest;

    private void loadMessages() {
        messageRequest.getCategoryList(getActivity(), new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string here, and everything below works from
                // responseText.
                String responseText = response.body().string();
                LogManager.logDebug(TAG, " onResponse : " + responseText);
                //acitiviy还存在
                if (MessageFragment.this.getActivity() != null) {
                    // Both the HTTP status and the JSON status must pass. On this path the stored
                    // categories are replaced wholesale, with all rows deleted before the new list
                    // is saved, so local storage mirrors the latest response.
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseText)) {
                        List<Category> newCategories =
                                JsonParseUtil.attachCategoryMessages(parseCategories(responseText));
                        CategoryDao.deleteAllCategories(MessageFragment.this.getActivity());
                        CategoryDao.saveCategoryList(MessageFragment.this.getActivity(), newCategories);
                        showCategories(newCategories);
                    } else if (!isResponseSuccess(responseText)) {
                        JSONObject object = JsonParseUtil.parseJsonObject(responseText);
                        String msg;
                        if (object != null) {
                            msg = object.optString("msg");
                        } else {
                            msg = "";
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            showMessage(MessageFragment.this.getActivity(), msg, true);
                        }
                        showCategories(null);
                    }
                }
            }

        });
    }

    private ListView messageListView;
    private CategoryAdapter adapter;

    private void showCategories(final List<Category> categories) {
        // The view changes run inside a Runnable posted to handler rather than directly in the
        // calling callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null or empty input only shows the default layout. A non-empty list gets fresh
                // track points, which are saved before the new adapter is bound.
                if (categories == null || categories.size() <= 0) {
                    defaultLayout.setVisibility(View.VISIBLE);
                } else {
                    List<MessageTrackPoint> points = buildTrackPoints(categories);
                    saveTrackPoints(points);
                    adapter = new CategoryAdapter(getActivity(), categories, points);
                    messageListView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Never returns null: a missing stored list becomes an empty ArrayList.
     */
    private List<Category> getLocalCategories() {
        List<Category> categories = CategoryDao.findAllCategories(getActivity());
        if (categories == null) {
            categories = new ArrayList<Category>();
        }
        return categories;
    }

    /**
     * Returns one point per category when an account is active, and an empty list otherwise. Each
     * point replaces any stored row for the same user and category id. The old row is deleted here
     * after its time and read flag are copied, and saveTrackPoints writes the new point back.
     */
    private List<MessageTrackPoint> buildTrackPoints(List<Category> categories) {
        List<MessageTrackPoint> points = new ArrayList<MessageTrackPoint>();
        UserAccount loginUser = StatefulEntityDao.findOneActive(getContext());
        if (loginUser != null) {
            for (Category category : categories) {
                MessageTrackPoint exist = queryTrackPoint("mid='" + category.cid + "'");
                if (exist != null) {
                    MessageTrackPointDbHelper.delete(this.getContext(), exist);
                }

                MessageTrackPoint point = new MessageTrackPoint();
                point.mid = category.cid.intValue();
                if (exist != null) {
                    point.time = exist.time;
                    point.isRead = exist.isRead;
                }
                //当前分类无卡片
                if (category.infoMessage == null && category.remindMessage == null) {
                    point.isRead = 1;
                } else {
                    // The info message's publish time takes precedence over the remind message's
                    // send time. Example: a stored time of 100 with read flag 1 and a publish time
                    // of 150 gives read 0 and time 150, while a publish time of 90 leaves time 100
                    // and read 1.
                    long timestamp = category.infoMessage == null ? category.remindMessage.sendtime
                            : category.infoMessage.bsPublishTime;

                    // point.time holds the stored time, or its default when none was stored; any
                    // later timestamp marks it unread. Otherwise the stored read state is kept.
                    if (timestamp > point.time) {
                        point.isRead = 0;
                        point.time = timestamp;
                    }
                }
                points.add(point);
            }
        }
        return points;
    }


    /**
     * Stamps every point with the active user's uid and then saves the whole list; with no active
     * account nothing is stored.
     */
    private void saveTrackPoints(List<MessageTrackPoint> points) {
        UserAccount loginUser = StatefulEntityDao.findOneActive(getContext());
        if (loginUser != null) {
            for (MessageTrackPoint point : points) {
                point.uid = loginUser.uid;
            }
            MessageTrackPointDbHelper.saveList(this.getContext(), points);
        }
    }

    /**
     * Matches the stored row on both the point's uid and its mid, so the point must already carry
     * its uid, which saveTrackPoints sets.
     */
    private MessageTrackPoint findTrackPoint(MessageTrackPoint point) {
        String selection = "uid='" + point.uid + "' AND mid='" + point.mid + "'";
        MessageTrackPoint find = MessageTrackPointDbHelper.find(this.getContext(), selection, null, false);
        return find;
    }

    /**
     * Prefixes the caller's condition with the active user's uid; with no active account it
     * returns null without querying.
     */
    private MessageTrackPoint queryTrackPoint(String condition) {
        MessageTrackPoint trackPoint = null;
        UserAccount loginUser = StatefulEntityDao.findOneActive(getContext());
        if (loginUser != null) {
            String selection = "uid='" + loginUser.uid + "' AND " + condition;
            trackPoint = MessageTrackPointDbHelper.find(this.getContext(), selection, null, false);
        }
        return trackPoint;
    }

    /**
     * Maps each element of the response's "data" array to a Category. Missing fields become 0 or
     * an empty string through optInt and optString, and a missing or empty array yields an empty
     * list. The message JSON strings are only stored here; loadMessages passes the result to
     * JsonParseUtil.attachCategoryMessages afterwards.
     */
    private List<Category> parseCategories(String responseText) {
        List<Category> categories = new ArrayList<Category>();

        JSONObject root = JsonParseUtil.parseJsonObject(responseText);
        JSONArray jsonList = root.optJSONArray("data");
        if (jsonList == null || jsonList.length() == 0) {
            return categories;
        }
        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject object = jsonList.optJSONObject(i);
            Category category = new Category();
            category.cid = object.optInt("id");
            category.level = object.optInt("bsLevel");
            category.number = object.optInt("bsNumber");
            category.code = object.optString("bsCode");
            category.name = object.optString("bsName");
            category.iconUrl = object.optString("bsPicUrl");
            category.bshospitalCode = object.optString("bshospitalCode");
            category.infoMessageJson = object.optString("msgContent");
            category.remindMessageJson = object.optString("remindContent");
            categories.add(category);
        }
        return categories;
    }

    /**
     * The info message takes precedence over the remind message, and a category with neither
     * leaves the point's read flag as it was. The flag is then written to the stored row with the
     * same uid and mid, or the point is saved as a new row if no such row exists.
     */
    private void markRead(Category category, MessageTrackPoint point) {
        if (category.infoMessage != null) {

            category.infoMessage.bsIsRead = 1;
            point.isRead = 1;
        } else if (category.remindMessage != null) {

            category.remindMessage.state = 1;
            point.isRead = 1;
        }
        MessageTrackPoint recordPoint = findTrackPoint(point);
        if (recordPoint != null) {

            recordPoint.isRead = point.isRead;
            MessageTrackPointDbHelper.update(this.getContext(), recordPoint);
        } else {
            MessageTrackPointDbHelper.save(this.getContext(), point);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in initViews, which keeps one registration per view.
        CallbackDispatcher.getInstance().removeConfirmListener(this);
        super.onDestroyView();
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The adapter is read from parent and stored in the field, so the category and track point
        // come from the adapter that produced the clicked row.
        adapter = (CategoryAdapter) parent.getAdapter();
        Category category = (Category) adapter.getItem(position);
        // The "提醒" (reminder) category requires a logged-in account; other categories open without
        // one.
        if (category.name.equals("提醒") && !isLoggedIn()) {
            goToLogin();
        } else {

            // Hospital messages get the hospital code (the current hospital's, else the category's) and
            // raw message JSON in addition to the common extras.
            if (category.code.equals("HOSPITAL")) {
                Hospital hospital = HospitalHolder.getInstance().hospital;
                Intent intent = new Intent(getActivity(), HospitalMessageActivity.class);
                intent.putExtra("categoryId", category.number);
                intent.putExtra("categoryCode", category.code);
                intent.putExtra("lable", category.name);
                intent.putExtra("hospitalCode", hospital != null ? hospital.code : category.bshospitalCode);
                intent.putExtra("messageJson", category.infoMessageJson);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), MessageBaseActivity.class);
                intent.putExtra("categoryId", category.number);
                intent.putExtra("categoryCode", category.code);
                intent.putExtra("lable", category.name);
                // setFlags replaces all flags with FLAG_ACTIVITY_SINGLE_TOP, so an instance
                // already on top is reused rather than stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }


            // Marking read happens after the screen is started. The adapter's track point for this
            // row is updated in memory and in storage, and notifyDataSetChanged then redraws the
            // row.
            MessageTrackPoint point = adapter.getTrackPoint(position);
            markRead(category, point);

            // Dispatched with success true, so this fragment's own onConfirm does not reload;
            // other confirm listeners receive request code 2 and the category code.
            CallbackDispatcher.getInstance().dispatchConfirm(true, 2, category.code);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onConfirm(boolean success, int requestCode, String data) {
        // Reloads only for request code 2 with non-null data and a failed result.
        if (requestCode == 2 && data != null && !success) {
            loadMessages();
        }
    }

    @Override
    protected boolean isLoggedIn() {
        return StatefulEntityDao.findOneActive(getActivity()) != null;
    }
}
