/*
 * Keeps one SQLite database of user profiles (USER_INFO), skin measurement rows (DATA_INFO),
 * trouble records (usr_trouble) with their images (usr_troubleimg), and a sys_setting table, and
 * converts rows to and from UserInfo, DataInfo, TroubleData and TroubleAlbumData objects. Call
 * open() or checkDatabaseVer() before anything else, because both set mDbHelper and mDb, which
 * every other method uses; close() releases them. open() creates each of its four tables only when
 * sqlite_master lacks it, so a table dropped by formatData or deleteDates returns on the next
 * open(). Users link to measurements and troubles through uno, and images link to troubles through
 * tno.
 */
package com.brilalor.ginie.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// DB 어댑터
public class DbAdapter {

    /**
     * Column names for DATA_INFO, USER_INFO and usr_trouble. uno, name and regDate occur in more
     * than one table, so one constant serves all of them.
     */
    public static final String KEY_DATA_UID = "_id";
    public static final String KEY_DATA_UNO = "uno";
    public static final String KEY_DATA_REGDATE = "regDate";
    public static final String KEY_DATA_USER_NAME = "name";
    public static final String KEY_DATA_USER_BIRTH = "birth";
    public static final String KEY_DATA_USER_GENDER = "gender";
    public static final String KEY_DATA_USER_HP = "hp";
    public static final String KEY_DATA_USER_ETC = "etc";
    /**
     * The Java name and the column text differ here and on the next line: KEY_DATA_POSTION is the
     * partno column and KEY_DATA_WHEN is statno.
     */
    public static final String KEY_DATA_POSTION = "partno";
    public static final String KEY_DATA_WHEN = "statno";
    public static final String KEY_DATA_WATER = "water";
    public static final String KEY_DATA_OIL = "oil";
    public static final String KEY_DATA_TEMP = "temper";
    public static final String KEY_DATA_TONE = "tone";
    public static final String KEY_DATA_PORE = "pore";
    public static final String KEY_DATA_WRINKLES = "wrinkle";
    /**
     * Holds 1 or 0. updateReleaseBase sets it to 0, insertData writes DataInfo.base into it, and
     * getDataListByPos with bBRecent returns only rows where it is 1.
     */
    public static final String KEY_DATA_BASEDATA = "ismain";
    public static final String KEY_DATA_IMGFILENAME = "fn";

    /**
     * Column names of CATE_INFO. The _id text is the same as KEY_DATA_UID.
     */
    public static final String KEY_CATE_UID = "_id";
    public static final String KEY_CATE_NAME = "name";
    public static final String KEY_CATE_IDX = "idx";

    private static final String TAG = "DbAdapter";
    /**
     * Both fields stay null until open() or checkDatabaseVer() assigns them. Any query run before
     * that fails on mDb.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    // DB 스키마 상수
    private static final String DATABASE_MASTER_TABLE = "sqlite_master";
    /**
     * These names must match the table names in the create statements below, because the
     * sqlite_master checks and the DROP statements look tables up by them.
     */
    private static final String DATABASE_DATAINFO_TABLE = "DATA_INFO";				// 분석 정보 테이블
    private static final String DATABASE_TROUBLE_TABLE = "usr_trouble";				// 트러블 정보 테이블
    private static final String DATABASE_TROUBLEIMG_TABLE = "usr_troubleimg";		// 트러블 이미지 정보 테이블
    private static final String DATABASE_USERINFO_TABLE = "USER_INFO";				// 유저 정보 테이블
    /**
     * The database file name passed to SQLiteOpenHelper. Changing it opens a different, empty
     * database.
     */
    private static final String DATABASE_SMARTMESSENGER = "SMARTSKINSCANNER";	// DB 이름
    /**
     * Raising this makes the next getWritableDatabase() call onUpgrade, which drops the four data
     * tables.
     */
    private static final int DATABASE_VERSION = 6;												// DB 버전
    private final Context mCtx;

    // 분석 정보 테이블 생성
    private static final String DATABASE_DATAINFO_TABLE_CREATE =
        "create table DATA_INFO (_id integer primary key autoincrement, uno integer, partno integer, statno integer, regDate long, water integer, oil integer, temper real, wrinkle integer, pore integer, tone integer, fn text, ismain integer ); ";

    // 카테고리 정보 테이블 생성
    private static final String DATABASE_CATEINFO_TABLE_CREATE =
        "create table CATE_INFO (_id integer primary key autoincrement, name text, idx integer ); ";

