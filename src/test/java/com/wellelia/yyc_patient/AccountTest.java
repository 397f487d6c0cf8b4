/*
 * Robolectric tests that drive the account and settings screens through their real views. They
 * check three things: the toasts shown, the state held in PersonalModel, and the records the test
 * server keeps in server.store. Each test first sets up the user state, either a first-run,
 * logged-out app (skipFirstRun) or a saved login of user 1 (saveSeededLogin). Then it walks the
 * screens through activities returned by next(). Server replies arrive asynchronously, so steps
 * that depend on them wait for a toast or for the screen to finish instead of asserting right
 * away. restart() mimics a new app start by rebuilding PersonalModel from the saved cache.
 */
package com.wellelia.yyc_patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.wellelia.yyc_patient.activity.AboutYYCActivity;
import com.wellelia.yyc_patient.activity.ForgetPasswordActivity;
import com.wellelia.yyc_patient.activity.LoginActivity;
import com.wellelia.yyc_patient.activity.OpinionFeedbackActivity;
import com.wellelia.yyc_patient.activity.PerfectedInfoActivity;
import com.wellelia.yyc_patient.activity.ReceiveAddressActivity;
import com.wellelia.yyc_patient.activity.RegisterActivity;
import com.wellelia.yyc_patient.activity.ResetPasswordActivity;
import com.wellelia.yyc_patient.activity.UserAgreement;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.util.DataEncrypt;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Scanner;

import cn.jpush.android.api.JPushInterface;
import io.rong.imkit.RongIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account and settings: register, log in, passwords, profile, log out, settings. */
public class AccountTest extends AppTest {

    @Test
    public void registerThenLoginGetsPhoneAndPasswordAndLogsInTheNewUser() throws Exception {
        skipFirstRun();
        Activity main = launch();
        LoginActivity login = openLogin(main);
        click(login, R.id.btn_title_right);
        // Login starts registration for a result, so this request is kept and its result is fed
        // back to login further down.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request.intent).setup().get();
        type(register, R.id.et_phone_number, "13900000002");
        click(register, R.id.btn_get_identification_number);
        waitForToast("验证码发送成功");
        type(register, R.id.et_identification_code, code("13900000002"));
        type(register, R.id.et_password, "abc123");
        type(register, R.id.et_ensure_password, "abc124");
        // A mismatch is rejected without waiting, so the toast can be asserted at once.
        click(register, R.id.btn_register);
        assertEquals("您两次输入的密码不一致", toast());
        type(register, R.id.et_ensure_password, "abc123");
        click(register, R.id.btn_register);
        waitUntilFinishing(register);
        assertEquals("注册成功", toast());
        // The server stores the encrypted form of the password, not the plain text.
        assertEquals(DataEncrypt.encrypt("abc123"), server.store.find("users", "tel", "13900000002").getString("password"));

        // Robolectric does not return activity results by itself, so register's result code and
        // intent are passed to login by hand.
        shadowOf(login).receiveResult(request.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("13900000002", text(login.getWindow().getDecorView(), R.id.et_phone_number));
        assertEquals("abc123", text(login.getWindow().getDecorView(), R.id.et_password));
        click(login, R.id.btn_login);
        waitUntilFinishing(login);
        assertEquals(server.store.find("users", "tel", "13900000002").getInt("uid"), PersonalModel.getInstance().getIntUserId());
        // A newly registered user has no name yet, so the Mine tab asks for the profile to be
        // completed.
        assertEquals("请完善信息", text(main.getWindow().getDecorView(), R.id.tv_username));
    }

    @Test
    public void logInWithAnSmsCodeSavesProfileTokenAndCouponsAndARestartStaysLoggedIn() throws Exception {
        skipFirstRun();
        Activity main = launch();
        LoginActivity login = openLogin(main);
        type(login, R.id.et_phone_number, "13800000001");
        click(login, R.id.btn_login);
        // Logging in without a code is rejected locally, before any request is made.
        assertEquals("请您输入验证码", toast());
        click(login, R.id.btn_get_identification_number);
        waitForToast("验证码发送成功");
        type(login, R.id.et_identification_number, code("13800000001"));
        click(login, R.id.btn_login);
        waitUntilFinishing(login);
        assertEquals("登录成功", toast());
        assertEquals("token-13800000001", PersonalModel.getInstance().getStrToken());
        assertEquals("rong-1", RongIM.strConnectedUserId);
        assertEquals(1, new OpeDbMethods(main).query_CouponCanUseNumber());
        assertEquals("王小明", text(main.getWindow().getDecorView(), R.id.tv_username));

        // The name can only appear after a restart if the profile was written to the cache when
        // the user logged in.
        restart();
        Activity again = launch();
        click(again, R.id.ll_about_me);
        assertEquals("王小明", text(again.getWindow().getDecorView(), R.id.tv_username));
    }

    @Test
    public void aLoginGatedScreenLeadsToLoginByPasswordThenOpens() throws Exception {
        skipFirstRun();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_setting);
        Activity setting = next(main);
        click(setting, R.id.rl_feedback);
        assertEquals("您还没有登录", toast());
        LoginActivity login = next(setting);
        click(login, R.id.btn_login_normal);
        // A 10-digit number is rejected locally with a toast. The correct password is typed
        // afterwards, so the only fault here is the number itself.
        type(login, R.id.et_phone_number, "1380000000");
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        assertEquals("您输入的电话号码有误哦", toast());
        type(login, R.id.et_phone_number, "13800000001");
        type(login, R.id.et_password, "654321");
        click(login, R.id.btn_login);
        // A wrong password is rejected by the server, so the test waits for the toast instead of
        // asserting it at once.
        waitForToast("用户名或密码错误");
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        waitUntilFinishing(login);
        assertTrue(PersonalModel.isUserLogin());
        // The screen that login opens next is the feedback page the user first asked for.
        assertTrue(next(login) instanceof OpinionFeedbackActivity);
    }

