/*
 * Drives the patient app's group-buy screens under Robolectric against a stub server, and asserts
 * on the views, started intents, toasts and the server's in-memory store. Each test seeds or edits
 * server.store before opening the screen that reads it, waits on a Condition through waitUntil for
 * the screen to load, then acts and checks. The private helpers at the bottom open and load
 * screens. They also find the list inside a screen's content frame, hand back activity results for
 * payment, patients and WeChat replies, and find the last non-loading dialog. WXAPIFactory's
 * static fields and the PersonalModel singleton are shared beyond one test, so tests reset or
 * restore them.
 */
package com.wellelia.yyc_patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wellelia.yyc_patient.activity.GroupBuyingJoinActivity;
import com.wellelia.yyc_patient.activity.GrouponDetailActivity;
import com.wellelia.yyc_patient.activity.PatientListActivity;
import com.wellelia.yyc_patient.activity.PayGroupActivity;
import com.wellelia.yyc_patient.activity.PayGroupSuccessActivity;
import com.wellelia.yyc_patient.activity.SubmitOrderActivity;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group buying (拼团, 团购) and sharing to WeChat. */
public class GroupTest extends AppTest {

    @Test
    public void theGroupListFiltersSortsRefreshesAndLoadsMore() throws Exception {
        // The service list in the store is edited in place, so the screen opened below sees these
        // extra services.
        JSONArray services = server.store.data.getJSONArray("services");
        for (int i = 0; i < 10; i++) {
            // Each copy reparses the first service's JSON text, so the puts change only the copy
            // and not the first service. With i = 9 the copy has sid 19 and price 109, the price
            // the sorted list later shows at row 11.
            services.put(new JSONObject(services.getJSONObject(0).toString()).put("sid", 10 + i).put("price", 100 + i).put("groupon", 0));
        }
        skipFirstRun();
        // Skipping the first run without saving a login, so the list screen is used logged out.
        Activity main = groupTab(launch());
        click(main, R.id.rl_group_list);
        Activity list = next(main);
        // The first page holds 10 data rows; waitForList already leaves out the header and footer
        // rows.
        ListView lv = waitForList(list, 10);
        assertEquals("朝阳口腔诊所  超声波洁牙", text(row(lv, 0), R.id.tv_name));
        assertEquals("3人团", text(row(lv, 0), R.id.tv_count));
        assertEquals("单人价 200", text(row(lv, 0), R.id.tv_single_buying_price));

        // Sort option 3 reorders the list, so a different service comes first.
        pick(list, R.id.ll_smart_layout, 3);
        lv = waitForList(list, 10);
        assertEquals("东城牙科  窝沟封闭", text(row(lv, 0), R.id.tv_name));
        // Scrolling past the last row makes the list ask for the next page, which here brings it
        // to 12 rows and ends it.
        scrollToEnd(lv);
        waitForList(list, 12);
        assertEquals("没有更多数据", text(lv, R.id.footer_text));
        assertEquals("￥109", text(row(lv, 11), R.id.tv_group_buying_price));

        // Pulling down reloads from the first page, so the count drops back to 10.
        pullDown(lv);
        waitForList(list, 10);

        // Filter option 6 matches nothing, so the content frame shows the empty-list text and the
        // bar shows the chosen label.
        pick(list, R.id.ll_choice_layout, 6);
        waitUntilShown(list, "暂无拼团");
        assertEquals("牙齿美白", text(list.getWindow().getDecorView(), R.id.tv_choice));
        pick(list, R.id.ll_choice_layout, 1);
        lv = waitForList(list, 10);
        // Position 2 is data row 1, because the header takes position 0.
        lv.performItemClick(row(lv, 1), 2, 2);
        assertEquals(10, shadowOf(list).getNextStartedActivity().getIntExtra("sid", 0));
        click(list, R.id.btn_title_right);
        assertEquals(StubServer.BASE_URL + "/wx/spellGroupIntroduced", shadowOf(list).getNextStartedActivity().getStringExtra("strWebUrl"));
    }

