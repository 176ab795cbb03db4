package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.MyRegisterHospitalEntity;

import java.util.List;

/**
 * Static access to MyRegisterHospitalEntity rows; a new DbHelper is built on every call.
 */
public class MyRegisterHospitalDao {
	public static void insertAll(Context context, List<MyRegisterHospitalEntity> mas) {
		DbHelper<MyRegisterHospitalEntity> db = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
		db.saveAll(mas);
	}

	public static List<MyRegisterHospitalEntity> findAll(Context context) {
		DbHelper<MyRegisterHospitalEntity> db = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
		return db.findAll();
	}

	/**
	 * Deletes only the listed entities.
	 */
	public static void deleteAll(Context context, List<MyRegisterHospitalEntity> mas) {
		DbHelper<MyRegisterHospitalEntity> db = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
		db.deleteList(mas);
	}

	/**
	 * cols is forwarded to DbHelper.update exactly as the caller supplies it.
	 */
	public static void update(Context context, MyRegisterHospitalEntity entity, String... cols) {
		DbHelper<MyRegisterHospitalEntity> db = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
		db.update(entity, cols);
	}

//	从数据库根据条件查找第一条
	public static MyRegisterHospitalEntity findOne(Context context, String where, String orderBy, boolean orderType) {
		// orderType fills the third findFirst argument, the same slot the other DAOs call desc.
		DbHelper<MyRegisterHospitalEntity> db = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
		return db.findFirst(where,orderBy,orderType);
	}

//    从数据库根据条件查找列表
	public static List<MyRegisterHospitalEntity> findList(Context context, String where, String order, boolean desc){
		DbHelper<MyRegisterHospitalEntity> db = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
		return db.findList(where, order, desc);
	}
}
