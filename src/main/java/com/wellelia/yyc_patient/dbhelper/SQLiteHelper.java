/*
 * Owns the yycPatient.db file and its single Y_Coupon table, mapping rows to and from CouponModel.
 * Each data method opens a readable or writable handle and stores it in the db field. It then runs
 * one SQL statement or query and, for queries, either copies rows into new models or counts them.
 * The handle stays open after the method returns. close_db closes whichever handle the last call
 * stored, so callers run one operation and then call close_db, as OpeDbMethods does.
 */
package com.wellelia.yyc_patient.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.yyc_patient.model.CouponModel;

import java.util.ArrayList;

/*
 * 数据库的一些方法
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Only the data methods assign this field, and close_db reads it, so close_db must follow at
     * least one data method.
     */
    private SQLiteDatabase db; // 数据库操作
    private static final String name = "yycPatient.db"; // 数据库名称
    private static int VERSION = 1; // 数据库版本


    public SQLiteHelper(Context context) {
        // The null cursor factory selects the default cursors. The file is opened or created only
        // on the first getReadableDatabase or getWritableDatabase call, which runs onCreate for a
        // new file.
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created. SQLite enforces no length limits, so
        // the bracketed sizes do not cap values. insert_Y_Coupon never fills _id, so it stays
        // null. ID is not declared unique, so inserting the same coupon twice stores two rows.
        db.execSQL("create table Y_Coupon(_id varchar,"
                + "ID INTEGER [10] not null,"
                + "Flag INTEGER[10] not null,"
                + "Name"
                + " "
                + "varchar"
                + "[50]"
                + " not null,"
                + "EnoughMoney INTEGER[10] not null,"
                + "ReduceMoney INTEGER[10] not null,"
                + "ServiceCategory"
                + " "
                + "INTEGER"
                + " "
                + "[10]"
                + " not null,"
                + "ClinicId"
                + " "
                + "INTEGER"
                + " "
                + "[20]"
                + " not null,"
                + "ClinicName"
                + " "
                + "varchar"
                + " "
                + "[50],"
                + "AddTime"
                + " "
                + "datetime"
                + " "
                + "[20]"
                + " not null,"
                + "EndTime"
                + " "
                + "varchar"
                + " "
                + "[20]"
                + " not null,"
                + "ValidDays"
                + " "
                + "INTEGER"
                + " [10] not null,"
                + "Category INTEGER [10] not null,"
                + "Type INTEGER [10] not null,"
                + "IsKnown INTEGER [10] not null)"); // 创建表Y_Coupon优惠券表

    }




    /**
     * Left empty, so raising VERSION would keep an existing table exactly as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * 把优惠券插入数据库
     */
    public void insert_Y_Coupon(CouponModel couponModel) {
        ContentValues values = new ContentValues();//键值对
        // Kept in the field so that close_db can close this handle afterwards.
        db = this.getWritableDatabase();

        // Keys must match the column names in onCreate. Several model fields are stored under
        // other names: used flag as Flag, hospital as ClinicId and ClinicName, begin time as
        // AddTime, checked status as IsKnown.
        values.put("ID", couponModel.getIntCouponId());
        values.put("Flag", couponModel.getIntUsedFlag());
        values.put("Name", couponModel.getStrCouponName());
        values.put("EnoughMoney", couponModel.getIntEnoughMoney());
        values.put("ReduceMoney", couponModel.getIntReduceMoney());
        values.put("ServiceCategory",couponModel.getIntServiceCategory());
        values.put("ClinicId",couponModel.getIntHospitalId());
        values.put("ClinicName", couponModel.getStrHospitalName());
        values.put("AddTime", couponModel.getStrBeginTime());
        values.put("EndTime",couponModel.getStrEndTime());
        values.put("ValidDays", couponModel.getIntValidDays());
        values.put("Category",couponModel.getIntCouponCategory());
        values.put("Type",couponModel.getIntCouponType());
        values.put("IsKnown",couponModel.getIntCheckedStatus());

        // A null value for a not-null column makes insert return -1 without throwing, and no row
        // is added; this method returns nothing in either case.
        db.insert("Y_Coupon", null, values);

    }

    /**
     * 查询所有优惠券
     */
    public ArrayList<CouponModel> query_CouponList() {
        ArrayList<CouponModel> couponModels = new ArrayList<>();
        String sql = "";
        // IsKnown is not selected, so models built here never have it set. Rows come back in
        // ascending ID order.
        sql = "select ID,Flag,Name,EnoughMoney,ReduceMoney,ServiceCategory,ClinicId,ClinicName,AddTime,EndTime,ValidDays,Category,Type from Y_Coupon "
                + "ORDER BY ID ";
        db = this.getReadableDatabase();
        // Columns are found by name through getColumnIndex, so their order in the select list does
        // not matter. Each row becomes a new model.
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            CouponModel couponModel = new CouponModel();
            couponModel.setStrBeginTime(c.getString(c
                    .getColumnIndex("AddTime")));
            couponModel.setStrCouponName(c.getString(c
                    .getColumnIndex("Name")));
            couponModel.setStrHospitalName(c.getString(c
                    .getColumnIndex("ClinicName")));
            couponModel.setStrEndTime(c.getString(c
                    .getColumnIndex("EndTime")));
            couponModel.setIntHospitalId(c.getInt(c
                    .getColumnIndex("ClinicId")));
            couponModel.setIntUsedFlag(c.getInt(c
                    .getColumnIndex("Flag")));
            couponModel.setIntCouponId(c.getInt(c
                    .getColumnIndex("ID")));
            couponModel.setIntEnoughMoney(c.getInt(c
                    .getColumnIndex("EnoughMoney")));
            couponModel.setIntReduceMoney(c.getInt(c
                    .getColumnIndex("ReduceMoney")));
            couponModel.setIntServiceCategory(c.getInt(c
                    .getColumnIndex("ServiceCategory")));
            couponModel.setIntValidDays(c.getInt(c
                    .getColumnIndex("ValidDays")));
            couponModel.setIntCouponCategory(c.getInt(c
                    .getColumnIndex("Category")));
            couponModel.setIntCouponType(c.getInt(c
                    .getColumnIndex("Type")));
            couponModels.add(couponModel);
        }
        // Only the cursor is closed here; the database handle stays open until close_db.
        c.close();
        return couponModels;
    }



    /**
     * 查询所有未知优惠券(IsKnown为0)
     */
    public ArrayList<CouponModel> query_UnKnownCoupon() {
        ArrayList<CouponModel> couponModels = new ArrayList<>();
        String sql = "";
        // The text ends with where, so the condition is appended with a leading space in the
        // rawQuery call below.
        sql = "select ID,Flag,Name,EnoughMoney,ReduceMoney,ServiceCategory,ClinicId,ClinicName,AddTime,EndTime,ValidDays,Category,Type from Y_Coupon where";
        db = this.getReadableDatabase();
        // SQLite accepts == as equality. Only rows with IsKnown 0 match, and with no ORDER BY the
        // rows come back in whatever order SQLite returns.
        Cursor c = db.rawQuery(sql + " IsKnown==0", null);
        while (c.moveToNext()) {
            CouponModel couponModel = new CouponModel();
            couponModel.setStrBeginTime(c.getString(c
                    .getColumnIndex("AddTime")));
            couponModel.setStrCouponName(c.getString(c
                    .getColumnIndex("Name")));
            couponModel.setStrHospitalName(c.getString(c
                    .getColumnIndex("ClinicName")));
            couponModel.setStrEndTime(c.getString(c
                    .getColumnIndex("EndTime")));
            couponModel.setIntHospitalId(c.getInt(c
                    .getColumnIndex("ClinicId")));
            couponModel.setIntUsedFlag(c.getInt(c
                    .getColumnIndex("Flag")));
            couponModel.setIntEnoughMoney(c.getInt(c
                    .getColumnIndex("EnoughMoney")));
            couponModel.setIntCouponId(c.getInt(c
                    .getColumnIndex("ID")));
            couponModel.setIntReduceMoney(c.getInt(c
                    .getColumnIndex("ReduceMoney")));
            couponModel.setIntServiceCategory(c.getInt(c
                    .getColumnIndex("ServiceCategory")));
            couponModel.setIntValidDays(c.getInt(c
                    .getColumnIndex("ValidDays")));
            couponModel.setIntCouponCategory(c.getInt(c
                    .getColumnIndex("Category")));
            couponModel.setIntCouponType(c.getInt(c
                    .getColumnIndex("Type")));
            couponModels.add(couponModel);
        }
        c.close();
        return couponModels;
    }

    /**
     * 根据条件查询未使用的优惠券,表中条件字段为0的优惠券不受该条件限制
     * @param intHospitalId 传入所选诊所id
     * @param intServiceCategory 传入所选服务分类
     * @param intCouponCategory 传入所选某个优惠券分类
     */
    public ArrayList<CouponModel> query_CouponListByCondition(int intHospitalId,int intServiceCategory,int intCouponCategory) {
        ArrayList<CouponModel> couponModels = new ArrayList<>();
        String sql = "";
        sql = "select ID,Flag,Name,EnoughMoney,ReduceMoney,ServiceCategory,ClinicId,ClinicName,AddTime,EndTime,ValidDays,Category,Type from Y_Coupon where";
        // A 0 stored in the table acts as a wildcard. For intHospitalId 5, rows with ClinicId 5 or
        // 0 pass. Passing 0 matches only rows with ClinicId 0, not every clinic.
        String strHospitalId = " AND (ClinicId="+intHospitalId+" OR ClinicId=0)";
        String strServiceCategory = " AND (ServiceCategory="+intServiceCategory+" OR ServiceCategory=0)";
        String strCouponCategory = " AND (Category="+intCouponCategory+" OR Category=0)";
        db = this.getReadableDatabase();
        // Flag==0 must come right after where, because each filter piece starts with AND. For
        // arguments 5, 2, 1 the query ends: where Flag==0 AND (ClinicId=5 OR ClinicId=0) AND
        // (ServiceCategory=2 OR ServiceCategory=0) AND (Category=1 OR Category=0).
        Cursor c = db.rawQuery(sql + " Flag==0" + strHospitalId+strServiceCategory+strCouponCategory , null);
        while (c.moveToNext()) {
            CouponModel couponModel = new CouponModel();
            couponModel.setStrBeginTime(c.getString(c
                    .getColumnIndex("AddTime")));
            couponModel.setStrCouponName(c.getString(c
                    .getColumnIndex("Name")));
            couponModel.setStrHospitalName(c.getString(c
                    .getColumnIndex("ClinicName")));
            couponModel.setStrEndTime(c.getString(c
                    .getColumnIndex("EndTime")));
            couponModel.setIntHospitalId(c.getInt(c
                    .getColumnIndex("ClinicId")));
            couponModel.setIntUsedFlag(c.getInt(c
                    .getColumnIndex("Flag")));
            couponModel.setIntEnoughMoney(c.getInt(c
                    .getColumnIndex("EnoughMoney")));
            couponModel.setIntCouponId(c.getInt(c
                    .getColumnIndex("ID")));
            couponModel.setIntReduceMoney(c.getInt(c
                    .getColumnIndex("ReduceMoney")));
            couponModel.setIntServiceCategory(c.getInt(c
                    .getColumnIndex("ServiceCategory")));
            couponModel.setIntValidDays(c.getInt(c
                    .getColumnIndex("ValidDays")));
            couponModel.setIntCouponCategory(c.getInt(c
                    .getColumnIndex("Category")));
            couponModel.setIntCouponType(c.getInt(c
                    .getColumnIndex("Type")));
            couponModels.add(couponModel);
        }
        c.close();
        return couponModels;
    }

    /**
     * 根据条件查询可使用的优惠券个数
     * @param intHospitalId 传入所选诊所id
     * @param intServiceCategory 传入所选服务分类
     * @param intCouponCategory 传入所选某个优惠券分类
     */
    public int query_CouponCountByCondition(int intHospitalId,int intServiceCategory,int intCouponCategory) {
        int intCount = 0;
        String sql = "";
        // Only the row count is used here. The where clause is built the same way as in
        // query_CouponListByCondition, so both methods agree on which rows match.
        sql = "select ID,Flag,Name,EnoughMoney,ReduceMoney,ServiceCategory,ClinicId,ClinicName,AddTime,EndTime,ValidDays,Category,Type from Y_Coupon where";
        String strHospitalId = " AND (ClinicId="+intHospitalId+" OR ClinicId=0)";
        String strServiceCategory = " AND (ServiceCategory="+intServiceCategory+" OR ServiceCategory=0)";
        String strCouponCategory = " AND (Category="+intCouponCategory+" OR Category=0)";
        db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql + " Flag==0" + strHospitalId+strServiceCategory+strCouponCategory , null);
        // Counts by stepping through every matching row; the result is 0 when nothing matches.
        while (c.moveToNext()) {
            intCount++;
        }
        c.close();
        return intCount;
    }

    /**
     * 查询可使用(Flag为0)的优惠券个数
     */
    public int query_CouponCanUseNumber() {
        int intNum = 0;
        // Flag is compared with the text '0'. Because Flag has integer affinity, SQLite converts
        // the literal, so rows storing the integer 0 match.
        String sql = "select * from Y_Coupon where Flag='0'";
        db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql,null);
        while(c.moveToNext()){
            intNum++;
        }
        c.close();
        return intNum;
    }

    /**
     * 更新优惠券的已知标记(IsKnown),传入优惠券id和标记值
     * @param intCouponId 优惠券id
     * @param intStatus 已知标记
     */
    public void update_CouponKonwnFlag(int intCouponId,int intStatus){
        // Both numbers are written as quoted text, and the integer affinity of ID and IsKnown
        // makes SQLite treat them as numbers. Every row with this ID is updated, including
        // duplicates from repeated inserts.
        String sql="update Y_Coupon set IsKnown='"+intStatus+"' where ID='"+intCouponId+"'";
        db = this.getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * 删除所有优惠券数据
     */
    public void delete_Y_Coupon() {

        // Deletes all rows but keeps the table, so onCreate need not run again before later
        // inserts.
        String sql = "delete from Y_Coupon";
        db = this.getWritableDatabase();
        db.execSQL(sql);
    }


    /**
     * 关闭数据库
     */
    public void close_db() {
        // Closes the handle stored by the most recent data method; the next data method reopens
        // one through getReadableDatabase or getWritableDatabase.
        db.close();
    }




}
