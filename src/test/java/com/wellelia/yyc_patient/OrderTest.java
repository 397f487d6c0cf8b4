/*
 * Exercises the service, booking, payment, order and comment screens under Robolectric against the
 * fake server. Tests reach screens by clicking from the main screen or through start. When a
 * screen asks for a result, forResult takes its request so the test can build the called screen
 * from that intent and hand the result back with receiveResult. Payments go through payWithPingpp,
 * which builds Ping++'s PaymentActivity from the request, and payPaid first makes the next answer
 * paid. Views and the entries in server.store are checked afterwards, and lastOrderList keeps the
 * order list that orderDetail opened for a later look.
 */
package com.wellelia.yyc_patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;
import com.wellelia.yyc_patient.activity.CommentDetailActivity;
import com.wellelia.yyc_patient.activity.CommentListActivity;
import com.wellelia.yyc_patient.activity.OrderCommentActivity;
import com.wellelia.yyc_patient.activity.OrderDetailActivity;
import com.wellelia.yyc_patient.activity.OrderListActivity;
import com.wellelia.yyc_patient.activity.PatientListActivity;
import com.wellelia.yyc_patient.activity.PayOrderActivity;
import com.wellelia.yyc_patient.activity.PayRevisitActivity;
import com.wellelia.yyc_patient.activity.PhotoAlbumActivity;
import com.wellelia.yyc_patient.activity.PhotoWallActivity;
import com.wellelia.yyc_patient.activity.ServiceDetailActivity;
import com.wellelia.yyc_patient.activity.ServiceListActivity;
import com.wellelia.yyc_patient.activity.SubmitOrderActivity;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.model.OrderModel;
import com.wellelia.yyc_patient.weight.myDialog.CancelDialog;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myDialog.UploadDialog;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Services, reservations, orders, payment and comments. */
public class OrderTest extends AppTest {

