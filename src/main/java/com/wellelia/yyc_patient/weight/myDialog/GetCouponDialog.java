/*
 * Shows a list of coupons in a fixed-size dialog that closes through its close image, not by
 * touching outside. The constructor stores the list and context. onCreate inflates the layout,
 * binds the list to the inner adapter, and then sizes the root layout from the screen width. The
 * adapter builds each row through a view holder and picks the row's background, labels and text
 * colours from the coupon's used flag, type, category and hospital id.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.model.CouponModel;
import com.wellelia.yyc_patient.util.ScreenManager;

import java.util.ArrayList;

public class GetCouponDialog extends Dialog {
    /**
     * Kept for the inner adapter, which inflates rows and reads colour resources through it.
     */
    private Context context;
    private ListView listView;
    private ImageView closeImage;
    private ArrayList<CouponModel> coupons;

    public GetCouponDialog(Context context, ArrayList<CouponModel> coupons) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(false);
        this.coupons = coupons;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because initView and setSize both look up views that this layout
        // provides.
        setContentView(R.layout.get_coupon_dialog);
        initView();
        setSize();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new CouponsListAdapter(coupons));
        closeImage = (ImageView) findViewById(R.id.close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Width is the screen width less 80dp. Height is four thirds of that width plus 70dp, and the
     * same 70dp goes to bottom padding, so the area above the padding keeps a 3:4 width-to-height
     * shape. Integer division drops the remainder before the multiply: a width of 1000 px gives
     * 1000 / 3 = 333, times 4 = 1332, plus the 70dp.
     */
    private void setSize() {
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        int width = ScreenManager.getScreenWidth() - ScreenManager.dp2Px(80);
        rootLayout.setPadding(0, 0, 0, ScreenManager.dp2Px(70));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width / 3 * 4 + ScreenManager.dp2Px(70));
        rootLayout.setLayoutParams(params);
    }

    /**
     * Keeps the same list reference the dialog was given, so getCount and getView see whatever
     * that list holds when the ListView asks.
     */
    class CouponsListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<CouponModel> coupons;

        public CouponsListAdapter(ArrayList<CouponModel> coupons) {
            this.coupons = coupons;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Only a fresh row is inflated, sized and given a holder. A recycled convertView
            // already carries its holder in its tag, so the child lookups are skipped.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.new_coupon_layout, null);
                viewHolder.couponLayout = (LinearLayout) convertView.findViewById(R.id.couponLayout);
                // Row width is the screen width less 110dp, and row height is that width divided
                // by 3.43, truncated to int: a width of 960 px gives a height of 279.
                int width = ScreenManager.getScreenWidth() - ScreenManager.dp2Px(110);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int) (width / 3.43));
                viewHolder.couponLayout.setLayoutParams(params);
                viewHolder.priceText = (TextView) convertView.findViewById(R.id.price);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
                viewHolder.enoughText = (TextView) convertView.findViewById(R.id.condition);
                viewHolder.categoryText = (TextView) convertView.findViewById(R.id.category);
                viewHolder.clinicText = (TextView) convertView.findViewById(R.id.useHospital);
                viewHolder.typeName = (TextView) convertView.findViewById(R.id.typeName);
                viewHolder.validTimeText = (TextView) convertView.findViewById(R.id.validTime);
                viewHolder.moneyUnit = (TextView) convertView.findViewById(R.id.unit);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Everything below runs for new and recycled rows alike, so each view it sets is
            // overwritten with this coupon's data.
            CouponModel coupon = coupons.get(position);
            // Used flag 0 selects the enabled background; any other value selects the disabled
            // one.
            if (coupon.getIntUsedFlag() == 0) {
                viewHolder.couponLayout.setBackgroundResource(R.drawable.coupon_enable_bg_dialog);
            } else {
                viewHolder.couponLayout.setBackgroundResource(R.drawable.coupon_disable_bg);
            }
            // Types 1 and 2 each get their own condition text, built from the enough-money amount,
            // and their own type label; other types set neither view.
            if (coupon.getIntCouponType() == 1) {
                viewHolder.enoughText.setText("满" + coupon.getIntEnoughMoney() + "元可用");
                viewHolder.typeName.setText("代金券");
            } else if (coupon.getIntCouponType() == 2) {
                viewHolder.enoughText.setText(coupon.getIntEnoughMoney() + "元内可用");
                viewHolder.typeName.setText("体验券");
            }
            viewHolder.priceText.setText(coupon.getIntReduceMoney() + "");
            viewHolder.nameText.setText(coupon.getStrCouponName());
            // Categories 0, 1 and 2 map to labels; any other value leaves the category text empty.
            String category = "";
            switch (coupon.getIntCouponCategory()) {
                case 0:
                    category = "全部类";
                    break;
                case 1:
                    category = "爱牙团";
                    break;
                case 2:
                    category = "预约";
                    break;
            }
            viewHolder.categoryText.setText(category);
            // Hospital id 0 shows the all-clinics label instead of a hospital name.
            if (coupon.getIntHospitalId() == 0) {
                viewHolder.clinicText.setText("全部诊所");
            } else {
                viewHolder.clinicText.setText(coupon.getStrHospitalName());
            }
            String beginDate = coupon.getStrBeginTime();
            String finishDate = coupon.getStrEndTime();
            viewHolder.validTimeText.setText(beginDate + "至" + finishDate);
            // Flag 0 colours the unit, price, category and clinic orange and the name dark; flags
            // 1 and 2 colour all five grey; other flags change no colours. The condition, type and
            // validity texts get no colour here.
            switch (coupon.getIntUsedFlag()) {
                case 0:
                    viewHolder.moneyUnit.setTextColor(context.getResources().getColor(R.color.orange_light));
                    viewHolder.priceText.setTextColor(context.getResources().getColor(R.color.orange_light));
                    viewHolder.categoryText.setTextColor(context.getResources().getColor(R.color.orange_light));
                    viewHolder.clinicText.setTextColor(context.getResources().getColor(R.color.orange_light));
                    viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.black_level2));
                    break;
                case 1:
                    viewHolder.moneyUnit.setTextColor(context.getResources().getColor(R.color.black_level3));
                    viewHolder.priceText.setTextColor(context.getResources().getColor(R.color.black_level3));
                    viewHolder.categoryText.setTextColor(context.getResources().getColor(R.color.black_level3));
                    viewHolder.clinicText.setTextColor(context.getResources().getColor(R.color.black_level3));
                    viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.black_level3));
                    break;
                case 2:
                    viewHolder.moneyUnit.setTextColor(context.getResources().getColor(R.color.black_level3));
                    viewHolder.priceText.setTextColor(context.getResources().getColor(R.color.black_level3));
                    viewHolder.categoryText.setTextColor(context.getResources().getColor(R.color.black_level3));
                    viewHolder.clinicText.setTextColor(context.getResources().getColor(R.color.black_level3));
                    viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.black_level3));
                    break;
            }
            return convertView;
        }

        /**
         * Caches a row's child views so getView reaches them through the row's tag without
         * repeated lookups.
         */
        class ViewHolder {
            LinearLayout couponLayout;
            TextView priceText;
            TextView nameText;
            TextView enoughText;
            TextView categoryText;
            TextView clinicText;
            TextView moneyUnit;
            TextView validTimeText;
            TextView typeName;
        }
    }
}
