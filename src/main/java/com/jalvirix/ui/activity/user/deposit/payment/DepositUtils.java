/*
 * Static helpers that read the logged-in user's family members and medical cards from the local
 * database and keep per-user selections in the default SharedPreferences. Each preference key
 * starts with the current hospital's hid, taken from the HospitalHolder singleton, or -1 when no
 * hospital is held. A saved value is therefore found again only while the same hospital is
 * current. saveCardNum and loadDefaultFamily are instance methods; the others are static.
 */
package com.jalvirix.ui.activity.user.deposit.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;

import java.util.ArrayList;
import java.util.List;

public class DepositUtils {
    public static String getUserId(Context context) {
        // Takes the uid from the record stored with state=0.
        return StatefulEntityDao.findOne(context, "state=0", null, false).getUid();
    }

    public static List<FamilyMember> getFamilyList(Context context) {
        // Rows come back self-registered members first, then by descending familyid. For example,
        // rows (isregbyself 0, id 7), (1, 3) and (0, 9) are read in the order 3, 9, 7.
        String sql = "select * from Family where userID='" + getUserId(context) + "' order by isregbyself desc,familyid desc";
        Cursor cursor = CacheEntityDao.queryCacheEntityCursor(context, sql);
        List<FamilyMember> familyList = new ArrayList<>();
        // A null cursor produces an empty list. The cursor is closed once all rows are read.
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                familyList.add(readFamilyMember(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return familyList;
    }

    /**
     * Reads the row at the cursor's current position. Every column named below must be in the
     * result of the select * on Family.
     */
    private static FamilyMember readFamilyMember(Cursor cursor) {
        FamilyMember familyMember = new FamilyMember();
        familyMember.familyId = cursor.getInt(cursor.getColumnIndex("familyid"));
        familyMember.name = cursor.getString(cursor.getColumnIndex("name"));
        familyMember.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
        familyMember.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
        familyMember.cid = cursor.getString(cursor.getColumnIndex("cid"));
        familyMember.isRegisteredBySelf = cursor.getInt(cursor.getColumnIndex("isregbyself"));
        familyMember.relation = cursor.getString(cursor.getColumnIndex("relation"));
        familyMember.relationFlag = cursor.getString(cursor.getColumnIndex("relationflag"));
        familyMember.insuranceId = cursor.getString(cursor.getColumnIndex("insuranceid"));
        familyMember.medicalCardList = cursor.getString(cursor.getColumnIndex("medicalcardlist"));
        familyMember.gender = cursor.getString(cursor.getColumnIndex("gender"));
        familyMember.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
        familyMember.headShotUrl = cursor.getString(cursor.getColumnIndex("headshoturl"));
        familyMember.infoCompletion = cursor.getString(cursor.getColumnIndex("infocompletion"));
        familyMember.createTime = cursor.getString(cursor.getColumnIndex("createtime"));
        familyMember.age = cursor.getString(cursor.getColumnIndex("age"));
        familyMember.userId = cursor.getInt(cursor.getColumnIndex("userID"));
        familyMember.bloodType = cursor.getString(cursor.getColumnIndex("blood_type"));
        familyMember.height = cursor.getString(cursor.getColumnIndex("height"));
        familyMember.weight = cursor.getString(cursor.getColumnIndex("weight"));
        familyMember.isRealName = cursor.getInt(cursor.getColumnIndex("isrealname"));
        return familyMember;
    }

    public static List<MedicalCard> getMedicalCards(Context context, int familyId) {
        // The family id is passed to the lookup as a string.
        return MedicalCardDbHelper.findBySubjection(context, false, "" + familyId, null);
    }

    public static void saveDefaultFamily(Context context, FamilyMember familyMember, String userId) {
        final Hospital hospital = HospitalHolder.getInstance().hospital;
        int hid = hospital == null ? -1 : hospital.hid.intValue();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is hid_userId_fid: hid 12 and user "88" give "12_88_fid". Only the familyId is
        // stored, not the member.
        preferences.edit().putInt(hid + "_" + userId + "_fid", familyMember.familyId).apply();
    }

    private FamilyMember loadDefaultFamily(Context context, String userId) {
        final Hospital hospital = HospitalHolder.getInstance().hospital;
        int hid = hospital == null ? -1 : hospital.hid.intValue();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives -1 when nothing was saved under the key, and the lookup then runs with
        // familyid='-1'.
        int familyId = preferences.getInt(hid + "_" + userId + "_fid", -1);
        return CacheEntityDao.findCacheEntity(context, "familyid='" + familyId + "'", null, false);
    }

    /**
     * 检查就诊人是否包含自己
     */
    public static void updateFamilyStatus(List<FamilyMember> familyList) {
        // logLevel ends at 1 if any member has isRegisteredBySelf set to 1, otherwise at 2. For
        // example, flags [0, 1] set 2, then 1, and stop. An empty list leaves logLevel unchanged.
        for (FamilyMember familyMember : familyList) {
            if (familyMember.isRegisteredBySelf == 1) {
                FeatureFlags.logLevel = 1;
                break;
            }
            FeatureFlags.logLevel = 2;
        }
    }

    public void saveCardNum(Context context, String uid, String hospitalcode, FamilyMember member, MedicalCard selectedCard) {
        final Hospital hospital = HospitalHolder.getInstance().hospital;
        int hid = hospital == null ? -1 : hospital.hid.intValue();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is hid_hospitalcode_uid_familyId, the same order loadCardNum builds. With no
        // hospital held, code "H1", uid "88" and familyId 5 give "-1_H1_88_5".
        preferences.edit().putString(hid + "_" + hospitalcode + "_" + uid + "_" + member.familyId, selectedCard.cardNum).apply();
    }

    public static String loadCardNum(Context context, String userId, String hospitalcode, int familyId) {
        final Hospital hospital = HospitalHolder.getInstance().hospital;
        int hid = hospital == null ? -1 : hospital.hid.intValue();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no card number was saved under this key.
        return preferences.getString(hid + "_" + hospitalcode + "_" + userId + "_" + familyId, "");
    }

    public static String getPkregHospitalId() {
        Hospital hospital = HospitalHolder.getInstance().hospital;
        // Returns an empty string when no hospital is held.
        return hospital == null ? "" : hospital.pkregHospitalId;
    }
}