    // 트러블 정보 테이블 생성
    private static final String DATABASE_TROUBLE_TABLE_CREATE =
        "create table usr_trouble (idx integer primary key autoincrement, uno integer, name text, cate integer, note text, cdate text, state integer, regDate long ); ";

    // 트러블 이미지 정보 테이블 생성
    private static final String DATABASE_TROUBLEIMG_TABLE_CREATE =
        "create table usr_troubleimg (idx integer primary key autoincrement, tno integer, img text, memo text, regDate long ); ";

    // 유저 정보 테이블 생성
    private static final String DATABASE_USERINFO_TABLE_CREATE =
        "create table USER_INFO ( uno integer primary key autoincrement, regDate long, name text, gender integer, birth text, hp text, etc text ); ";

    // 시스템 정보 테이블 생성
    private static final String DATABASE_SYSSETTING_TABLE_CREATE =
        "create table sys_setting (idx integer primary key autoincrement, val text, key text, name text, regDate long); ";

    // DB 헬퍼 생성
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * A null CursorFactory makes SQLiteDatabase use its default cursors.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_SMARTMESSENGER, null, DATABASE_VERSION);
        }

        // 테이블은 open()/checkDatabaseVer()에서 생성
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        /**
         * Runs inside getWritableDatabase() when the stored version is below DATABASE_VERSION. It
         * drops DATA_INFO, usr_trouble, usr_troubleimg and USER_INFO but leaves sys_setting and
         * CATE_INFO. Because onCreate adds nothing, open() recreates the four dropped tables right
         * after, in the same call, when it finds them missing from sqlite_master.
         * checkDatabaseVer, by contrast, still finds sys_setting and does not rebuild.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_DATAINFO_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TROUBLE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TROUBLEIMG_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_USERINFO_TABLE);
            // onCreate is empty, so this call creates no tables.
            onCreate(db);
        }
    }

    /**
     * Only stores the context. No database is opened until open() or checkDatabaseVer() runs.
     */
    public DbAdapter(Context ctx)
    {
        this.mCtx = ctx;
    }

    // 어댑터 오픈
    public DbAdapter open() throws SQLException {
        // A new helper is built on each call, and getWritableDatabase() may run onUpgrade before
        // the table checks below.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();

        // 분석 정보 테이블
        Cursor mCursor = mDb.query(true, DATABASE_MASTER_TABLE, new String[] { "name" }, "name='" + DATABASE_DATAINFO_TABLE + "'", null, null, null, null, null);
        // The DISTINCT query on sqlite_master returns one row if a table with that name exists and
        // none if it doesn't. The create statement runs only on zero. The same check is repeated
        // for the trouble, trouble image and user tables. sys_setting and CATE_INFO are not
        // created here.
        if (mCursor.getCount() == 0) {
            mDb.execSQL(DATABASE_DATAINFO_TABLE_CREATE);
        }
        // Each cursor is closed before the variable is reused for the next check.
        mCursor.close();

        // 테러블 정보 테이블
        mCursor = mDb.query(true, DATABASE_MASTER_TABLE, new String[] { "name" }, "name='" + DATABASE_TROUBLE_TABLE + "'", null, null, null, null, null);
        if (mCursor.getCount() == 0) {
            mDb.execSQL(DATABASE_TROUBLE_TABLE_CREATE);
        }
        mCursor.close();

        // 테러블이미지 정보 테이블
        mCursor = mDb.query(true, DATABASE_MASTER_TABLE, new String[] { "name" }, "name='" + DATABASE_TROUBLEIMG_TABLE + "'", null, null, null, null, null);
        if (mCursor.getCount() == 0) {
            mDb.execSQL(DATABASE_TROUBLEIMG_TABLE_CREATE);
        }
        mCursor.close();

        // 유저 정보 테이블
        mCursor = mDb.query(true, DATABASE_MASTER_TABLE, new String[] { "name" }, "name='" + DATABASE_USERINFO_TABLE + "'", null, null, null, null, null);
        if (mCursor.getCount() == 0) {
            mDb.execSQL(DATABASE_USERINFO_TABLE_CREATE);
        }
        mCursor.close();

        // Returns this so a caller can write new DbAdapter(ctx).open() in one expression.
        return this;
    }

    // DB 종료
    public void close() throws SQLException {
        // After this, mDb can no longer be used until open() or checkDatabaseVer() runs again.
        mDbHelper.close();
    }

    // DB 포메팅
    public void formatData()  throws SQLException
    {
        // Drops five tables and recreates none. A later open() rebuilds the four it checks, but
        // not CATE_INFO. sys_setting is not dropped here.
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_DATAINFO_TABLE);
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TROUBLE_TABLE);
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TROUBLEIMG_TABLE);
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_USERINFO_TABLE);
        mDb.execSQL("DROP TABLE IF EXISTS CATE_INFO");
    }

    // DATA TROUBLES 테이블 시작===================

    // 고객 트러블 추가
    public synchronized long insertTroubleData(TroubleData info) throws SQLException {

        // cdate stores the caller's regdate string, while the regDate column gets the current
        // clock time in milliseconds.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATA_UNO, info.uno);
        initialValues.put(KEY_DATA_USER_NAME, info.name);
        initialValues.put("cate", info.cateno);
        initialValues.put("note", info.comment);
        initialValues.put("cdate", info.regdate);
        initialValues.put("state", info.state);
        // The time is written back into info.moddate, so after the call the caller's object holds
        // the timestamp that was saved.
        info.moddate = System.currentTimeMillis();
        initialValues.put(KEY_DATA_REGDATE, info.moddate);
        // pk starts as the existing idx, so the update branch returns it unchanged. The insert
        // branch replaces it with the new row id, or -1 if SQLiteDatabase.insert fails.
        long pk = info.idx;
        if (info.idx == 0) {
            pk = mDb.insert(DATABASE_TROUBLE_TABLE, null, initialValues);
        } else {
            // Putting idx into the values writes the same key back. The row is chosen by the WHERE
            // clause.
            initialValues.put("idx", info.idx);
            mDb.update(DATABASE_TROUBLE_TABLE, initialValues, " idx = " + info.idx, null);
        }
        return pk;
    }

    // 유저 - idx 고객 트러블 리스트 가져오기
    public List<TroubleData> getTroubleDataList(long _uno) throws SQLException {
        // The LEFT JOIN keeps troubles that have no images, with img as null. GROUP BY m.idx folds
        // a trouble with several images into one row, and img then comes from one of those image
        // rows. Rows with state 2 or higher are left out, and the newest regDate comes first.
        String query = "SELECT "
            + "m.idx, "
            + "m." + KEY_DATA_UNO + ", "
            + "m." + KEY_DATA_USER_NAME + ", "
            + "m.note, "
            + "m.cate, "
            + "m.cdate, "
            + "im.img, "
            + "m.state, "
            + "m." + KEY_DATA_REGDATE + "  "
            + "FROM " + DATABASE_TROUBLE_TABLE + " m "
            + "LEFT JOIN " + DATABASE_TROUBLEIMG_TABLE + " im ON(m.idx=im.tno)\t "
            + "WHERE m." + KEY_DATA_UNO + "=?  "
            + "AND " + "m.state<2  "
            + "GROUP BY m.idx  "
            + "ORDER BY m." + KEY_DATA_REGDATE + " DESC  "
            ;

        // uno is passed as a bound argument rather than written into the SQL text.
        Cursor cursor = mDb.rawQuery(query, new String[] { String.valueOf(_uno) });
        // The loop runs getCount() times and advances once per pass. On an empty cursor the loop
        // never runs and an empty list is returned.
        cursor.moveToFirst();

        List<TroubleData> listdata = new ArrayList<TroubleData>();
        for (int i = 0; i < cursor.getCount(); i++) {
            TroubleData item = new TroubleData();
            item.idx = cursor.getInt(cursor.getColumnIndex("idx"));
            item.uno = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UNO));
            item.moddate = cursor.getLong(cursor.getColumnIndex(KEY_DATA_REGDATE));
            item.name = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_NAME));
            item.cateno = cursor.getString(cursor.getColumnIndex("cate"));
            item.regdate = cursor.getString(cursor.getColumnIndex("cdate"));
            item.comment = cursor.getString(cursor.getColumnIndex("note"));
            item.imgurl = cursor.getString(cursor.getColumnIndex("img"));
            item.state = cursor.getInt(cursor.getColumnIndex("state"));
            // cate is stored as text and parsed as an index into UTILS.troubleCates, whose entries
            // are passed to getString as resource ids. For example, cate "3" yields the string for
            // troubleCates[3]. A non-numeric cate throws NumberFormatException.
            item.cate = mCtx.getResources().getString(UTILS.troubleCates[Integer.parseInt(item.cateno)]);
            listdata.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return listdata;
    }

    // 고객 트러블 및 트러블 이미지 삭제
    public void deleteTroubleData(long idx) throws SQLException {
        // Image rows are removed by their tno link first, then the trouble row itself by idx.
        mDb.delete(DATABASE_TROUBLEIMG_TABLE, " tno = " + idx, null);
        mDb.delete(DATABASE_TROUBLE_TABLE, " idx=" + idx, null);
    }


    // DATA TROUBLES IMAGES 테이블 시작===================

    // 고객이미지 추가
    public synchronized long insertTroubleImgData(TroubleAlbumData info) throws SQLException {
        // Uses the same insert-or-update rule as insertTroubleData: idx 0 inserts, anything else
        // updates that idx. Here regDate comes from info.regdate, not from the clock.
        ContentValues initialValues = new ContentValues();
        initialValues.put("tno", info.tno);
        initialValues.put("img", info.imgurl);
        initialValues.put("memo", info.comment);
        initialValues.put(KEY_DATA_REGDATE, info.regdate);
        long pk = info.idx;
        if (info.idx == 0) {
            pk = mDb.insert(DATABASE_TROUBLEIMG_TABLE, null, initialValues);
        } else {
            initialValues.put("idx", info.idx);
            mDb.update(DATABASE_TROUBLEIMG_TABLE, initialValues, " idx = " + info.idx, null);
        }
        return pk;
    }

    // 고객이미지 가져오기
    public List<TroubleAlbumData> getTroubleImgDataList(long _tno) throws SQLException {
        // Returns every image of one trouble, oldest first, because AUTOINCREMENT idx values only
        // grow.
        String query = " SELECT "
            + "idx, "
            + "tno, "
            + "img, "
            + "memo, "
            + KEY_DATA_REGDATE + " "
            + "FROM " + DATABASE_TROUBLEIMG_TABLE + " "
            + "WHERE tno=? "
            + "ORDER BY idx ASC  ";

        // tno is bound as a string argument.
        Cursor cursor = mDb.rawQuery(query, new String[] { String.valueOf(_tno) });
        cursor.moveToFirst();

        List<TroubleAlbumData> listdata = new ArrayList<TroubleAlbumData>();
        for (int i = 0; i < cursor.getCount(); i++) {
            TroubleAlbumData item = new TroubleAlbumData();
            item.idx = cursor.getInt(cursor.getColumnIndex("idx"));
            // tno and regDate are read with getString, so the stored numbers come back as their
            // text form.
            item.tno = cursor.getString(cursor.getColumnIndex("tno"));
            item.regdate = cursor.getString(cursor.getColumnIndex(KEY_DATA_REGDATE));
            item.comment = cursor.getString(cursor.getColumnIndex("memo"));
            item.imgurl = cursor.getString(cursor.getColumnIndex("img"));
            listdata.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return listdata;
    }

    // 고객이미지 삭제
    public void deleteTroubleAlbumData(int idx) throws SQLException {
        // Removes a single image row by its own idx. The parent trouble is kept.
        mDb.delete(DATABASE_TROUBLEIMG_TABLE, " idx = " + idx, null);
    }


    // DATA INFO 테이블 시작===================
    public List<DataInfo> getDataListByPos(long _uid, int _pos, int _when, boolean bBRecent, long _datefrom, long _dateto) throws SQLException {
        // Has two modes. When bBRecent is true, only ismain=1 rows are returned, newest first, and
        // the date bounds are ignored. Otherwise the inclusive bounds apply, with 0 meaning no
        // bound, and rows come oldest first. Example: uid 5, pos 2, bBRecent false, _datefrom
        // 1000, _dateto 0 gives "uno=5 AND partno=2 AND regDate >= 1000" ordered by regDate ASC.
        String where = "";
          where += KEY_DATA_UNO + "=" + _uid;
          where += " AND " + KEY_DATA_POSTION + "=" + _pos;
        if (bBRecent) {
            where += " AND " + KEY_DATA_BASEDATA + "=1";
        }
        // This descending order survives only in the bBRecent case, because the branch below
        // replaces it.
        String order_by = " " + KEY_DATA_REGDATE + " DESC ";
        if (!bBRecent) {
            if (_datefrom != 0) {
                where += " AND " + KEY_DATA_REGDATE + " >= " + _datefrom;
            }
            if (_dateto != 0) {
                where += " AND " + KEY_DATA_REGDATE + " <= " + _dateto;
            }
            order_by = " " + KEY_DATA_REGDATE + " ASC ";
        }
        // The column list is passed to query(), and each column is then read back by name with
        // getColumnIndex.
        Cursor cursor = mDb.query(
            DATABASE_DATAINFO_TABLE,
            new String[]{
                KEY_DATA_UID, KEY_DATA_UNO, KEY_DATA_REGDATE, KEY_DATA_BASEDATA, KEY_DATA_POSTION, KEY_DATA_WHEN,
                KEY_DATA_WATER, KEY_DATA_OIL, KEY_DATA_TEMP, KEY_DATA_TONE, KEY_DATA_PORE, KEY_DATA_WRINKLES, KEY_DATA_IMGFILENAME
            }, where, null, null, null, order_by);
        // Same cursor walk as the other list readers: move to the first row, then step once per
        // getCount().
        cursor.moveToFirst();
        List<DataInfo> listdata = new ArrayList<DataInfo>();
        for(int i = 0; i < cursor.getCount(); i++) {
            DataInfo item = new DataInfo();
            item.idx = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UID));
            item.uno = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UNO));
            item.pos = cursor.getInt(cursor.getColumnIndex(KEY_DATA_POSTION));
            item.when = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WHEN));
            item.water = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WATER));
            item.oil = cursor.getInt(cursor.getColumnIndex(KEY_DATA_OIL));
            item.temp = cursor.getDouble(cursor.getColumnIndex(KEY_DATA_TEMP));
            item.tone = cursor.getInt(cursor.getColumnIndex(KEY_DATA_TONE));
            item.pore = cursor.getInt(cursor.getColumnIndex(KEY_DATA_PORE));
            item.wrinkles = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WRINKLES));
            item.regdate = cursor.getLong(cursor.getColumnIndex(KEY_DATA_REGDATE));
            item.fn = cursor.getString(cursor.getColumnIndex(KEY_DATA_IMGFILENAME));
            listdata.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return listdata;
    }

    // 현재 참조 데이터 해제
    public boolean updateReleaseBase(long _uno, int _pos) throws SQLException {
        // Clears ismain on every DATA_INFO row for this user and partno. Returns true when at
        // least one row changed, so false when the user has no rows at that partno.
        ContentValues args = new ContentValues();
        args.put(KEY_DATA_BASEDATA, 0);
        return mDb.update(DATABASE_DATAINFO_TABLE, args, KEY_DATA_UNO + "=? AND " + KEY_DATA_POSTION + "=" + _pos, new String[] { String.valueOf(_uno) }) > 0;
    }

    // DATA INFO 테이블 추가
    public synchronized long insertData(DataInfo dataInfo) throws SQLException {
        // The user's old base rows are released before the insert. This leaves the new row as the
        // only ismain=1 row for its user and partno.
        if (dataInfo.base == 1) {
            updateReleaseBase(dataInfo.uno, dataInfo.pos);
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATA_UNO, dataInfo.uno);
        initialValues.put(KEY_DATA_POSTION, dataInfo.pos);
        initialValues.put(KEY_DATA_WHEN, dataInfo.when);
        initialValues.put(KEY_DATA_REGDATE, dataInfo.regdate);
        initialValues.put(KEY_DATA_WATER, dataInfo.water);
        initialValues.put(KEY_DATA_OIL, dataInfo.oil);
        initialValues.put(KEY_DATA_TEMP, dataInfo.temp);
        initialValues.put(KEY_DATA_WRINKLES, dataInfo.wrinkles);
        initialValues.put(KEY_DATA_PORE, dataInfo.pore);
        initialValues.put(KEY_DATA_TONE, dataInfo.tone);
        initialValues.put(KEY_DATA_IMGFILENAME, dataInfo.fn);
        initialValues.put(KEY_DATA_BASEDATA, dataInfo.base);
        // Returns the new _id, or -1 if SQLiteDatabase.insert fails.
        return mDb.insert(DATABASE_DATAINFO_TABLE, null, initialValues);
    }

    // DATA INFO 테이블 모두 삭제
    public void deleteDates() throws SQLException {
        // Drops the whole table rather than deleting rows. DATA_INFO queries fail until open() or
        // checkDatabaseVer() creates it again.
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_DATAINFO_TABLE);
    }

    // DATA INFO 테이블 특정 삭제
    public boolean deleteDate(long rowId) throws SQLException {
        // A rowId of -1 leaves where as null, which deletes every DATA_INFO row. Any other value
        // deletes that _id. Returns true when at least one row was removed.
        String where = null;
        if (rowId != -1) {
            where = KEY_DATA_UID + "=" + rowId;
        }
        return mDb.delete(DATABASE_DATAINFO_TABLE, where, null) > 0;
    }

    /**
     * Reads every sys_setting row into TroubleAlbumData objects, with key stored in comment and
     * val in imgurl. sys_setting must already exist, and only checkDatabaseVer creates it.
     */
    public void runTempSql() throws SQLException {
        String query = " SELECT "
            + "idx, "
            + "key, "
            + "val, "
            + KEY_DATA_REGDATE + " "
            + "FROM sys_setting "
            + "ORDER BY idx ASC  ";

        // An empty argument array, since the query has no placeholders.
        Cursor cursor = mDb.rawQuery(query, new String[] { });
        cursor.moveToFirst();

        List<TroubleAlbumData> listdata = new ArrayList<TroubleAlbumData>();
        for (int i = 0; i < cursor.getCount(); i++) {
            TroubleAlbumData item = new TroubleAlbumData();
            item.idx = cursor.getInt(cursor.getColumnIndex("idx"));
            item.regdate = cursor.getString(cursor.getColumnIndex(KEY_DATA_REGDATE));
            item.comment = cursor.getString(cursor.getColumnIndex("key"));
            item.imgurl = cursor.getString(cursor.getColumnIndex("val"));
            listdata.add(item);
            cursor.moveToNext();
        }
        cursor.close();
    }

    // DATABASE VER 저장
    public void checkDatabaseVer(String strVer) throws SQLException {

        // Opens the database itself, as open() does, so it can be called without a prior open().
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();

        // When sys_setting is missing, formatData drops all data tables. Then DATA_INFO, both
        // trouble tables and sys_setting are rebuilt empty, but USER_INFO is not; it comes back on
        // the next open(). Once sys_setting exists, this block is skipped on later calls.
        Cursor mCursor = mDb.query(true, DATABASE_MASTER_TABLE, new String[] { "name" }, "name='" + "sys_setting" + "'", null, null, null, null, null);
        if (mCursor.getCount() == 0) {
            // 기존 테이블 모두 삭제 하고 새로 다시 만들기
            formatData();
            mDb.execSQL(DATABASE_DATAINFO_TABLE_CREATE);
            mDb.execSQL(DATABASE_TROUBLE_TABLE_CREATE);
            mDb.execSQL(DATABASE_TROUBLEIMG_TABLE_CREATE);
            mDb.execSQL(DATABASE_SYSSETTING_TABLE_CREATE);
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("key", "ver");
        initialValues.put("val", strVer);
        // regDate is stored here as the text of the millisecond clock, unlike the long values
        // other tables write.
        initialValues.put(KEY_DATA_REGDATE, String.valueOf(System.currentTimeMillis()));

        // The sqlite_master cursor is closed before the variable is reused for the version lookup.
        mCursor.close();

        // 버전 업데이트 체크
        mCursor = mDb.rawQuery(" SELECT idx, val FROM sys_setting WHERE key=? ", new String[] { "ver" });
        mCursor.moveToFirst();
        // With no "ver" row, one is inserted. Otherwise the first "ver" row found is updated in
        // place, so repeated calls keep a single version row.
        if (mCursor.getCount() < 1) {
            mDb.insert("sys_setting", null, initialValues);
        } else {
            Integer idx = mCursor.getInt(mCursor.getColumnIndex("idx"));
            initialValues.put("idx", idx);
            mDb.update("sys_setting", initialValues, " idx = " + idx, null);
        }
        mCursor.close();
    }

    /**
     * Returns the newest DATA_INFO row for a user across all partno values. Limit "0, 1" means
     * offset 0, count 1. With no rows it returns a freshly constructed DataInfo, not null.
     */
    public DataInfo getDataByUid(long _uno) throws SQLException {
        String where = "";
        where +=  KEY_DATA_UNO + "=" + _uno;
        String order_by = " " + KEY_DATA_REGDATE + " DESC ";
        DataInfo item = new DataInfo();
        Cursor cursor = mDb.query(
            DATABASE_DATAINFO_TABLE,
            new String[] {
                KEY_DATA_UID, KEY_DATA_UNO, KEY_DATA_REGDATE, KEY_DATA_BASEDATA, KEY_DATA_POSTION,
                KEY_DATA_WHEN, KEY_DATA_WATER, KEY_DATA_OIL, KEY_DATA_TEMP, KEY_DATA_TONE, KEY_DATA_PORE,
                KEY_DATA_WRINKLES, KEY_DATA_IMGFILENAME
            }, where, null, null, null, order_by, "0, 1");
        if (cursor.getCount() == 0) {
            cursor.close();
            return item;
        }
        cursor.moveToFirst();
        item.idx = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UID));
        item.uno = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UNO));
        item.pos = cursor.getInt(cursor.getColumnIndex(KEY_DATA_POSTION));
        item.when = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WHEN));
        item.water = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WATER));
        item.oil = cursor.getInt(cursor.getColumnIndex(KEY_DATA_OIL));
        item.temp = cursor.getDouble(cursor.getColumnIndex(KEY_DATA_TEMP));
        item.tone = cursor.getInt(cursor.getColumnIndex(KEY_DATA_TONE));
        item.pore = cursor.getInt(cursor.getColumnIndex(KEY_DATA_PORE));
        item.wrinkles = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WRINKLES));
        item.regdate = cursor.getLong(cursor.getColumnIndex(KEY_DATA_REGDATE));
        item.fn = cursor.getString(cursor.getColumnIndex(KEY_DATA_IMGFILENAME));
        cursor.close();
        return item;
    }

    /**
     * Like getDataByUid, but restricted to one partno. Limit "1" fetches the same single newest
     * row.
     */
    public DataInfo getDataByPos(long _uno, int _pos) throws SQLException {
        String where = "";
        where +=  KEY_DATA_UNO + "=" + _uno;
        where += " AND " +  KEY_DATA_POSTION + "=" + _pos;
        String order_by = " " + KEY_DATA_REGDATE + " DESC ";
        DataInfo item = new DataInfo();
        Cursor cursor = mDb.query(
            DATABASE_DATAINFO_TABLE,
            new String[] {
                KEY_DATA_UID, KEY_DATA_UNO, KEY_DATA_REGDATE, KEY_DATA_BASEDATA, KEY_DATA_POSTION,
                KEY_DATA_WHEN, KEY_DATA_WATER, KEY_DATA_OIL, KEY_DATA_TEMP, KEY_DATA_TONE, KEY_DATA_PORE,
                KEY_DATA_WRINKLES, KEY_DATA_IMGFILENAME
            }, where, null, null, null, order_by, "1");
        if (cursor.getCount() == 0) {
            cursor.close();
            return item;
        }
        cursor.moveToFirst();
        item.idx = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UID));
        item.uno = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UNO));
        item.pos = cursor.getInt(cursor.getColumnIndex(KEY_DATA_POSTION));
        item.when = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WHEN));
        item.water = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WATER));
        item.oil = cursor.getInt(cursor.getColumnIndex(KEY_DATA_OIL));
        item.temp = cursor.getDouble(cursor.getColumnIndex(KEY_DATA_TEMP));
        item.tone = cursor.getInt(cursor.getColumnIndex(KEY_DATA_TONE));
        item.pore = cursor.getInt(cursor.getColumnIndex(KEY_DATA_PORE));
        item.wrinkles = cursor.getInt(cursor.getColumnIndex(KEY_DATA_WRINKLES));
        item.regdate = cursor.getLong(cursor.getColumnIndex(KEY_DATA_REGDATE));
        item.fn = cursor.getString(cursor.getColumnIndex(KEY_DATA_IMGFILENAME));
        cursor.close();
        return item;
    }


    // USERINFO 테이블 시작===================

    // 유저 - idx 가져오기
    public UserInfo getUserById(long _uid) throws SQLException {
        // Returns a freshly constructed UserInfo, not null, when no USER_INFO row has this uno.
        String where = KEY_DATA_UNO + "=" + _uid;
        UserInfo item = new UserInfo();
        Cursor cursor = mDb.query(DATABASE_USERINFO_TABLE,
            new String[] {
                KEY_DATA_UNO, KEY_DATA_REGDATE, KEY_DATA_USER_NAME, KEY_DATA_USER_GENDER, KEY_DATA_USER_BIRTH, KEY_DATA_USER_HP, KEY_DATA_USER_ETC
            }, where, null, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return item;
        }
        item = getUserData(cursor);
        cursor.close();
        return item;
    }

    /**
     * Maps the cursor's first row and then runs a second query through getDataByUid, so
     * last_measured gets the regdate of the user's newest measurement. If the user has no
     * measurements, it gets the regdate of an empty DataInfo. The caller keeps ownership of the
     * cursor and closes it.
     */
    private UserInfo getUserData(Cursor cursor) {
        cursor.moveToFirst();
        UserInfo item = new UserInfo();
        item.uno = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UNO));
        item.regdate = cursor.getLong(cursor.getColumnIndex(KEY_DATA_REGDATE));
        item.name = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_NAME));
        item.gender = cursor.getInt(cursor.getColumnIndex(KEY_DATA_USER_GENDER));
        item.birth = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_BIRTH));
        item.hp = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_HP));
        item.etc = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_ETC));
        DataInfo dataInfo = getDataByUid(item.uno);
        if (dataInfo != null) {
            item.last_measured = dataInfo.regdate;
        }
        return item;
    }

    // 유저 - idx 리스트 가져오기
    public List<UserInfo> getUserList(int _count) throws SQLException {
        // An empty selection string adds no WHERE clause, so every user is returned, oldest
        // regDate first.
        String where = "";
        String order_by = " " + KEY_DATA_REGDATE + " ASC ";
        Cursor cursor = mDb.query(DATABASE_USERINFO_TABLE,
            new String[] {
                KEY_DATA_UNO, KEY_DATA_REGDATE, KEY_DATA_USER_NAME, KEY_DATA_USER_GENDER, KEY_DATA_USER_BIRTH, KEY_DATA_USER_HP, KEY_DATA_USER_ETC
            }, where, null, null, null, order_by);
        cursor.moveToFirst();
        List<UserInfo> listdata = new ArrayList<UserInfo>();
        for (int i = 0; i < cursor.getCount(); i++) {
            UserInfo item = new UserInfo();
            item.uno = cursor.getLong(cursor.getColumnIndex(KEY_DATA_UNO));
            item.regdate = cursor.getLong(cursor.getColumnIndex(KEY_DATA_REGDATE));
            item.name = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_NAME));
            item.gender = cursor.getInt(cursor.getColumnIndex(KEY_DATA_USER_GENDER));
            item.birth = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_BIRTH));
            item.hp = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_HP));
            item.etc = cursor.getString(cursor.getColumnIndex(KEY_DATA_USER_ETC));
            // Runs one extra DATA_INFO query per user to fill last_measured.
            DataInfo dataInfo = getDataByUid(item.uno);
            if (dataInfo != null) {
                item.last_measured = dataInfo.regdate;
            }
            listdata.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return listdata;
    }

    // 고객 추가
    public synchronized long insertUserData(UserInfo userInfo) throws SQLException {

        // A uno of 0 inserts a new row and returns the AUTOINCREMENT key, or -1 if the insert
        // fails. Any other uno updates that row and returns the uno as given, whether or not a row
        // matched.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATA_REGDATE, userInfo.regdate);
        initialValues.put(KEY_DATA_USER_NAME, userInfo.name);
        initialValues.put(KEY_DATA_USER_HP, userInfo.hp);
        initialValues.put(KEY_DATA_USER_BIRTH, userInfo.birth);
        initialValues.put(KEY_DATA_USER_GENDER, userInfo.gender);
        initialValues.put(KEY_DATA_USER_ETC, userInfo.etc);
        long pk;
        if (userInfo.uno == 0) {
            pk = mDb.insert(DATABASE_USERINFO_TABLE, null, initialValues);
        } else {
            mDb.update(DATABASE_USERINFO_TABLE, initialValues, KEY_DATA_UNO + "=" + userInfo.uno, null);
            pk = userInfo.uno;
        }

        return pk;
    }

    // 분석 데이터 삭제
    public boolean deleteDataByUid(long _uid) throws SQLException {
        boolean bReturn = false;
        // Deletes every DATA_INFO row of user _uid. User numbers from AUTOINCREMENT start at 1, so
        // numbers below 1 are skipped and the method returns false without querying.
        if (_uid >= 1) {
            String where_user = KEY_DATA_UNO + "=" + _uid;
            // Returns true only if at least one measurement row was deleted.
            bReturn = mDb.delete(DATABASE_DATAINFO_TABLE, where_user, null) > 0;
        }
        return bReturn;
    }

    // 유저 삭제
    public boolean deleteUserData(long rowId) throws SQLException {
        // A rowId of -1 deletes every user. Any other value deletes that uno only. Measurement and
        // trouble rows that carry the uno stay; deleteDataByUid removes measurements separately.
        // Returns true when at least one user row was removed.
        String where = null;
        if (rowId != -1) {
            where = KEY_DATA_UNO + "=" + rowId;
        }
        if (rowId == -1) {
            // USER_INFO uses AUTOINCREMENT, so SQLite keeps its last key in sqlite_sequence.
            // Removing that entry together with all users makes the next inserted user get uno 1
            // again.
            mDb.execSQL("delete from sqlite_sequence where name='" + DATABASE_USERINFO_TABLE + "';");
        }
        return mDb.delete(DATABASE_USERINFO_TABLE, where, null) > 0;
    }

}
