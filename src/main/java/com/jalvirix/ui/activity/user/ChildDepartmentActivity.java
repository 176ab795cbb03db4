/*
 * Shows the child departments of the department whose id arrives in the "did" intent extra,
 * reading them from the local database through DepartmentDao and listing them with
 * ChildDepartmentAdapter.
 */
package com.jalvirix.ui.activity.user;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.widget.ListView;

import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.entities.Department;
import com.jalvirix.ui.adapter.ChildDepartmentAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class ChildDepartmentActivity extends BaseActivity {
    private static final String TAG = "ChildDepartmentActivity";

	private ChildDepartmentAdapter departmentAdapter;
	private ListView departmentList;
	public static String departmentId;
	public static String parentDepartmentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_childdepartment);
		
		CommonUtils.bindBackButton(this);
		
		departmentList = (ListView) findViewById(R.id.list_departments);
		String parentid = getIntent().getStringExtra("did");
		// sqlEscapeString quotes the id and doubles any quote inside it so it can sit in the
		// selection; without the extra, string concatenation gives the text parentid=null.
		String selection = "parentid=" + (parentid == null ? null : DatabaseUtils.sqlEscapeString(parentid));
		List<Department> departmentItems = DepartmentDao.findDepartmentList(this, selection, null, false);

		departmentAdapter = new ChildDepartmentAdapter(this, departmentItems);
		departmentList.setAdapter(departmentAdapter);


	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissLoadingDialog();
	}
}
