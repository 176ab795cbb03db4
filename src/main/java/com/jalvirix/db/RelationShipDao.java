package com.jalvirix.db;

import android.content.Context;

import com.jalvirix.entities.RelationShip;

import java.util.List;

/**
 * Static access to RelationShip rows; each call builds its own DbHelper.
 */
public class RelationShipDao {
	
	/**
	 * Deletes just the given entities; clear instead calls DbHelper.deleteAll with no list.
	 */
	public static void deleteAll(Context cx,List<RelationShip> relationShips){
		DbHelper<RelationShip> db = new DbHelper<RelationShip>(cx, RelationShip.class);
		db.deleteList(relationShips);
	}
	
	public static void clear(Context cx){
		DbHelper<RelationShip> db = new DbHelper<RelationShip>(cx, RelationShip.class);
		db.deleteAll();
	}

	public static void insertAll(Context cx, List<RelationShip> relationShips) {
		DbHelper<RelationShip> db = new DbHelper<RelationShip>(cx, RelationShip.class);
		db.saveAll(relationShips);
	}

	/**
	 * Arguments are positional: the first is used as the where condition, the second as the order,
	 * and the third as the direction flag.
	 */
	public static RelationShip findOne(Context cx, String orderBy, String order, boolean userAccountShow) {
		DbHelper<RelationShip> db = new DbHelper<RelationShip>(cx, RelationShip.class);
		return db.findFirst(orderBy, order, userAccountShow);
	}

	public static List<RelationShip> findList(Context context, String where, String order, boolean desc) {
		DbHelper<RelationShip> db = new DbHelper<RelationShip>(context, RelationShip.class);
		return db.findList(where, order, desc);
	}

	public static List<RelationShip> findAll(Context context) {
		DbHelper<RelationShip> db = new DbHelper<RelationShip>(context, RelationShip.class);
		return db.findAll();
	}
}
