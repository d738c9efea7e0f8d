package com.tencent.ysdk.shell.module.user.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.module.user.impl.qq.db.QQUserTableModel;
import com.tencent.ysdk.shell.module.user.impl.wx.db.WXUserTableModel;

/**
 * The SDK's database "ysdk.db", shared by the QQ and WX login record tables.
 */
public class UserDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ysdk.db";
    private static final int DB_VERSION = 1;

    private static UserDBHelper sInstance;
    private final Context mContext;

    private UserDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * The helper of the current application context (a new one when that context changed).
     */
    public static synchronized UserDBHelper getInstance() {
        Context context = YSDKSystem.getInstance().getApplicationContext();
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new UserDBHelper(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.d("YSDK_USER", "create " + DB_NAME);
        db.execSQL(WXUserTableModel.CREATE_SQL);
        db.execSQL(QQUserTableModel.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far: nothing to migrate.
    }

    /**
     * The profile kept with the saved record of the openid in a login table, null when there is
     * none.
     */
    public static PersonInfo readPersonInfoByOpenId(String table, String openId) {
        try (Cursor cursor = getInstance().getWritableDatabase().query(table,
                new String[] {"open_id", "nick_name"}, "open_id = ?", new String[] {openId},
                null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            PersonInfo personInfo = new PersonInfo();
            personInfo.openId = getString(cursor, "open_id");
            personInfo.nickName = getString(cursor, "nick_name");
            return personInfo;
        }
    }

    /**
     * The column's text, "" for NULL.
     */
    public static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
