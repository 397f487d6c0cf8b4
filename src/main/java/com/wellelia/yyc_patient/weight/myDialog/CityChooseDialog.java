/*
 * Offers a three-wheel province, city and district picker built from a JSON asset, and hands the
 * chosen path as a hyphen-joined string to an IWheelViewConfirmListener. onCreate reads every
 * entry, sorts it into province, city and district lists by parent number, then fills the name
 * lists for the first province and its first city and binds them to the wheels. Turning the
 * province wheel rebuilds the city and district lists, and turning the city wheel rebuilds the
 * district list. The name lists are refilled in place and wrapped in new adapters each time, and
 * the four municipality names act as their own single city.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IWheelChangedListener;
import com.wellelia.yyc_patient.api.IWheelViewConfirmListener;
import com.wellelia.yyc_patient.model.AreaModel;
import com.wellelia.yyc_patient.util.JsonFileReader;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelAdapter;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityChooseDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    /**
     * Asset file name passed to JsonFileReader; its root object is expected to hold a Data array
     * of entries with areaname, areano and parentno.
     */
    public static final String ALL_CITY = "allCity.json";
    // 定义选择按钮
    private Button btnConfirm = null;
    // 定义省级菜单
    private WheelView mwvProvince = null;
    // 定义市级菜单
    private WheelView mwvCity = null;
    // 定义地区菜单
    private WheelView mwvArea = null;
    // 定义获取的所有省级信息
    private ArrayList<AreaModel> listAllProvince = new ArrayList<AreaModel>();
    // 定义获取的所有市级信息
    private ArrayList<AreaModel> listAllCity = new ArrayList<AreaModel>();
    // 定义获取的所有地区信息
    private ArrayList<AreaModel> listAllArea = new ArrayList<AreaModel>();
    // 定义当前展示的市级信息数据集合
    private ArrayList<String> listCity = new ArrayList<String>();
    // 定义当前显示的地区信息数据集合
    private ArrayList<String> listArea = new ArrayList<String>();
    // 定义当前显示的省级信息集合
    private ArrayList<String> listProvince = new ArrayList<String>();
    /**
     * When non-empty at onCreate time, the province wheel offers only this one name instead of
     * every province.
     */
    private String strCity = "";
    private WheelAdapter mProvinceAdapter;
    private WheelAdapter mCityAdapter;
    private WheelAdapter mAreaAdapter;
    private LinearLayout llAddressSelector;
    private IWheelViewConfirmListener confirmListener;

    public CityChooseDialog(Context context, IWheelViewConfirmListener confirmListener) {
        super(context, theme);
        this.confirmListener = confirmListener;
        this.mContext = context;
    }

    /**
     * Static so the constructor can pass it to super, where instance fields cannot yet be
     * referenced.
     */
    private static int theme = R.style.myDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The steps below depend on order: the address lists must be parsed before the name lists
        // are built, and setCityData and setAreaData read index 0, so an asset that yields no
        // provinces leaves listProvince empty and get(0) throws IndexOutOfBoundsException.
        setContentView(R.layout.city_choose_dialog);
        // 初始化控件
        initView();
        // 从JSON文件读取地址信息赋值给数据集合
        getAddressInfo();
        // 初始化省级数据
        setProvinceData();
        // 初始化省下面市级信息
        setCityData(listProvince.get(0));
        // 初始化市下面地区信息
        setAreaData(listCity.get(0));
        // 初始化省级滚动框
        initProvinceWheelView();
        //  初始化市级滚动框
        initCityWheelView();
        //	 初始化地区滚动框
        initAreaWheelView();

    }

    private void initView() {
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        mwvProvince = (WheelView) findViewById(R.id.mwv_province);
        mwvCity = (WheelView) findViewById(R.id.mwv_city);
        mwvArea = (WheelView) findViewById(R.id.mwv_area);
        llAddressSelector = (LinearLayout) findViewById(R.id.ll_address_select);
        // The picker area gets the full screen width and a third of its height, for example 1080
        // by 640 on a 1080 by 1920 screen.
        LinearLayout.LayoutParams params_hours = new LinearLayout.LayoutParams(
				ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight()/3);
        llAddressSelector.setLayoutParams(params_hours);
    }


    /**
     * 初始化省级信息滚动框
     */
    private void initProvinceWheelView() {
        mProvinceAdapter = new WheelAdapter(listProvince);
        mwvProvince.setAdapter(mProvinceAdapter);
        // On a province change the city list is rebuilt for the new province and the district list
        // for its first city, so both lower wheels match the province and restart at their first
        // item.
        mwvProvince.addOnWheelChangeListener(new IWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                setCityData((String) listProvince.get(newValue));
                initCityWheelView();
                setAreaData((String) listCity.get(0));
                initAreaWheelView();
            }

        });
        mwvProvince.setCurrentItem(0);
        mwvProvince.setVisibleItems(5);
        mwvProvince.setCyclic(false);

    }

    /**
     * 初始化市级信息滚动框
     */
    private void initCityWheelView() {

        // This method runs again on every province change; the guard attaches the city listener
        // only on the first run, so repeated calls do not stack extra listeners on the same wheel.
        boolean firstInit = mCityAdapter == null;
        mCityAdapter = new WheelAdapter(listCity);
        mwvCity.setAdapter(mCityAdapter);
        if (firstInit) {
            mwvCity.addOnWheelChangeListener(new IWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    setAreaData((String) listCity.get(newValue));
                    initAreaWheelView();
                }

            });
        }
        mwvCity.setCurrentItem(0);
        mwvCity.setVisibleItems(5);
        mwvCity.setCyclic(false);
    }

    /**
     * 初始化地区滚动框
     */
    private void initAreaWheelView() {

        // listArea is the same list object each time, refilled by setAreaData; it is wrapped in a
        // new adapter and invalidate then requests a redraw.
        mAreaAdapter = new WheelAdapter(listArea);
        mwvArea.setAdapter(mAreaAdapter);
        mwvArea.setCurrentItem(0);
        mwvArea.setVisibleItems(5);
        mwvArea.setCyclic(false);
        mwvArea.invalidate();
    }

    /**
     * 设置省级信息
     */
    private void setProvinceData() {
        listProvince.clear();
        // A null or empty strCity falls back to listing every province in file order.
        if (strCity != null && !strCity.equals("")) {
            listProvince.add(strCity);
        } else {
            for (AreaModel areaModel : listAllProvince) {

                listProvince.add(areaModel.getStrAreaName());

            }
        }

    }

    /**
     * 设置市级信息
     * @param strProvinceName
     */
    private void setCityData(String strProvinceName) {

        listCity.clear();
        // A municipality is offered as its own single city, for example 北京市 gives a city list of
        // just 北京市; any other province lists the cities whose parent number equals that province's
        // number.
        if ((strProvinceName.equals("北京市"))
                || (strProvinceName.equals("重庆市"))
                || (strProvinceName.equals("上海市"))
                || (strProvinceName.equals("天津市"))) {
            listCity.add(strProvinceName);
        } else {
            for (AreaModel areaModel : listAllProvince) {

                if (areaModel.getStrAreaName().equals(strProvinceName)) {

                    for (AreaModel areaModel2 : listAllCity) {

                        if (areaModel2.getIntParentAreaNum() == areaModel
                                .getIntAreaNum()) {
                            listCity.add(areaModel2.getStrAreaName());
                        }
                    }

                    // Stops after the first province with a matching name; an unknown name leaves
                    // the city list empty.
                    break;

                }

            }
        }
    }


    /**
     * 设置地区信息
     *
     * @param strCityName
     */
    private void setAreaData(String strCityName) {

        // 清空地区集合
        listArea.clear();

        // For a municipality the districts are its direct children, which getAddressInfo filed in
        // listAllCity because their parent is a province, so this lookup walks provinces and
        // cities instead of cities and districts.
        if ((strCityName.equals("北京市"))
                || (strCityName.equals("重庆市"))
                || (strCityName.equals("上海市"))
                || (strCityName.equals("天津市"))) {

            for (AreaModel areaModel : listAllProvince) {

                if (areaModel.getStrAreaName().equals(strCityName)) {

                    for (AreaModel areaModel2 : listAllCity) {

                        if (areaModel2.getIntParentAreaNum() == areaModel
                                .getIntAreaNum()) {
                            listArea.add(areaModel2.getStrAreaName());
                        }
                    }

                    break;

                }
            }
        } else {
            // Other names are looked up in listAllCity and their children are taken from
            // listAllArea; only the first city with that name is used.
            for (AreaModel model : listAllCity) {
                if (model.getStrAreaName().equals(strCityName)) {
                    for (AreaModel model2 : listAllArea) {
                        if (model2.getIntParentAreaNum() == model
                                .getIntAreaNum()) {
                            listArea.add(model2.getStrAreaName());
                        }
                    }
                    break;
                }
            }
        }

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_confirm:

                // Joins the three adapters' getValues results with hyphens in province, city,
                // district order, and the listener receives the string before the dialog closes.
                String strAddressValue = mProvinceAdapter.getValues()
                        + "-" + mCityAdapter.getValues() + "-"
                        + mAreaAdapter.getValues();


                confirmListener.confirm(strAddressValue);
                dismiss();
                break;

            default:
                break;

        }
    }


    /**
     * 从assets下获取省市区的JSON信息
     */
    private void getAddressInfo() {

        String strAddress = JsonFileReader.getJson(mContext, ALL_CITY);

        try {
            // optJSONArray returns null when Data is absent.
            JSONArray jayAddress = new JSONObject(strAddress).optJSONArray("Data");
            // 定义存储所有地址信息
            ArrayList<AreaModel> listAddressTemp = new ArrayList<AreaModel>();

            // areaname is read with getString, so an entry without it throws JSONException and
            // ends parsing, while areano and parentno use optInt and default to 0 when absent.
            for (int i = 0; i < jayAddress.length(); i++) {
                // 获得地区名
                String strAddressName = jayAddress.getJSONObject(i).getString(
                        "areaname");
                // 获得地区编号
                int intAddressNum = jayAddress.getJSONObject(i).optInt(
                        "areano");
                // 获得地区对应的父地区
                int intParentAddressNum = jayAddress.getJSONObject(i).optInt(
                        "parentno");

                listAddressTemp.add(new AreaModel(intAddressNum, strAddressName,
                        intParentAddressNum));
            }

            // 赋值省级查询条件
            for (AreaModel areaModel : listAddressTemp) {
                // Entries with parent number 0 are provinces; an entry whose parentno was missing
                // also lands here because optInt gave 0.
                if (areaModel.getIntParentAreaNum() == 0) {
                    listAllProvince.add(areaModel);
                }

            }

            // 赋值市级查询条件
            for (AreaModel areaModel1 : listAddressTemp) {

                // An entry is a city when its parent number matches a province's number, for
                // example parentno 1 under a province with areano 1.
                for (AreaModel areaModel2 : listAllProvince) {
                    if (areaModel2.getIntAreaNum() == areaModel1
                            .getIntParentAreaNum()) {

                        listAllCity.add(areaModel1);
                    }
                }
            }

            // 赋值区县查询条件
            for (AreaModel areaModel : listAddressTemp) {

                // Every entry that is neither a province nor a city is treated as a district,
                // whatever its parent; membership is decided by AreaModel's equals.
                if (!listAllProvince.contains(areaModel)
                        && !listAllCity.contains(areaModel)) {
                    listAllArea.add(areaModel);

                }

            }

        } catch (JSONException e) {
            // A parse failure is only logged; whatever the lists held by then is kept, and
            // onCreate carries on with it.
            e.printStackTrace();
        }
    }

    /**
     * Takes effect only if called before onCreate, because setProvinceData reads strCity only
     * there.
     */
    public void setStrCity(String strCity) {
        this.strCity = strCity;
    }

}
