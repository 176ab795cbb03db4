/*
 * Shows one category of info messages in a pull-to-refresh list, first from rows cached through
 * InfoMessageDao and then from the server. zixunType.bsNumber picks the source: 2 calls
 * getHealthNews, while 1 and all other values call getHotCatalogs with different type and id
 * arguments. A first load or pull-down replaces the list and this type's cached rows; a pull-up
 * fetches page + 1 and appends it through moreMessages and showMoreMessages. Network callbacks
 * change the adapter only through runnables posted to handler, and page advances only when a
 * pull-up response succeeds.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.InfoMessageDao;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.entities.ZiXunType;
import com.jalvirix.ui.adapter.DiscoverHealthAdapter;
import com.jalvirix.ui.base.BaseFragment;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DiscoverHeathItemFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener{

	private static final String TAG = "DiscoverHeathItemFragment";

	ZiXunType zixunType;

	View rootView;

	private PullToRefreshListView refreshListView;

	private DiscoverHealthAdapter adapter;

	private ListView listView;

	private List<InfoMessage> messages;

	private List<InfoMessage> moreMessages;

	/**
	 * Every adapter change and refresh completion coming from a network callback is posted through
	 * this handler.
	 */
	protected Handler handler = new Handler();

	/**
	 * Last page successfully loaded, starting at 1; pull-down resets it to 1 and pull-up requests
	 * page + 1.
	 */
	private int page = 1;

	private HospitalApi api = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);

	@Override
	public void onCreate(Bundle savedInstanceState) {
        int pos;
		Bundle b = getArguments();
		// getArguments() must not be null, and zixunType is dereferenced by each load path, so
		// "zxt" must hold a ZiXunType.
		zixunType =  (ZiXunType)b.getSerializable("zxt");
        pos = b.getInt("position");
		LogManager.logDebug(TAG, "zxt="+zixunType+" pos : "+pos);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent; the container the fragment is placed in attaches the returned
		// view.
		rootView = inflater.inflate(R.layout.fragment_discover_heath_item, null);
		initView();
		int pos = getArguments().getInt("position");
		// Only the page at position 0 loads on creation; other pages wait until the hosting
		// activity calls loadData on selection.
		if(pos == 0) {
			loadData();
		}
		return rootView;
	}

	public void initView() {
		refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.registerhospital_listview);
		messages = new ArrayList<InfoMessage>();
		moreMessages = new ArrayList<InfoMessage>();

		refreshListView.setOnRefreshListener(this);
		refreshListView.setScrollingWhileRefreshingEnabled(true);
		// BOTH enables pull-down refresh at the top and pull-up loading at the bottom; the labels
		// below are set only on the end (pull-up) loading layout.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		refreshListView.getLoadingLayoutProxy(false,true).setPullLabel(
				"上拉加载...");
		refreshListView.getLoadingLayoutProxy(false,true).setRefreshingLabel(
				"正在加载...");
		refreshListView.getLoadingLayoutProxy(false,true).setReleaseLabel(
				"松开加载更多...");

		listView = refreshListView.getRefreshableView();
        refreshListView.setOnItemClickListener(this);
	}

	public void loadData() {
		// Runs only until an adapter is set, so selecting a loaded page again does nothing;
		// pull-down on a loaded list goes through onRefresh instead.
		if(listView == null || listView.getAdapter() == null) {
			stopRefreshing();
			// The cache query selects rows whose type equals bsNumber; types 1 and 2 give the same
			// where clause as the general branch.
			if( zixunType.bsNumber == 1)
				messages = InfoMessageDao.findList(getActivity(), "type='1'", null, false);
			else if(zixunType.bsNumber == 2)
				messages = InfoMessageDao.findList(getActivity(), "type='2'", null, false);
			else
				messages = InfoMessageDao.findList(getActivity(), "type='" + zixunType.bsNumber + "'", null, false);

			// An empty cache leaves the list without an adapter until the network response sets
			// one.
			if(messages.size() != 0) {
				adapter = new DiscoverHealthAdapter(getActivity(), messages);
				if(listView == null) {
					listView = refreshListView.getRefreshableView();
				}
				if(listView != null)
					listView.setAdapter(adapter);
			}

			// The request runs whether or not cached rows were shown, and replaces them on
			// success; "8" is the page size.
			if( zixunType.bsNumber == 1)
				requestMessages("1", "0", page, "8");
			else if(zixunType.bsNumber == 2)
				requestTypedMessages(page, "8");
			else
				requestMessages("0", zixunType.tid, page, "8");
		}
	}

	public void stopRefreshing(){
		refreshListView.setRefreshing(false);
	}

	/**
	 * Appends the newest pull-up page. appendItems needs an adapter; if no first load has shown
	 * data yet, this page becomes the shown data.
	 */
	private void showMoreMessages() {
		if (moreMessages.size() != 0) {
			if (adapter == null) {
				messages = new ArrayList<InfoMessage>(moreMessages);
				adapter = new DiscoverHealthAdapter(getActivity(), messages);
				listView.setAdapter(adapter);
			} else
				adapter.appendItems(moreMessages);
		}
	}

	public void finishRefresh(){
		// Posted because the network callbacks call this, and the refresh view is changed from
		// callbacks only through handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshListView.onRefreshComplete();
			}
		});
	}

	public void requestMessages(String type, String hottypeid, int pageindex, String pagesize) {
		api.getHotCatalogs(getActivity(),type,hottypeid,pageindex,pagesize,"", new HttpHelper.HttpCallback() {

			@Override
			public void onFailure(Call call, IOException e) {
				finishRefresh();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				finishRefresh();
				// An OkHttp body can be read once, so the text is kept in resultString for both
				// the success and the error branch.
				String resultString = response.body().string();
				LogManager.logVerbose(TAG, "健康资讯记录返回="+resultString);

                if (response.isSuccessful() && JsonParseUtil.isStatusOk(resultString)) {
                    // A successful reply replaces this category's cache: old rows are deleted now,
                    // and the parsed rows, stamped with bsNumber as their type, are inserted 800
                    // ms later.
                    if( zixunType.bsNumber == 1)
                        InfoMessageDao.deleteWhere(getContext(), "type='1'");
                    else if( zixunType.bsNumber == 2)
                        InfoMessageDao.deleteWhere(getContext(), "type='2'");
                    else
                        InfoMessageDao.deleteWhere(getContext(), "type='" + zixunType.bsNumber + "'");
                    final List<InfoMessage> tmpList = GsonHelper.parseMessageList(resultString);
                    LogManager.logDebug(TAG," tmpList size : "+tmpList.size());
                    String t = String.valueOf(zixunType.bsNumber);
                    for(int i=0;i<tmpList.size();i++){
                        tmpList.get(i).type = t;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InfoMessageDao.insertAll(getActivity(), tmpList);
                        }
                    },800);

                    // The list is rebuilt with a fresh adapter rather than appended, since this
                    // response replaces the whole list.
                    messages = tmpList;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new DiscoverHealthAdapter(getActivity(), messages);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }else{
                    // handleErrorResponse, from BaseFragment, returns true when it handled the
                    // reply; otherwise the server's msg field is shown, or an empty string when
                    // parseJsonObject returns null.
                    if(!handleErrorResponse(resultString)){
                        JSONObject object = JsonParseUtil.parseJsonObject(resultString);
                        String globalMsg = "";
                        if(object!=null)globalMsg = object.optString("msg");
                        showMessage(getActivity(), globalMsg, true);
                    }
                }
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// The two mode checks are separate, so a pull-down also reaches the second else and a
		// pull-up the first else; onRefreshComplete thus runs at once, and finishRefresh runs it
		// again when the response arrives.
		if(refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
			// No adapter means nothing has been shown yet, so the full first load runs, cache
			// included.
			if(listView.getAdapter() == null){
				loadData();
			}else{
				// Pull-down resets paging: with page 3 loaded, the list is replaced by page 1 and
				// the next pull-up asks for page 2.
				page = 1;
				if( zixunType.bsNumber == 1)
					requestMessages("1", "0", page, "8");
				else if(zixunType.bsNumber == 2)
					requestTypedMessages(page, "8");
				else
					requestMessages("0", zixunType.tid, page, "8");
				CallbackDispatcher.getInstance().dispatchLoadMore();
			}
		}else{
			refreshListView.onRefreshComplete();
		}

		// Pull-up end: page is increased only once the next page has loaded.
		if(refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
			if( zixunType.bsNumber == 1)
				requestMoreMessages("1", "0", page + 1, "8");
			else if(zixunType.bsNumber == 2)
				requestMoreTypedMessages(page + 1, "8");
			else
				requestMoreMessages("0", zixunType.tid, page + 1, "8");
		}else{
			refreshListView.onRefreshComplete();
		}
	}

	public void requestMoreMessages(String type, String hottypeid, int pageindex, String pagesize) {
		api.getHotCatalogs(getActivity(), type, hottypeid, pageindex, pagesize, "", new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				finishRefresh();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				finishRefresh();
				String resultString = response.body().string();

                if (response.isSuccessful() && JsonParseUtil.isStatusOk(resultString)) {
                    // Stored only on success, so a failed pull-up retries the same page; from page
                    // 1 a successful pull-up leaves page at 2 and the next asks for 3.
                    page = pageindex;
                    final List<InfoMessage> tmpList = GsonHelper.parseMessageList(resultString);
                    for (InfoMessage msg : tmpList)
                        msg.type = zixunType.bsNumber + "";
                    // moreMessages holds only the latest page, which showMoreMessages then
                    // appends.
                    moreMessages.clear();
                    moreMessages.addAll(tmpList);
                    // New rows are added to the cache after 800 ms without deleting earlier pages,
                    // so the cache gathers every page loaded since the last replacing response.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InfoMessageDao.insertAll(getActivity(), tmpList);
                        }
                    },800);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMoreMessages();
                        }
                    });
                } else {
                    if (!handleErrorResponse(resultString)) {
                        JSONObject object = JsonParseUtil.parseJsonObject(resultString);
                        if (object != null)
                            showMessage(getActivity(), object.optString("msg"), true);
                    }
                }
            }
        });
	}


	public void requestTypedMessages(int pageindex, String pagesize) {
		api.getHealthNews(getActivity(), pageindex, pagesize, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				finishRefresh();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				finishRefresh();
				String resultString = response.body().string();

                if (response.isSuccessful() && JsonParseUtil.isStatusOk(resultString)) {
                    // Category 2 clears its cached rows by listing and deleting them, then inserts
                    // the new ones at once rather than after a delay.
                    List<InfoMessage> oldList = InfoMessageDao.findList(getActivity(), "type='2'", null, false);
                    InfoMessageDao.deleteAll(getActivity(), oldList);

                    // messages is assigned here and read by the posted runnable, which builds the
                    // new adapter from it.
                    messages = GsonHelper.parseMessageList(resultString);
                    for (InfoMessage msg : messages)
                        msg.type = "2";

                    InfoMessageDao.insertAll(getActivity(), messages);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new DiscoverHealthAdapter(getActivity(), messages);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    if (!handleErrorResponse(resultString)) {
                        JSONObject object = JsonParseUtil.parseJsonObject(resultString);
                        if(object!=null){
                            String p = object.optString("msg");
                            showMessage(getActivity(), p, true);
                        }
                    }
                }
            }
        });
	}

	public void requestMoreTypedMessages(int pageindex, String pagesize) {
		api.getHealthNews(getActivity(), pageindex, pagesize, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				finishRefresh();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				finishRefresh();
				String resultString = response.body().string();

                if (response.isSuccessful() && JsonParseUtil.isStatusOk(resultString)) {
                    // Same paging rule as requestMoreMessages: page moves to pageindex only on a
                    // successful reply.
                    page = pageindex;
                    final List<InfoMessage> tmpList = GsonHelper.parseMessageList(resultString);
                    for (InfoMessage msg : tmpList)
                        msg.type = "2";
                    moreMessages.clear();
                    moreMessages.addAll(tmpList);

                    InfoMessageDao.insertAll(getActivity(), tmpList);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMoreMessages();
                        }
                    });
                } else {
                    if (!handleErrorResponse(resultString)) {
                        JSONObject object = JsonParseUtil.parseJsonObject(resultString);
                        if (object != null)
                            showMessage(getActivity(), object.optString("msg"), true);
                    }
                }
            }
        });
	}

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);

        // Positions count one leading row before the messages, so subtracting 1 maps the first
        // message, clicked at position 1, to messages.get(0).
        InfoMessage m = messages.get(position-1);

        Intent intent = new Intent(getActivity(),InfoMessageDetailActivity.class);
        intent.putExtra("infoid",m.zid);
        intent.putExtra("h5path",m.bsFileName);
        intent.putExtra("agreecount",m.bsCountOfAgree);
        intent.putExtra("sharecount",m.bsCountOfShare);

        // SINGLE_TOP reuses the detail activity if it is already on top instead of stacking a
        // second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(intent);
    }
}
