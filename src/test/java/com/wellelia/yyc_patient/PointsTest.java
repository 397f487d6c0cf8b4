/*
 * Robolectric tests drive the points shop, sign-in, exchanges, the paid gift package, coupons and
 * ad pages against an in-process server whose `server.store` holds seeded JSON records. Each test
 * opens screens through helpers from AppTest (launch, next, click, waitUntil, toast, text) and the
 * private helpers at the end, then asserts on view text and on the store's records. Server answers
 * arrive on another thread, so tests poll a Condition with waitUntil and idle the main looper
 * after clicks so that posted work runs. Activities started for a result are built by hand from
 * the captured intent, and their result is fed back with receiveResult. WXAPIFactory's static
 * request list and install flag are cleared or restored by the tests that use them.
 */
package com.wellelia.yyc_patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wellelia.yyc_patient.activity.AdDetailActivity;
import com.wellelia.yyc_patient.activity.CouponBindActivity;
import com.wellelia.yyc_patient.activity.CouponListActivity;
import com.wellelia.yyc_patient.activity.ExchangeCouponSuccessActivity;
import com.wellelia.yyc_patient.activity.ExchangeDetailActivity;
import com.wellelia.yyc_patient.activity.ExchangeGiftDetailActivity;
import com.wellelia.yyc_patient.activity.ExchangeGiftSuccessActivity;
import com.wellelia.yyc_patient.activity.ExchangeListActivity;
import com.wellelia.yyc_patient.activity.ExchangeSuccessActivity;
import com.wellelia.yyc_patient.activity.GoodsDetailActivity;
import com.wellelia.yyc_patient.activity.ReceiveAddressActivity;
import com.wellelia.yyc_patient.activity.ScoreDetailActivity;
import com.wellelia.yyc_patient.activity.ScoreRuleActivity;
import com.wellelia.yyc_patient.activity.ScoreShopActivity;
import com.wellelia.yyc_patient.activity.SubmitGiftOrderActivity;
import com.wellelia.yyc_patient.activity.ValuePackageActivity;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myDialog.ShareDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Points shop, exchanges, member gift package, coupons, ad pages. */
public class PointsTest extends AppTest {

    @Test
    public void theShopShowsTheScoreAndGoodsRefreshesAndLoadsMore() throws Exception {
        // Eight goods with ids 6 to 13 are appended so that the shop holds more than one page;
        // their prices run 10 points per id, so id 6 costs 60.
        JSONArray shops = server.store.data.getJSONArray("shops");
        for (int i = 6; i < 14; i++) {
            shops.put(new JSONObject().put("shop_id", i).put("shop_type", 1).put("name", "礼品" + i).put("integral", 10 * i)
                    .put("filename", "shop.jpg").put("maxNum", 1).put("exchangeNum", 0));
        }
        final ScoreShopActivity shop = openShop();
        ListView list = shopList(shop);
        // The seeded user starts with 120 points, which later tests spend and grow from.
        assertEquals("120", text(shop.getWindow().getDecorView(), R.id.tv_score));
        assertEquals("声波电动牙刷", text(row(shop, 0), R.id.tv_good_name1));
        assertEquals("50积分", text(row(shop, 0), R.id.tv_good_price2));
        // Five rows at two goods a row means the first page of 10 goods is shown and the second
        // page is not loaded yet.
        assertEquals(5, rows(shop));

        // scrolling down to the end of the first page (10 of 12 goods) loads the second
        for (int i = 0; i < list.getCount() && rows(shop) == 5; i++) {
            list.setSelection(i);
            // Idling the looper for simulated time plus a short real sleep lets both posted UI
            // work and the server thread make progress between selections.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
        }
        // Six rows hold all 12 goods, so the second page was appended rather than replacing the
        // first.
        waitUntil(new Condition() {
            public boolean holds() {
                return rows(shop) == 6;
            }
        });
        // The last appended good lands in the second slot of the sixth row.
        assertEquals("礼品13", text(row(shop, 5), R.id.tv_good_name2));

        // pull down: page 0 again, as the server has it now
        server.store.find("shops", "shop_id", 2).put("name", "儿童电动牙刷");
        // The list must be at its top before the drag, or the pull header would not engage.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // A down, move and up sequence at x=100 drags 790 pixels downward, which the
        // pull-to-refresh list treats as a refresh gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 800, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 800, 0));
        // Back to 5 rows with the renamed good shown proves that the refresh reloaded page 0 from
        // the server instead of keeping the cached rows.
        waitUntil(new Condition() {
            public boolean holds() {
                return rows(shop) == 5 && "儿童电动牙刷".equals(text(row(shop, 0), R.id.tv_good_name1));
            }
        });
    }

