/*
 * Lets the user pick a hospital or department name and returns it to the caller as the "result"
 * extra with RESULT_OK. The "extra" title from the intent selects the type. A worker thread reads
 * the matching names from the local database, builds pinyin sets from them, and passes both to
 * AutoCompleteAdapter through handler. Each insertion is checked against namePattern and reverted
 * when it fails, and the remaining text filters the list. When nothing matches, a header row shows
 * the typed text so it can be submitted as a new name.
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
import com.jalvirix.common.utils.PinyinUtil;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.Hospital;
import com.jalvirix.ui.adapter.AutoCompleteAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 挑选医院 or 科室 --> Activity
 * Handler延时刷新
 */

public class AutoPick2MedicalCardActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "AutoPick2MedicalCardActivity";

    private EditText inputEdit;
    private ListView listView;
    /**
     * headView
     */
    private RelativeLayout headerLayout;
    /**
     * editText显示的文字
     */
    private TextView headerText;
    private AutoCompleteAdapter<String> adapter;
    /**
     * 标题，同时用于判断挑选类型
     */
    private CharSequence pickTitle;
    /**
     * Set while the text is being reverted, so the nested watcher callbacks caused by that setText
     * neither take a new snapshot nor filter; onTextChanged clears it.
     */
    private boolean restoring;
    /**
     * Snapshot of the text and cursor end, taken before each user edit and used to revert an edit
     * that fails namePattern.
     */
    private String previousText;
    private int previousSelection;

    /**
     * Whole-string match of one or more Chinese characters, ASCII letters, digits or the middle
     * dot; an empty string does not match.
     */
    private Pattern namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");

    private List<String> displayItems = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private List<Set<String>> pinyinSets = new ArrayList<>();

    /**
     * 跳转医院or科室的标识
     */
    private int pickType = 0;

    private static final int MSG_DATA_LOADED = 3;

    private static final int TYPE_HOSPITAL = 0;

    private static final int TYPE_DEPARTMENT = 1;

    /**
     * Runs on the thread that created the activity, so the adapter is updated there rather than on
     * the loadNames worker; the adapter gets a copy of names.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    adapter.setPinyinGroups(pinyinSets);
                    adapter.setItems(new ArrayList<String>(names));
                    break;
            }
        }
    };

    /**
     * 初始化生命周期
     *
     * @param savedInstanceState 系统参数--数据恢复
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_choice_hospital);
        // pickType is resolved before bindViews, which reads it to choose the input hint.
        pickType = resolvePickType();
        bindViews();
        loadNames();
        super.onCreate(savedInstanceState);
    }

    /**
     * 根据类型解析值
     *
     * @return 医院 0 or 科室 1
     */
    private int resolvePickType() {
        // Any title other than the pick_hospital string is treated as a department pick.
        pickTitle = getIntent().getCharSequenceExtra("extra");
        //根据传入的标题判断挑选类型
        if (pickTitle.equals(getString(R.string.pick_hospital))) {
            return TYPE_HOSPITAL;
        }
        return TYPE_DEPARTMENT;
    }

    /**
     * 初始化视图
     */
    private void bindViews() {
        TextView title = (TextView) findViewById(R.id.title);
        inputEdit = (EditText) findViewById(R.id.tv_auto);
        listView = (ListView) findViewById(R.id.list);
        headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
        headerText = (TextView) findViewById(R.id.item_tv);
        adapter = new AutoCompleteAdapter<String>(this, R.layout.auto_adapter_list_item, displayItems, 10);
        //注册监听
        inputEdit.addTextChangedListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        headerLayout.setOnClickListener(this);
        //设置Hint
        if (pickType == TYPE_HOSPITAL) {
            inputEdit.setHint(R.string.toast_input_hospital_error);
        } else {
            inputEdit.setHint(R.string.toast_input_department_error);
        }
        title.setText(pickTitle);
        findViewById(R.id.btn_clear).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    /**
     * 加载名称
     */
    public void loadNames() {
        // Names are appended on this worker thread and reach the adapter only through
        // MSG_DATA_LOADED, after pinyinSets has been built from the full list. Hospitals are
        // limited to rows with ismedicalcard='1'; departments include every row findAllDepartments
        // returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (pickType == TYPE_HOSPITAL) {
                    for (Hospital h : HospitalDao.findHospitalList(AutoPick2MedicalCardActivity.this, "ismedicalcard='1'", null, false)) {
                        LogManager.logDebug(TAG, h.toString());
                        //添加数据源
                        names.add(h.name);
                    }
                } else {
                    for (Department d : DepartmentDao.findAllDepartments(AutoPick2MedicalCardActivity.this)) {
                        //添加数据源
                        names.add(d.name);
                    }
                }
                pinyinSets = PinyinUtil.toPolyphoneSets(names);
                //通知主线程刷新数据
                handler.sendEmptyMessageDelayed(MSG_DATA_LOADED, 0);
            }
        }).start();
    }


    /**
     * 文字结果
     *
     * @param result 参数
     */
    private void finishWithResult(CharSequence result) {
        // The caller reads the chosen name from the "result" extra.
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 控件点击事件
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_clear) {
            inputEdit.setText("");
        } else if (v.getId() == R.id.backBtn) {
            finish();
        } else if (v.getId() == R.id.layout_header) {
            String text = headerText.getText().toString();
            // Only typed names of 2 to 20 characters are returned; for example, "A" gets the
            // type-specific name-error toast instead.
            if (text.length() >= 2 && text.length() <= 20) {
                finishWithResult(headerText.getText().toString());
            } else {
                if (pickType == TYPE_HOSPITAL) {
                    ToastUtils.showToastRes(AutoPick2MedicalCardActivity.this, R.string.toast_hospital_name_error, Toast.LENGTH_SHORT);
                } else if (pickType == TYPE_DEPARTMENT) {
                    ToastUtils.showToastRes(AutoPick2MedicalCardActivity.this, R.string.toast_department_name_error, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * ListView - ItemClick事件
     *
     * @param parent   参数
     * @param view     参数
     * @param position 参数
     * @param id       参数
     */
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The item is read from the parent's adapter, so position refers to the filtered list
        // currently shown.
        String name = (String) parent.getAdapter().getItem(position);
        finishWithResult(name);
    }

    /**
     * 在改变之前，文本变化事件方法
     *
     * @param s     变化前的文本
     * @param start 变化的起始位置
     * @param count 将被替换的字符数
     * @param after 新输入的字符数
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The snapshot is skipped during a revert, so it still holds the last accepted text.
        if (!restoring) {
            previousSelection = inputEdit.getSelectionEnd();
            previousText = s.toString();
        }
        LogManager.logDebug(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before :  count : " + count + " cur pos : " + previousSelection);

    }

    /**
     * 当变化之后执行此方法
     *
     * @param s      变化后的文本
     * @param start  变化的起始位置
     * @param before 被替换的字符数
     * @param count  新输入的字符数
     */
    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        LogManager.logDebug(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);
        if (!restoring) {
            // Only insertions (count of at least 1) are validated, so deletions are never
            // reverted, and the field can become empty even though namePattern rejects an empty
            // string. Example: typing "#" after "ab" fails the pattern, so setText puts back "ab"
            // with the old cursor. That setText re-enters this method with restoring true, which
            // only clears the flag, and this call then goes on with the restored text.
            if (count >= 1) {
                if (!namePattern.matcher(s.toString()).matches()) {
                    restoring = true;
                    inputEdit.setText(previousText);
                    inputEdit.setSelection(previousSelection);
                    inputEdit.invalidate();
                }
            }
            // The text is read again from the field rather than taken from s, so after a revert
            // the header and filter use the restored text.
            final CharSequence text = inputEdit.getText();
            headerText.setText(text);
            //执行实现的过滤方法
            adapter.getFilter().filter(text);
            //延时刷新--->显示结果,根据条件
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //listview当前显示内容数为0,则显示headView,用户自行输入,手动创建新条目
                    if (adapter.getFilteredCount() == 0 && !TextUtils.isEmpty(text)) {
                        listView.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.GONE);
                    }
                }
            }, 150);
        } else {
            restoring = false;
        }
    }

    /**
     * 改变之后执行此方法
     *
     * @param s Editable 类型参数
     */
    @Override
    public void afterTextChanged(Editable s) {
        LogManager.logDebug(TAG, "afterTextChanged :  s length : " + s.length() + "  to string ");
        // The clear button is shown only while the field holds text, and this also holds after a
        // revert.
        boolean empty = TextUtils.isEmpty(inputEdit.getText());
        if (empty) {
            findViewById(R.id.btn_clear).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
        }
    }

}
