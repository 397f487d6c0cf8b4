/*
 * Robolectric tests for the patient list, the add, edit and delete patient screens, case records
 * and the doctor list. Each test runs against the fake server's `store`, and several change
 * records before opening a screen so that it loads the changed data. Most tests log in as user 1
 * and enter through the Mine tab by way of `openFromMine`. Lists load asynchronously, so tests
 * poll with `waitForList` or `waitUntil` before asserting. Picker dialogs are driven through
 * `choose`, and `choosePhoto` feeds the screen its pick result and then its crop result, in that
 * order.
 */
package com.wellelia.yyc_patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.wellelia.yyc_patient.activity.AddPatientActivity;
import com.wellelia.yyc_patient.activity.CasesDetailActivity;
import com.wellelia.yyc_patient.activity.CasesDetailOldActivity;
import com.wellelia.yyc_patient.activity.DoctorActivity;
import com.wellelia.yyc_patient.activity.EditPatientActivity;
import com.wellelia.yyc_patient.activity.ImageSwitcherActivity;
import com.wellelia.yyc_patient.activity.PatientListActivity;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.weight.myDialog.CheckAllDialog;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Calendar;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Patients and family members, case records, my doctors. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FamilyTest extends AppTest {
    /**
     * Read once per test instance; birthdays built on the last day of this year are still to come
     * on every other day, so `age` comes out one less than plain year subtraction.
     */
    private final int intYear = Calendar.getInstance().get(Calendar.YEAR);

    /** the age today of someone born on the given day ("yyyy-MM-dd") */
    private static int age(String birthday) {
        // Counts only whole years: someone born on March 5 is a year younger on March 4 than from
        // March 5 on.
        return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
    }

    @Test
    public void thePatientListFromTheMineTabShowsTheUsersPatientsAndARowOpensItsEditor() throws Exception {
        // a birthday still to come this year
        String birthday = (intYear - 62) + "-12-31";
        // The store keeps a midnight UTC timestamp, yet the row must show an age worked out from
        // the date part alone, e.g. 61 for a Dec 31 birthday 62 years back.
        server.store.find("patients", "name", "王建国").put("birthday", birthday + "T00:00:00.000Z");
        PatientListActivity list = openFromMine(R.id.rl_patient_manager);
        // The five seeded patients of user 1; row 1 is 王建国.
        ListView lvList = waitForList(list, 5);
        View row = row(lvList, 1);
        assertEquals("王建国", text(row, R.id.tv_patient_name));
        assertEquals("父母", text(row, R.id.tv_patient_relative));
        assertEquals("性别：男", text(row, R.id.tv_patient_sex));
        assertEquals("年龄：" + age(birthday), text(row, R.id.tv_patient_age));
        // A plain row tap opens the editor, carrying the record id and the birthday without its
        // time suffix.
        lvList.performItemClick(row, 1, 1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(EditPatientActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("id", 0));
        assertEquals(birthday, edit.getStringExtra("birthday"));
        // From the Mine tab a tap does not finish the list, unlike the booking flow in
        // `choosingAPatientReturnsItToTheOrderOrGroupBooking`.
        assertFalse(list.isFinishing());
    }

    @Test
    public void withoutPatientsTheListOffersToAddOne() throws Exception {
        // Moves every patient to user 2, so user 1 has none and the screen shows its add button
        // instead of rows.
        for (int i = 0; i < server.store.data.getJSONArray("patients").length(); i++) {
            server.store.data.getJSONArray("patients").getJSONObject(i).put("uid", 2);
        }
        final PatientListActivity list = openFromMine(R.id.rl_patient_manager);
        // The button exists only after the empty response arrives, so its presence is polled.
        waitUntil(new Condition() {
            public boolean holds() {
                return list.findViewById(R.id.btn_add_patient) != null;
            }
        });
        click(list, R.id.btn_add_patient);
        assertTrue(next(list) instanceof AddPatientActivity);
    }

    @Test
    public void choosingAPatientReturnsItToTheOrderOrGroupBooking() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        // as SubmitOrderActivity and GroupBuyingJoinActivity start it (PageJumpingManager.jumpForResultByLoginState)
        Intent intent = new Intent(main, PatientListActivity.class);
        // Started without the Mine tab, a row tap ends the screen with the choice as its result
        // instead of opening the editor.
        PatientListActivity list = Robolectric.buildActivity(PatientListActivity.class, intent).setup().get();
        ListView lvList = waitForList(list, 5);
        lvList.performItemClick(row(lvList, 2), 2, 2);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Row 2 maps to patient id 3, returned together with the name.
        assertEquals(3, shadowOf(list).getResultIntent().getIntExtra("patientId", 0));
        assertEquals("王小丽", shadowOf(list).getResultIntent().getStringExtra("patientName"));
    }

    @Test
    public void aPatientIsAddedWithAPhotoAndTheListFollows() throws Exception {
        PatientListActivity list = openFromMine(R.id.rl_patient_manager);
        waitForList(list, 5);
        click(list, R.id.btn_title_right);
        AddPatientActivity add = next(list);
        // Saving with an empty name is refused before any other field is checked.
        click(add, R.id.btn_title_right);
        assertEquals("请填写姓名", toast());

        ((EditText) add.findViewById(R.id.et_name)).setText("王小宝");
        // Wheel item 2 of the identity picker is the relation that later shows as 子女.
        choose(add, R.id.rl_identity_layout, R.id.date, 2);
        click(add, R.id.rl_birthday_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wv_year)).setCurrentItem(5);
        ((WheelView) dialog.findViewById(R.id.wv_month)).setCurrentItem(2);
        ((WheelView) dialog.findViewById(R.id.wv_day)).setCurrentItem(4);
        // Zero-based wheel indexes 5, 2 and 4 give 2010, month 3 and day 5, so the year wheel
        // begins at 2005.
        dialog.findViewById(R.id.btn_confirm_btn).performClick();
        choose(add, R.id.rl_sex_layout, R.id.date, 1);
        // The label drops leading zeros, while `age` needs the padded form.
        assertEquals("2010-3-5", text(add.getWindow().getDecorView(), R.id.tv_birthday));
        File photo = choosePhoto(add, R.id.tv_choose_album);
        // a second photo whose crop is cancelled leaves the first
        click(add, R.id.rl_head_img);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_album).performClick();
        ShadowActivity shadow = shadowOf(add);
        // A second album pick followed by a cancelled crop must not replace the file from the
        // first crop.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/2")));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        click(add, R.id.btn_title_right);
        // a sixth patient: the patient screens keep no limit (only the unused family member list stops at 5)
        ListView lvList = waitForList(list, 6);
        assertEquals("添加成功", toast());
        assertTrue(add.isFinishing());
        View row = row(lvList, 5);
        assertEquals("王小宝", text(row, R.id.tv_patient_name));
        assertEquals("子女", text(row, R.id.tv_patient_relative));
        assertEquals("性别：女", text(row, R.id.tv_patient_sex));
        assertEquals("年龄：" + age("2010-03-05"), text(row, R.id.tv_patient_age));
        // The upload holds the exact bytes written into the crop output, keyed by the file name,
        // and that name becomes the record's `headImg`.
        assertArrayEquals(new byte[]{1, 2, 3}, server.ossObjects.get(photo.getName()));
        assertEquals(photo.getName(), server.store.find("patients", "name", "王小宝").getString("headImg"));
    }

    @Test
    public void aPatientIsEditedWithANewPhoto() throws Exception {
        final PatientListActivity list = openFromMine(R.id.rl_patient_manager);
        ListView lvList = waitForList(list, 5);
        // The edit icon inside a row opens the editor just as a row tap does.
        row(lvList, 3).findViewById(R.id.iv_patient_edit).performClick();
        EditPatientActivity edit = next(list);
        View root = edit.getWindow().getDecorView();
        assertEquals("李芳", text(root, R.id.et_name));
        assertEquals("亲属", text(root, R.id.tv_identity));
        // the server has no sex for her
        click(edit, R.id.btn_title_right);
        assertEquals("请选择性别", toast());

        ((EditText) edit.findViewById(R.id.et_name)).setText("李芳芳");
        choose(edit, R.id.rl_sex_layout, R.id.date, 1);
        File photo = choosePhoto(edit, R.id.tv_take_photo);
        click(edit, R.id.btn_title_right);
        // The success toast comes before the list reloads, so both are polled in turn.
        waitUntil(new Condition() {
            public boolean holds() {
                return "修改成功".equals(toast());
            }
        });
        waitUntil(new Condition() {
            public boolean holds() {
                // Looks the list up again on each poll instead of holding the earlier reference.
                return "李芳芳".equals(text(row(findList(list.findViewById(R.id.ll_content_layout)), 3), R.id.tv_patient_name));
            }
        });
        View row = row(lvList, 3);
        assertEquals("李芳芳", text(row, R.id.tv_patient_name));
        assertEquals("性别：女", text(row, R.id.tv_patient_sex));
        // `treatment_id` 4 is her record in the store.
        assertEquals(photo.getName(), server.store.find("patients", "treatment_id", 4).getString("headImg"));
        assertArrayEquals(new byte[]{1, 2, 3}, server.ossObjects.get(photo.getName()));
    }

    @Test
    public void aPatientIsDeletedOnlyOnceConfirmed() throws Exception {
        final PatientListActivity list = openFromMine(R.id.rl_patient_manager);
        ListView lvList = waitForList(list, 5);
        // Row 4 is the record with `treatment_id` 6.
        lvList.performItemClick(row(lvList, 4), 4, 4);
        EditPatientActivity edit = next(list);
        click(edit, R.id.btn_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        // The left button dismisses without deleting; the editor stays open.
        confirm.findViewById(R.id.btn_left).performClick();
        assertFalse(edit.isFinishing());
        click(edit, R.id.btn_delete);
        // Only the right button deletes; the list then drops to four rows and the editor closes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitForList(list, 4);
        assertEquals("删除成功", toast());
        assertTrue(edit.isFinishing());
        assertNull(server.store.find("patients", "treatment_id", 6));
    }

    @Test
    public void myCasesListAndANewFormatCaseWithItsSectionsFullTextAndSwitcher() throws Exception {
        Activity cases = openFromMine(R.id.rl_my_case);
        ListView lvList = waitForList(cases, 3);
        View row = row(lvList, 0);
        // The newest case comes first, with its number, clinic and patient.
        assertEquals("101", text(row, R.id.number));
        assertEquals("朝阳口腔诊所", text(row, R.id.hosName));
        assertEquals("就诊人：王小明", text(row, R.id.tv_patient_name));
        // the second case opens under the first button, the one highlighted
        lvList.performItemClick(row(lvList, 1), 1, 1);
        final CasesDetailActivity detail = next(cases);
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.tv_case_number) != null && "102".equals(text(detail.getWindow().getDecorView(), R.id.tv_case_number));
            }
        });
        assertEquals("46树脂充填", text(detail.findViewById(R.id.ll_treat_content), R.id.tv_description));
        // A new-format case hides any section it has no data for: case 102 has treatment but no
        // check, and 101 the reverse.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_check_layout).getVisibility());
        ViewGroup buttons = (ViewGroup) detail.findViewById(R.id.ll_case_name_layout);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.hsv_case_name).getVisibility());
        // One button per case of this patient, in a horizontally scrolling row.
        assertEquals(2, buttons.getChildCount());
        // the other case under the second button
        buttons.getChildAt(1).performClick();
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.tv_case_number) != null && "101".equals(text(detail.getWindow().getDecorView(), R.id.tv_case_number))
                        && detail.findViewById(R.id.tv_check_more).isShown();
            }
        });
        View root = detail.getWindow().getDecorView();
        assertEquals("男", text(root, R.id.tv_patient_sex));
        assertEquals("青霉素过敏", text(root, R.id.tv_allergyHistory));
        assertEquals("6", text(detail.findViewById(R.id.ll_check_content), R.id.tv_space4));
        assertEquals(View.GONE, detail.findViewById(R.id.ll_treat_layout).getVisibility());
        click(detail, R.id.tv_check_more);
        Dialog all = ShadowDialog.getLatestDialog();
        assertTrue(all instanceof CheckAllDialog);
        // The dialog holds the whole check text, shown cut short on the page.
        assertTrue(text(all.getWindow().getDecorView(), R.id.tv_all_content).endsWith("必要时行牙髓活力测试。"));
        all.dismiss();
    }

    @Test
    public void anOldFormatCaseShowsItsTextAndPictures() throws Exception {
        // a birthday still to come this year
        String birthday = (intYear - 12) + "-12-31";
        // Same dodge as the first test, so the age shown must be one less than year subtraction.
        server.store.find("patients", "name", "王小丽").put("birthday", birthday + "T00:00:00.000Z");
        Activity cases = openFromMine(R.id.rl_my_case);
        ListView lvList = waitForList(cases, 3);
        lvList.performItemClick(row(lvList, 2), 2, 2);
        final Activity detail = next(cases);
        // Case 103 is in the old format and opens a different detail screen.
        assertTrue(detail instanceof CasesDetailOldActivity);
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.tv_checkResult) != null;
            }
        });
        View root = detail.getWindow().getDecorView();
        assertEquals("103", text(root, R.id.tv_case_number));
        assertEquals("王小丽", text(root, R.id.tv_patient_name));
        assertEquals("女", text(root, R.id.tv_patient_sex));
        assertEquals(age(birthday) + "岁", text(root, R.id.tv_patient_age));
        assertEquals("下颌乳牙龋坏", text(root, R.id.tv_checkResult));
        assertEquals("充填治疗", text(root, R.id.tv_treatMethod));
        ViewGroup pictures = (ViewGroup) detail.findViewById(R.id.gl_imageLayout);
        assertEquals(2, pictures.getChildCount());
        // Tapping the second picture opens the switcher with the full list and index 1, so it
        // starts on the tapped picture.
        pictures.getChildAt(1).performClick();
        Intent switcher = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageSwitcherActivity.class.getName(), switcher.getComponent().getClassName());
        assertEquals(Arrays.asList("case-103-a.jpg", "case-103-b.jpg"), switcher.getStringArrayListExtra("picArray"));
        assertEquals(1, switcher.getIntExtra("current", 0));
    }

    @Test
    @Config(qualifiers = "h250dp")
    public void myDoctorsAreIndexedByInitialAndSearchedByName() throws Exception {
        DoctorActivity doctors = openFromMine(R.id.rl_my_doctor);
        ListView lvList = waitForList(doctors, 3);
        // The initial heads only the first row of its group, so the second Z doctor's catalog is
        // hidden.
        assertEquals("L", text(row(lvList, 0), R.id.tv_catalog));
        assertEquals("主治医师:李娜", text(row(lvList, 0), R.id.tv_doctor_name));
        assertEquals("就诊人：王小明", text(row(lvList, 0), R.id.tv_patient_name));
        assertEquals("Z", text(row(lvList, 1), R.id.tv_catalog));
        assertEquals(View.GONE, row(lvList, 2).findViewById(R.id.tv_catalog).getVisibility());
        assertEquals("东城牙科", text(row(lvList, 2), R.id.tv_hospital_name));

        View sideBar = doctors.findViewById(R.id.m_sidrbar);
        // The middle of the second-to-last of 27 equal bands of the side bar, which the assertion
        // ties to Z.
        float y = sideBar.getHeight() * 25.5f / 27;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, y, 0));
        // Runs posted work so the letter popup shows the touched initial.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Z", text(doctors.getWindow().getDecorView(), R.id.tv_dialog));
        // Lets the delayed scroll finish; position 1 is the first Z doctor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, lvList.getFirstVisiblePosition());

        EditText etSearch = (EditText) doctors.findViewById(R.id.et_filter_edit);
        // The filter matches Chinese names.
        etSearch.setText("赵");
        assertEquals(1, lvList.getAdapter().getCount());
        assertEquals("副主任医师:赵敏", text(row(lvList, 0), R.id.tv_doctor_name));
        // It also matches pinyin initials, so zw finds 张伟.
        etSearch.setText("zw");
        assertEquals(1, lvList.getAdapter().getCount());
        assertEquals("主任医师:张伟", text(row(lvList, 0), R.id.tv_doctor_name));
        // No doctor matches, giving an empty list; the clear icon shows while text is present, and
        // clearing it restores all three rows.
        etSearch.setText("王");
        assertEquals(0, lvList.getAdapter().getCount());
        assertTrue(doctors.findViewById(R.id.iv_clear).isShown());
        click(doctors, R.id.iv_clear);
        assertEquals(3, lvList.getAdapter().getCount());
    }

    @Test
    public void aDoctorsChatAndTheConversationListOpenInRongIM() throws Exception {
        DoctorActivity doctors = openFromMine(R.id.rl_my_doctor);
        // Opening the screen connects chat with the user's stored token.
        assertEquals(server.store.find("users", "uid", 1).getString("rongToken"), RongIM.strConnectedUserId);
        ListView lvList = waitForList(doctors, 3);
        Message message = new Message();
        message.setSenderUserId("13");
        // A message from sender 13 lights the unread dot on that doctor's row (row 2).
        RongIM.receiveMessage(message, 0);
        assertEquals(View.VISIBLE, row(lvList, 2).findViewById(R.id.iv_dot).getVisibility());
        // Opening the chat with that doctor clears the dot and passes his id and name as the chat
        // target and title.
        lvList.performItemClick(row(lvList, 2), 2, 2);
        assertSame(doctors, RongIM.mPrivateChatContext);
        assertEquals("13", RongIM.strPrivateChatTargetId);
        assertEquals("赵敏", RongIM.strPrivateChatTitle);
        assertEquals(View.GONE, row(lvList, 2).findViewById(R.id.iv_dot).getVisibility());
        // The info provider resolves a doctor's id to his name and the user's own token to the
        // user's name.
        assertEquals("赵敏", RongIM.mUserInfoProvider.getUserInfo("13").getName());
        assertEquals("王小明", RongIM.mUserInfoProvider.getUserInfo(PersonalModel.getInstance().getStrToken()).getName());
        // The title button opens the conversation list.
        click(doctors, R.id.btn_title_right);
        assertSame(doctors, RongIM.mConversationListContext);
    }

    // ---- helpers of these screens ----

    /** logged in as user 1, the Mine tab's entry with that id opened */
    private <T extends Activity> T openFromMine(int id) throws Exception {
        // The login is saved before launch.
        saveSeededLogin();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        // Both taps must start activities, so `next` can return the screen just opened.
        click(main, id);
        return next(main);
    }

    /** the screen's list once it shows that many rows */
    private ListView waitForList(final Activity activity, final int count) throws Exception {
        // A one-element array lets the anonymous condition hand its find back to the caller.
        final ListView[] lvList = new ListView[1];
        waitUntil(new Condition() {
            public boolean holds() {
                lvList[0] = findList(activity.findViewById(R.id.ll_content_layout));
                // Requires exactly `count` rows, so a list that loads fewer or more keeps polling
                // until the wait gives out.
                return lvList[0] != null && lvList[0].getAdapter() != null && lvList[0].getAdapter().getCount() == count;
            }
        });
        return lvList[0];
    }

    private static ListView findList(View view) {
        // Depth-first; the first `ListView` found in child order wins.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(ListView lvList, int position) {
        // With a null convertView the adapter builds a fresh view, so each call reflects the
        // adapter's current data, and clicks on it reach listeners bound at that moment.
        return lvList.getAdapter().getView(position, null, lvList);
    }

    /** taps the field, turns the dialog's wheel to the item and confirms */
    private void choose(Activity activity, int field, int wheel, int item) {
        click(activity, field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(wheel)).setCurrentItem(item);
        // The dialog's confirm button commits the wheel's current item to the field.
        dialog.findViewById(R.id.btn_confirm_btn).performClick();
    }

    /** the head image through ChoosePhotoDialog (album or camera), then the crop; the cropped file */
    private File choosePhoto(Activity activity, int source) throws Exception {
        click(activity, R.id.rl_head_img);
        // `source` is the album or camera entry of the dialog; either one leads to a pick result
        // and then a crop.
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // A fake image URI stands in for the picked photo.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop's output file is written by the test, since nothing else fills it.
        File photo = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The empty result intent means the screen must read the image from that output file.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        return photo;
    }
}