    @Test
    public void aGroupServiceShowsItsOpenGroupsAndComments() throws Exception {
        saveSeededLogin();
        Activity detail = groupDetail();
        View root = detail.getWindow().getDecorView();
        // The detail button text joins the group size with the group price; the store's service
        // has 3 per group at 99 and 200 alone.
        assertEquals("3人团 ￥99", text(root, R.id.btn_group_buying));
        assertEquals("单独购买 ￥200", text(root, R.id.btn_single_buying));
        assertEquals("2", text(root, R.id.tv_invite_count));
        assertEquals("2016-01-01至2030-12-31", text(root, R.id.tv_valid_time));
        assertEquals("评价(1)", text(root, R.id.tv_comment_count));
        ViewGroup comments = (ViewGroup) detail.findViewById(R.id.ll_comment_layout);
        assertEquals("医生很专业，洗得很干净", text(comments.getChildAt(0), R.id.tv_comment_content));
        assertTrue(text(comments.getChildAt(0), R.id.tv_content).contains("请问疼吗"));
        View group = ((ViewGroup) detail.findViewById(R.id.ll_groups_layout)).getChildAt(0);
        assertEquals("138****0002", text(group, R.id.tv_sponsor));
        // The seeded open group has 1 member of 3, so it is 2 short.
        assertEquals("差2人成团", text(group, R.id.tv_remain_join_count));
        group.performClick();
        // Tapping a listed group opens that group's page by its gid.
        assertEquals(1, shadowOf(detail).getNextStartedActivity().getIntExtra("gid", 0));
    }

