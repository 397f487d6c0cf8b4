/*
 * Drives the app's knowledge screens under Robolectric: article lists by category, common disease
 * pages, consultations, asking and following up questions, the message center and free dental
 * checks. Each test first skips the first run or saves a seeded login. It then opens a screen by
 * clicking from the homepage or by building the activity from an intent, and polls with waitUntil
 * until the fake server's answers reach the views. Assertions read rows through adapters, the HTML
 * given to web views, intents the screens started, and entries in server.store, which also records
 * what the screens sent. The private helpers at the end find a screen's list, let the looper lay
 * out, read an article's HTML and sample the tooth chart's pixels.
 */
package com.wellelia.yyc_patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.activity.QuestionDetailActivity;
import com.wellelia.yyc_patient.activity.RelevantArticleListActivity;
import com.wellelia.yyc_patient.activity.RelevantQuestionListActivity;
import com.wellelia.yyc_patient.model.QuestionModel;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myView.CheckOverSizeTextView;
import com.wellelia.yyc_patient.weight.myView.ToothPositionPic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import de.greenrobot.event.EventBus;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dental knowledge, common diseases, questions, messages, free checks. */
public class KnowledgeTest extends AppTest {

    /** the screens of a test are never destroyed and stay on EventBus: a new bus keeps later tests' events from them */
    @Test
    public void articlesByCategoryFromThePopupAndOneIsRead() throws Exception {
        skipFirstRun();
        Activity main = homepage();
        // The knowledge entry on the homepage opens the article list, which holds 3 articles
        // before any category is chosen.
        click(main, R.id.rl_sense);
        Activity senses = next(main);
        final ListView list = waitForList(senses, R.id.lv_sense);
        assertEquals(3, list.getAdapter().getCount());

        // The arrow opens a category popup whose entries are found by the numeric id they carry,
        // so 8 picks one entry, after which the list reloads with a single article.
        click(senses, R.id.iv_arrow);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(8).performClick();
        waitUntil(new Condition() {
            public boolean holds() {
                // The list must be visible as well as down to one row before its row is read.
                return list.isShown() && list.getAdapter().getCount() == 1;
            }
        });
        // getView(0, null, list) inflates a fresh row from the adapter, so the check does not
        // depend on which rows are laid out on screen.
        assertEquals("智齿要不要拔", text(list.getAdapter().getView(0, null, list), R.id.tv_title));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = next(senses);
        // The detail screen receives the article's id as a string extra, not an int.
        assertEquals("3", detail.getIntent().getStringExtra("senseId"));
        // waitForArticle returns the HTML handed to the web view, so the body text is looked for
        // in that markup.
        assertTrue(waitForArticle(detail, "智齿要不要拔").contains("阻生"));
    }

