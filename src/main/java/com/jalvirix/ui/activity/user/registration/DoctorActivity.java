package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.Doctor;
import com.jalvirix.entities.Hospital;
import com.jalvirix.ui.adapter.DoctorAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The doctors of one department who take registrations ("label": same-day or advance). A doctor
 * opens DoctorDetailActivity; a booking made there closes this list with RESULT_OK, which
 * ChooseDepartmentActivity passes on.
 * Extras: "label", "hospital_id" (int), "department_id" (long).
 */
public class DoctorActivity extends BaseActivity implements HttpHelper.HttpCallback,
        AdapterView.OnItemClickListener, DoctorAdapter.OnDoctorClickListener {

    private static final int REQUEST_DOCTOR_DETAIL = 101;

    private String label;
    private long departmentId;
    private String departmentName = "";
    private DoctorAdapter adapter;
    private TextView emptyView;
    private Call doctorCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_list);
        CommonUtils.bindBackButton(this);

        label = getIntent().getStringExtra("label");
        departmentId = getIntent().getLongExtra("department_id", -1);
        int hospitalId = getIntent().getIntExtra("hospital_id", -1);

        Department department = DepartmentDao.findDepartment(this, "did='" + departmentId + "'", null, false);
        if (department != null) {
            departmentName = !TextUtils.isEmpty(department.departmentName) ? department.departmentName : department.name;
        }
        ((TextView) findViewById(R.id.title)).setText(TextUtils.isEmpty(departmentName) ? label : departmentName);

        emptyView = (TextView) findViewById(R.id.tv_empty);
        ListView listView = (ListView) findViewById(R.id.list_doctors);
        adapter = new DoctorAdapter(this, new ArrayList<Doctor>(), this, label == null ? "" : label);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        requestDoctors(hospitalId);
    }

    /**
     * Same-day lists ask for regtype 1, advance lists for 0. Like the department list, the
     * registration server knows the hospital by its pkregHospitalId.
     */
    private void requestDoctors(int hospitalId) {
        String hospitalKey = String.valueOf(hospitalId);
        Hospital hospital = HospitalDao.findHospital(this, "hid=" + hospitalId, null, false);
        if (hospital != null && !TextUtils.isEmpty(hospital.pkregHospitalId)) {
            hospitalKey = hospital.pkregHospitalId;
        }
        String regType = getString(R.string.today_registration).equals(label) ? "1" : "0";
        RegistrationApi2 api = (RegistrationApi2) new BaseApi().resolveApi(BaseApi.ApiType.REGISTRATION);
        showLoadingDialog(this);
        doctorCall = api.loadDoctorsByDepartment(this, String.valueOf(departmentId), hospitalKey, regType, this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        showToastRes(this, R.string.network_error, true);
        showDoctors(new ArrayList<Doctor>());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        String body = response.body().string();
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
            JSONObject object = JsonParseUtil.parseJsonObject(body);
            List<Doctor> doctors = object != null && object.optJSONArray("data") != null
                    ? GsonHelper.parseDoctorList(body) : new ArrayList<Doctor>();
            showDoctors(doctors);
        } else if (!showOfflineDialogIfNeeded(body)) {
            JSONObject object = JsonParseUtil.parseJsonObject(body);
            showToastStr(this, object != null ? object.optString("msg") : "", true);
            showDoctors(new ArrayList<Doctor>());
        }
    }

    private void showDoctors(final List<Doctor> doctors) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setDoctors(doctors);
                emptyView.setVisibility(doctors.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openDoctorDetail((Doctor) adapter.getItem(position));
    }

    @Override
    public void onDoctorClick(View view, Doctor doctor) {
        openDoctorDetail(doctor);
    }

    private void openDoctorDetail(Doctor doctor) {
        Intent intent = new Intent(this, DoctorDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("doctorId", doctor.doctorId);
        intent.putExtra("label", label);
        intent.putExtra("departmentId", departmentId);
        intent.putExtra("departmentName", departmentName);
        startActivityForResult(intent, REQUEST_DOCTOR_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DOCTOR_DETAIL && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (doctorCall != null && !doctorCall.isCanceled()) {
            doctorCall.cancel();
        }
        super.onDestroy();
    }
}
