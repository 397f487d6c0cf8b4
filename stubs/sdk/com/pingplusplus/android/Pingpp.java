// Stand-in for the Ping++ SDK's Pingpp (not served by any registry): billing stand-in; a payment answers unpaid unless a test has called answerNextPaymentPaid().
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {

    public static final int REQUEST_CODE_PAYMENT = 241;

    /** 最近一次支付的凭证 (charge 的 JSON 文本) */
    public static String strLastCharge;

    private static boolean booNextPaymentPaid = false;

    /**
     * 打开支付页面; 结果经 onActivityResult(REQUEST_CODE_PAYMENT, RESULT_OK, "pay_result") 回到调用的页面
     */
    public static void createPayment(Activity activity, String charge) {
        strLastCharge = charge;
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAID, booNextPaymentPaid);
        booNextPaymentPaid = false;
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    /**
     * 只给测试用: 下一次支付回答已支付 (只此一次)
     */
    public static void answerNextPaymentPaid() {
        booNextPaymentPaid = true;
    }
}