    @Test
    public void buyingAloneOpensTheOrderFormAtTheSinglePrice() throws Exception {
        saveSeededLogin();
        Activity detail = groupDetail();
        click(detail, R.id.btn_single_buying);
        Intent order = shadowOf(detail).getNextStartedActivity();
        assertEquals("SubmitOrderActivity", name(order));
        assertEquals(200, order.getIntExtra("price", 0));
        assertEquals(1, order.getIntExtra("sid", 0));
        assertTrue(order.getBooleanExtra("canUseCoupon", false));
        assertEquals(1, order.getIntExtra("type", 0));
        // Only the century is checked, since the end date comes from the store's service data.
        assertTrue(order.getStringExtra("endTime").startsWith("20"));

        // the order the form makes keeps the single price
        final Activity submit = Robolectric.buildActivity(SubmitOrderActivity.class, order).setup().get();
        // The order form loads its service after setup, so the test waits until the service name
        // view exists.
        waitUntil(new Condition() {
            public boolean holds() {
                return submit.findViewById(R.id.tv_service_name) != null;
            }
        });
        click(submit, R.id.rl_choose_patient);
        // Handing back the patient picker's result as if a patient had been chosen.
        shadowOf(submit).receiveResult(shadowOf(submit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("patientId", 1).putExtra("patientName", "王小明"));
        chooseTomorrowsFirstHour(submit);
        button(submit, "提交订单").performClick();
        assertEquals("OrderSuccessActivity", name(waitForStarted(submit)));
        // The new order is the one the store numbers 5, and it keeps the single price rather than
        // the group price.
        assertEquals(200, server.store.find("orders", "oid", 5).getInt("price"));
    }

    @Test
    public void loggedOutBuyingAloneOrStartingAGroupAsksToLogIn() throws Exception {
        skipFirstRun();
        Activity detail = groupDetail();
        click(detail, R.id.btn_single_buying);
        // Each button opens the login screen while logged out, and neither may create a group.
        assertEquals("LoginActivity", name(shadowOf(detail).getNextStartedActivity()));
        click(detail, R.id.btn_group_buying);
        assertEquals("LoginActivity", name(shadowOf(detail).getNextStartedActivity()));
        assertEquals("您还没有登录", toast());
        // Still one group, the seeded one, so no group was made.
        assertEquals(1, server.store.data.getJSONArray("groups").length());
    }

    @Test
    public void aNewGroupGoesToPaymentAndIsListedUnderMyGroups() throws Exception {
        saveSeededLogin();
        Activity detail = groupDetail();
        click(detail, R.id.btn_group_buying);
        Intent pay = waitForStarted(detail);
        assertEquals("PayGroupActivity", name(pay));
        // Starting a group makes group 2 after the seeded group 1, and intFlag 0 marks a new group
        // rather than a join.
        assertEquals(2, pay.getIntExtra("intGroupId", 0));
        assertEquals(0, pay.getIntExtra("intFlag", 1));
        // The pay intent carries the new member order's id, which is the groupinfo_id of the
        // unpaid row.
        JSONObject member = server.store.find("groupMembers", "groupinfo_id", pay.getIntExtra("intGroupMemberOrderId", 0));
        assertEquals(1, member.getInt("uid"));
        assertFalse(member.getBoolean("paid"));

        // An empty user name makes the next start send the user to complete their details first.
        server.store.find("users", "uid", 1).put("name", "");
        click(detail, R.id.btn_group_buying);
        assertEquals("PerfectedInfoActivity", name(waitForStarted(detail)));
        assertEquals("请先完善个人信息", toast());

        ListView groups = myGroups(launch(), 1);
        View row = groups.getAdapter().getView(0, null, groups);
        assertEquals("超声波洁牙", text(row, R.id.tv_service_name));
        // The group just started, still unpaid, is listed as in progress.
        assertEquals("拼团中", text(row, R.id.tv_status));
    }

    @Test
    public void joiningAGroupGoesToPaymentAndAFullOrEndedGroupOffersANewOne() throws Exception {
        saveSeededLogin();
        Activity join = groupPage(new Intent().putExtra("gid", 1));
        assertEquals("我要参团", text(join.getWindow().getDecorView(), R.id.btn_right));
        assertEquals("还差2人,有所爱有所期待", text(join.getWindow().getDecorView(), R.id.tv_group_description));
        click(join, R.id.btn_right);
        Intent pay = waitForStarted(join);
        assertEquals(1, pay.getIntExtra("intGroupId", 0));
        // intFlag 1 marks a join of an existing group, unlike 0 for a new group.
        assertEquals(1, pay.getIntExtra("intFlag", 0));
        assertEquals(1, server.store.find("groupMembers", "groupinfo_id", pay.getIntExtra("intGroupMemberOrderId", 0)).getInt("gid"));

        // filled by others meanwhile: the server refuses the join
        server.store.find("services", "sid", 1).put("groupNum", 1);
        click(join, R.id.btn_right);
        waitUntil(new Condition() {
            public boolean holds() {
                return "提交订单失败".equals(toast());
            }
        });
        // Reopening the page reads the full group and offers to start a new one, showing the
        // status icon.
        Activity full = groupPage(new Intent().putExtra("gid", 1));
        assertEquals("我要开团", text(full.getWindow().getDecorView(), R.id.btn_right));
        assertEquals(View.VISIBLE, full.findViewById(R.id.iv_group_status).getVisibility());
        click(full, R.id.btn_right);
        Intent start = waitForStarted(full);
        // Starting from a full group's page creates group 2 with flag 0, as from the service
        // detail.
        assertEquals(0, start.getIntExtra("intFlag", 1));
        assertEquals(2, start.getIntExtra("intGroupId", 0));

        server.store.find("services", "sid", 1).put("groupNum", 3);
        // Restoring size 3 while moving the end time into the past makes the same 2-short group
        // count as failed.
        server.store.find("groups", "gid", 1).put("end_time", "2020-01-02T00:00:00.000Z");
        Activity ended = groupPage(new Intent().putExtra("gid", 1));
        assertEquals("还差2人拼团失败，您可以参加其他拼团内容", text(ended.getWindow().getDecorView(), R.id.tv_group_description));
        assertEquals("我要开团", text(ended.getWindow().getDecorView(), R.id.btn_right));
    }

    @Test
    public void anUnpaidAnswerLeavesTheOrderUnpaidAndAPaidOneMakesTheUserAMember() throws Exception {
        saveSeededLogin();
        Activity detail = groupDetail();
        click(detail, R.id.btn_group_buying);
        Intent payIntent = waitForStarted(detail);
        int intOrderId = payIntent.getIntExtra("intGroupMemberOrderId", 0);
        final Activity pay = Robolectric.buildActivity(PayGroupActivity.class, payIntent).setup().get();
        // The pay screen shows the size and price of the group the intent names.
        assertEquals("3人团: ￥99", text(pay.getWindow().getDecorView(), R.id.tv_group_info));

        pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog leave = waitForDialog();
        assertEquals("您的订单尚未支付完成，确定离开?", text(leave.getWindow().getDecorView(), R.id.tv_suspend));
        // Pressing the dialog's right button keeps the pay screen open.
        leave.findViewById(R.id.btn_right).performClick();
        assertFalse(pay.isFinishing());

        click(pay, R.id.btn_pay_now);
        // Without a paid answer set first, the Ping++ result leaves the member row unpaid and the
        // screen open.
        deliverPayment(pay);
        // Idling the main looper runs any queued work from the result before the store is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.store.find("groupMembers", "groupinfo_id", intOrderId).getBoolean("paid"));
        assertFalse(pay.isFinishing());

        // Arming the stub's next payment answer as paid.
        Pingpp.answerNextPaymentPaid();
        click(pay, R.id.btn_pay_now);
        deliverPayment(pay);
        // A paid result makes the screen finish once the server has marked the member paid.
        waitUntil(new Condition() {
            public boolean holds() {
                return pay.isFinishing();
            }
        });
        assertTrue(server.store.find("groupMembers", "groupinfo_id", intOrderId).getBoolean("paid"));
        Intent page = shadowOf(pay).getNextStartedActivity();
        assertEquals(2, page.getIntExtra("gid", 0));
        // The group page opens with the new group and this member's order id as gmid.
        assertEquals(intOrderId, page.getIntExtra("gmid", 0));
        Activity join = groupPage(page);
        assertEquals("还差2人拼团成功", text(join.getWindow().getDecorView(), R.id.btn_right));

        // A second pay screen for the same intent hits the order already paid.
        Activity again = Robolectric.buildActivity(PayGroupActivity.class, payIntent).setup().get();
        click(again, R.id.btn_pay_now);
        assertEquals("此订单已支付", text(waitForDialog().getWindow().getDecorView(), R.id.tv_suspend));
        // Two charges from the two earlier attempts; the attempt on the paid order adds none.
        assertEquals(2, server.store.data.getJSONArray("charges").length());
    }

    @Test
    public void aMemberOfASucceededGroupReservesAVisit() throws Exception {
        // A paid membership of user 1 in seeded group 1, under member order id 2.
        server.store.data.getJSONArray("groupMembers").put(new JSONObject().put("groupinfo_id", 2).put("gid", 1).put("uid", 1).put("paid", true));
        // With groupNum 2 the seeded member plus this one fill the group, so it has succeeded and
        // awaits a booking.
        server.store.find("services", "sid", 1).put("groupNum", 2);
        saveSeededLogin();
        Activity mine = launch();
        ListView groups = myGroups(mine, 1);
        View row = groups.getAdapter().getView(0, null, groups);
        assertEquals("拼团成功,待预约", text(row, R.id.tv_status));
        // the group's page as the service page opens it, without the member's order id
        final Activity join = groupPage(new Intent().putExtra("gid", 1));
        assertEquals("立即预约", text(join.getWindow().getDecorView(), R.id.btn_right));

        click(join, R.id.btn_right);
        // Booking checks the patient first and the visit time second, each with its own toast.
        assertEquals("请选择就诊人", toast());
        click(join, R.id.rl_choose_patient);
        Intent patients = shadowOf(join).getNextStartedActivity();
        assertEquals(PatientListActivity.class.getName(), patients.getComponent().getClassName());
        shadowOf(join).receiveResult(patients, Activity.RESULT_OK, new Intent().putExtra("patientId", 1).putExtra("patientName", "王小明"));
        click(join, R.id.btn_right);
        assertEquals("请选择就诊时间", toast());
        click(join, R.id.rl_choose_visit_time);
        // Confirming the time picker as it opens chooses its first offered hour.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_btn).performClick();
        final String strTime = text(join.getWindow().getDecorView(), R.id.tv_visit_time);
        assertTrue(strTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:00"));

        click(join, R.id.btn_right);
        Intent success = waitForStarted(join);
        assertEquals("PayGroupSuccessActivity", name(success));
        JSONObject member = server.store.find("groupMembers", "groupinfo_id", 2);
        // The stored time is the shown time with seconds appended; the patient id 1 becomes
        // treatment_id.
        assertEquals(strTime + ":00", member.getString("reservationTime"));
        assertEquals(1, member.getInt("treatment_id"));
        // The success screen gets the order the server created for the booking.
        assertEquals(member.getInt("oid"), success.getIntExtra("intOrderId", 0));
        Activity done = Robolectric.buildActivity(PayGroupSuccessActivity.class, success).setup().get();
        click(done, R.id.btn_check_order_detail);
        final Activity order = next(done);
        waitUntil(new Condition() {
            public boolean holds() {
                return order.findViewById(R.id.tv_order_num) != null && text(order.getWindow().getDecorView(), R.id.tv_order_num).length() > 0;
            }
        });
        View root = order.getWindow().getDecorView();
        assertEquals(String.valueOf(member.getInt("oid")), text(root, R.id.tv_order_num));
        assertEquals("超声波洁牙", text(root, R.id.tv_service_name));
        // The order shows the group price of 99 as already paid.
        assertEquals("99", text(root, R.id.tv_already_pay));
        assertEquals(strTime + ":00", text(root, R.id.tv_vis_time));
    }

    @Test
    public void myGroupsShowsEachGroupsStateOrNoneAtAll() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_my_group);
        // With no memberships the list screen shows its empty text instead of a list.
        waitUntilShown(next(main), "暂无拼团记录");

        // User 1 joins seeded group 1, which with 2 of 3 members is still in progress.
        server.store.data.getJSONArray("groupMembers").put(new JSONObject().put("groupinfo_id", 2).put("gid", 1).put("uid", 1).put("paid", true));
        // Group 2 for service 3 has an end time already passed, so its row shows failure.
        server.store.data.getJSONArray("groups").put(new JSONObject().put("gid", 2).put("sid", 3).put("uid", 1)
                .put("add_time", "2020-01-01T00:00:00.000Z").put("end_time", "2020-01-02T00:00:00.000Z"));
        // The user's paid membership of group 2 is member order 3.
        server.store.data.getJSONArray("groupMembers").put(new JSONObject().put("groupinfo_id", 3).put("gid", 2).put("uid", 1).put("paid", true));
        ListView groups = myGroups(launch(), 2);
        assertEquals("拼团中", text(groups.getAdapter().getView(0, null, groups), R.id.tv_status));
        View failed = groups.getAdapter().getView(1, null, groups);
        assertEquals("拼团失败", text(failed, R.id.tv_status));
        assertEquals("东城牙科", text(failed, R.id.tv_hospital_name));
        // The row's detail area opens that group's page, carrying gid 2 and member order id 3.
        failed.findViewById(R.id.ll_group_detail).performClick();
        Intent page = shadowOf((Activity) groups.getContext()).getNextStartedActivity();
        assertEquals(2, page.getIntExtra("gid", 0));
        assertEquals(3, page.getIntExtra("gmid", 0));
    }

