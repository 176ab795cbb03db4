/*
 * Static find, save and delete helpers for Doctor rows. Each uses a new DbHelper for Doctor so the
 * table exists first, and errors are printed, not thrown.
 */
package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.Doctor;

import java.util.List;

public class DoctorDao {

	public static Doctor findDoctor(Context context, String where, String sql,
			boolean isPlus) {
		// sql is the ORDER BY column list and isPlus the descending flag.
		DbHelper<Doctor> dbHelper = new DbHelper<Doctor>(context, Doctor.class);
		return dbHelper.findFirst(where, sql, isPlus);
	}
	
	public static void saveDoctorList(Context context, List<Doctor> doctors){
		DbHelper<Doctor> dbHelper = new DbHelper<Doctor>(context, Doctor.class);
		dbHelper.saveAll(doctors);
	}
	
	public static List<Doctor> findDoctorList(Context context, String where, String sql, boolean isPlus){
		DbHelper<Doctor> dbHelper = new DbHelper<Doctor>(context, Doctor.class);
		return dbHelper.findList(where, sql, isPlus);
	}
	
	public static void deleteAllDoctors(Context context){
		DbHelper<Doctor> dbHelper = new DbHelper<Doctor>(context, Doctor.class);
		dbHelper.deleteAll();
	}
	
	public static void deleteDoctorWhere(Context context, String where){
		// where is appended verbatim after WHERE in a DELETE on the Doctor table, and the
		// statement returns no result.
		DbHelper<Doctor> dbHelper = new DbHelper<Doctor>(context, Doctor.class);
		dbHelper.execNonQuery("DELETE FROM Doctor WHERE " + where);
	}
}