    @Test
    public void aForgottenPasswordIsRecoveredFromLoginThenTheNewOneLogsIn() throws Exception {
        skipFirstRun();
        Activity main = launch();
        LoginActivity login = openLogin(main);
        click(login, R.id.tv_forget_password);
        ForgetPasswordActivity forget = next(login);
        type(forget, R.id.et_phone_number, "13800000001");
        click(forget, R.id.btn_get_identification_number);
        waitForToast("验证码发送成功");
        type(forget, R.id.et_identification_number, code("13800000001"));
        type(forget, R.id.et_password, "newpw1");
        type(forget, R.id.et_ensure_password, "newpw2");
        click(forget, R.id.btn_register);
        assertEquals("您两次输入的密码不一致", toast());
        type(forget, R.id.et_ensure_password, "newpw1");
        click(forget, R.id.btn_register);
        waitUntilFinishing(forget);
        assertEquals("修改成功", toast());

        // The login screen stays open under the forgot-password screen, so the same instance is
        // reused for both attempts.
        logInByPassword(login, "13800000001", "123456");
        waitForToast("用户名或密码错误");
        logInByPassword(login, "13800000001", "newpw1");
        waitUntilFinishing(login);
        assertTrue(PersonalModel.isUserLogin());
    }

    @Test
    public void thePasswordIsResetFromTheAccountScreenThenLogsIn() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        Activity account = openAccount(main);
        click(account, R.id.rl_modify_password);
        ResetPasswordActivity reset = next(account);
        type(reset, R.id.et_phone_number, "13800000001");
        click(reset, R.id.btn_get_identification_number);
        waitForToast("验证码发送成功");
        // A code that does not match the one the server sent is rejected by the server.
        type(reset, R.id.et_identification_number, "000000");
        type(reset, R.id.et_password, "reset1");
        type(reset, R.id.et_ensure_password, "reset1");
        click(reset, R.id.btn_register);
        waitForToast("验证码错误");
        type(reset, R.id.et_identification_number, code("13800000001"));
        click(reset, R.id.btn_register);
        waitUntilFinishing(reset);
        assertEquals("重置成功", toast());

