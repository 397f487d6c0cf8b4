/*
 * Robolectric tests drive the app's launch and main screen against a local stub server. Each test
 * seeds server data, OSS objects or preferences, launches through the inherited helpers, and waits
 * with waitUntil for background answers before it checks views, dialogs, toasts, started intents
 * and server state. The app's requests go through the port in the http.proxyPort system property,
 * so pointing it at a closed port makes the server unreachable. Idling the main looper runs posted
 * main-thread work between a click and the check after it. Profile checks read the PersonalModel
 * singleton.
 */
package com.wellelia.yyc_patient;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wellelia.yyc_patient.activity.EntranceActivity;
import com.wellelia.yyc_patient.activity.MainActivity;
import com.wellelia.yyc_patient.activity.NewFeaturesActivity;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.weight.myDialog.ChoosePhotoDialog;
import com.wellelia.yyc_patient.weight.myDialog.GetCouponDialog;
import com.wellelia.yyc_patient.weight.myDialog.ShareDialog;
import com.wellelia.yyc_patient.weight.myDialog.SignSuccessDialog;
import com.wellelia.yyc_patient.weight.myDialog.UpdateDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import io.rong.imkit.RongIMClientWrapper;
import io.rong.imlib.RongIMClient;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts, EntranceActivity to the main screen and its tabs. */
public class StartTest extends AppTest {

    @Test
    public void firstRunShowsNewFeaturesThenMainAndSecondLaunchGoesStraightToMain() throws Exception {
        // On a first run the launch lands on the new-features screen, and the main screen exists
        // only after its enter button is tapped.
        Activity first = launch();
        assertTrue(first instanceof NewFeaturesActivity);
        click(first, R.id.btn_enter_main);
        Activity main = next(first);
        assertTrue(main instanceof MainActivity);
        waitForHomepage(main);
        // The second launch opens MainActivity directly, which shows the first run was recorded as
        // done.
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void unreachableServerOffersReconnectAndExit() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves a port with no listener, so
        // requests sent there fail to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // With requests routed to the dead port, the entrance screen's startup call fails and it
        // shows its reconnect dialog.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        final Activity entrance = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        Dialog dialog = waitForDialog();
        // The stub server's port is restored before reconnect is tapped, because the retried
        // request goes out on the click and must reach a live server.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        dialog.findViewById(R.id.reConnect).performClick();
        // The entrance finishes only after the retried call has returned. With no first-run flag
        // set, it then forwards to the features screen.
        waitUntil(new Condition() {
            public boolean holds() {
                return entrance.isFinishing();
            }
        });
        assertTrue(next(entrance) instanceof NewFeaturesActivity);

        // Second pass: exit must finish the entrance without starting any next screen.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        Activity again = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        waitForDialog().findViewById(R.id.exitProgram).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void anUpdateIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "apk-bytes".getBytes("UTF-8");
        // The update config and the APK are served as OSS objects. A version the app treats as
        // newer makes MainActivity show the update dialog with this description.
        server.ossObjects.put("yycUpdateConfig.json", "{\"version\":\"9.9.9\",\"description\":\"修复问题\"}".getBytes("UTF-8"));
        server.ossObjects.put("yycPatient.apk", apk);
        skipFirstRun();
        final Activity main = launch();
        Dialog dialog = waitForDialog();
        assertTrue(dialog instanceof UpdateDialog);
        assertEquals("修复问题", text(dialog.getWindow().getDecorView(), R.id.et_description));
        dialog.findViewById(R.id.btn_confirm).performClick();
        // A one-element array lets the anonymous Condition pass the captured intent back out,
        // because the locals it reads must be final.
        final Intent[] install = new Intent[1];
        waitUntil(new Condition() {
            public boolean holds() {
                install[0] = shadowOf(main).getNextStartedActivity();
                return install[0] != null;
            }
        });
        // The installer intent must be a VIEW with the APK MIME type. The file its URI names must
        // hold exactly the served bytes, which shows the download was written whole.
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void aServerVersionNewerInItsSecondPartIsOfferedOverAThreePartOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installed versionName is 1.0.1 against the server's 1.1. Compared part by part, the
        // first parts are equal (1 and 1), then 1 beats 0, so 1.1 is newer even though it has
        // fewer parts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
        server.ossObjects.put("yycUpdateConfig.json", "{\"version\":\"1.1\",\"description\":\"修复问题\"}".getBytes("UTF-8"));
        skipFirstRun();
        // The saved version preference matches the installed name, so both local values sit at
        // 1.0.1 for the comparison.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("version", "1.0.1").commit();
        launch();
        assertTrue(waitForDialog() instanceof UpdateDialog);
    }

