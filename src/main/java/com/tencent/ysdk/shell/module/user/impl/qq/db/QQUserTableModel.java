package com.tencent.ysdk.shell.module.user.impl.qq.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.user.impl.UserDBHelper;
import com.tencent.ysdk.shell.module.user.impl.qq.QQUserLoginRet;

/**
 * The saved QQ login records in ysdk.db, one row per openid; the last saved row is the current
 * record.
 */
public class QQUserTableModel {
    private static final String LOG_TAG = "YSDK_USER_QQ";
    private static final String TABLE_NAME = "qq_user_login";
    public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "open_id TEXT PRIMARY KEY, "
            + "nick_name TEXT, "
            + "access_token TEXT, "
            + "access_token_expire INTEGER, "
            + "pay_token TEXT, "
            + "pay_token_expire INTEGER, "
            + "pf TEXT, "
            + "pf_key TEXT, "
            + "reg_channel TEXT, "
            + "user_type INTEGER)";

    /**
     * Replaces the row of the record's openid; the replaced row becomes the last one.
     */
    public static void saveUserLoginRet(QQUserLoginRet ret) {
        ContentValues values = new ContentValues();
        values.put("open_id", ret.open_id);
        values.put("nick_name", ret.nick_name);
        values.put("access_token", ret.access_token);
        values.put("access_token_expire", ret.access_token_expire);
        values.put("pay_token", ret.pay_token);
        values.put("pay_token_expire", ret.pay_token_expire);
        values.put("pf", ret.pf);
        values.put("pf_key", ret.pf_key);
        values.put("reg_channel", ret.getRegChannel());
        values.put("user_type", ret.getUserType());
        UserDBHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The last saved record; an empty record (no tokens, expiries 0) when none is saved.
     */
    public static QQUserLoginRet readLastUserLoginRet() {
        QQUserLoginRet ret = new QQUserLoginRet();
        try (Cursor cursor = UserDBHelper.getInstance().getWritableDatabase().query(TABLE_NAME,
                null, null, null, null, null, "rowid DESC", "1")) {
            if (cursor.moveToFirst()) {
                ret.open_id = UserDBHelper.getString(cursor, "open_id");
                ret.nick_name = UserDBHelper.getString(cursor, "nick_name");
                ret.access_token = UserDBHelper.getString(cursor, "access_token");
                ret.access_token_expire = cursor.getLong(cursor.getColumnIndexOrThrow("access_token_expire"));
                ret.pay_token = UserDBHelper.getString(cursor, "pay_token");
                ret.pay_token_expire = cursor.getLong(cursor.getColumnIndexOrThrow("pay_token_expire"));
                ret.pf = UserDBHelper.getString(cursor, "pf");
                ret.pf_key = UserDBHelper.getString(cursor, "pf_key");
                ret.setRegChannel(UserDBHelper.getString(cursor, "reg_channel"));
                ret.setUserType(cursor.getInt(cursor.getColumnIndexOrThrow("user_type")));
            } else {
                Logger.d(LOG_TAG, "no qq login record saved");
            }
        }
        return ret;
    }

    /**
     * Deletes every record; returns how many there were.
     */
    public static int clearUserLoginRet() {
        return UserDBHelper.getInstance().getWritableDatabase().delete(TABLE_NAME, "1", null);
    }

    /**
     * The profile kept with the saved record of the openid, null when there is none.
     */
    public static PersonInfo readPersonInfoByOpenId(String openId) {
        return UserDBHelper.readPersonInfoByOpenId(TABLE_NAME, openId);
    }
}
