/*
 * A search-and-pick screen that lets the user choose a hospital name or a department name and
 * returns it to the caller. loadData reads the names on a worker thread, builds pinyin polyphone
 * sets for them, and posts MSG_LOAD_DONE so the handler gives both to the adapter on the main
 * thread. Each edit is checked against a character pattern and reverted if it fails; the text then
 * filters the adapter, and 150 ms later the list or a header row echoing the typed text is shown.
 * Tapping a row or the header finishes with RESULT_OK and the "result" and "hospitalcode" extras.
 */
package com.jalvirix.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.PinyinUtil;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.LocationHolder;
import com.jalvirix.ui.adapter.AutoCompleteAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 选择医院和科室：分别根据type来区分
 */
public class AutoPickActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "AutoPickActivity";

	/**
	 * Intent key read by getFromExtra; only a value equal to REQUEST_CODE_PICK lets the header row
	 * return free text.
	 */
	public static final String EXTRA_FROM = "extra_from";
	public static final int REQUEST_CODE_PICK = 101;
	private EditText editText;
	private RelativeLayout headerLayout;
	private TextView itemText;
	private ListView listView;
	private AutoCompleteAdapter<String> adapter;
	private List<String> adapterItems = new ArrayList<String>();
	private CharSequence title;
	private List<String> names = new ArrayList<String>();
	private List<Hospital> hospitals = new ArrayList<Hospital>();

	private String hospitalCode = "";

	/**
	 * One set per entry of names, in the same order, produced by PinyinUtil.toPolyphoneSets;
	 * replaced as a whole by the loader thread.
	 */
	private List<Set<String>> polyphoneSets = new ArrayList<Set<String>>();

	private static final int TYPE_HOSPITAL = 0;
	private static final int TYPE_DEPARTMENT = 1;

	private int pickType = TYPE_HOSPITAL;
	private static final int MSG_LOAD_DONE = 3;

	/**
	 * Created while the activity is constructed, so handleMessage runs on the main thread, where
	 * touching the adapter is allowed. The adapter gets a copy of names, so its list is separate
	 * from the field the loader wrote.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_LOAD_DONE:
					adapter.setPolyphoneSets(polyphoneSets);
					adapter.setItems(new ArrayList<String>(names));
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		// The layout, views and background load are all set up before super.onCreate is called.
		setContentView(R.layout.activity_choice_hospital);
		pickType = resolvePickType();
		initViews();
		loadData();
		super.onCreate(arg0);
	}

	/**
	 * The caller must put a CharSequence under "extra"; it is both the screen title and the mode
	 * switch. Only text equal to the pick_hospital string selects hospitals; any other title
	 * selects departments.
	 */
	private int resolvePickType() {
		Intent intent = getIntent();
		title = intent.getCharSequenceExtra("extra");
		if (title.equals(getString(R.string.pick_hospital))) {
			return TYPE_HOSPITAL;
		} else {
			return TYPE_DEPARTMENT;
		}
	}

	private int getFromExtra() {
		// Returns -1 when the extra is absent, which makes header taps do nothing.
		return getIntent().getIntExtra(EXTRA_FROM, -1);
	}

	private void initViews() {
		TextView titleview = (TextView) findViewById(R.id.title);
		// 编辑框
		editText = (EditText) findViewById(R.id.tv_auto);
		listView = (ListView) findViewById(R.id.list);

		// 无匹配结果时显示的输入项
		headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
		itemText = (TextView) findViewById(R.id.item_tv);
		adapter = new AutoCompleteAdapter<String>(this, R.layout.auto_adapter_list_item, adapterItems, 10);

		editText.addTextChangedListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		headerLayout.setOnClickListener(this);

		if (pickType == TYPE_HOSPITAL) {
			editText.setHint(R.string.toast_input_hospital_error);
		} else {
			editText.setHint(R.string.toast_input_department_error);
		}

		titleview.setText(title);

		findViewById(R.id.btn_clear).setOnClickListener(this);

		// 顶部返回的按钮
		findViewById(R.id.backBtn).setOnClickListener(this);
	}

	// 加载医院列表
	private List<Hospital> loadHospitals() {
		List<Hospital> list = new ArrayList<Hospital>();
		Intent intent = getIntent();
		String filter = intent.getStringExtra("filter");
		String condition = "";
		if (filter == null) {// 这里筛选为Null
			condition = "cityid=" + "'"
					+ (LocationHolder.getInstance().area != null ? LocationHolder.getInstance().area.uid : 411300) + "'";
			list = HospitalDao.findHospitalList(this, condition, null, false);
		} else if ("filter".equals(filter)) {
			condition = "cityid=" + "'" + (LocationHolder.getInstance().area != null ? LocationHolder.getInstance().area.uid : 411300)
					+ "'";
			list = HospitalDao.findHospitalList(this, condition, null, false);
		} else {
			condition = "cityid=" + "'" + (LocationHolder.getInstance().area != null ? LocationHolder.getInstance().area.uid : 411300)
					+ "'";
			list = HospitalDao.findHospitalList(this, condition, null, false);
		}

		// A null result from the DAO becomes an empty list so callers can iterate without checks.
		if (list == null) {
			list = new ArrayList<Hospital>();
		}
		return list;
	}

	public void loadData() {
		// 打开线程，来加载数据
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (pickType == TYPE_HOSPITAL) {
					List<Hospital> list = loadHospitals();
					for (Hospital h : list) {
						LogManager.logDebug(TAG, h.toString());
						names.add(h.name);
					}
				} else {
					List<Department> departments = DepartmentDao.findAllDepartments(AutoPickActivity.this);
					for (Department department : departments) {
						if (!TextUtils.isEmpty(department.name))
							names.add(department.name);
					}
				}

				polyphoneSets = PinyinUtil.toPolyphoneSets(names);
				// Sent after polyphoneSets is assigned, so the handler never sees names without
				// their matching sets.
				handler.sendEmptyMessageDelayed(MSG_LOAD_DONE, 0L);
			}
		}).start();

	}

	/**
	 * hcode is "" for typed-in text and for a row when no hospital code was looked up.
	 */
	private void returnResult(CharSequence text, String hcode) {
		Intent intent = new Intent();
		intent.putExtra("result", text);
		intent.putExtra("hospitalcode", hcode);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this,v);
		if (v.getId() == R.id.btn_clear) {
			editText.setText("");
		} else if (v.getId() == R.id.backBtn) {
			finish();
		} else if (v.getId() == R.id.layout_header) {// 输入无效
			// Free text is accepted only with 2 to 20 characters inclusive: "A" (1) shows the
			// hospital or department error toast, while "AB" (2) is returned with an empty code.
			if (getFromExtra() == REQUEST_CODE_PICK) {
				String tvString = itemText.getText().toString();
				if (tvString.length() >= 2 && tvString.length() <= 20) {
					returnResult(itemText.getText().toString(), "");
				} else {
					if (pickType == TYPE_HOSPITAL) {
						ToastUtils.showToastRes(this, R.string.toast_hospital_name_error, Toast.LENGTH_SHORT);
					} else if(pickType == TYPE_DEPARTMENT){
						ToastUtils.showToastRes(this, R.string.toast_department_name_error, Toast.LENGTH_SHORT);
					}
				}
			}
		}
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long id) {
		VdsAgent.onItemClick(this,arg0,view,arg2,id);
		// The item is read from the adapter at the tapped position, so it is the row as currently
		// filtered.
		String str = (String) arg0.getAdapter().getItem(arg2);

		Intent intent = getIntent();
		String isFirst = intent.getStringExtra("isfirst");

		// The "isfirst" extra, when not blank, must be numeric; only the value 1 triggers the
		// hospital code lookup, which reloads the hospital list on this thread.
		if (!CommonUtils.isBlank(isFirst) && Integer.parseInt(isFirst) == 1) {
			hospitals = loadHospitals();
			if (hospitals != null) {
				// The code is taken from the first hospital whose name matches the clicked row.
				// With no match, hospitalCode keeps its earlier value, empty at first.
				for (Hospital h : hospitals) {
					if (str.equals(h.name)) {
						hospitalCode = h.code;
						break;
					}
				}
			}
		}

		returnResult(str, hospitalCode);
	}

	/**
	 * Allows one or more CJK ideographs, ASCII letters, digits and the middle dot; spaces, emoji
	 * and other punctuation fail the match.
	 */
	private Pattern p = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Saves the text and cursor only outside a revert pass, so str and cur always hold the
		// last accepted state to restore.
		if (!emojiFilters) {// 过滤表情和空格
			cur = editText.getSelectionEnd();
			str = s.toString();
		}
		LogManager.logDebug(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before :  count : " + count + " cur pos : " + cur);
	}

	private String str;
	private int cur;// 记住光标的位置
	private boolean emojiFilters;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		LogManager.logDebug(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);
		if (!emojiFilters) {// 过滤表情和空格
			// Only insertions are checked; a pure deletion has count 0 and is never reverted.
			if (count >= 1) {
				Matcher m = p.matcher(s.toString());
				if (!m.matches()) { // 含有不允许的字符，恢复修改前的内容
					emojiFilters = true;
					// setText calls the watcher again at once: beforeTextChanged skips saving and
					// the nested onTextChanged takes the else branch, clearing the flag. For
					// example, with "北京" and an emoji typed, the text returns to "北京" and the
					// cursor to its saved position, and this call then carries on with the
					// restored text.
					editText.setText(str);
					editText.setSelection(cur);
					editText.invalidate();
				}
			}
			// 对adapter进行操作
			final CharSequence text = editText.getText();
			itemText.setText(text);
			// Filtering runs asynchronously, so the item count is checked after a 150 ms delay.
			// Each edit posts its own check carrying the text from that edit.
			adapter.getFilter().filter(text);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The header row is shown only when nothing matches and the text is not empty;
					// clearing the field always brings the list back.
					if (adapter.getItemCount() == 0 && !TextUtils.isEmpty(text)) {
						listView.setVisibility(View.GONE);
						headerLayout.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						headerLayout.setVisibility(View.GONE);
					}
				}
			}, 150);
		} else {
			emojiFilters = false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		LogManager.logDebug(TAG, "afterTextChanged :  s length : " + s.length() + "  to string ");
		// The clear button is hidden while the field is empty and shown once it has text.
		if (TextUtils.isEmpty(editText.getText())) {
			findViewById(R.id.btn_clear).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
		}
	}
}