    @Test
    public void theServiceListPagesSortsAndFiltersThenOpensAService() throws Exception {
        // 11 more cleaning services of the Chaoyang clinic: 15 in all, a second page
        JSONArray services = server.store.data.getJSONArray("services");
        // Each copy starts from the service at index 3 and gets a new sid, a title and a price
        // equal to its number.
        for (int i = 5; i <= 15; i++) {
            services.put(new JSONObject(services.getJSONObject(3).toString()).put("sid", i).put("title", "洁牙" + i).put("price", i));
        }
        skipFirstRun();
        Activity main = launch();
        waitForHomepage(main);
        click(main, R.id.ll_treat_category);
        final ServiceListActivity list = next(main);
        // The first page holds 10 services; position 2 is the first service, after the two header
        // rows.
        RefreshListView rows = waitForRows(list, 10);
        View first = rows.getAdapter().getView(2, null, rows);
        assertEquals("超声波洁牙", text(first, R.id.tv_service_name));
        assertEquals("朝阳口腔诊所", text(first, R.id.tv_hos_name));
        assertEquals("三里屯", text(first, R.id.tv_address));
        // the list scrolled to its end
        list.onLoadingMore();
        waitForRows(list, 15);

        // The sort popup's row 2 reloads the first page in a new order, now led by a whitening
        // service.
        pick(list, R.id.ll_smart_spinner_layout, R.id.listView1, 2);
        rows = waitForRows(list, 10);
        assertEquals("牙齿美白", text(rows.getAdapter().getView(2, null, rows), R.id.tv_service_name));
        // Category row 7 leaves a single service, and clicking its row at position 2 with a null
        // view opens the detail of service 2.
        pick(list, R.id.ll_choose_spinner_layout, R.id.listView1, 7);
        rows = waitForRows(list, 1);
        rows.performItemClick(null, 2, 0);
        assertEquals(2, shadowOf(list).getNextStartedActivity().getIntExtra("intServiceId", 0));

        // 东城区 has no whitening service
        click(list, R.id.ll_area_spinner_layout);
        // The area popup has two levels: district row 3 is picked first, then row 1 of that
        // district's areas.
        PopupWindow area = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click((ListView) area.getContentView().findViewById(R.id.spinner_listview1), 3);
        click((ListView) area.getContentView().findViewById(R.id.spinner_listview2), 1);
        // With no service in that area, the content frame holds a TextView instead of the list.
        waitUntil(new Condition() {
            public boolean holds() {
                return ((ViewGroup) list.findViewById(R.id.fl_content_layout)).getChildAt(0) instanceof android.widget.TextView;
            }
        });
        // The title's back button finishes the list screen.
        button(list, "返回").performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aServicesDetailShowsItsCommentsAndReplies() throws Exception {
        skipFirstRun();
        // start launches the app first, then builds the detail screen for service 1.
        final ServiceDetailActivity detail = start(ServiceDetailActivity.class, new Intent().putExtra("intServiceId", 1));
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.tv_service_name) != null;
            }
        });
        View root = detail.getWindow().getDecorView();
        // The validity line joins the start and end dates, and only its prefix is compared.
        assertTrue(text(root, R.id.tv_valid_time).startsWith("2016-01-01至2030-12-"));
        assertEquals("评价(1)", text(root, R.id.tv_comment_count));
        // The first comment row shows the masked user name, 2 pictures and its replies, where a
        // reply to a reply reads as who replied to whom, then the text.
        ViewGroup comment = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.ll_comment_layout)).getChildAt(0);
        assertEquals("李*", text(comment, R.id.tv_username));
        assertEquals(2, ((ViewGroup) comment.findViewById(R.id.gl_image_layout)).getChildCount());
        ViewGroup replies = (ViewGroup) comment.findViewById(R.id.ll_child_comment_layout);
        assertEquals("王*明：请问疼吗", text(replies.getChildAt(0), R.id.tv_content));
        assertEquals("李*回复王*明：不疼", text(replies.getChildAt(1), R.id.tv_content));
        // Clicking the comment opens its detail with cid 1.
        comment.performClick();
        assertEquals(1, shadowOf(detail).getNextStartedActivity().getIntExtra("cid", 0));
    }

    @Test
    public void bookingAServiceNeedsAPatientAndATimeThenTheOrderIsCreatedAndListed() throws Exception {
        saveSeededLogin();
        // booking opens service 4's detail, presses the booking button and returns the form once
        // it has loaded.
        final SubmitOrderActivity submit = booking(4);
        button(submit, "提交订单").performClick();
        assertEquals("请选择就诊人", toast());

        click(submit, R.id.rl_choose_patient);
        // The patient chooser is started for a result; the test builds it from that very intent,
        // waits for its 5 patients and picks row 1.
        ShadowActivity.IntentForResult choose = forResult(submit, SubmitOrderActivity.REQUEST_PATIENT);
        final PatientListActivity patients = Robolectric.buildActivity(PatientListActivity.class, choose.intent).setup().get();
        waitUntil(new Condition() {
            public boolean holds() {
                return content(patients) instanceof ListView;
            }
        });
        ListView rows = (ListView) content(patients);
        assertEquals(5, rows.getAdapter().getCount());
        click(rows, 1);
        // Robolectric does not deliver results between activities built separately, so the
        // chooser's result code and intent are passed on explicitly.
        shadowOf(submit).receiveResult(choose.intent, shadowOf(patients).getResultCode(), shadowOf(patients).getResultIntent());
        assertEquals("王建国", text(submit.getWindow().getDecorView(), R.id.tv_patient));
        // A patient alone is not enough, since the time is still missing.
        button(submit, "提交订单").performClick();
        assertEquals("请选择预约时间", toast());

        chooseTomorrowsFirstHour(submit);
        assertTrue(text(submit.getWindow().getDecorView(), R.id.tv_visit_time).endsWith(" 09:00"));
        // the coupon list's answer for the seeded 20 yuan voucher: 30 of the 50 prepayment is left
        click(submit, R.id.rl_choose_coupon);
        shadowOf(submit).receiveResult(forResult(submit, SubmitOrderActivity.CHOOSE_COUPON).intent, Activity.RESULT_OK, new Intent()
                .putExtra("result", 1).putExtra("couponId", 1).putExtra("couponType", 1).putExtra("reduceMoney", 20));
        button(submit, "提交订单").performClick();
        // The payment screen opens only after the server has created the order, so the test waits
        // for it.
        PayOrderActivity pay = (PayOrderActivity) waitForNext(submit);
        assertEquals("30", text(pay.getWindow().getDecorView(), R.id.tv_pay_money));
        Activity success = payPaid(pay);
        assertEquals("预约成功", text(success.getWindow().getDecorView(), R.id.tv_title));
        // The new order gets id 5 after the 4 seeded ones, and records status 0, the coupon, the
        // 30 paid and the chosen hour.
        JSONObject order = server.store.find("orders", "oid", 5);
        assertEquals(0, order.getInt("status"));
        assertEquals(1, order.getInt("usedCouponId"));
        assertEquals(30, order.getJSONArray("payInfo").getJSONObject(0).getInt("payMoney"));
        assertEquals(2, order.getInt("treatment_id"));
        assertTrue(order.getString("reservationTime").endsWith(" 09:00:00"));
        // The success screen leads to the order list, where the new order is the fifth row, with
        // the chosen patient and the awaiting-assignment label.
        click(success, R.id.btn_check_order_detail);
        OrderListActivity list = next(success);
        waitForOrders(list);
        ListView orders = orderRows(list);
        assertEquals(5, orders.getAdapter().getCount());
        assertEquals("就诊人：王建国", text(orders.getAdapter().getView(4, null, orders), R.id.tv_patient_name));
        assertEquals("待分配", text(orders.getAdapter().getView(4, null, orders), R.id.tv_order_category));
    }

    @Test
    public void theServerRefusesASecondUnpaidBookingOfAService() throws Exception {
        saveSeededLogin();
        // order 1 of this service still awaits its prepayment
        final SubmitOrderActivity submit = booking(3);
        click(submit, R.id.rl_choose_patient);
        // the patient list's answer for the seeded user himself
        shadowOf(submit).receiveResult(forResult(submit, SubmitOrderActivity.REQUEST_PATIENT).intent, Activity.RESULT_OK,
                new Intent().putExtra("patientId", 1).putExtra("patientName", "王小明"));
        // With patient and time set the form is complete, so only the server can refuse it.
        chooseTomorrowsFirstHour(submit);
        button(submit, "提交订单").performClick();
        // On refusal the form finishes, toasts the server's message and opens the order list
        // instead of payment.
        waitUntil(new Condition() {
            public boolean holds() {
                return submit.isFinishing();
            }
        });
        assertEquals("您有订单未处理，请完成后再次请求", toast());
        // getShortClassName is relative to the package, so stripping the '.activity.' prefix
        // leaves the class's simple name.
        assertEquals("OrderListActivity", shadowOf(submit).getNextStartedActivity().getComponent().getShortClassName().replace(".activity.", ""));
        // No order was added: the store still holds the 4 seeded ones.
        assertEquals(4, server.store.data.getJSONArray("orders").length());
    }

    @Test
    public void payingAnOrderLeavesItUnpaidUntilPingppAnswersPaidThenItIsVerified() throws Exception {
        saveSeededLogin();
        OrderDetailActivity detail = orderDetail(launch(), 2);
        // Order 2 still has 99 to pay, both on its detail and on the payment screen.
        assertEquals("99", text(detail.getWindow().getDecorView(), R.id.tv_remain_pay));
        click(detail, R.id.btn_pay);
        PayOrderActivity pay = next(detail);
        assertEquals("99", text(pay.getWindow().getDecorView(), R.id.tv_pay_money));
        click(pay, R.id.btn_pay_now);
        // The first Ping++ answer is not paid, so the order stays in status 1.
        payWithPingpp(pay);
        assertEquals(1, server.store.find("orders", "oid", 2).getInt("status"));
        // Leaving an unpaid payment asks for confirmation; its right button is pressed before the
        // paid attempt on the same screen.
        click(pay, R.id.iv_title_left);
        Dialog leave = waitForDialog(ConfirmDialog.class);
        assertEquals("您的订单尚未支付完成，确定离开?", text(leave.getWindow().getDecorView(), R.id.tv_suspend));
        leave.findViewById(R.id.btn_right).performClick();

        // A paid answer leads to the success screen with the amount, and the server records status
        // 2 and the 99 paid.
        Activity success = payPaid(pay);
        assertEquals("PaySuccessActivity", success.getClass().getSimpleName());
        assertEquals("支付金额：99", text(success.getWindow().getDecorView(), R.id.tv_consume_price));
        JSONObject order = server.store.find("orders", "oid", 2);
        assertEquals(2, order.getInt("status"));
        assertEquals(99, order.getJSONArray("payInfo").getJSONObject(0).getInt("payMoney"));
    }

    @Test
    public void payingARevisitFeeLikewise() throws Exception {
        saveSeededLogin();
        OrderDetailActivity detail = orderDetail(launch(), 4);
        click(detail, R.id.btn_pay);
        // Order 4 has a revisit fee, so its pay button opens the revisit payment screen with 60 to
        // pay.
        PayRevisitActivity pay = next(detail);
        assertEquals("60", text(pay.getWindow().getDecorView(), R.id.tv_pay_money));
        click(pay, R.id.btn_pay_now);
        payWithPingpp(pay);
        // The revisit entry is read from the store before paying and the same object is checked
        // afterwards, so the server must update it in place.
        JSONObject revisit = server.store.find("orders", "oid", 4).getJSONArray("recheck").getJSONObject(0);
        assertEquals(0, revisit.getInt("isPay"));

        Activity success = payPaid(pay);
        assertEquals("支付金额：60", text(success.getWindow().getDecorView(), R.id.tv_consume_price));
        assertEquals(1, revisit.getInt("isPay"));
    }

    @Test
    public void myOrdersByStatusTabFromTheMineTabsBadges() throws Exception {
        saveSeededLogin();
        final Activity main = launch();
        click(main, R.id.ll_about_me);
        // The mine tab fetches order counts, and the waiting-visit badge becomes visible once they
        // arrive.
        waitUntil(new Condition() {
            public boolean holds() {
                return main.findViewById(R.id.tv_count_waiting_visit).getVisibility() == View.VISIBLE;
            }
        });
        // The badge's entry opens the order list on its tab, with 2 orders.
        click(main, R.id.ll_order_waiting_visit);
        OrderListActivity list = next(main);
        waitForOrders(list);
        ListView rows = orderRows(list);
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("喷砂洁牙", text(row, R.id.tv_service_name));
        assertEquals("待就诊", text(row, R.id.tv_order_category));
        assertEquals("就诊人：王小明", text(row, R.id.tv_patient_name));
        // The status tabs are found by index ids: tab 0 shows all 4 orders, and on tab 5 no order
        // list is inflated.
        click(list, 0);
        assertEquals(4, orderRows(list).getAdapter().getCount());
        click(list, 5);
        assertTrue(list.findViewById(R.id.lv_order) == null);
    }

    @Test
    public void anOrdersDetail() throws Exception {
        saveSeededLogin();
        OrderDetailActivity detail = orderDetail(launch(), 3);
        View root = detail.getWindow().getDecorView();
        assertEquals("朝阳口腔诊所", text(root, R.id.tv_hos_name));
        assertEquals("北京市朝阳区三里屯商圈工体北路8号", text(root, R.id.tv_hos_address));
        // Order 3 shows its number, status and money: 300 in total with 50 paid leaves 250.
        assertEquals("3", text(root, R.id.tv_order_num));
        assertEquals("待就诊", text(root, R.id.tv_order_status));
        assertEquals("300", text(root, R.id.tv_total_price));
        assertEquals("50", text(root, R.id.tv_already_pay));
        assertEquals("250", text(root, R.id.tv_remain_pay));
        assertEquals("2026-01-09 14:00:00", text(root, R.id.tv_vis_time));

        // Without an order id in the intent, the detail screen only toasts a query error.
        start(OrderDetailActivity.class, new Intent());
        assertEquals("查询错误", toast());
    }

    @Test
    public void cancellingAnOrderWithAReasonShowsItCancelled() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        final OrderDetailActivity detail = orderDetail(main, 1);
        // The cancel button asks for confirmation in a CancelDialog; confirming cancels the order
        // on the server, the detail finishes and the store shows status 15.
        click(detail, R.id.btn_cancel_order);
        Dialog cancel = waitForDialog(CancelDialog.class);
        assertEquals("订单取消后不可恢复,确定取消此订单？", text(cancel.getWindow().getDecorView(), R.id.description));
        cancel.findViewById(R.id.sure).performClick();
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.isFinishing();
            }
        });
        assertEquals("订单已取消", toast());
        assertEquals(15, server.store.find("orders", "oid", 1).getInt("status"));
        // The order list behind the detail is refreshed, and its first row, order 1, turns
        // cancelled.
        final OrderListActivity list = lastOrderList;
        waitUntil(new Condition() {
            public boolean holds() {
                ListView rows = orderRows(list);
                return rows != null && "已取消".equals(text(rows.getAdapter().getView(0, null, rows), R.id.tv_order_category));
            }
        });
    }

    @Test
    public void aCouponOnAnOrderAwaitingItsVisitThenPayingTheBalance() throws Exception {
        saveSeededLogin();
        final Activity main = launch();
        // The launch stores the user's coupons locally, and the test waits until one usable coupon
        // is counted there.
        waitUntil(new Condition() {
            public boolean holds() {
                return new OpeDbMethods(main).query_CouponCanUseNumber() == 1;
            }
        });
        OrderDetailActivity detail = orderDetail(main, 3);
        assertEquals("1张可用", text(detail.getWindow().getDecorView(), R.id.tv_coupon_choose_price));
        click(detail, R.id.ll_choose_layout);
        ShadowActivity.IntentForResult coupons = forResult(detail, OrderDetailActivity.REQUEST_CODE_COUPON);
        // The coupon chooser receives the remaining 250 as the amount a coupon must fit.
        assertEquals(250, coupons.intent.getIntExtra("enoughMoney", 0));
        // the coupon list's answer for the seeded 20 yuan voucher
        shadowOf(detail).receiveResult(coupons.intent, Activity.RESULT_OK, new Intent().putExtra("result", 1).putExtra("couponId", 1)
                .putExtra("couponType", 1).putExtra("reduceMoney", 20));
        // The 20 yuan coupon leaves 250 - 20 = 230 to pay.
        assertEquals("230", text(detail.getWindow().getDecorView(), R.id.tv_remain_pay));
        click(detail, R.id.btn_pay);
        PayOrderActivity pay = next(detail);
        Activity success = payPaid(pay);
        assertEquals("支付金额：230", text(success.getWindow().getDecorView(), R.id.tv_consume_price));
        JSONObject order = server.store.find("orders", "oid", 3);
        // Paid in full, the order reaches status 2; its real price is 300 - 20 = 280, and the
        // coupon is marked used.
        assertEquals(2, order.getInt("status"));
        assertEquals(1, order.getInt("usedCouponId"));
        assertEquals(280, order.getInt("realPrice"));
        assertEquals(1, server.store.find("coupons", "coupon_code_id", 1).getInt("is_used"));
    }

    @Test
    public void reviewingAnOrderWithStarsTextAndPhotosUploadsThemAndTheReviewIsListed() throws Exception {
        // Two photo files are written to a Camera folder in the cache, each holding its own name
        // as bytes, so their uploads can be told apart later.
        File album = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Camera");
        album.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            Files.write(new File(album, name).toPath(), name.getBytes("UTF-8"));
        }
        MediaImages.paths = new String[]{new File(album, "a.jpg").getPath(), new File(album, "b.jpg").getPath()};
        // Registering MediaImages under the media store's authority makes the photo screens'
        // queries return these two paths.
        Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
        saveSeededLogin();
        OrderDetailActivity detail = orderDetail(launch(), 4);
        click(detail, R.id.btn_comment);
        // The review screen is started with request code 2 and built from that intent.
        ShadowActivity.IntentForResult review = forResult(detail, 2);
        OrderCommentActivity comment = Robolectric.buildActivity(OrderCommentActivity.class, review.intent).setup().get();
        // Without stars nothing is sent; star 4 then sets the rating.
        click(comment, R.id.btn_title_right);
        assertEquals("您还没有评分呢", toast());
        click(comment, R.id.iv_star4);

        ViewGroup grid = (ViewGroup) comment.findViewById(R.id.gl_image_layout);
        // The grid's first cell opens the photo wall (request 0), whose left title button opens
        // the album list (also request 0); picking album row 1 returns to the wall, which then
        // shows the Camera folder.
        grid.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = forResult(comment, 0);
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class, pick.intent).setup().get();
        click(wall, R.id.btn_title_left);
        ShadowActivity.IntentForResult choose = forResult(wall, 0);
        PhotoAlbumActivity albums = Robolectric.buildActivity(PhotoAlbumActivity.class, choose.intent).setup().get();
        click((ListView) albums.findViewById(R.id.lv_photo_album), 1);
        shadowOf(wall).receiveResult(choose.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        assertEquals("Camera", text(wall.getWindow().getDecorView(), R.id.tv_title));
        GridView photos = (GridView) wall.findViewById(R.id.photo_wall_grid);
        // Both photos are chosen and confirmed, and the wall's result reaches the review, whose
        // grid then holds 3 cells.
        photos.performItemClick(null, 0, 0);
        photos.performItemClick(null, 1, 1);
        click(wall, R.id.btn_title_right);
        shadowOf(comment).receiveResult(pick.intent, shadowOf(wall).getResultCode(), shadowOf(wall).getResultIntent());
        assertEquals(3, grid.getChildCount());
        // with pictures but no text nothing is uploaded
        click(comment, R.id.btn_title_right);
        assertEquals("还是说两句吧~~", toast());
        ((EditText) comment.findViewById(R.id.et_comment_content)).setText("洗得很干净");

        // With text, the review uploads the photos in an UploadDialog whose ensure button appears
        // once the uploads are done.
        click(comment, R.id.btn_title_right);
        final Dialog upload = waitForDialog(UploadDialog.class);
        waitUntil(new Condition() {
            public boolean holds() {
                return upload.findViewById(R.id.ensure).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("上传完成", text(upload.findViewById(R.id.progress1), R.id.percent));
        // Confirming sends the review; the screen finishes and its result code goes back to the
        // detail, whose button turns to reviewed.
        upload.findViewById(R.id.ensure).performClick();
        final OrderCommentActivity reviewing = comment;
        waitUntil(new Condition() {
            public boolean holds() {
                return reviewing.isFinishing();
            }
        });
        assertEquals("评论成功", toast());
        shadowOf(detail).receiveResult(review.intent, shadowOf(comment).getResultCode(), null);
        assertEquals("已评价", text(detail.getWindow().getDecorView(), R.id.btn_comment));

        // The stored review has 4 stars and 2 file keys; the second key's uploaded bytes are
        // b.jpg's content, so the photos kept their order.
        JSONObject stored = server.store.find("comments", "oid", 4);
        assertEquals(4, stored.getInt("star"));
        JSONArray files = stored.getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("b.jpg", new String(server.ossObjects.get(files.getString(1)), "UTF-8"));
        // flag 0 lists the service's comments; row 1 is the newest, the new review with its 2
        // pictures.
        final CommentListActivity list = start(CommentListActivity.class, new Intent().putExtra("intId", 1).putExtra("flag", 0));
        RefreshListView rows = waitForComments(list);
        View newest = rows.getAdapter().getView(1, null, rows);
        assertEquals("洗得很干净", text(newest, R.id.tv_comment_content));
        assertEquals(2, ((ViewGroup) newest.findViewById(R.id.gl_image_layout)).getChildCount());
    }

    @Test
    public void theCommentsOfAServiceOrAClinicWithPictures() throws Exception {
        skipFirstRun();
        final ServiceDetailActivity detail = start(ServiceDetailActivity.class, new Intent().putExtra("intServiceId", 1));
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.rl_comment_title) != null;
            }
        });
        click(detail, R.id.rl_comment_title);
        CommentListActivity list = next(detail);
        RefreshListView rows = waitForComments(list);
        // The adapter counts 2 rows besides the comments, so 1 + 2 means one comment.
        assertEquals(1 + 2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("医生很专业，洗得很干净", text(row, R.id.tv_comment_content));
        ViewGroup replies = (ViewGroup) row.findViewById(R.id.ll_child_comment_layout);
        assertEquals("李*回复王*明：不疼", text(replies.getChildAt(1), R.id.tv_content));
        ((ViewGroup) row.findViewById(R.id.gl_image_layout)).getChildAt(1).performClick();
        Intent picture = shadowOf(list).getNextStartedActivity();
        assertEquals(Arrays.asList("comment-1.jpg", "comment-2.jpg"), picture.getStringArrayListExtra("picArray"));
        assertEquals(1, picture.getIntExtra("current", 0));

        // flag 1 lists the clinic's comments instead, 2 of them.
        CommentListActivity clinic = Robolectric.buildActivity(CommentListActivity.class, new Intent(detail, CommentListActivity.class)
                .putExtra("intId", 1).putExtra("flag", 1)).setup().get();
        rows = waitForComments(clinic);
        assertEquals("环境很好", text(rows.getAdapter().getView(1, null, rows), R.id.tv_comment_content));
        assertEquals(2 + 2, rows.getAdapter().getCount());
    }

    @Test
    public void readingACommentAndReplyingToAReply() throws Exception {
        saveSeededLogin();
        CommentListActivity list = start(CommentListActivity.class, new Intent().putExtra("intId", 1).putExtra("flag", 0));
        // Row 1 is the first comment, and clicking it opens its detail.
        waitForComments(list).performItemClick(null, 1, 0);
        final CommentDetailActivity detail = next(list);
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.commentContent) != null;
            }
        });
        View root = detail.getWindow().getDecorView();
        assertEquals("医生很专业，洗得很干净", text(root, R.id.commentContent));
        click(detail, R.id.btn_reply);
        assertEquals("请输入您要回复的内容", toast());

        RefreshListView replies = (RefreshListView) content(detail);
        // Clicking the reply at position 3 makes the next reply answer that reply's author, as the
        // hint shows.
        replies.performItemClick(null, 3, 0);
        EditText reply = (EditText) detail.findViewById(R.id.et_reply_content);
        assertEquals("回复李*", reply.getHint().toString());
        reply.setText("谢谢医生");
        Thread.sleep(1100);
        click(detail, R.id.btn_reply);
        final ListAdapter rows = replies.getAdapter();
        waitUntil(new Condition() {
            public boolean holds() {
                // The count grows to 3 + 3 once the new reply is shown, and the reply sits at
                // position 4.
                return rows.getCount() == 3 + 3;
            }
        });
        assertEquals("王*明回复李*：谢谢医生", text(rows.getView(2 + 2, null, replies), R.id.tv_content));
        // The stored reply, cid 5, belongs to comment 1 and is addressed to user 2, the author of
        // the reply clicked.
        JSONObject stored = server.store.find("comments", "cid", 5);
        assertEquals(1, stored.getInt("parentCid"));
        assertEquals(2, stored.getInt("replyUid"));
    }

    // ---- helpers of these screens ----

    /** a service's detail, then its booking form ("立即预约"), loaded */
    private SubmitOrderActivity booking(int sid) throws Exception {
        final ServiceDetailActivity detail = start(ServiceDetailActivity.class, new Intent().putExtra("intServiceId", sid));
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.tv_service_name) != null;
            }
        });
        button(detail, "立即预约").performClick();
        final SubmitOrderActivity submit = next(detail);
        waitUntil(new Condition() {
            public boolean holds() {
                return submit.findViewById(R.id.tv_service_name) != null;
            }
        });
        return submit;
    }

    /** the device's photos (Robolectric has no media store): the images the test put there */
    public static class MediaImages extends ContentProvider {
        /**
         * A test sets this before the provider is registered; every query returns exactly these
         * paths.
         */
        static String[] paths;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri, projection, selection and order are ignored: the cursor has one DATA column
            // and one row per path, in array order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        /**
         * Nothing else is supported: no type, no inserts, and updates and deletes touch 0 rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** what the screen started for this request code (screens opened with startActivity are listed too) */
    private ShadowActivity.IntentForResult forResult(final Activity screen, final int requestCode) throws Exception {
        // Starts made for another request code are taken off the queue and dropped while waiting,
        // so only a matching one is returned.
        waitUntil(new Condition() {
            public boolean holds() {
                ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
                if (started != null && started.requestCode != requestCode) {
                    shadowOf(screen).getNextStartedActivityForResult();
                    return false;
                }
                return started != null;
            }
        });
        // The matching request is taken, then the plain started list is drained so that later
        // lookups of started screens begin after it.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // the same screen, in the list of started ones
        }
        return request;
    }

    /** the comment list once its rows are shown */
    private RefreshListView waitForComments(final CommentListActivity list) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                // The adapter counts 2 extra rows, so more than 2 means at least one comment has
                // arrived.
                return list.findViewById(R.id.rlv_listview) != null && ((ListView) list.findViewById(R.id.rlv_listview)).getAdapter().getCount() > 2;
            }
        });
        return (RefreshListView) list.findViewById(R.id.rlv_listview);
    }

    /**
     * orderDetail sets this to the list it opened, so a test can check that list after the detail
     * closes.
     */
    private OrderListActivity lastOrderList;

    /** Mine tab → my orders → the order's row → its detail, loaded */
    private OrderDetailActivity orderDetail(Activity main, int oid) throws Exception {
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_my_order);
        lastOrderList = next(main);
        waitForOrders(lastOrderList);
        ListView rows = orderRows(lastOrderList);
        // Every row is checked and each one with the order id is clicked; the detail is then taken
        // as the list's next started screen.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((OrderModel) rows.getAdapter().getItem(i)).getIntOrderId() == oid) {
                click(rows, i);
            }
        }
        final OrderDetailActivity detail = next(lastOrderList);
        waitUntil(new Condition() {
            public boolean holds() {
                // The detail counts as loaded only once the order number text is non-empty, not
                // just present.
                return detail.findViewById(R.id.tv_order_num) != null && text(detail.getWindow().getDecorView(), R.id.tv_order_num).length() > 0;
            }
        });
        return detail;
    }

    private void waitForOrders(final OrderListActivity list) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                // At least one row must be there, and orderRows is null until the list is
                // inflated.
                return orderRows(list) != null && orderRows(list).getAdapter().getCount() > 0;
            }
        });
    }

    private ListView orderRows(OrderListActivity list) {
        return (ListView) list.findViewById(R.id.lv_order);
    }

    /** Ping++ answers the payment the screen asked for (unpaid unless the test said paid) */
    private void payWithPingpp(Activity screen) throws Exception {
        // The payment screen is only created, which is enough for it to set its result; the
        // calling screen then gets that result, and idling the looper runs its reaction.
        ShadowActivity.IntentForResult request = forResult(screen, Pingpp.REQUEST_CODE_PAYMENT);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, request.intent).create().get();
        shadowOf(screen).receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Ping++ answers paid: the screen the payment leads to */
    private Activity payPaid(Activity pay) throws Exception {
        // This must come before the click so that the payment the click starts answers paid.
        Pingpp.answerNextPaymentPaid();
        click(pay, R.id.btn_pay_now);
        payWithPingpp(pay);
        return waitForNext(pay);
    }

    /** the next screen the given one opens, once the server's answers have led there */
    private Activity waitForNext(final Activity from) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                // Peeking leaves the start in the queue for next() to take.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from);
    }

    private View content(Activity activity) {
        // Returns the content area's first child, where these screens put their list.
        return ((ViewGroup) activity.findViewById(R.id.ll_content_layout)).getChildAt(0);
    }

    /** the app started (it learns the server's address), then the screen opened with the intent its caller builds */
    private <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
        launch();
        // setClass points the intent at the screen class, so callers may pass a bare Intent.
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** the service list once it shows the given number of services */
    private RefreshListView waitForRows(final ServiceListActivity list, final int count) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                View content = ((ViewGroup) list.findViewById(R.id.fl_content_layout)).getChildAt(0);
                // two header rows and the footer
                return content instanceof RefreshListView && ((RefreshListView) content).getAdapter().getCount() == count + 3;
            }
        });
        return (RefreshListView) ((ViewGroup) list.findViewById(R.id.fl_content_layout)).getChildAt(0);
    }

    /** opens a filter bar popup and picks its row */
    private void pick(ServiceListActivity list, int bar, int listId, int position) {
        click(list, bar);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Uses the popup shown last, which is the one the bar just opened.
        click((ListView) popup.getContentView().findViewById(listId), position);
    }

    private void click(ListView list, int position) {
        // The row view comes from the adapter and the position doubles as the id; the looper is
        // then idled so the click's effects run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
