/*
 * Wraps each coupon database operation in a short-lived SQLiteHelper. Every method builds a new
 * helper on the stored context and forwards its arguments to the matching helper method. It then
 * closes the database handle and the helper before returning. No connection outlives a call, so
 * callers need no open or close order, and each result is passed back exactly as the helper
 * returns it.
 */
package com.wellelia.yyc_patient.dbhelper;

import android.content.Context;

import com.wellelia.yyc_patient.model.CouponModel;

import java.util.ArrayList;

/*
 * 优惠券相关操作数据库的方法全在这里
 */
public class OpeDbMethods {
    /**
     * Set once by the constructor and passed to every SQLiteHelper this class creates.
     */
    Context context = null;
    public OpeDbMethods(Context context) {
        this.context = context;
    }

    /**
     * 把优惠券放进数据库
     * @param couponModel 要插入的优惠券
     */
    public void insert_Y_Coupon(CouponModel couponModel){
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        sqLiteHelper.insert_Y_Coupon(couponModel);
        // close_db closes the handle that the insert opened, then close shuts the helper itself;
        // both run before returning, so nothing stays open between calls.
        sqLiteHelper.close_db();
        sqLiteHelper.close();
    }

    /**
     * 查询所有优惠券
     */
    public ArrayList<CouponModel> query_CouponList(){
        ArrayList<CouponModel> couponModels = new ArrayList<>();
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        // The empty list from the line above is replaced here by the helper's own list, so the
        // result is whatever query_CouponList builds, which is empty when the table has no rows.
        couponModels=sqLiteHelper.query_CouponList();
        sqLiteHelper.close_db();
        sqLiteHelper.close();
        return couponModels;
    }

    /**
     * 根据条件查询优惠券
     * @param intHospitalId 诊所id
     * @param intServiceCategory 服务分类
     * @param intCouponCategory 优惠券类型
     */
    public ArrayList<CouponModel> query_CouponListByCondition(int intHospitalId,int intServiceCategory,int intCouponCategory){
        ArrayList<CouponModel> couponModels = new ArrayList<>();
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        // A row matches when Flag is 0 and each of ClinicId, ServiceCategory and Category either
        // equals its argument or is 0 in the table.
        couponModels=sqLiteHelper.query_CouponListByCondition(intHospitalId,intServiceCategory,intCouponCategory);
        sqLiteHelper.close_db();
        sqLiteHelper.close();
        return couponModels;
    }

    /**
     * 根据诊所、服务类型、优惠券类型查询可使用的优惠券个数
     */
    public int query_CouponCountByCondition(int intHospitalId,int intServiceCategory,int intCouponCategory){
        int intCount;
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        // Uses the same where clause as query_CouponListByCondition, so for equal arguments this
        // count equals that list's size.
        intCount=sqLiteHelper.query_CouponCountByCondition(intHospitalId,intServiceCategory,intCouponCategory);
        sqLiteHelper.close_db();
        sqLiteHelper.close();
        return intCount;
    }

    /**
     * 查询所有未知优惠券
     */
    public ArrayList<CouponModel> query_UnKnownCoupon(){
        ArrayList<CouponModel> couponModels = new ArrayList<>();
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        // Returns rows whose IsKnown is 0, whether or not they are used.
        couponModels=sqLiteHelper.query_UnKnownCoupon();
        sqLiteHelper.close_db();
        sqLiteHelper.close();
        return couponModels;
    }

    /**
     * 查询当前可使用的优惠券个数
     */
    public int query_CouponCanUseNumber(){
        int intCanUseNumber = 0;
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        // Counts every row with Flag 0, with no clinic or category filter.
        intCanUseNumber=sqLiteHelper.query_CouponCanUseNumber();
        sqLiteHelper.close_db();
        sqLiteHelper.close();
        return intCanUseNumber;
    }

    /**
     * 更新优惠券的已知标记，传入优惠券id和标记值
     * @param intCouponId 优惠券id
     * @param isKnown 已知标记
     */
    public void update_CouponKnownFlag(int intCouponId,int isKnown){
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        // Sets IsKnown to isKnown on every row whose ID equals intCouponId; if no row has that ID,
        // nothing changes.
        sqLiteHelper.update_CouponKonwnFlag(intCouponId, isKnown);
        sqLiteHelper.close_db();
        sqLiteHelper.close();
    }

    /**
     * 删除所有优惠券
     */
    public void delete_Y_Coupon(){
        SQLiteHelper sqLiteHelper = new SQLiteHelper(context);
        // Removes every coupon row but keeps the table, so inserts can follow directly.
        sqLiteHelper.delete_Y_Coupon();
        sqLiteHelper.close_db();
        sqLiteHelper.close();
    }

}