    @Test
    public void theServiceListsKnowledgeBannerOpensItsCategoryMarked() throws Exception {
        skipFirstRun();
        Activity main = homepage();
        click(main, R.id.ll_treat_category);
        final Activity services = next(main);
        // The service list's category spinner opens a popup whose listView1 holds the categories;
        // row 1 is the cleaning category.
        click(services, R.id.ll_choose_spinner_layout);
        ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView1);
        // 洗牙
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        // The knowledge banner appears only once a category is chosen, so the test waits for it to
        // exist and be shown before clicking it.
        waitUntil(new Condition() {
            public boolean holds() {
                View banner = services.findViewById(R.id.sense_banner);
                return banner != null && banner.isShown();
            }
        });
        click(services, R.id.sense_banner);
        Activity senses = next(services);
        ListView list = waitForList(senses, R.id.lv_sense);
        // The banner opens the article list already filtered to that category, with 2 articles.
        assertEquals(2, list.getAdapter().getCount());
        // The category tabs carry their index as view id: tab 1, the chosen one, is drawn in the
        // green color, while tab 0 keeps the black_level2 color.
        assertEquals(senses.getResources().getColor(R.color.green), ((TextView) senses.findViewById(1)).getCurrentTextColor());
        assertEquals(senses.getResources().getColor(R.color.black_level2), ((TextView) senses.findViewById(0)).getCurrentTextColor());
    }

    @Test
    public void anArticleListTheServerRefusesOffersARetry() throws Exception {
        skipFirstRun();
        Activity main = homepage();
        click(main, R.id.rl_sense);
        final Activity senses = next(main);
        waitForList(senses, R.id.lv_sense);
        // From here every request gets a status the screen treats as a failure, so switching to
        // tab 1 cannot load and the screen shows its retry button.
        answerEverythingWith("{\"status\":\"1003\"}");
        click(senses, 1);
        waitUntil(new Condition() {
            public boolean holds() {
                // Only the retry button's presence is waited for; its visibility is not checked.
                return senses.findViewById(R.id.btn_loadagain) != null;
            }
        });
    }

    @Test
    public void aCommonDiseasesPageShowsItsEntryArticlesAndConsultationsAndOpensThem() throws Exception {
        saveSeededLogin();
        Activity main = homepage();
        click(main, R.id.btn_common_disease1);
        final Activity disease = next(main);
        // The sections are read only once the disease name view exists, that is, once the page's
        // content has been inflated.
        waitUntil(new Condition() {
            public boolean holds() {
                return disease.findViewById(R.id.tv_disease_name) != null;
            }
        });
        ViewGroup articles = (ViewGroup) disease.findViewById(R.id.ll_relevant_article_layout);
        ViewGroup questions = (ViewGroup) disease.findViewById(R.id.ll_relevant_question_layout);
        // 每条之后一条分割线，最多3条
        assertEquals(6, articles.getChildCount());
        assertEquals(6, questions.getChildCount());
        assertEquals("补牙材料怎么选", text(articles.getChildAt(4), R.id.tv_article_title));
        assertEquals("补牙疼吗？", text(questions.getChildAt(2), R.id.tv_ask_content));

        // The disease title opens its entry article and the first article row opens that article;
        // each next(disease) takes the next screen the page started.
        click(disease, R.id.ll_disease_title_layout);
        assertTrue(waitForArticle(next(disease), "龋齿").contains("蛀牙"));
        articles.getChildAt(0).performClick();
        assertTrue(waitForArticle(next(disease), "龋齿是怎么形成的").contains("产酸"));
        // The all-articles header starts the full list with the disease's id as an int and its
        // name; getNextStartedActivity removes the intent it returns, so each later call sees only
        // the following start.
        click(disease, R.id.ll_relevant_article_title);
        Intent all = shadowOf(disease).getNextStartedActivity();
        assertEquals("RelevantArticleListActivity", name(all));
        assertEquals(1, all.getIntExtra("commonDiseaseId", 0));
        assertEquals("龋齿", all.getStringExtra("commonDiseaseName"));
        click(disease, R.id.ll_relevant_question);
        assertEquals("RelevantQuestionListActivity", name(shadowOf(disease).getNextStartedActivity()));
        click(disease, R.id.ll_online_question);
        assertEquals("AskQuestionActivity", name(shadowOf(disease).getNextStartedActivity()));
    }

    @Test
    public void allArticlesOfADiseaseLoadPageByPageAndOneIsRead() throws Exception {
        // Articles 5 to 12 of disease 1 are added to the fake store; together with those already
        // there, the disease has 12, more than the first page of 10.
        JSONArray store = server.store.data.getJSONArray("diseaseArticles");
        for (int aid = 5; aid <= 12; aid++) {
            store.put(new JSONObject().put("aid", aid).put("eid", 1).put("title", "文章" + aid).put("description", "")
                    .put("content", "<p>" + aid + "</p>"));
        }
        final Activity articles = Robolectric.buildActivity(RelevantArticleListActivity.class, new Intent()
                .putExtra("commonDiseaseId", 1).putExtra("commonDiseaseName", "龋齿")).setup().get();
        assertEquals("龋齿的相关文章", text(articles.getWindow().getDecorView(), R.id.tv_title));
        final ListView list = waitForList(articles, R.id.ll_content_layout);
        // The adapter counts 2 rows besides the articles, so a count of 12 means 10 articles.
        assertEquals(10, list.getAdapter().getCount() - 2);

        // 滚到第9条是最后一条可见时加载下一页
        list.setSelectionFromTop(9, list.getHeight() - list.getChildAt(1).getHeight());
        waitUntil(new Condition() {
            public boolean holds() {
                // The second page brings the 2 remaining articles, 12 in all.
                return list.getAdapter().getCount() - 2 == 12;
            }
        });
        // Position 12 opens the article titled 文章12, so one of the 2 extra rows comes before the
        // articles.
        list.performItemClick(list.getAdapter().getView(12, null, list), 12, 0);
        assertTrue(waitForArticle(next(articles), "文章12").contains("12"));
    }

    /**
     * Native graphics give real text measurement, which the answer view's oversize check and the
     * line counts below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongConsultationAnswerExpandsAndFolds() throws Exception {
        final Activity consultations = Robolectric.buildActivity(RelevantQuestionListActivity.class, new Intent()
                .putExtra("commonDiseaseId", 1).putExtra("commonDiseaseName", "龋齿")).setup().get();
        final ListView list = waitForList(consultations, R.id.ll_content_layout);
        // The first consultation's arrow shows only once its answer has been measured as longer
        // than the folded height.
        waitUntil(new Condition() {
            public boolean holds() {
                return list.getChildCount() > 2 && list.getChildAt(1).findViewById(R.id.iv_arrow_spread).isShown();
            }
        });
        assertEquals(4, list.getAdapter().getCount() - 2);
        // The second consultation's answer fits, so its arrow is removed from layout rather than
        // just hidden.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.iv_arrow_spread).getVisibility());

        // Expanding lifts the line limit, so the answer takes more than 3 lines and the arrow
        // switches to the up drawable.
        list.getChildAt(1).findViewById(R.id.iv_arrow_spread).performClick();
        settle();
        CheckOverSizeTextView answer = (CheckOverSizeTextView) list.getChildAt(1).findViewById(R.id.tv_answer_content);
        assertTrue(answer.getLineCount() > 3);
        assertEquals(R.drawable.text_more_arrow_up, shadowOf(((android.widget.ImageView) list.getChildAt(1)
                .findViewById(R.id.iv_arrow_spread)).getDrawable()).getCreatedFromResId());

        // A second click folds the answer back to 3 lines, and the arrow stays visible so it can
        // expand again.
        list.getChildAt(1).findViewById(R.id.iv_arrow_spread).performClick();
        settle();
        answer = (CheckOverSizeTextView) list.getChildAt(1).findViewById(R.id.tv_answer_content);
        assertEquals(3, answer.getMaxLines());
        assertTrue(list.getChildAt(1).findViewById(R.id.iv_arrow_spread).isShown());
    }

    @Test
    public void aQuestionAskedOpensItsConversationButAShortOneIsRefused() throws Exception {
        saveSeededLogin();
        Activity main = homepage();
        click(main, R.id.rl_question);
        final Activity ask = next(main);
        EditText content = (EditText) ask.findViewById(R.id.et_question_content);
        // Two characters are under the 5-character minimum, so the screen only toasts and stays
        // open.
        content.setText("牙疼");
        click(ask, R.id.btn_title_right);
        assertEquals("至少输入5个字，请详细描述您的问题", toast());
        assertFalse(ask.isFinishing());

        // A longer text is submitted; once the server accepts it, the screen finishes and opens
        // the new question's conversation.
        content.setText("牙齿遇冷就酸痛怎么办");
        click(ask, R.id.btn_title_right);
        waitUntil(new Condition() {
            public boolean holds() {
                return ask.isFinishing();
            }
        });
        assertEquals("提交成功", toast());
        Activity detail = next(ask);
        // The conversation receives the id the server gave the new question, 4.
        assertEquals(4, detail.getIntent().getIntExtra("questionId", 0));
        ListView chat = waitForList(detail, R.id.ll_content_layout);
        // The fresh conversation holds just the question itself.
        assertEquals(1, chat.getAdapter().getCount());
        assertEquals("牙齿遇冷就酸痛怎么办", text(chat.getAdapter().getView(0, null, chat), R.id.tv_content));
    }

    @Test
    public void myQuestionsShowNewReplyMarksAndChosenOnesAreDeleted() throws Exception {
        // Clearing the saved new-reply ids means any mark must come from this launch.
        QuestionModel.removeAllNewQuestionId();
        saveSeededLogin();
        final Activity main = launch();
        // After launch, the id of question 1 must show up among the saved new-reply ids before the
        // list is opened.
        waitUntil(new Condition() {
            public boolean holds() {
                return QuestionModel.getNewQuestionIdList().contains("1");
            }
        });
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_question_list);
        final Activity questions = next(main);
        final ListView list = waitForList(questions, R.id.ll_content_layout);
        // The newest question comes first; it is unanswered and shows no flag, while the answered
        // one shows the new-reply flag.
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        View answered = list.getAdapter().getView(1, null, list);
        assertEquals("孩子几岁开始需要涂氟？", text(newest, R.id.tv_question));
        assertEquals("未解答", text(newest, R.id.tv_status));
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.iv_flag).getVisibility());
        assertEquals("已解答", text(answered, R.id.tv_status));
        assertEquals("2026-03-02", text(answered, R.id.tv_time));
        assertEquals(View.VISIBLE, answered.findViewById(R.id.iv_flag).getVisibility());

        // A long click only enters selection mode, so deleting right away is refused because
        // nothing is chosen yet.
        list.getOnItemLongClickListener().onItemLongClick(list, newest, 0, 0);
        click(questions, R.id.btn_title_right);
        assertEquals("请至少选择一条内容删除", toast());
        // A click in selection mode chooses the row; the delete then removes question 3 on the
        // server and the list reloads with one row.
        list.performItemClick(newest, 0, 0);
        click(questions, R.id.btn_title_right);
        waitUntil(new Condition() {
            public boolean holds() {
                // The toast, the list being shown and its count are all required, so the wait
                // covers the reload and not just the server's answer.
                return "删除成功".equals(toast()) && list.isShown() && list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("最近刷牙时牙龈出血，需要去医院吗？", text(list.getAdapter().getView(0, null, list), R.id.tv_question));
        assertNull(server.store.find("questions", "qid", 3));
    }

    @Test
    public void aConversationShowsBothSidesAndTakesAFollowUp() throws Exception {
        saveSeededLogin();
        // The conversation screen is built straight from an intent carrying question 1.
        final Activity detail = Robolectric.buildActivity(QuestionDetailActivity.class, new Intent().putExtra("questionId", 1))
                .setup().get();
        final ListView chat = waitForList(detail, R.id.ll_content_layout);
        assertEquals(2, chat.getAdapter().getCount());
        // The asker's message and the reply use different row types, 0 and 1, and so get different
        // layouts.
        assertEquals(0, chat.getAdapter().getItemViewType(0));
        assertEquals(1, chat.getAdapter().getItemViewType(1));
        assertEquals("建议先洗牙，再到诊所检查牙周情况。", text(chat.getAdapter().getView(1, null, chat), R.id.tv_content));
        // The server's UTC time is shown in the device's zone, so the expected text is formatted
        // the same way instead of being fixed.
        assertEquals(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.parse("2026-03-02T13:00:00Z").atZone(ZoneId.systemDefault())),
                text(chat.getAdapter().getView(1, null, chat), R.id.tv_time));

        // Sending with an empty field is refused with a toast.
        click(detail, R.id.btn_reply);
        assertEquals("请输入内容后发送", toast());
        final EditText reply = (EditText) detail.findViewById(R.id.et_reply_content);
        reply.setText("洗牙后还会出血吗？");
        click(detail, R.id.btn_reply);
        waitUntil(new Condition() {
            public boolean holds() {
                return "提交成功".equals(toast());
            }
        });
        // After the server accepts the follow-up, the chat gains a third entry and the input field
        // is cleared.
        assertEquals(3, chat.getAdapter().getCount());
        assertEquals("", reply.getText().toString());
        // The stored follow-up is linked to question 1 as its parent and carries the seeded user's
        // id.
        JSONObject sent = server.store.find("questions", "content", "洗牙后还会出血吗？");
        assertEquals(1, sent.getInt("parentQid"));
        assertEquals(1, sent.getInt("uid"));
        // back tells the question list to reload
        button(detail, "返回").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void messagesByTypeOpenWhatTheyPointToAndOneIsDeleted() throws Exception {
        saveSeededLogin();
        Activity main = homepage();
        // The title's right icon opens the message overview, which fills its groups from the
        // server.
        click(main, R.id.iv_title_right);
        final Activity overview = next(main);
        waitUntil(new Condition() {
            public boolean holds() {
                return overview.findViewById(R.id.rl_msg_order_layout) != null && overview.findViewById(R.id.rl_msg_order_layout).isShown();
            }
        });
        View order = overview.findViewById(R.id.rl_msg_order_layout);
        View activity = overview.findViewById(R.id.rl_msg_activity_layout);
        // The first group shows its latest message and an unread mark; the activity group has no
        // unread mark, and the recommendation group is hidden.
        assertEquals("新知识上线", text(order, R.id.tv_message_description));
        assertEquals("03-03", text(order, R.id.tv_message_time));
        assertTrue(order.findViewById(R.id.tv_message_remember).isShown());
        assertEquals("精选活动", text(activity, R.id.tv_message_name));
        assertFalse(activity.findViewById(R.id.tv_message_remember).isShown());
        assertFalse(overview.findViewById(R.id.rl_msg_recommend_layout).isShown());

        // The activity group lists ads, and its first ad opens a web view that loads the ad's page
        // address.
        activity.performClick();
        Activity ads = next(overview);
        ListView adList = waitForList(ads, R.id.ll_content_layout);
        adList.performItemClick(adList.getAdapter().getView(0, null, adList), 0, 0);
        final Activity ad = next(ads);
        waitUntil(new Condition() {
            public boolean holds() {
                return ad.findViewById(R.id.wv_ad_detail) != null;
            }
        });
        assertEquals("http://www.app.example/activity/spring.html", shadowOf((WebView) ad.findViewById(R.id.wv_ad_detail)).getLastLoadedUrl());

        // The other group opens its message list with the group's type as an int extra; its two
        // messages point to an article and to order 2.
        order.performClick();
        Activity system = next(overview);
        assertEquals(101, system.getIntent().getIntExtra("intMessageTypeId", 0));
        final ListView list = waitForList(system, R.id.ll_content_layout);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 passes an article id as a string, while row 1 opens the order detail with an int
        // id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("1", shadowOf(system).getNextStartedActivity().getStringExtra("senseId"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent orderDetail = shadowOf(system).getNextStartedActivity();
        assertEquals("OrderDetailActivity", name(orderDetail));
        assertEquals(2, orderDetail.getIntExtra("id", 0));

        // A long click at position 1 asks for confirmation; the left button cancels, so message 1
        // stays on the server.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除此消息?", text(confirm.getWindow().getDecorView(), R.id.tv_suspend));
        confirm.findViewById(R.id.btn_left).performClick();
        assertNotNull(server.store.find("messages", "id", 1));
        // Asking again and pressing the right button deletes the message: the server loses message
        // 1 and the list shrinks to one row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitUntil(new Condition() {
            public boolean holds() {
                return "删除成功".equals(toast()) && list.getAdapter().getCount() == 1;
            }
        });
        assertNull(server.store.find("messages", "id", 1));
    }

    /**
     * Native graphics are needed so the tooth chart draws real pixels that toothMarked can sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myFreeChecksAndOneWithItsToothChart() throws Exception {
        saveSeededLogin();
        Activity main = launch();
        click(main, R.id.ll_about_me);
        click(main, R.id.rl_free_diagnosis);
        Activity checks = next(main);
        ListView list = waitForList(checks, R.id.ll_content_layout);
        // Two free checks are listed; the first row shows its name, time and the patient's name,
        // sex and age with their labels.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("社区免费口腔检查", text(first, R.id.tv_diagnosis_name));
        assertEquals("2026-02-20", text(first, R.id.tv_diagnosis_time));
        assertEquals("姓名：王小明", text(first, R.id.tv_patient_name));
        assertEquals("性别：男", text(first, R.id.tv_patient_sex));
        assertEquals("年龄：35", text(first, R.id.tv_patient_age));

        list.performItemClick(first, 0, 0);
        Activity detail = next(checks);
        assertEquals("左上第一磨牙龋坏，建议尽快补牙。", text(detail.getWindow().getDecorView(), R.id.tv_diagnosis_detail));
        ToothPositionPic chart = (ToothPositionPic) detail.findViewById(R.id.v_tooth_bitmap);
        // Teeth 3, 14 and 30 of the 32-tooth chart are marked and tooth 4 is not, which shows the
        // sampling tells marked teeth from unmarked ones.
        assertTrue(toothMarked(chart, 3, 32));
        assertTrue(toothMarked(chart, 14, 32));
        assertTrue(toothMarked(chart, 30, 32));
        assertFalse(toothMarked(chart, 4, 32));
    }

    // ---- helpers of these screens ----

    /** the main screen once the homepage shows the server's content */
    private Activity homepage() throws Exception {
        Activity main = launch();
        waitForHomepage(main);
        return main;
    }

    /** the list that the screen shows in its content area once the server answered */
    private ListView waitForList(final Activity activity, final int id) throws Exception {
        // An anonymous Condition can only read final locals, so the list it finds is passed out
        // through a one-element array.
        final ListView[] list = new ListView[1];
        waitUntil(new Condition() {
            public boolean holds() {
                View view = activity.findViewById(id);
                // The id may name the content area that holds the list rather than the list
                // itself; in that case its first child is taken.
                if (view instanceof ViewGroup && !(view instanceof ListView)) {
                    view = ((ViewGroup) view).getChildAt(0);
                }
                list[0] = view instanceof ListView ? (ListView) view : null;
                // A list without an adapter has not been filled yet and does not count.
                return list[0] != null && list[0].getAdapter() != null;
            }
        });
        // Settling lays the rows out, so callers can read children and heights, as the paging test
        // does.
        settle();
        return list[0];
    }

    /** lets the looper lay out what changed */
    private static void settle() {
        // Runs the main looper's tasks that fall due within the next 100 ms of simulated time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** waits for an article screen to show the title; the html its web view got */
    private String waitForArticle(final Activity activity, final String title) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                return activity.findViewById(R.id.tv_sense_title) != null
                        && title.equals(text(activity.getWindow().getDecorView(), R.id.tv_sense_title));
            }
        });
        // Returns the data of the last loadDataWithBaseURL call, so only HTML loaded that way is
        // seen.
        return shadowOf((WebView) activity.findViewById(R.id.wv_article)).getLastLoadDataWithBaseURL().data;
    }

    /** whether the chart draws tooth pos (of count) filled green: looks just below the circle's number */
    private static boolean toothMarked(ToothPositionPic chart, int pos, int count) {
        // The chart is drawn into a fresh square bitmap 250 dp on a side, the size the sampling
        // below assumes.
        int side = ScreenManager.dp2Px(250);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // small is the tooth circle's size; side/8 and /2 are integer divisions, so with side 250
        // it is 31/2 = 15, then 15/1.8 ≈ 8.33.
        float small = (side / 8) / 2 / 1.8f;
        // Each tooth owns 360/count degrees and is sampled at the middle of its slice, counted
        // clockwise from the top; for tooth 3 of 32 that is 5.625 + 11.25*2 = 28.125 degrees.
        double angle = Math.toRadians(360.0 / count / 2 + 360.0 / count * (pos - 1));
        float radius = side / 2 - small;
        // With side 250 the tooth centres lie 125 - 8.33 ≈ 116.67 from the middle; tooth 3 gives x
        // = 125 + 116.67*sin 28.125° ≈ 180 and y = 125 - 116.67*cos 28.125° + 6.67 ≈ 28, just
        // below its number.
        int x = (int) (side / 2 + radius * Math.sin(angle));
        int y = (int) (side / 2 - radius * Math.cos(angle) + small * 0.8f);
        // Only an exact match with the chart's green fill counts as marked.
        return bitmap.getPixel(x, y) == Color.rgb(0, 157, 145);
    }
}