    @Test
    public void theBottomBarSwitchesTabs() throws Exception {
        skipFirstRun();
        Activity main = launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_view_pager);
        // Each bottom-bar entry selects a pager page: group buy selects 1, mine selects 2 and the
        // homepage selects 0.
        click(main, R.id.ll_groupon);
        assertEquals(1, pager.getCurrentItem());
        click(main, R.id.ll_about_me);
        assertEquals(2, pager.getCurrentItem());
        // Selecting a tab also swaps its icon. The check compares the resource the shown drawable
        // was created from.
        assertEquals(R.mipmap.aboutme_select, shadowOf(((android.widget.ImageView) main.findViewById(R.id.iv_aboutme)).getDrawable()).getCreatedFromResId());
        click(main, R.id.ll_homepage);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theHomepageShowsTheServersExpertsAndDiseasesAndSavesTheProfile() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        waitForHomepage(main);
        LinearLayout experts = (LinearLayout) main.findViewById(R.id.ll_expert_layout);
        // The doctor's name is read from child 1 of the expert layout, the row where this seeded
        // expert appears.
        assertEquals("李医生", text(experts.getChildAt(1), R.id.tv_doc_name));
        assertEquals("龋齿", text(main.getWindow().getDecorView(), R.id.btn_common_disease1));
        // Loading the homepage also fills the PersonalModel singleton and the local coupon table
        // from the seeded user. The seed gives a score of 120 and one usable coupon.
        assertEquals("王小明", PersonalModel.getInstance().getStrUsername());
        assertEquals(120, PersonalModel.getInstance().getIntScore());
        assertEquals(1, new OpeDbMethods(main).query_CouponCanUseNumber());
    }

    @Test
    public void withNoExpertsTheHomepageSaysSoInAReadableSize() throws Exception {
        // An empty experts array in the store makes the homepage put a single TextView where the
        // expert rows would go.
        server.store.data.put("senses", new JSONArray());
        skipFirstRun();
        final Activity main = launch();
        // This polls because the expert layout is filled from a background request, not on launch.
        waitUntil(new Condition() {
            public boolean holds() {
                LinearLayout experts = (LinearLayout) main.findViewById(R.id.ll_expert_layout);
                return experts != null && experts.getChildAt(0) instanceof TextView;
            }
        });
        TextView none = (TextView) ((LinearLayout) main.findViewById(R.id.ll_expert_layout)).getChildAt(0);
        assertEquals("暂无专家信息", none.getText().toString());
        // The text size is compared in pixels: 14sp converted with this screen's display metrics,
        // within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, main.getResources().getDisplayMetrics()), none.getTextSize(), 0.01f);
    }

    @Test
    public void answersReachingTheTabsAfterTheMainScreenIsLeftAreDropped() throws Exception {
        skipFirstRun();
        // The entrance is driven by hand so that MainActivity can be built below from the exact
        // intent the entrance started.
        final Activity entrance = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        waitUntil(new Condition() {
            public boolean holds() {
                return entrance.isFinishing();
            }
        });
        // This is a live list of the request paths the server has answered, read again by the
        // condition below.
        final List<String> answered = answered();
        // the server answers no API call until the screen is gone
        synchronized (server.store) {
            // The controller takes the activity through its whole lifecycle inside the block. When
            // the block ends, the tabs' requests are still in flight and their views are already
            // destroyed.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(entrance).getNextStartedActivity()).setup();
            main.get().finish();
            main.pause().stop().destroy();
        }
        // This waits for both tab answers to go out, then idles the looper so their callbacks run
        // against the dead screen. The test passes as long as nothing throws.
        waitUntil(new Condition() {
            public boolean holds() {
                return answered.toString().contains("/user/showHomePage") && answered.toString().contains("/user/showTeethPage");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachBannerOpensWhatItsHrefNames() throws Exception {
        skipFirstRun();
        Activity main = launch();
        waitForHomepage(main);
        // Banners 0 to 3 each lead to a different target. The package part of the short class name
        // is stripped so that plain names can be compared.
        assertEquals("AdDetailActivity", clickBanner(main, R.id.ll_homepage_ad_bar, 0).getComponent().getShortClassName().replace(".activity.", ""));
        assertEquals("LoginActivity", clickBanner(main, R.id.ll_homepage_ad_bar, 1).getComponent().getShortClassName().replace(".activity.", ""));
        Intent gift = clickBanner(main, R.id.ll_homepage_ad_bar, 2);
        // The gift banner's intent carries gift id 29 from the seeded banner.
        assertEquals(29, gift.getIntExtra("intGiftId", 0));
        assertEquals("AboutYYCActivity", clickBanner(main, R.id.ll_homepage_ad_bar, 3).getComponent().getShortClassName().replace(".activity.", ""));
        // The fifth banner starts nothing, so clickBanner returns null.
        assertNull(clickBanner(main, R.id.ll_homepage_ad_bar, 4));
    }

    @Test
    public void checkInOnTheHomepageThenTheMineTabRefusesASecond() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        waitForHomepage(main);
        click(main, R.id.btn_sign);
        Dialog dialog = waitForDialog(SignSuccessDialog.class);
        // The dialog text starts with the reward. The seeded score of 120 plus 10 gives the 130
        // awaited below.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.tv_suspend).startsWith("签到获得10积分"));
        waitUntil(new Condition() {
            public boolean holds() {
                return PersonalModel.getInstance().getIntScore() == 130;
            }
        });
        assertEquals("已签到", text(main.getWindow().getDecorView(), R.id.btn_sign));
        // A second tap is refused on the device with a toast. The mine tab's sign entry refuses
        // with its own text.
        click(main, R.id.btn_sign);
        assertEquals("您今日已经签到", toast());
        click(main, R.id.ll_about_me);
        click(main, R.id.ll_sign_layout);
        assertEquals("亲,您今日已经签到了哦", toast());
        // The server's stored integral is 130, which shows that exactly one check-in reached it.
        assertEquals(130, server.store.find("users", "uid", 1).getInt("integral"));
    }

    @Test
    public void theServerRefusesACheckInMadeElsewhereTheSameDay() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        waitForHomepage(main);
        // Only the server's record is stamped with today's check-in, after the homepage has
        // loaded, so the app still offers the button. The refusal toast must therefore come from
        // the server's answer.
        server.store.find("users", "uid", 1).put("lastCheckinTime", stubserver.Store.utcNow());
        click(main, R.id.btn_sign);
        waitUntil(new Condition() {
            public boolean holds() {
                return "您已经签到".equals(toast());
            }
        });
    }

    @Test
    public void commonDiseasesPageAndOpenAndTheExpertsAndShortcutsOpenTheirScreens() throws Exception {
        skipFirstRun();
        Activity main = launch();
        waitForHomepage(main);
        // The next-page button moves the disease buttons to the following set, so button 1 now
        // shows the disease with id 9.
        click(main, R.id.btn_next_page);
        assertEquals("牙齿美白", text(main.getWindow().getDecorView(), R.id.btn_common_disease1));
        click(main, R.id.btn_common_disease1);
        Intent disease = shadowOf(main).getNextStartedActivity();
        assertEquals(9, disease.getIntExtra("commonDiseaseId", 0));
        assertEquals("牙齿美白", disease.getStringExtra("commonDiseaseName"));

        ((LinearLayout) main.findViewById(R.id.ll_expert_layout)).getChildAt(2).performClick();
        // Child 2 of the expert layout is the seeded expert with sense id 3, which is passed as a
        // string extra.
        Intent expert = shadowOf(main).getNextStartedActivity();
        assertEquals("ExpertIntroduceActivity", name(expert));
        assertEquals("3", expert.getStringExtra("senseId"));

        click(main, R.id.ll_search);
        assertEquals("SearchActivity", name(shadowOf(main).getNextStartedActivity()));
        click(main, R.id.ll_near_hos);
        assertEquals("HospitalNearActivity", name(shadowOf(main).getNextStartedActivity()));
        // The question entry needs a login. With none saved, it redirects to the login screen and
        // shows a toast.
        click(main, R.id.rl_question);
        assertEquals("LoginActivity", name(shadowOf(main).getNextStartedActivity()));
        assertEquals("您还没有登录", toast());
    }

    @Test
    public void newCouponsPopUpOnceThenAreKnown() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        waitForHomepage(main);
        // The seeded user has one unseen coupon. Showing it marks the coupon as known in the local
        // database, so the unknown-coupon query comes back empty.
        Dialog dialog = waitForDialog(GetCouponDialog.class);
        assertEquals(1, ((android.widget.ListView) dialog.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(0, new OpeDbMethods(main).query_UnKnownCoupon().size());
        dialog.dismiss();

        Activity again = launch();
        waitForHomepage(again);
        // The latest dialog may still be the first, now dismissed, coupon dialog, so the check
        // also requires it to be showing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof GetCouponDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theGroupBuyTabShowsTheTeethPageAndItsEntriesOpen() throws Exception {
        skipFirstRun();
        final Activity main = launch();
        click(main, R.id.ll_groupon);
        // The hot list is filled from a background answer, so this waits for its first row.
        waitUntil(new Condition() {
            public boolean holds() {
                View list = main.findViewById(R.id.ll_hot_recommond_layout);
                return list != null && ((ViewGroup) list).getChildCount() > 0;
            }
        });
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.ll_hot_recommond_layout);
        View first = rows.getChildAt(0);
        assertTrue(text(first, R.id.tv_groupon_name).contains("超声波洁牙"));
        assertEquals("已售: 25", text(first, R.id.tv_already_sold));
        first.performClick();
        Intent groupon = shadowOf(main).getNextStartedActivity();
        assertEquals("GrouponDetailActivity", name(groupon));
        // The row's intent carries the group-buy's sid, 1 for the first seeded entry.
        assertEquals(1, groupon.getIntExtra("sid", 0));
        click(main, R.id.rl_group_list);
        assertEquals("GroupBuyingListActivity", name(shadowOf(main).getNextStartedActivity()));
        click(main, R.id.ll_groupon_plant);
        // The plant shortcut opens the list filtered to category 2.
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("intCategory", 0));
        // The group-buy tab has its own ad bar. Its first banner passes its web URL on to the ad
        // screen.
        Intent ad = clickBanner(main, R.id.ll_groupon_ad_bar, 0);
        assertEquals("AdDetailActivity", name(ad));
        assertEquals("http://www.app.example/activity/teeth.html", ad.getStringExtra("strWebUrl"));
        assertEquals("AboutYYCActivity", name(clickBanner(main, R.id.ll_groupon_ad_bar, 1)));
    }

    @Test
    public void aTeethPageAnswerWithoutItsBannersOrGroupsOffersARetry() throws Exception {
        // Removing every service's groupon field leaves the teeth-page answer without the data the
        // tab needs. The tab's content layout then shows a TextView as a retry prompt.
        JSONArray services = server.store.data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            services.getJSONObject(i).remove("groupon");
        }
        skipFirstRun();
        final Activity main = launch();
        click(main, R.id.ll_groupon);
        final View tab = groupTab(main);
        waitUntil(new Condition() {
            public boolean holds() {
                return ((ViewGroup) tab.findViewById(R.id.ll_content_layout)).getChildAt(0) instanceof TextView;
            }
        });
        // From here on, every request gets a success status with an empty groupon list. Tapping
        // the prompt retries, and that answer still lacks the page's parts, so the tab shows its
        // load-again button.
        answerEverythingWith("{\"status\":1,\"grouponData\":[]}");
        ((ViewGroup) tab.findViewById(R.id.ll_content_layout)).getChildAt(0).performClick();
        waitUntil(new Condition() {
            public boolean holds() {
                return tab.findViewById(R.id.btn_loadagain) != null;
            }
        });
    }

    @Test
    public void theMineTabShowsTheProfileAndOrderBadges() throws Exception {
        saveSeededLogin();
        final Activity main = launch();
        click(main, R.id.ll_about_me);
        // The badges become visible only once the order counts arrive.
        waitUntil(new Condition() {
            public boolean holds() {
                return main.findViewById(R.id.tv_count_waiting_visit).getVisibility() == View.VISIBLE;
            }
        });
        View root = main.getWindow().getDecorView();
        assertEquals("王小明", text(root, R.id.tv_username));
        // The seed gives two orders waiting for a visit and one awaiting prepayment. The
        // waiting-distribute badge stays gone.
        assertEquals("2", text(root, R.id.tv_count_waiting_visit));
        assertEquals("1", text(root, R.id.tv_count_prepayment));
        assertEquals(View.GONE, main.findViewById(R.id.tv_count_waiting_distribute).getVisibility());
        click(main, R.id.ll_order_waiting_visit);
        Intent orders = shadowOf(main).getNextStartedActivity();
        assertEquals("OrderListActivity", name(orders));
        // The default of 100 lets the check tell a missing extra apart from category 1.
        assertEquals(1, orders.getIntExtra("intOrderCategory", 100));
    }

    @Test
    public void loggedOutTheMineTabOffersLoginAndGatesItsShortcuts() throws Exception {
        skipFirstRun();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        assertTrue(main.findViewById(R.id.mine_user_not_login).isShown());
        // My cases needs a login and redirects to the login screen, while settings opens without
        // one.
        click(main, R.id.rl_my_case);
        assertEquals("LoginActivity", name(shadowOf(main).getNextStartedActivity()));
        assertEquals("您还没有登录", toast());
        click(main, R.id.rl_setting);
        assertEquals("SettingActivity", name(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void theAvatarIsUploadedAndShown() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.iv_user_image);
        waitForDialog(ChoosePhotoDialog.class).findViewById(R.id.tv_choose_album).performClick();
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning a picked image URI as the pick result makes the app start the crop step.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop intent names the output file. No cropper runs under Robolectric, so the test
        // writes three bytes there itself before returning the crop result.
        final File photo = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The upload is done when the profile's head image URL equals the file name. After that,
        // the served OSS object and the user's server record must both match.
        waitUntil(new Condition() {
            public boolean holds() {
                return photo.getName().equals(PersonalModel.getInstance().getStrHeadImgUrl());
            }
        });
        assertArrayEquals(new byte[]{1, 2, 3}, server.ossObjects.get(photo.getName()));
        assertEquals(photo.getName(), server.store.find("users", "uid", 1).getString("filename"));
    }

    @Test
    public void inviteFriendsSharesTheDownloadPageToWeChat() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_invite);
        waitForDialog(ShareDialog.class).findViewById(R.id.share2People).performClick();
        // The last request sent through the WeChat API must share the server's download page into
        // a chat session.
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
        assertEquals(StubServer.BASE_URL + "/wx/appDownload", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void aStaleSessionLogsTheUserOut() throws Exception {
        saveSeededLogin();
        // Changing the token on the server leaves the saved login's token stale. The mine tab's
        // request is then rejected and the app logs out with a toast.
        server.store.find("users", "uid", 1).put("token", "renewed-elsewhere");
        final Activity main = launch();
        click(main, R.id.ll_about_me);
        waitUntil(new Condition() {
            public boolean holds() {
                return main.findViewById(R.id.mine_user_not_login) != null && main.findViewById(R.id.mine_user_not_login).isShown();
            }
        });
        assertEquals("您的账号信息已过期,请重新登录!", toast());
        assertFalse(PersonalModel.isUserLogin());
    }

    @Test
    public void aKickFromChatLogsTheUserOut() throws Exception {
        saveSeededLogin();
        Activity kicked = launch();
        click(kicked, R.id.ll_about_me);
        assertTrue(kicked.findViewById(R.id.tv_username).isShown());
        // Reporting a kick by another client posts the logout. Idling the looper runs it, so the
        // mine tab switches to its login prompt.
        RongIMClientWrapper.reportConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(kicked.findViewById(R.id.mine_user_not_login).isShown());
    }

    // ---- helpers of this screen ----

    /** the view of the group-buy tab, the pager's second page */
    private static View groupTab(Activity main) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 1 is the group-buy fragment. It must already exist, so call this only after
        // switching to that tab.
        return ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_view_pager + ":1").getView();
    }

    private Dialog waitForDialog() throws Exception {
        // Accepts any dialog by delegating to the typed wait with the base Dialog class.
        return waitForDialog(Dialog.class);
    }

    /** taps banner i of the tab's ad bar; the intent it started, if any */
    private Intent clickBanner(Activity main, int intBar, int i) {
        ViewGroup bar = (ViewGroup) main.findViewById(intBar);
        // The bar's first child wraps the banner pager as its own first child, and this lookup
        // relies on that nesting.
        ViewPager pager = (ViewPager) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        // The pager jumps without a smooth scroll, then the looper is idled so it lays out and
        // scrolls before the click.
        pager.setCurrentItem(i, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The page on screen is the one whose left edge equals the scroll offset. For example,
        // page 2 of a 1080-pixel-wide pager sits at left 2160 when scrollX is 2160, and only that
        // page is clicked.
        for (int c = 0; c < pager.getChildCount(); c++) {
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                pager.getChildAt(c).performClick();
            }
        }
        // Idling again lets a posted click handler run before the started intent is read. Null
        // means the banner started nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }
}