    @Test
    public void grouponListsFilterByCategoryMarkEndedAndFullAndOpenADetail() throws Exception {
        skipFirstRun();
        Activity main = groupTab(launch());
        click(main, R.id.ll_groupon_wash);
        final Activity wash = next(main);
        assertEquals("洗牙", text(wash.getWindow().getDecorView(), R.id.tv_choice));
        // The wash category starts with one listed groupon.
        ListView lv = waitForList(wash, 1);
        assertEquals("马上团", text(row(lv, 0), R.id.tv_buy_now));
        assertEquals("结束时间：2030-12-31", text(row(lv, 0), R.id.tv_end_time));
        assertEquals("已售： 25", text(row(lv, 0), R.id.tv_already_sold));
        // Choice 0 widens the list to 3 rows, including one that has ended and one that is full.
        pick(wash, R.id.ll_choice_layout, 0);
        lv = waitForList(wash, 3);
        assertEquals("已结束", text(row(lv, 1), R.id.tv_buy_now));
        assertEquals("名额已满", text(row(lv, 2), R.id.tv_buy_now));
        // Position 2 is data row 1, the ended groupon of service 2.
        lv.performItemClick(row(lv, 1), 2, 2);
        Intent detail = shadowOf(wash).getNextStartedActivity();
        assertEquals("GrouponDetailActivity", name(detail));
        assertEquals(2, detail.getIntExtra("sid", 0));

        click(main, R.id.rl_hot_recommond);
        Activity hot = next(main);
        // The hot-recommend screen titles itself for all hot groupons.
        assertEquals("全部热门", text(hot.getWindow().getDecorView(), R.id.tv_title));
        lv = waitForList(hot, 2);
        assertEquals("海淀口腔诊所  牙齿美白", text(row(lv, 1), R.id.tv_groupon_name));
        // Choice 4 leaves the one ended groupon; choice 2 leaves none and shows the empty-filter
        // text.
        pick(hot, R.id.ll_choice_layout, 4);
        lv = waitForList(hot, 1);
        assertEquals("已结束", text(row(lv, 0), R.id.tv_buy_now));
        pick(hot, R.id.ll_choice_layout, 2);
        waitUntilShown(hot, "暂无筛选内容");
    }