    @Test
    public void signingInFromTheShopGrowsTheScoreOnceADay() throws Exception {
        final ScoreShopActivity shop = openShop();
        View root = shop.getWindow().getDecorView();
        // Before signing in today, the left label reads as the plain sign-in prompt.
        assertEquals("签到", text(root, R.id.tv_sign_count_left));
        click(shop, R.id.ll_scores_sign);
        // One sign-in adds 10 points, so the header moves from 120 to 130.
        waitUntil(new Condition() {
            public boolean holds() {
                return "130".equals(score(shop));
            }
        });
        root = shop.getWindow().getDecorView();
        // The view tree is fetched again because the header is rebuilt after the score reloads.
        assertEquals("连续签到", text(root, R.id.tv_sign_count_left));
        assertEquals("4", text(root, R.id.tv_sign_count));
        // A second tap in the same session is answered at once with a toast, and the store still
        // holds 130, so no second award was made.
        click(shop, R.id.ll_scores_sign);
        assertEquals("您今天已经签到", toast());
        assertEquals(130, server.store.find("users", "uid", 1).getInt("integral"));
    }

    @Test
    public void aSignInMadeElsewhereTodayIsRefusedByTheServer() throws Exception {
        ScoreShopActivity shop = openShop();
        // The store is changed after the shop has loaded, so the screen still offers sign-in and
        // only the server's check refuses it.
        server.store.find("users", "uid", 1).put("lastCheckinTime", Store.utcNow());
        click(shop, R.id.ll_scores_sign);
        waitUntil(new Condition() {
            public boolean holds() {
                return "您已经签到".equals(toast());
            }
        });
        // The refused sign-in leaves the header at the original 120.
        assertEquals("120", text(shop.getWindow().getDecorView(), R.id.tv_score));
    }

    @Test
    public void theRulesAndThePointsHistoryWithTodaysSignIn() throws Exception {
        final ScoreShopActivity shop = openShop();
        // The title's right button opens the rules screen.
        click(shop, R.id.btn_title_right);
        ScoreRuleActivity rules = next(shop);
        // The rules text must state the 10-point daily reward that the sign-in tests rely on.
        assertTrue(text(rules.getWindow().getDecorView(), R.id.tv_content_how).contains("每日签到将获得10积分奖励"));

        // Signing in first puts today's record at the top of the points history.
        click(shop, R.id.ll_scores_sign);
        waitUntil(new Condition() {
            public boolean holds() {
                return "130".equals(score(shop));
            }
        });
        click(shop, R.id.ll_scores_detail);
        final ScoreDetailActivity history = next(shop);
        waitUntil(new Condition() {
            public boolean holds() {
                return history.findViewById(R.id.lv_score_record) != null;
            }
        });
        ListAdapter rows = ((ListView) history.findViewById(R.id.lv_score_record)).getAdapter();
        // Six records means five existing ones plus today's sign-in.
        assertEquals(6, rows.getCount());
        View today = rows.getView(0, null, null);
        assertEquals("每日签到", text(today, R.id.tv_reason));
        assertEquals("+10", text(today, R.id.tv_score));
        // Only the date part is compared: today formatted yyyy-MM-dd in the local zone, matched
        // against the first 10 characters of the row's time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(today, R.id.tv_time).substring(0, 10));
        // The second row is a 100-point deduction, the cost of the good exchanged in the seeded
        // data.
        assertEquals("-100", text(rows.getView(1, null, null), R.id.tv_score));
    }

    @Test
    public void theJdBeanLinkOpensItsPage() throws Exception {
        ScoreShopActivity shop = openShop();
        // The bean-exchange entry opens an ad page that shows a web view.
        click(shop, R.id.rl_jd_exchange);
        AdDetailActivity page = nextWhenStarted(shop);
        String url = shadowOf((WebView) page.findViewById(R.id.wv_ad_detail)).getLastLoadedUrl();
        // Only the prefix up to sign= is compared, so the signature value itself is not checked;
        // the URL is passed as the failure message.
        assertTrue(url, url.startsWith("http://jd.dental.example/bean/exchange?uid=1&sign="));
    }