        // The login screen is built directly here instead of being reached through the Mine tab.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logInByPassword(login, "13800000001", "reset1");
        waitUntilFinishing(login);
        assertEquals(DataEncrypt.encrypt("reset1"), PersonalModel.getInstance().getStrPassword());
    }

    @Test
    public void theProfileIsCompletedShownOnTheMineTabAndComesBackAtTheNextLogin() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        Activity account = openAccount(main);
        click(account, R.id.rl_modify_name);
        PerfectedInfoActivity info = next(account);
        assertEquals("王小明", text(info.getWindow().getDecorView(), R.id.et_name));
        type(info, R.id.et_name, "a.b");
        click(info, R.id.btn_title_right);
        assertEquals("您输入的名称不能包含特殊字符", toast());
        type(info, R.id.et_name, "李小红");
        click(info, R.id.rl_sex_female);
        click(info, R.id.et_birthday);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wv_year)).setCurrentItem(25);
        ((WheelView) dialog.findViewById(R.id.wv_month)).setCurrentItem(4);
        ((WheelView) dialog.findViewById(R.id.wv_day)).setCurrentItem(14);
        // WheelView.setCurrentItem tells the wheel's listeners and leaves the adapter's last-read
        // value on the chosen item, so the dialog reads these picks on confirm. The indexes start
        // at 0: month 4 is May, day 14 is the 15th, and the year wheel maps 25 to 1990.
        dialog.findViewById(R.id.btn_confirm_btn).performClick();
        assertEquals("1990-5-15", text(info.getWindow().getDecorView(), R.id.et_birthday));
        click(info, R.id.btn_title_right);
        waitUntilFinishing(info);
        assertEquals("修改成功", toast());
        assertEquals("李小红", text(main.getWindow().getDecorView(), R.id.tv_username));
        JSONObject user = server.store.find("users", "uid", 1);
        assertEquals("李小红", user.getString("name"));
        // Choosing female is stored on the server as sex 2.
        assertEquals(2, user.getInt("sex"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logInByPassword(login, "13800000001", "123456");
        waitUntilFinishing(login);
        // The form shows the date without leading zeros, while the model filled by login holds it
        // zero-padded.
        assertEquals("1990-05-15", PersonalModel.getInstance().getStrBirthday());
        assertEquals(2, PersonalModel.getInstance().getIntSex());
    }

    @Test
    public void theAccountShowsNameAndPhoneAndLogOutLastsAcrossARestart() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        Activity account = openAccount(main);
        assertEquals("王小明", text(account.getWindow().getDecorView(), R.id.tv_username));
        assertEquals("138****0001", text(account.getWindow().getDecorView(), R.id.tv_phone));

        // Binding to port 0 takes a free port, and closing the socket straight away leaves nothing
        // listening there. Requests sent through that proxy port then fail to connect, and the app
        // reports 网络异常.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        click(account, R.id.btn_exit_login);
        waitForToast("网络异常");
        // The proxy is pointed back at the test server, so the next logout can reach it.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        assertTrue(PersonalModel.isUserLogin());

        click(account, R.id.btn_exit_login);
        waitUntilFinishing(account);
        assertFalse(PersonalModel.isUserLogin());
        assertTrue(main.findViewById(R.id.mine_user_not_login).isShown());
        // Logging out clears the stored push id, so the server no longer has one for this user.
        assertEquals("", server.store.find("users", "uid", 1).getString("jpushId"));

        restart();
        Activity again = launch();
        click(again, R.id.ll_about_me);
        assertTrue(again.findViewById(R.id.mine_user_not_login).isShown());
    }

    @Test
    public void pushNotificationsTurnOffAndOn() throws Exception {
        skipFirstRun();
        Activity detail = openFromSetting(launch(), R.id.rl_message_remember);
        ImageButton ibPush = (ImageButton) detail.findViewById(R.id.ib_push);
        assertEquals(R.drawable.toggle_btn_checked, shadowOf(ibPush.getDrawable()).getCreatedFromResId());
        click(detail, R.id.ib_push);
        assertEquals("设置成功", toast());
        assertTrue(JPushInterface.isPushStopped(detail));
        assertEquals(R.drawable.toggle_btn_unchecked, shadowOf(ibPush.getDrawable()).getCreatedFromResId());
        click(detail, R.id.ib_push);
        assertFalse(JPushInterface.isPushStopped(detail));
        assertEquals(R.drawable.toggle_btn_checked, shadowOf(ibPush.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theCacheSizeIsShownAndCleared() throws Exception {
        skipFirstRun();
        Context app = RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "cached.bin");
        FileOutputStream out = new FileOutputStream(cached);
        // A 4096-byte file makes sure the cache is not empty, so the label cannot start at 0K.
        out.write(new byte[4096]);
        out.close();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_setting);
        Activity setting = next(main);
        assertNotEquals("清除缓存 0K", text(setting.getWindow().getDecorView(), R.id.btn_clear_memory));
        click(setting, R.id.btn_clear_memory);
        assertEquals("清除缓存 0K", text(setting.getWindow().getDecorView(), R.id.btn_clear_memory));
        assertEquals("缓存已清除", toast());
        // Clearing removes files in the cache directory, not just the number shown.
        assertFalse(cached.exists());
    }

    @Test
    public void aboutShowsTheVersionAndTheAgreementPageShipsWithTheApp() throws Exception {
        skipFirstRun();
        Activity main = launch();
        AboutYYCActivity about = (AboutYYCActivity) openFromSetting(main, R.id.rl_about_yyc);
        // The version label is the string resource followed by "1.0".
        assertEquals(about.getString(R.string.currentVersion) + "1.0", text(about.getWindow().getDecorView(), R.id.tv_version));
        UserAgreement agreement = (UserAgreement) openFromSetting(main, R.id.rl_user_agreement);
        String url = shadowOf((WebView) agreement.findViewById(R.id.wv_content)).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy.html", url);
        // Removing the asset URL prefix leaves the path inside assets, here "privacy.html".
        InputStream page = agreement.getAssets().open(url.substring("file:///android_asset/".length()));
        // The \A delimiter makes the Scanner return the whole stream as a single token.
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("用户协议"));
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        saveSeededLogin();
        Activity feedback = openFromSetting(launch(), R.id.rl_feedback);
        click(feedback, R.id.btn_title_right);
        assertEquals("请输入您的意见或建议", toast());
        type(feedback, R.id.et_feedback_content, "预约时间能再灵活些");
        click(feedback, R.id.btn_title_right);
        waitUntilFinishing(feedback);
        assertEquals("感谢您的反馈", toast());
        JSONObject sent = server.store.data.getJSONArray("feedbacks").getJSONObject(0);
        assertEquals("预约时间能再灵活些", sent.getString("content"));
        assertEquals(1, sent.getInt("uid"));
    }

    @Test
    public void theDeliveryAddressIsSavedOnTheServerAndShownAgain() throws Exception {
        saveSeededLogin();
        // the homepage's coupon pop-up has come before the address screen opens
        waitForHomepage(launch());
        // as SubmitGiftOrderActivity opens it for a first address
        Intent intent = new Intent().putExtra("strCity", "北京市").putExtra("strAddress", "")
                .putExtra("strPhoneNumber", "").putExtra("strReceivePeople", "");
        ReceiveAddressActivity address = Robolectric.buildActivity(ReceiveAddressActivity.class, intent).setup().get();
        click(address, R.id.btn_title_right);
        assertEquals("请输入联系人姓名", toast());
        type(address, R.id.et_receive_people, "王小明");
        type(address, R.id.et_phone_number, "13800000009");
        click(address, R.id.rl_receive_address);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.mwv_area)).setCurrentItem(3);
        // With the city set to 北京市, area index 3 gives 海淀区, as the text checked below shows.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("北京市-北京市-海淀区", text(address.getWindow().getDecorView(), R.id.tv_receive_address));
        type(address, R.id.et_detail_address, "中关村大街1号");
        click(address, R.id.btn_title_right);
        waitUntilFinishing(address);
        assertEquals("编辑成功", toast());
        JSONObject receiver = server.store.find("users", "uid", 1).getJSONObject("receiver");
        // The server keeps the area and the street joined by "###" in a single field.
        assertEquals("北京市-北京市-海淀区###中关村大街1号", receiver.getString("address"));
        assertEquals("13800000009", receiver.getString("tel"));

        Intent result = shadowOf(address).getResultIntent();
        // The result intent carries the saved fields. Reopening the screen with it, plus the city,
        // checks that the form is filled from those fields.
        ReceiveAddressActivity again = Robolectric.buildActivity(ReceiveAddressActivity.class,
                new Intent(result).putExtra("strCity", "北京市")).setup().get();
        View root = again.getWindow().getDecorView();
        assertEquals("北京市-北京市-海淀区", text(root, R.id.tv_receive_address));
        assertEquals("中关村大街1号", text(root, R.id.et_detail_address));
        assertEquals("王小明", text(root, R.id.et_receive_people));
    }

    // ---- helpers of these screens ----

    /** the login screen from the Mine tab's logged-out header */
    private LoginActivity openLogin(Activity main) throws Exception {
        click(main, R.id.ll_about_me);
        click(main, R.id.mine_user_not_login);
        return next(main);
    }

    /** the account screen from the Mine tab's logged-in header */
    private Activity openAccount(Activity main) throws Exception {
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_modify_info);
        return next(main);
    }

    /** Mine tab → settings → the row */
    private Activity openFromSetting(Activity main, int row) throws Exception {
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_setting);
        Activity setting = next(main);
        click(setting, row);
        return next(setting);
    }

    private void logInByPassword(LoginActivity login, String phone, String password) {
        // Switching to password login before typing, as the login test does, makes the password
        // field the one that gets used.
        click(login, R.id.btn_login_normal);
        type(login, R.id.et_phone_number, phone);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
    }

    /** what MyApplication does on the next start: the saved profile is read back */
    private void restart() {
        // The model is cleared before the cache is read, so everything that follows comes only
        // from what was saved.
        PersonalModel.clear();
        PersonalInfoHandler.readPersonalInfoFormCache(RuntimeEnvironment.getApplication());
    }

    /** the code the server sent to the phone (it prints it; no SMS gateway) */
    private String code(String tel) throws Exception {
        // Codes are kept per phone number in the server's data.
        return server.store.data.getJSONObject("codes").getString(tel);
    }

    /**
     * Text is set directly on the field, without typing through the keyboard.
     */
    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void waitForToast(final String text) throws Exception {
        // Waits until the most recent toast equals the given text. This covers toasts that appear
        // only after an asynchronous server reply.
        waitUntil(new Condition() {
            public boolean holds() {
                return text.equals(toast());
            }
        });
    }

    private void waitUntilFinishing(final Activity activity) throws Exception {
        // The screens under test finish themselves after a successful request, so this marks the
        // point where their results can be checked.
        waitUntil(new Condition() {
            public boolean holds() {
                return activity.isFinishing();
            }
        });
    }
}