    @Test
    public void aGrouponDetailOrdersOnToTheOrderFormUnlessFullOrEnded() throws Exception {
        saveSeededLogin();
        Activity main = groupTab(launch());
        ((ViewGroup) main.findViewById(R.id.ll_hot_recommond_layout)).getChildAt(0).performClick();
        final Activity detail = next(main);
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.btn_submit) != null;
            }
        });
        View root = detail.getWindow().getDecorView();
        assertEquals("超声波洁牙", text(root, R.id.tv_service_name));
        assertEquals("已售 25", text(root, R.id.tv_already_sold));
        assertEquals("张医生", text(root, R.id.tv_doctor_name));
        assertEquals("北京市朝阳区三里屯商圈工体北路8号", text(root, R.id.tv_address));
        click(detail, R.id.btn_submit);
        Intent order = shadowOf(detail).getNextStartedActivity();
        assertEquals("SubmitOrderActivity", name(order));
        // The order form gets the groupon price 99 and the hospital name.
        assertEquals(99, order.getIntExtra("price", 0));
        assertEquals("朝阳口腔诊所", order.getStringExtra("hName"));

        // Service 2 has ended and service 3 is full, so each button shows the reason and starts
        // nothing.
        for (int sid = 2; sid <= 3; sid++) {
            final Activity closed = Robolectric.buildActivity(GrouponDetailActivity.class,
                    new Intent().putExtra("sid", sid)).setup().get();
            waitUntil(new Condition() {
                public boolean holds() {
                    return closed.findViewById(R.id.btn_submit) != null;
                }
            });
            assertEquals(sid == 2 ? "已结束" : "名额已满", text(closed.getWindow().getDecorView(), R.id.btn_submit));
            click(closed, R.id.btn_submit);
            assertNull(shadowOf(closed).getNextStartedActivity());
        }
    }

    @Test
    public void sharingAGroupSendsItsLinkToWeChatAndOnlyTheAppShareEarnsTheRewardOnce() throws Exception {
        // The sent-request list is static and outlives a test, so it is emptied first.
        WXAPIFactory.listSentReqs.clear();
        saveSeededLogin();
        Activity detail = groupDetail();
        click(detail, R.id.iv_title_right);
        waitForDialog().findViewById(R.id.share2People).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
        // The link carries the page path URL-encoded and a state naming the service.
        assertTrue(url(req).contains("%2fwx%2fspellGroupDetails") && url(req).contains("state=123+sid-1#"));
        // share2People sends to a chat session; share2Circle below sends to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("超声波洁牙", req.message.title);
        // A reply with errCode 0 is taken as a successful share.
        reply(0);
        assertEquals("分享成功", toast());

        Activity join = groupPage(new Intent().putExtra("gid", 1));
        click(join, R.id.iv_title_right);
        waitForDialog().findViewById(R.id.share2Circle).performClick();
        req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
        assertTrue(url(req).contains("%2fwx%2fspellExcursions") && url(req).contains("state=123+gid-1#"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);

        // The installed flag is static, so it is restored in the finally block even if an assert
        // fails.
        WXAPIFactory.booWXAppInstalled = false;
        try {
            click(join, R.id.iv_title_right);
            waitForDialog().findViewById(R.id.share2People).performClick();
            assertEquals("安装微信客户端才能分享", toast());
        } finally {
            WXAPIFactory.booWXAppInstalled = true;
        }
        // The share made without WeChat installed was never sent, leaving the 2 from before.
        assertEquals(2, WXAPIFactory.listSentReqs.size());
        // The group shares left the score at 120.
        assertEquals(120, server.store.find("users", "uid", 1).getInt("integral"));

        Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_invite);
        waitForDialog().findViewById(R.id.share2People).performClick();
        reply(0);
        // The invite share from the Mine tab earns 500, so 120 becomes 620 on the server and in
        // PersonalModel.
        assertEquals("恭喜您获得500积分", toast());
        assertEquals(620, PersonalModel.getInstance().getIntScore());
        // A second success reply adds nothing; 620 holds on both sides.
        reply(0);
        assertEquals(620, server.store.find("users", "uid", 1).getInt("integral"));
        assertEquals(620, PersonalModel.getInstance().getIntScore());
    }

    /**
     * The event bus and the request queue outlive a test: screens it left open stop listening, and
     * answers still on their way to them are dropped.
     */
    // ---- helpers of these screens ----

    /** the group-buy tab of the main screen, loaded */
    private Activity groupTab(final Activity main) throws Exception {
        // The tab counts as loaded once the hot-recommend strip has at least one child.
        click(main, R.id.ll_groupon);
        waitUntil(new Condition() {
            public boolean holds() {
                View list = main.findViewById(R.id.ll_hot_recommond_layout);
                return list != null && ((ViewGroup) list).getChildCount() > 0;
            }
        });
        return main;
    }

    /** the 拼团 detail of service 1, from the group strip of the group-buy tab */
    private Activity groupDetail() throws Exception {
        Activity main = groupTab(launch());
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.msvGroup);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick();
        final Activity detail = next(main);
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.btn_group_buying) != null;
            }
        });
        return detail;
    }

    /** GroupBuyingJoinActivity as the intent opens it, loaded */
    private Activity groupPage(Intent intent) throws Exception {
        // Copying the intent keeps the caller's Intent apart from the one the new activity holds.
        final Activity join = Robolectric.buildActivity(GroupBuyingJoinActivity.class,
                new Intent(intent)).setup().get();
        waitUntil(new Condition() {
            public boolean holds() {
                return join.findViewById(R.id.btn_right) != null;
            }
        });
        return join;
    }

    /** My groups from the Mine tab, once it lists the given number of rows */
    private ListView myGroups(Activity main, final int count) throws Exception {
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_my_group);
        final Activity mine = next(main);
        waitUntil(new Condition() {
            public boolean holds() {
                // The count is compared with the adapter as is, with no header or footer taken
                // off, unlike waitForList.
                return content(mine) instanceof ListView && ((ListView) content(mine)).getAdapter().getCount() == count;
            }
        });
        return (ListView) content(mine);
    }

    private static View content(Activity activity) {
        // List screens put their content in one of two frames, so the second is tried when the
        // first is missing.
        View frame = activity.findViewById(R.id.fl_content_layout);
        if (frame == null) {
            frame = activity.findViewById(R.id.ll_content_layout);
        }
        ViewGroup group = (ViewGroup) frame;
        // An empty frame is returned itself, so callers see a ViewGroup with no children rather
        // than null.
        return group.getChildCount() == 0 ? group : group.getChildAt(0);
    }

    /** waits until the content frame shows the view with the given text (an empty list) */
    private void waitUntilShown(final Activity activity, final String strText) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                View view = content(activity);
                // An empty screen shows a TextView as the content view's first child; its text
                // tells which empty state it is.
                return view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
                        && strText.equals(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString());
            }
        });
    }

    /** the list of a list screen once it holds the given number of rows */
    private ListView waitForList(final Activity activity, final int rows) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                ListView lv = listOf(activity);
                // The adapter counts a header and a footer row beside the data, so 10 rows means
                // an adapter count of 12.
                return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() - 2 == rows;
            }
        });
        return listOf(activity);
    }

    private static ListView listOf(Activity activity) {
        View view = content(activity);
        // A screen's content is either the ListView itself or a view holding one with id listView.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        return (ListView) view.findViewById(R.id.listView);
    }

    /** data row k of a RefreshListView (its header is position 0) */
    private static View row(ListView lv, int k) {
        // Position k + 1 skips the header, so row 0 asks the adapter for position 1.
        return lv.getAdapter().getView(k + 1, null, lv);
    }

    /** picks item i of the popup that the filter or sort bar opens */
    private void pick(Activity activity, int bar, int i) {
        click(activity, bar);
        // The popup the bar opened is the application's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView lv = (ListView) popup.getContentView().findViewById(R.id.listView1);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        // Idling the main looper lets the reload the pick sets off be posted before the caller
        // waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** scrolls the list down until it asks for the next page */
    private void scrollToEnd(ListView lv) {
        // getCount is read again on each pass, so rows added by a page load during the scroll are
        // visited too.
        for (int p = 0; p < lv.getCount(); p++) {
            lv.setSelection(p);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** drags the list down from its top and lets go */
    private void pullDown(ListView lv) {
        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // One gesture from y 10 to y 2000: the down, move and up events share the down time and
        // are 100 ms apart.
        lv.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lv.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        lv.onTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 10, 2000, 0));
    }

    /** the activity the given one started next, once it has */
    private Intent waitForStarted(final Activity from) throws Exception {
        // A one-element array lets the anonymous Condition hand its result back to this method.
        final Intent[] started = new Intent[1];
        waitUntil(new Condition() {
            public boolean holds() {
                // Each poll removes the intent it reads from the shadow's queue, so the intent
                // returned is the next one not yet read.
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** hands the Ping++ payment the activity started back to it (other screens started for a result are passed over) */
    private void deliverPayment(final Activity activity) throws Exception {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitUntil(new Condition() {
            public boolean holds() {
                started[0] = shadowOf(activity).getNextStartedActivityForResult();
                // Starts for other request codes are read off and dropped until the Ping++ payment
                // request turns up.
                return started[0] != null && started[0].requestCode == Pingpp.REQUEST_CODE_PAYMENT;
            }
        });
        // Only create is run on the payment activity; its set result is then handed to the waiting
        // activity through receiveResult.
        Activity payment = Robolectric.buildActivity(PaymentActivity.class, started[0].intent).create().get();
        shadowOf(activity).receiveResult(started[0].intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    }

    /** WeChat comes back to the app with a reply to the last share */
    private void reply(int errCode) throws Exception {
        final Activity entry = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode)).setup().get();
        waitUntil(new Condition() {
            public boolean holds() {
                return entry.isFinishing();
            }
        });
    }

    private Dialog waitForDialog() throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The loading dialog is skipped, so the result is the first real dialog shown
                // after it.
                return dialog != null && dialog.isShowing() && !(dialog instanceof LoadingDialog);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String url(SendMessageToWX.Req req) {
        // Shares here always carry a web page object; its URL is the shared link.
        return ((WXWebpageObject) req.message.mediaObject).webpageUrl;
    }
}