    @Test
    public void exchangingAGoodNeedsAnAddressSpendsThePointsAndIsListed() throws Exception {
        final ScoreShopActivity shop = openShop();
        // The first good of the first row costs 100 points, which the success screen reports
        // below.
        row(shop, 0).findViewById(R.id.ll_good1).performClick();
        final GoodsDetailActivity detail = next(shop);
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.tv_address) != null;
            }
        });
        // With no receiver stored, the address row shows a prompt instead of an address.
        assertEquals("您还未填写收货信息，马上去填写", text(detail.getWindow().getDecorView(), R.id.tv_address));
        click(detail, R.id.btn_exchange_now);
        // Exchanging without an address is refused with a toast before the confirm dialog appears.
        assertEquals("您还未填写收货地址", toast());

        click(detail, R.id.rl_receive_address);
        // The address editor was started for a result, so it is built by hand from the captured
        // intent.
        ShadowActivity.IntentForResult edit = startedForResult(detail);
        final ReceiveAddressActivity address = Robolectric.buildActivity(ReceiveAddressActivity.class, edit.intent).setup().get();
        ((EditText) address.findViewById(R.id.et_receive_people)).setText("王小明");
        ((EditText) address.findViewById(R.id.et_phone_number)).setText("13800000001");
        ((EditText) address.findViewById(R.id.tv_receive_address)).setText("北京市朝阳区");
        ((EditText) address.findViewById(R.id.et_detail_address)).setText("建国路88号");
        // Saving posts the address to the server, and the editor finishes only after the answer
        // arrives.
        click(address, R.id.btn_title_right);
        waitUntil(new Condition() {
            public boolean holds() {
                return address.isFinishing();
            }
        });
        // Feeding the editor's result back is what makes the detail screen redraw its address row.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        // Name and phone are separated by three spaces, with the region and the street joined by a
        // hyphen on the next line.
        assertEquals("王小明   13800000001\n北京市朝阳区-建国路88号", text(detail.getWindow().getDecorView(), R.id.tv_address));

        click(detail, R.id.btn_exchange_now);
        // The exchange asks for confirmation; the positive button sends the request.
        confirm(ConfirmDialog.class);
        ExchangeSuccessActivity success = nextWhenStarted(detail);
        // The detail screen closes itself once the success screen starts.
        assertTrue(detail.isFinishing());
        // 120 points minus the 100-point good leaves 20, as the success text states.
        assertEquals("本次使用100分,还剩20分", text(success.getWindow().getDecorView(), R.id.tv_exchange_score));
        // The shop header behind the success screen is already updated to 20 without a reload by
        // the test.
        assertEquals("20", text(shop.getWindow().getDecorView(), R.id.tv_score));
        assertEquals(20, server.store.find("users", "uid", 1).getInt("integral"));
        click(success, R.id.btn_continue_exchange);
        // Continue closes the success screen and returns to the shop.
        assertTrue(success.isFinishing());

        click(shop, R.id.ll_exchange_records);
        final ExchangeListActivity records = next(shop);
        waitUntil(new Condition() {
            public boolean holds() {
                return ((ViewGroup) records.findViewById(R.id.ll_content_layout)).getChildAt(0) instanceof ListView;
            }
        });
        ListAdapter rows = ((ListView) ((ViewGroup) records.findViewById(R.id.ll_content_layout)).getChildAt(0)).getAdapter();
        // Three records: the two seeded ones and the new exchange, which sits at position 2 with
        // status success.
        assertEquals(3, rows.getCount());
        assertEquals("声波电动牙刷", text(rows.getView(2, null, null), R.id.tv_good_name));
        assertEquals("兑换成功", text(rows.getView(2, null, null), R.id.tv_good_status));

        // 20 points left: the coupon at 50 is refused before any request
        row(shop, 0).findViewById(R.id.ll_good2).performClick();
        final GoodsDetailActivity coupon = next(shop);
        waitUntil(new Condition() {
            public boolean holds() {
                return coupon.findViewById(R.id.tv_good_name) != null;
            }
        });
        // The 50-point coupon is still confirmed first; only then is the shortfall detected.
        click(coupon, R.id.btn_exchange_now);
        confirm(ConfirmDialog.class);
        // With 20 points against a 50-point price the client refuses, and the store's integral
        // stays 20, so no exchange reached the server.
        assertEquals("您的积分不足", toast());
        assertEquals(20, server.store.find("users", "uid", 1).getInt("integral"));
    }

    @Test
    public void exchangeRecordsOpenTheirDetailsGoodsAndJdBeans() throws Exception {
        ScoreShopActivity shop = openShop();
        click(shop, R.id.ll_exchange_records);
        final ExchangeListActivity records = next(shop);
        waitUntil(new Condition() {
            public boolean holds() {
                return ((ViewGroup) records.findViewById(R.id.ll_content_layout)).getChildAt(0) instanceof ListView;
            }
        });
        ListView list = (ListView) ((ViewGroup) records.findViewById(R.id.ll_content_layout)).getChildAt(0);
        // Row 1 is a shipped goods exchange costing 100 points.
        assertEquals("已发货", text(list.getAdapter().getView(1, null, null), R.id.tv_good_status));
        assertEquals("100积分", text(list.getAdapter().getView(1, null, null), R.id.tv_good_price));

        // The item click uses position 1 and id 1, which the list's handler uses to pick the
        // record to open.
        list.performItemClick(list.getAdapter().getView(1, null, null), 1, 1);
        final ExchangeDetailActivity goods = next(records);
        waitUntil(new Condition() {
            public boolean holds() {
                return goods.findViewById(R.id.tv_dispatch_info) != null;
            }
        });
        View root = goods.getWindow().getDecorView();
        assertEquals("声波电动牙刷", text(root, R.id.tv_good_name));
        assertEquals("王小明   13800000001", text(root, R.id.tv_receive_people));
        assertEquals("北京市朝阳区-建国路88号", text(root, R.id.tv_receive_address));
        // The dispatch text puts the carrier and the waybill number on separate lines.
        assertEquals("承运公司：顺丰速运\n运单编号：SF1000000001", text(root, R.id.tv_dispatch_info));
        // Goods exchanges hide the bean section.
        assertEquals(View.GONE, goods.findViewById(R.id.rl_jd_exchange).getVisibility());

        // Row 0 is a bean exchange, so its detail shows the bean count and hides the receiver and
        // shipping block.
        list.performItemClick(list.getAdapter().getView(0, null, null), 0, 0);
        final ExchangeDetailActivity beans = next(records);
        waitUntil(new Condition() {
            public boolean holds() {
                return beans.findViewById(R.id.tv_jd_count) != null;
            }
        });
        assertEquals("300京豆", text(beans.getWindow().getDecorView(), R.id.tv_jd_count));
        assertEquals(View.VISIBLE, beans.findViewById(R.id.rl_jd_exchange).getVisibility());
        assertEquals(View.GONE, beans.findViewById(R.id.ll_actual_info).getVisibility());
    }

    @Test
    public void theGiftPackageIsPaidOnlyWhenPingppAnswersPaid() throws Exception {
        saveSeededLogin();
        server.store.find("users", "uid", 1).put("receiver", new JSONObject().put("uName", "王小明").put("tel", "13800000001")
                .put("address", "北京市朝阳区###建国路88号"));
        // Setting a fractional price checks that the price is shown as 1.5 and not rounded.
        server.store.find("shops", "shop_id", 28).put("money", 1.5);
        // Homepage banner 5 opens the gift package for shop 28.
        ActivityController<ValuePackageActivity> page = openGift(bannerIntent(launch(), 5));
        final ValuePackageActivity gift = page.get();
        View root = gift.getWindow().getDecorView();
        assertEquals("一元会员礼包", text(root, R.id.tv_gift_name));
        assertEquals("￥1.5", text(root, R.id.tv_gift_price));
        // The record link stays hidden until this gift has been claimed.
        assertEquals(View.GONE, gift.findViewById(R.id.tv_record).getVisibility());
        click(gift, R.id.btn_exchange_now);
        ShadowActivity.IntentForResult claim = startedForResult(gift);
        final SubmitGiftOrderActivity order = Robolectric.buildActivity(SubmitGiftOrderActivity.class, claim.intent).setup().get();
        // The stored address's separator between region and street is shown as a hyphen on the
        // order screen.
        assertEquals("北京市朝阳区-建国路88号", text(order.getWindow().getDecorView(), R.id.tv_receive_address));

        // the stand-in of Ping++ answers unpaid: the order stays unpaid, leaving asks first
        clickText(order, "立即支付");
        // Without a prior answerNextPaymentPaid the payment answers unpaid, yet an exchange record
        // has been created with status -1.
        pay(order);
        JSONObject exchange = server.store.find("exchanges", "shop_id", 28);
        assertEquals(-1, exchange.getInt("exchange_status"));
        // Leaving an unpaid order opens a confirm dialog instead of closing the screen.
        click(order, R.id.iv_title_left);
        Dialog leave = waitForDialog(ConfirmDialog.class);
        assertEquals("您的订单尚未支付完成，确定离开?", text(leave.getWindow().getDecorView(), R.id.tv_suspend));
        leave.findViewById(R.id.btn_right).performClick();
        // Pressing the dialog's right button keeps the order screen open.
        assertFalse(order.isFinishing());

        // Only the next payment answers paid, so the earlier unpaid path is unaffected.
        Pingpp.answerNextPaymentPaid();
        clickText(order, "立即支付");
        pay(order);
        // The gift success screen starts after the server has confirmed the paid order.
        ExchangeGiftSuccessActivity success = nextWhenStarted(order);
        assertEquals("领取礼包", text(success.getWindow().getDecorView(), R.id.tv_title));
        // The record found before payment is read again, so this check relies on the server
        // updating that same object in place to status 0.
        assertEquals(0, exchange.getInt("exchange_status"));

        // back on the gift page: claimed once, its record opens the gift's exchange
        page.pause().resume();
        waitUntil(new Condition() {
            public boolean holds() {
                return "已兑换".equals(text(gift.getWindow().getDecorView(), R.id.btn_exchange_now));
            }
        });
        // The record link is visible now that the gift is claimed, and it opens the exchange
        // detail.
        click(gift, R.id.tv_record);
        final ExchangeGiftDetailActivity record = next(gift);
        waitUntil(new Condition() {
            public boolean holds() {
                return record.findViewById(R.id.tv_exchange_status) != null;
            }
        });
        root = record.getWindow().getDecorView();
        assertEquals("一元会员礼包", text(root, R.id.tv_good_name));
        assertEquals("￥1.5", text(root, R.id.tv_good_price));
        assertEquals("兑换成功", text(root, R.id.tv_exchange_status));
        assertEquals("北京市朝阳区-建国路88号", text(root, R.id.tv_receive_address));
        // The address row in a gift record has no arrow, since it cannot be edited there.
        assertEquals(View.GONE, record.findViewById(R.id.iv_arrow).getVisibility());
    }

    @Test
    public void theCouponGiftEndsOnTheCouponSuccessScreen() throws Exception {
        saveSeededLogin();
        // Gift 29 is a coupon package priced at 4.99.
        ValuePackageActivity gift = openGift(giftIntent(29)).get();
        assertEquals("￥4.99", text(gift.getWindow().getDecorView(), R.id.tv_gift_price));
        click(gift, R.id.btn_exchange_now);
        ShadowActivity.IntentForResult claim = startedForResult(gift);
        SubmitGiftOrderActivity order = Robolectric.buildActivity(SubmitGiftOrderActivity.class, claim.intent).setup().get();
        Pingpp.answerNextPaymentPaid();
        clickText(order, "立即支付");
        // The charge sent for payment states the amount in the smallest unit: 4.99 times 100 gives
        // 499.
        assertTrue(pay(order).contains("\"amount\":499"));
        ExchangeCouponSuccessActivity success = nextWhenStarted(order);
        assertEquals("领取成功", text(success.getWindow().getDecorView(), R.id.tv_title));
        // Paying for the coupon gift creates a coupon record with code id 4 in the store.
        assertEquals("乐牙50元洗牙体验券", server.store.find("coupons", "coupon_code_id", 4).getString("name"));
    }

    @Test
    public void aPhysicalGiftWithoutAnAddressIsNotPaid() throws Exception {
        saveSeededLogin();
        // Without a seeded receiver, the physical gift has no address to ship to.
        ValuePackageActivity gift = openGift(giftIntent(28)).get();
        click(gift, R.id.btn_exchange_now);
        ShadowActivity.IntentForResult claim = startedForResult(gift);
        SubmitGiftOrderActivity order = Robolectric.buildActivity(SubmitGiftOrderActivity.class, claim.intent).setup().get();
        assertEquals("您的收货信息不完整，立即前去填写", text(order.getWindow().getDecorView(), R.id.tv_receive_address));
        clickText(order, "立即支付");
        // Payment is refused with a toast before any charge is requested.
        assertEquals("您还未选择收获地址，请前去选择", toast());
        // No exchange record exists for shop 28, so nothing was sent to the server.
        assertNull(server.store.find("exchanges", "shop_id", 28));
    }

    @Test
    public void theGiftPageIsSharedToWeChat() throws Exception {
        // The static request list is cleared so that getLastReq and the size below reflect only
        // this test.
        WXAPIFactory.listSentReqs.clear();
        skipFirstRun();
        ValuePackageActivity gift = openGift(giftIntent(28)).get();
        click(gift, R.id.iv_title_right);
        // Sharing to a person sends a request with the chat-session scene.
        waitForDialog(ShareDialog.class).findViewById(R.id.share2People).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
        // The shared link carries the gift's shop id.
        assertEquals("http://www.dental-gift.example/wx/ValuePackage?shopId=28", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("一元会员礼包", req.message.title);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        // With the client marked as not installed, sharing must stop before sending.
        WXAPIFactory.booWXAppInstalled = false;
        try {
            click(gift, R.id.iv_title_right);
            waitForDialog(ShareDialog.class).findViewById(R.id.share2Circle).performClick();
            assertEquals("安装微信客户端才能分享", toast());
            // The count stays at 1, the earlier request, so the second share was never sent.
            assertEquals(1, WXAPIFactory.listSentReqs.size());
        } finally {
            // The flag is static, so it is restored even when an assertion fails, keeping later
            // tests unaffected.
            WXAPIFactory.booWXAppInstalled = true;
        }
    }

    @Test
    public void myCouponsByStateThenBindingACodeAndUsingItNow() throws Exception {
        saveSeededLogin();
        final Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_my_coupon);
        final CouponListActivity coupons = next(main);
        ListView list = waitForCoupons(coupons);
        // The seeded coupon list holds three coupons: usable, used and expired, in that order.
        assertEquals(3, list.getAdapter().getCount());
        View usable = list.getAdapter().getView(0, null, list);
        assertEquals("洁牙代金券", text(usable, R.id.tv_name));
        assertEquals("满100元可用", text(usable, R.id.tv_condition));
        // Usable coupons show no state flag.
        assertEquals(View.GONE, usable.findViewById(R.id.iv_flag).getVisibility());
        // Used and expired coupons show different flag drawables, identified by their resource
        // ids.
        assertEquals(R.drawable.coupon_flag_used, flag(list, 1));
        assertEquals(R.drawable.coupon_flag_past, flag(list, 2));

        click(coupons, R.id.btn_title_right);
        ShadowActivity.IntentForResult add = startedForResult(coupons);
        final CouponBindActivity bind = Robolectric.buildActivity(CouponBindActivity.class, add.intent).setup().get();
        EditText code = (EditText) bind.findViewById(R.id.et_coupon_num);
        // This code differs from the valid one in its last character and is refused by the server.
        code.setText("A1B2C3D4E5F7");
        click(bind, R.id.btn_title_right);
        waitUntil(new Condition() {
            public boolean holds() {
                return "您输入的兑换码错误".equals(toast());
            }
        });
        code.setText("A1B2C3D4E5F6");
        click(bind, R.id.btn_title_right);
        waitUntil(new Condition() {
            public boolean holds() {
                // A valid code makes the bind screen finish after the server answers.
                return bind.isFinishing();
            }
        });
        assertEquals("绑定成功", toast());
        // Handing the bind result back is what makes the list reload and show the new-coupon
        // dialog.
        shadowOf(coupons).receiveResult(add.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        Dialog added = waitForDialog(ConfirmDialog.class);
        assertEquals("种植牙代金券", text(added.getWindow().getDecorView(), R.id.tv_title));
        // The list now holds four coupons.
        assertEquals(4, ((ListView) ((ViewGroup) coupons.findViewById(R.id.ll_content_layout)).getChildAt(0)).getAdapter().getCount());
        // The app-wide coupon count held in PersonalModel is updated to 2.
        assertEquals(2, PersonalModel.getInstance().getIntCouponCount());

        // The dialog's right button leaves the coupon list and switches the main screen's pager to
        // page 1.
        added.findViewById(R.id.btn_right).performClick();
        assertTrue(coupons.isFinishing());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_view_pager)).getCurrentItem());
    }

    @Test
    public void aCodeBoundBeforeIsRefused() throws Exception {
        saveSeededLogin();
        launch();
        // The bind screen is built without an intent, so it does not depend on being started from
        // the list.
        CouponBindActivity bind = Robolectric.buildActivity(CouponBindActivity.class).setup().get();
        ((EditText) bind.findViewById(R.id.et_coupon_num)).setText("BOUND0000001");
        click(bind, R.id.btn_title_right);
        waitUntil(new Condition() {
            public boolean holds() {
                return "此兑换码已被绑定".equals(toast());
            }
        });
        // A refused code keeps the bind screen open so that another code can be entered.
        assertFalse(bind.isFinishing());
    }

    @Test
    public void aCouponPickedForANewOrderIsHandedBack() throws Exception {
        saveSeededLogin();
        // as SubmitOrderActivity.chooseCoupon builds it: prepayment 100 of a 300 service
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponListActivity.class).putExtra("flag", 1)
                .putExtra("clinicId", 1).putExtra("category", 1).putExtra("type", 2).putExtra("enoughMoney", 100)
                .putExtra("count", 0).putExtra("price", 300).putExtra("intPrepaymentPrice", 100);
        launch();
        // Flag 1 opens the list in picking mode for an order, filtering coupons by clinic,
        // category and the amounts given.
        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class, intent).setup().get();
        ListView list = waitForCoupons(coupons);
        // Only one coupon fits this order.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The selector is shown because the coupon's 100 minimum is met by the enoughMoney of 100.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_selector).getVisibility());
        list.performItemClick(row, 0, 0);
        // Picking a usable coupon finishes the list at once with the choice in the result.
        assertTrue(coupons.isFinishing());
        Intent result = shadowOf(coupons).getResultIntent();
        assertEquals(1, result.getIntExtra("result", -1));
        assertEquals(1, result.getIntExtra("couponId", 0));
        assertEquals(1, result.getIntExtra("couponType", 0));
        // The result carries the coupon's id, its type and the 20 it takes off the price.
        assertEquals(20, result.getIntExtra("reduceMoney", 0));
    }

    @Test
    public void aCouponTooBigForTheRestOfAnOrderShowsWhyAndBackPicksNone() throws Exception {
        saveSeededLogin();
        // as OrderDetailActivity.chooseCoupon builds it: 50 of the price still to pay
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponListActivity.class).putExtra("flag", 1)
                .putExtra("clinicId", 1).putExtra("category", 1).putExtra("type", 1).putExtra("enoughMoney", 50)
                .putExtra("price", 300).putExtra("count", 1);
        launch();
        CouponListActivity coupons = Robolectric.buildActivity(CouponListActivity.class, intent).setup().get();
        ListView list = waitForCoupons(coupons);
        View row = list.getAdapter().getView(0, null, list);
        // 50 still to pay is below the coupon's 100 minimum, so the row explains why and offers no
        // selector.
        assertEquals("总价小于100元", text(row, R.id.tv_reason));
        assertEquals(View.GONE, row.findViewById(R.id.iv_selector).getVisibility());
        list.performItemClick(row, 0, 0);
        // Clicking an unusable row does nothing, and the list stays open.
        assertFalse(coupons.isFinishing());
        click(coupons, R.id.iv_title_left);
        assertTrue(coupons.isFinishing());
        // Leaving with the back arrow reports result 0, meaning no coupon was picked.
        assertEquals(0, shadowOf(coupons).getResultIntent().getIntExtra("result", -1));
    }

    @Test
    public void anAdPageFromTheHomepageOpensAndIsShared() throws Exception {
        WXAPIFactory.listSentReqs.clear();
        skipFirstRun();
        // Banner 0 opens an ad page whose web view loads the banner's link.
        AdDetailActivity ad = Robolectric.buildActivity(AdDetailActivity.class, bannerIntent(launch(), 0)).setup().get();
        assertEquals("http://www.app.example/activity/spring.html", shadowOf((WebView) ad.findViewById(R.id.wv_ad_detail)).getLastLoadedUrl());
        click(ad, R.id.iv_title_right);
        // Sharing to the circle sends a request with the timeline scene.
        waitForDialog(ShareDialog.class).findViewById(R.id.share2Circle).performClick();
        // The request is awaited because the share is sent after its data has been prepared.
        waitUntil(new Condition() {
            public boolean holds() {
                return WXAPIFactory.getLastReq() != null;
            }
        });
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
        assertEquals("http://www.app.example/activity/spring.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Title and description come from the banner's data.
        assertEquals("春季洁牙季", req.message.title);
        assertEquals("洁牙套餐限时优惠", req.message.description);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
    }

    @Test
    public void anAdPageLeftBeforeItsMessageIsAnsweredLoadsNothing() throws Exception {
        skipFirstRun();
        launch();
        // The list records the paths of requests the server has answered, and it grows as the
        // server replies.
        final List<String> answered = answered();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdDetailActivity.class)
                .putExtra("strWebUrl", "http://www.app.example/activity/spring.html").putExtra("intSymbolId", 3);
        ActivityController<AdDetailActivity> ad;
        // the server answers no API call until the screen is gone
        synchronized (server.store) {
            ad = Robolectric.buildActivity(AdDetailActivity.class, intent).setup();
            ad.get().finish();
            ad.pause().stop().destroy();
        }
        // Once the message request has been answered, its callback is queued for a screen that no
        // longer exists.
        waitUntil(new Condition() {
            public boolean holds() {
                return answered.toString().contains("/user/showMessageInfo");
            }
        });
        // Idling runs that callback.
        shadowOf(Looper.getMainLooper()).idle();
        // The web view was never added, so the late answer built nothing on the destroyed screen.
        assertNull(ad.get().findViewById(R.id.wv_ad_detail));
    }

    // ---- helpers of these screens ----

    /** logged in, the shop from the "我的" tab, its first page shown */
    private ScoreShopActivity openShop() throws Exception {
        // The shop needs a logged-in user, since it shows that user's points.
        saveSeededLogin();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_score_shop);
        final ScoreShopActivity shop = next(main);
        waitUntil(new Condition() {
            public boolean holds() {
                // Both the first page of goods and the header score must be present before the
                // shop can be used.
                return rows(shop) > 0 && !"".equals(score(shop));
            }
        });
        return shop;
    }

    /** the intent that homepage banner i starts, once the banners have come */
    private Intent bannerIntent(final Activity main, int i) throws Exception {
        // Banners come from the server, so the bar is awaited until its pager holds at least one
        // page.
        waitUntil(new Condition() {
            public boolean holds() {
                ViewGroup bar = (ViewGroup) main.findViewById(R.id.ll_homepage_ad_bar);
                return bar != null && bar.getChildCount() > 0 && ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getChildCount() > 0;
            }
        });
        // The pager sits as the first child of the bar's first child.
        ViewPager pager = (ViewPager) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.ll_homepage_ad_bar)).getChildAt(0)).getChildAt(0);
        // Without smooth scrolling, the pager jumps directly to page i.
        pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The page on screen is the child whose left edge equals the pager's scroll offset; with
        // pages 480 wide and i=2, the scroll is 960 and the child at left 960 is clicked.
        for (int c = 0; c < pager.getChildCount(); c++) {
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                pager.getChildAt(c).performClick();
            }
        }
        // The returned intent is taken off the main activity's list of started activities.
        return shadowOf(main).getNextStartedActivity();
    }

    /** the gift page opened by the intent a homepage banner "ValuePackage?id" builds, its gift shown */
    private ActivityController<ValuePackageActivity> openGift(Intent intent) throws Exception {
        // The controller is returned, not only the activity, so that tests can pause and resume
        // the page.
        final ActivityController<ValuePackageActivity> page = Robolectric.buildActivity(ValuePackageActivity.class, intent).setup();
        waitUntil(new Condition() {
            public boolean holds() {
                // The gift name view exists before the gift loads, so its text must also be
                // non-empty.
                return page.get().findViewById(R.id.tv_gift_name) != null
                        && !"".equals(text(page.get().getWindow().getDecorView(), R.id.tv_gift_name));
            }
        });
        return page;
    }

    /** after the start, as FragmentHomepage builds it for a banner "ValuePackage?id" */
    private Intent giftIntent(int intGiftId) throws Exception {
        // The app must have started first, as the gift page relies on the state set up at launch.
        launch();
        return new Intent().putExtra("intGiftId", intGiftId);
    }

    /** the score in the shop's header, "" while the list is reloading */
    private static String score(ScoreShopActivity shop) {
        TextView tvScore = (TextView) shop.findViewById(R.id.tv_score);
        // A missing header view is reported as "" so that callers can compare it without a null
        // check.
        return tvScore == null ? "" : tvScore.getText().toString();
    }

    private static ListView shopList(ScoreShopActivity shop) {
        // Until the list loads, the content layout's first child is not a ListView, and null is
        // returned.
        View content = ((ViewGroup) shop.findViewById(R.id.ll_content_layout)).getChildAt(0);
        return content instanceof ListView ? (ListView) content : null;
    }

    /** rows of goods (two a row), without the pull header, the shop header and the footer */
    private static int rows(ScoreShopActivity shop) {
        ListView list = shopList(shop);
        // Three adapter items are the pull header, the shop header and the footer; for example, 8
        // items give 5 rows, and a missing list or adapter counts as 0.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 3;
    }

    private static View row(ScoreShopActivity shop, int i) {
        ListView list = shopList(shop);
        // Offset 2 skips the pull header and the shop header, so row 0 is the first row of goods.
        return list.getAdapter().getView(i + 2, null, list);
    }

    private ListView waitForCoupons(final CouponListActivity coupons) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                // The content layout holds a ListView only after the coupons have arrived.
                return ((ViewGroup) coupons.findViewById(R.id.ll_content_layout)).getChildAt(0) instanceof ListView;
            }
        });
        return (ListView) ((ViewGroup) coupons.findViewById(R.id.ll_content_layout)).getChildAt(0);
    }

    private static int flag(ListView list, int i) {
        ImageView flag = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.iv_flag);
        // The result is the resource id the shown drawable was created from, or 0 when the flag is
        // hidden.
        return flag.getVisibility() == View.VISIBLE ? shadowOf(flag.getDrawable()).getCreatedFromResId() : 0;
    }

    /** the right button (positive) of the dialog shown */
    private void confirm(Class<? extends Dialog> cls) throws Exception {
        waitForDialog(cls).findViewById(R.id.btn_right).performClick();
        // Idling lets the click's posted work run before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the activity the given one starts once the server has answered, created */
    private <T extends Activity> T nextWhenStarted(final Activity from) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                // peek leaves the entry in place so that next(from) can still take it.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from);
    }

    /** Ping++'s page once the charge has come, its answer handed back; the charge it was given */
    private String pay(final Activity activity) throws Exception {
        // A one-element array carries the found intent out of the anonymous Condition.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(new Condition() {
            public boolean holds() {
                // Each poll takes one entry off the list, so any earlier non-payment entries are
                // dropped until the payment screen appears.
                started[0] = shadowOf(activity).getNextStartedActivityForResult();
                return started[0] != null && started[0].intent.getComponent().getClassName().equals(PaymentActivity.class.getName());
            }
        });
        ShadowActivity.IntentForResult payment = started[0];
        // Clearing stops a later next(activity) from returning the payment intent.
        shadowOf(activity).clearNextStartedActivities();
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, payment.intent).create().get();
        // The payment screen's result is returned to the caller as if it had finished, which
        // drives the order's paid or unpaid path.
        shadowOf(activity).receiveResult(payment.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Pingpp keeps the last charge statically, so the value returned belongs to the most
        // recent payment.
        return Pingpp.strLastCharge;
    }

    /** the activity the given one started for a result (taken off both lists of started ones) */
    private static ShadowActivity.IntentForResult startedForResult(Activity from) {
        // A start for a result is recorded in both lists, and leaving it in the plain list would
        // make a later next(from) return it.
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** clicks the button showing the text (the layout binds it by android:onClick) */
    private void clickText(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<View>();
        // The match is on the views' text, so the first view whose text contains the label is
        // clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((Button) found.get(0)).performClick();
        // The click's work posted to the main looper runs before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
