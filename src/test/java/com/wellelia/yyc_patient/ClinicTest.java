/*
 * Exercises the clinic list, the nearby list, clinic detail, the distribution and single-clinic
 * maps, search, recommended deals and the address wheels, each reached as a user would. Most tests
 * edit server.store before the screen's first request, then poll with waitUntil until the rows or
 * views appear. The device position is fed through Android's LocationManager by setPosition and
 * reset in PersonalModel around every test. The helpers list, row, waitForRows and rowIs all find
 * the list either by rlv_list_view or as the first child of ll_content_layout. Some tests point
 * http.proxyPort at a port nothing listens on, so the requests that follow fail.
 */
package com.wellelia.yyc_patient;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.wellelia.yyc_patient.activity.HospitalDetailActivity;
import com.wellelia.yyc_patient.activity.ReceiveAddressActivity;
import com.wellelia.yyc_patient.activity.RecommondClinicActivity;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.weight.myDialog.ChooseMapDialog;
import com.wellelia.yyc_patient.weight.myDialog.CityChooseDialog;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clinics, experts, search and maps. */
public class ClinicTest extends AppTest {

    /** the position is kept by PersonalModel for the whole run: each test starts without one */
    @Before
    @After
    public void forgetThePosition() {
        // With both coordinates at zero, later tests expect an empty distance in the rows and a
        // refused distance sort.
        PersonalModel.getInstance().setDblLatitude(0);
        PersonalModel.getInstance().setDblLongitude(0);
    }

    @Test
    public void theClinicListPagesRefreshesAndOpensAClinic() throws Exception {
        // Edited before home() runs, so the list's first request already returns it; row 1 is
        // expected to show only "三里屯".
        server.store.find("clinics", "hid", 1).put("address", "北京市朝阳区三里屯");
        Activity main = home();
        click(main, R.id.ll_search_by_hos);
        Activity list = next(main);
        // The first page holds 10 clinics; headers and footer are not counted.
        ListView lv = waitForRows(list, 10);
        // Adapter positions include the header, so position 1 is the first clinic.
        assertEquals("朝阳口腔诊所", text(row(lv, 1), R.id.tv_hos_name));
        assertEquals("三里屯", text(row(lv, 1), R.id.tv_address));
        assertEquals("洗牙 种植 ", text(row(lv, 1), R.id.tv_goodat));
        // No position is known, so no distance is shown.
        assertEquals("", text(row(lv, 1), R.id.tv_distance));

        // Renamed in the store after the first load; the row only changes if the pull really
        // requests the data again.
        server.store.find("clinics", "hid", 1).put("name", "朝阳口腔医院");
        pull(lv);
        waitUntil(rowIs(list, 1, "朝阳口腔医院"));

        // 12 rows means the second page added the last 2 clinics, and the footer then reads
        // "没有更多数据".
        scrollToTheEnd(list, 12);
        assertEquals("没有更多数据", text(list.findViewById(R.id.rlv_list_view), R.id.footer_text));
        lv = (ListView) list.findViewById(R.id.rlv_list_view);
        assertEquals("西城口腔医院", text(row(lv, 12), R.id.tv_hos_name));
        // Position 12 is the 12th clinic, and its hid 12 must travel to the detail screen as
        // intHid.
        lv.performItemClick(null, 12, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(HospitalDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(12, detail.getIntExtra("intHid", 0));
    }

    @Test
    public void areaStreetAndInsuranceNarrowTheListAndDistanceNeedsAPosition() throws Exception {
        Activity main = home();
        click(main, R.id.ll_search_by_hos);
        Activity list = next(main);
        waitForRows(list, 10);
        scrollToTheEnd(list, 12);

        // from the second page the filter starts again at the first
        click(list, R.id.ll_medical_choose);
        ((ListView) latestPopup().getContentView().findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        // Insurance option 1 leaves 6 clinics, counted again from the first page.
        waitForRows(list, 6);
        assertEquals("有医保", text(list.getWindow().getDecorView(), R.id.tv_medical));

        click(list, R.id.ll_area_choose);
        // The area popup has two lists: picking a district fills the second one with that
        // district's streets.
        View area = latestPopup().getContentView();
        ((ListView) area.findViewById(R.id.spinner_listview1)).performItemClick(null, 1, 1);
        ListView streets = (ListView) area.findViewById(R.id.spinner_listview2);
        assertEquals("劲松街道", streets.getAdapter().getItem(3));
        // Street item 0 keeps the whole district: 2 clinics, and the label shows the district
        // name.
        streets.performItemClick(null, 0, 0);
        waitForRows(list, 2);
        assertEquals("朝阳区", text(list.getWindow().getDecorView(), R.id.tv_area));
        click(list, R.id.ll_area_choose);
        // Street item 2 narrows to one clinic, and the label switches to the street's name.
        streets.performItemClick(null, 2, 2);
        waitForRows(list, 1);
        assertEquals("三里屯街道", text(list.getWindow().getDecorView(), R.id.tv_area));
        assertEquals("朝阳口腔诊所", text(row((ListView) list.findViewById(R.id.rlv_list_view), 1), R.id.tv_hos_name));

        click(list, R.id.ll_smart_choose);
        ((ListView) latestPopup().getContentView().findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        // Without a position the distance sort (item 1) is refused with a toast, and the sort
        // label stays unchanged.
        assertEquals("定位错误，请开启GPS重新定位", toast());
        assertEquals("智能排序", text(list.getWindow().getDecorView(), R.id.tv_smart));
    }

    @Test
    public void locatedTheListSortsByDistanceOrAsStored() throws Exception {
        // The fix is set before launch, so the screens read it when they load.
        setPosition(39.88, 116.46);
        Activity main = home();
        click(main, R.id.ll_search_by_hos);
        Activity list = next(main);
        waitForRows(list, 10);
        click(list, R.id.ll_smart_choose);
        ((ListView) latestPopup().getContentView().findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        // The nearest clinic comes first; at 39.88, 116.46 it is 劲松口腔门诊, shown as 0.00 Km.
        waitUntil(rowIs(list, 1, "劲松口腔门诊"));
        ListView lv = (ListView) list.findViewById(R.id.rlv_list_view);
        assertEquals("0.00", text(row(lv, 1), R.id.tv_distance));
        assertEquals("Km", text(row(lv, 1), R.id.tv_distance_unit));
        assertEquals("距离由近到远", text(list.getWindow().getDecorView(), R.id.tv_smart));

        click(list, R.id.ll_smart_choose);
        ((ListView) latestPopup().getContentView().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        waitUntil(rowIs(list, 2, "海淀口腔诊所"));
    }

    @Test
    public void clinicsNearMeAreListedByDistanceAndRelocatingFollowsTheMove() throws Exception {
        setPosition(39.88, 116.46);
        Activity main = home();
        click(main, R.id.ll_near_hos);
        Activity near = next(main);
        waitUntil(rowIs(near, 1, "劲松口腔门诊"));
        // The title shows the fix's coordinates as read from the last known location.
        assertEquals("位置:北纬39.88 东经116.46", text(near.getWindow().getDecorView(), R.id.tv_title));

        // The moved fix is only picked up by relocating: the first click starts it, and a second
        // click while it runs only toasts.
        setPosition(39.99, 116.35);
        near.findViewById(R.id.iv_title_right).performClick();
        assertEquals("正在定位中...", text(near.getWindow().getDecorView(), R.id.tv_title));
        near.findViewById(R.id.iv_title_right).performClick();
        assertEquals("正在定位中,请稍后", toast());
        // After relocating, the list is sorted from the new point, so 学院路牙科 leads.
        waitUntil(rowIs(near, 1, "学院路牙科"));
        ((ListView) near.findViewById(R.id.rlv_list_view)).performItemClick(null, 1, 0);
        // Position 1 at the new point is the clinic with hid 6.
        assertEquals(6, shadowOf(near).getNextStartedActivity().getIntExtra("intHid", 0));
    }

    @Test
    public void aClinicsDetailShowsItsPartsAndEachOpensItsScreen() throws Exception {
        // A frame is registered for this video URL so the media retriever returns a picture; the
        // next test leaves it out and gets the error toast.
        ShadowMediaMetadataRetriever.addFrame("http://video.example/clinic-1.mp4", 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        final Activity detail = openDetail(1);
        View root = detail.getWindow().getDecorView();
        assertEquals("朝阳口腔诊所", text(root, R.id.tv_hos_name));
        assertEquals("北京市朝阳区三里屯商圈工体北路8号", text(root, R.id.tv_address));
        assertEquals("评价(2)", text(root, R.id.tv_comment_count));

        ViewGroup services = (ViewGroup) detail.findViewById(R.id.ll_service_layout);
        assertEquals("超声波洁牙", text(services.getChildAt(0), R.id.tv_service_name));
        services.getChildAt(0).performClick();
        assertEquals(1, started(detail, "ServiceDetailActivity").getIntExtra("intServiceId", 0));
        ViewGroup groupons = (ViewGroup) detail.findViewById(R.id.ll_groupon_layout);
        assertEquals("结束时间  2030-12-31", text(groupons.getChildAt(0), R.id.tv_end_time));
        groupons.getChildAt(0).performClick();
        assertEquals(1, started(detail, "GrouponDetailActivity").getIntExtra("sid", 0));

        // The first comment is the third child of ll_comment_layout.
        ViewGroup comment = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.ll_comment_layout)).getChildAt(2);
        assertEquals("医生很专业，洗得很干净", text(comment, R.id.tv_comment_content));
        assertTrue(text(comment, R.id.tv_content).endsWith("：请问疼吗"));
        ((ViewGroup) comment.findViewById(R.id.gl_image_layout)).getChildAt(1).performClick();
        Intent picture = started(detail, "ImageSwitcherActivity");
        assertEquals("comment-2.jpg", picture.getStringArrayListExtra("picArray").get(1));
        assertEquals(1, picture.getIntExtra("current", 0));
        comment.performClick();
        assertEquals(1, started(detail, "CommentDetailActivity").getIntExtra("cid", 0));
        click(detail, R.id.rl_comment_title);
        Intent comments = started(detail, "CommentListActivity");
        assertEquals(1, comments.getIntExtra("intId", 0));
        assertEquals(1, comments.getIntExtra("flag", 0));

        ViewGroup bar = (ViewGroup) detail.findViewById(R.id.ll_hos_detail_ad_bar);
        // The ViewPager sits as the first child of the bar's first child.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // After switching to page 1 without animation, the page on screen is the child whose left
        // edge equals the pager's scroll offset; only that one is clicked, and the viewer then
        // reads 2/2.
        for (int c = 0; c < pager.getChildCount(); c++) {
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                pager.getChildAt(c).performClick();
            }
        }
        Activity switcher = next(detail);
        assertEquals("2/2", text(switcher.getWindow().getDecorView(), R.id.tv_count));

        // The video tab's background frame is loaded asynchronously, so the test waits for a
        // drawable before clicking it.
        click(detail, R.id.tv_viewpager_page2);
        waitUntil(new Condition() {
            public boolean holds() {
                return ((ImageView) detail.findViewById(R.id.iv_video_bg)).getDrawable() != null;
            }
        });
        detail.findViewById(R.id.iv_video_bg).performClick();
        Activity video = next(detail);
        assertEquals("http://video.example/clinic-1.mp4", video.getIntent().getStringExtra("video"));
        click(detail, R.id.tv_phone_number);
        // The phone number starts an intent whose data is the tel: URI.
        assertEquals("tel:010-65000001", shadowOf(detail).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aVideoThatGivesNoPictureIsRefused() throws Exception {
        final Activity detail = openDetail(1);
        // No frame is registered for the video here, so the click toasts an error and starts
        // nothing.
        click(detail, R.id.tv_viewpager_page2);
        detail.findViewById(R.id.iv_video_bg).performClick();
        assertEquals("视频资源错误", toast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void theDistributionMapMarksEachClinicAndItsWindowOpensItsDetailOrRoute() throws Exception {
        setPosition(39.99, 116.35);
        // An address of just "北京" is too short to contain a city name.
        server.store.find("clinics", "name", "学院路牙科").put("address", "北京");
        Activity main = home();
        click(main, R.id.ll_map_check);
        Activity map = next(main);
        final BaiduMap baiduMap = ((MapView) map.findViewById(R.id.mmv_map)).getMap();
        // The info window opens only once the clinics have been placed and one is selected, so its
        // presence marks the end of loading.
        waitUntil(new Condition() {
            public boolean holds() {
                return baiduMap.getInfoWindow() != null;
            }
        });
        assertEquals(13, baiduMap.getOverlays().size());
        assertEquals("学院路牙科", ((android.widget.Button) baiduMap.getInfoWindow().getView().findViewById(R.id.btn_hospital_name)).getText());
        // The map is centred on the device's latitude.
        assertEquals(39.99, baiduMap.getMapStatus().target.latitude, 0.001);
        // an address shorter than a city name is sent as the city
        baiduMap.getInfoWindow().getView().findViewById(R.id.btn_navigation).performClick();
        assertEquals("北京", started(map, "MapActivity").getStringExtra("city"));

        // Overlays are read back as Markers, so any marker can be clicked by index.
        Marker third = (Marker) baiduMap.getOverlays().get(3);
        baiduMap.clickMarker(third);
        View window = baiduMap.getInfoWindow().getView();
        // Clicking a marker re-centres the map on it and opens its window.
        assertEquals(third.getPosition().latitude, baiduMap.getMapStatus().target.latitude, 0.0001);
        window.findViewById(R.id.btn_hospital_name).performClick();
        int intHid = started(map, "HospitalDetailActivity").getIntExtra("intHid", 0);
        // The clinic the window opens must be the one at the marker's latitude, which links each
        // window to its own clinic.
        assertEquals(server.store.find("clinics", "hid", intHid).getDouble("lat"), third.getPosition().latitude, 0.0001);
        window.findViewById(R.id.btn_navigation).performClick();
        Intent route = started(map, "MapActivity");
        // A full address yields "北京市" as the city.
        assertEquals("北京市", route.getStringExtra("city"));
        assertEquals(server.store.find("clinics", "hid", intHid).getString("name"), route.getStringExtra("strHospitalName"));

        // Clicking empty map closes the window, and the "我的位置" control, found by its text,
        // recentres the map on the fix.
        baiduMap.clickMap(new LatLng(39.9, 116.4));
        assertNull(baiduMap.getInfoWindow());
        button(map, "我的位置").performClick();
        assertEquals(116.35, baiduMap.getMapStatus().target.longitude, 0.001);
    }

    @Test
    public void withoutTheServerTheMapSaysSo() throws Exception {
        // Binding to port 0 and closing again leaves a free port with nothing listening on it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Activity main = home();
        // The proxy is switched only after home(), so the homepage loads and only the map's
        // request fails.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        click(main, R.id.ll_map_check);
        next(main);
        waitUntil(new Condition() {
            public boolean holds() {
                return "抱歉，未能获取到诊所分布".equals(toast());
            }
        });
    }

    @Test
    public void oneClinicOnTheMapAndTheChoiceOfANavigationApp() throws Exception {
        Activity detail = openDetail(1);
        click(detail, R.id.tv_address);
        Activity map = next(detail);
        View root = map.getWindow().getDecorView();
        assertEquals("朝阳口腔诊所", text(root, R.id.tv_hospital_name));
        assertEquals("北京市朝阳区三里屯工体北路8号", text(root, R.id.tv_address));
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.mmv_map)).getMap();
        // 600 ms of idling lets the map place its overlays before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(2, baiduMap.getOverlays().size());
        assertEquals(39.92, baiduMap.getMapStatus().target.latitude, 0.0001);

        click(map, R.id.ll_navigation);
        // With no navigation app installed, the route opens as a web direction link.
        assertTrue(shadowOf(map).getNextStartedActivity().getData().toString().startsWith("http://api.map.baidu.com/direction?"));

        // With both apps installed, the chooser dialog appears; each option starts its own package
        // and closes the dialog.
        installPackage("com.baidu.BaiduMap");
        installPackage("com.autonavi.minimap");
        click(map, R.id.ll_navigation);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChooseMapDialog);
        dialog.findViewById(R.id.ll_gaode_map).performClick();
        Intent gaode = shadowOf(map).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", gaode.getPackage());
        assertTrue(gaode.getData().toString().startsWith("androidamap://route?"));
        assertFalse(dialog.isShowing());
        click(map, R.id.ll_navigation);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_baidu_map).performClick();
        assertEquals("com.baidu.BaiduMap", shadowOf(map).getNextStartedActivity().getPackage());
    }

    @Test
    public void anExpertsProfileFromTheHomepage() throws Exception {
        Activity main = home();
        ((LinearLayout) main.findViewById(R.id.ll_expert_layout)).getChildAt(0).performClick();
        final Activity expert = next(main);
        waitUntil(new Condition() {
            public boolean holds() {
                return expert.findViewById(R.id.tv_doc_name) != null;
            }
        });
        View content = expert.findViewById(R.id.tv_doc_name).getRootView();
        assertEquals("张医生", text(content, R.id.tv_doc_name));
        assertEquals("朝阳口腔诊所", text(content, R.id.tv_hos_name));
        assertEquals("种植牙", text(content, R.id.tv_good_at));
        assertEquals("20年", text(content, R.id.tv_work_exp));
        assertEquals("主任医师", text(expert.findViewById(R.id.ll_content_layout), R.id.tv_title));
    }

    @Test
    public void searchFindsClinicsAndServicesAndRefusesAnEmptyKeyword() throws Exception {
        Activity main = home();
        click(main, R.id.ll_search);
        final Activity search = next(main);
        click(search, R.id.btn_search);
        assertEquals("请输入关键字", toast());

        android.widget.EditText etKeyWord = (android.widget.EditText) search.findViewById(R.id.et_key_world);
        shadowOf(search).setCurrentFocus(etKeyWord);
        // digits are kept: nothing is named 365
        etKeyWord.setText("365");
        // A keyword with no matches leaves a TextView, not a ListView, as the first child of the
        // content layout.
        waitUntil(new Condition() {
            public boolean holds() {
                return ((ViewGroup) search.findViewById(R.id.ll_content_layout)).getChildAt(0) instanceof android.widget.TextView;
            }
        });
        etKeyWord.setText("牙");
        click(search, R.id.btn_search);
        waitUntil(new Condition() {
            public boolean holds() {
                View list = search.findViewById(R.id.ll_content_layout);
                return ((ViewGroup) list).getChildAt(0) instanceof ListView;
            }
        });
        ListView lv = (ListView) ((ViewGroup) search.findViewById(R.id.ll_content_layout)).getChildAt(0);
        // "牙" matches 6 rows mixing clinics and services; row 0 shows its tv_title, and row 4 is a
        // service.
        assertEquals(6, lv.getAdapter().getCount());
        assertEquals("东城牙科", text(row(lv, 0), R.id.tv_hos_name));
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.tv_title).getVisibility());
        assertEquals("牙齿美白", text(row(lv, 4), R.id.tv_service_name));
        assertEquals("中关村", text(row(lv, 4), R.id.tv_address));
        lv.performItemClick(null, 4, 0);
        assertEquals(2, started(search, "ServiceDetailActivity").getIntExtra("intServiceId", 0));
        lv.performItemClick(null, 1, 0);
        assertEquals(6, started(search, "HospitalDetailActivity").getIntExtra("intHid", 0));
    }

    @Test
    public void recommendedClinicsDealsPageAndOpen() throws Exception {
        JSONArray services = server.store.data.getJSONArray("services");
        // Ten copies of the first service with new sids and titles make the deals run past one
        // page.
        for (int i = 0; i < 10; i++) {
            services.put(new JSONObject(services.getJSONObject(0).toString()).put("sid", 100 + i).put("title", "洁牙" + i));
        }
        skipFirstRun();
        final Activity main = launch();
        click(main, R.id.ll_groupon);
        waitUntil(new Condition() {
            public boolean holds() {
                return main.findViewById(R.id.ll_recommond_clinic) != null;
            }
        });
        click(main, R.id.ll_recommond_clinic);
        Activity clinics = next(main);
        ListView lv = waitForRows(clinics, 10);
        assertEquals("优质诊所", text(clinics.getWindow().getDecorView(), R.id.tv_title));
        // Adapter position 2 is the first deal row.
        View first = row(lv, 2);
        assertEquals("朝阳口腔诊所", text(first, R.id.tv_hospital_name));
        assertEquals("超声波洁牙", text(first, R.id.tv_groupon_name));
        assertEquals("已售： 25", text(first, R.id.tv_already_sold));
        assertEquals(View.GONE, row(lv, 3).findViewById(R.id.rl_hospital_info).getVisibility());

        // 13 rows means the second page has loaded.
        scrollToTheEnd(clinics, 13);
        lv = (ListView) ((ViewGroup) clinics.findViewById(R.id.ll_content_layout)).getChildAt(0);
        assertEquals("名额已满", text(row(lv, 14), R.id.tv_buy_now));
        assertEquals(View.VISIBLE, row(lv, 13).findViewById(R.id.rl_hospital_info).getVisibility());
        lv.performItemClick(null, 13, 0);
        Intent deal = started(clinics, "GrouponDetailActivity");
        assertEquals(2, deal.getIntExtra("sid", 0));
        assertEquals(1, deal.getIntExtra("flag", 0));
        row(lv, 13).findViewById(R.id.rl_hospital_info).performClick();
        assertEquals(2, started(clinics, "HospitalDetailActivity").getIntExtra("intHid", 0));
    }

    @Test
    public void theOtherRecommendedClinicsScreenKeepsOneImageHeaderAfterALoadMoreIsRetried() throws Exception {
        JSONArray services = server.store.data.getJSONArray("services");
        for (int i = 0; i < 10; i++) {
            services.put(new JSONObject(services.getJSONObject(0).toString()).put("sid", 100 + i).put("title", "洁牙" + i));
        }
        skipFirstRun();
        launch();
        // Built directly, without an intent from the main screen.
        final RecommondClinicActivity clinics = Robolectric.buildActivity(RecommondClinicActivity.class).setup().get();
        waitForRows(clinics, 10);
        // The load more fails while nothing listens on the proxy port; the retry button appears,
        // and the proxy is then pointed back at the server.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        clinics.onLoadingMore();
        waitUntil(new Condition() {
            public boolean holds() {
                return clinics.findViewById(R.id.btn_loadagain) != null;
            }
        });
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        clinics.findViewById(R.id.btn_loadagain).performClick();
        ListView lv = waitForRows(clinics, 10);
        // After the retry the list still has exactly two headers, so the retried load added no
        // extra header.
        assertEquals(2, lv.getHeaderViewsCount());
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        assertEquals(1, started(clinics, "GrouponDetailActivity").getIntExtra("sid", 0));
    }

    @Test
    public void provinceCityAndDistrictArePickedOnTheWheels() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiveAddressActivity.class);
        // The screen reads these three extras, so empty values are passed.
        intent.putExtra("strReceivePeople", "").putExtra("strPhoneNumber", "").putExtra("strAddress", "");
        Activity address = Robolectric.buildActivity(ReceiveAddressActivity.class, intent).setup().get();
        click(address, R.id.rl_receive_address);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CityChooseDialog);
        ((WheelView) dialog.findViewById(R.id.mwv_province)).setCurrentItem(3);
        ((WheelView) dialog.findViewById(R.id.mwv_city)).setCurrentItem(1);
        ((WheelView) dialog.findViewById(R.id.mwv_area)).setCurrentItem(1);
        // Idling lets the cascading wheels settle before confirming; indexes 3, 1, 1 give
        // "广东省-深圳市-南山区".
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("广东省-深圳市-南山区", text(address.getWindow().getDecorView(), R.id.tv_receive_address));
        assertFalse(dialog.isShowing());
    }

    // ---- helpers of these screens ----

    /** the main screen once the homepage has come from the server */
    private Activity home() throws Exception {
        // With the first-run pages marked as seen, launch goes straight to the main screen.
        skipFirstRun();
        Activity main = launch();
        waitForHomepage(main);
        return main;
    }

    /** the device's last fix: Location reads it from Android's LocationManager */
    private void setPosition(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and an enabled GPS provider must both be present before the last known
        // fix is returned.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix time is set to now.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // Registering a bare PackageInfo is enough for the package manager to report the app as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** the detail screen as its callers open it */
    private Activity openDetail(int intHid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HospitalDetailActivity.class).putExtra("intHid", intHid);
        final Activity detail = Robolectric.buildActivity(HospitalDetailActivity.class, intent).setup().get();
        waitUntil(new Condition() {
            public boolean holds() {
                return detail.findViewById(R.id.tv_hos_name) != null;
            }
        });
        return detail;
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** the list of the screen once it holds the given number of rows (besides its headers and footer) */
    private ListView waitForRows(final Activity activity, final int count) throws Exception {
        // A one-element array lets the anonymous Condition hand out the list it found.
        final ListView[] lv = new ListView[1];
        waitUntil(new Condition() {
            public boolean holds() {
                lv[0] = list(activity);
                // The list must be shown and have an adapter, and the count excludes headers and
                // footers, so 10 means ten data rows.
                return lv[0] != null && lv[0].isShown() && lv[0].getAdapter() != null
                        && lv[0].getAdapter().getCount() - lv[0].getHeaderViewsCount() - lv[0].getFooterViewsCount() == count;
            }
        });
        return lv[0];
    }

    private static ListView list(Activity activity) {
        View lv = activity.findViewById(R.id.rlv_list_view);
        // Screens without rlv_list_view put their list as the first child of ll_content_layout.
        if (lv == null && activity.findViewById(R.id.ll_content_layout) != null) {
            lv = ((ViewGroup) activity.findViewById(R.id.ll_content_layout)).getChildAt(0);
        }
        return lv instanceof ListView ? (ListView) lv : null;
    }

    private Condition rowIs(final Activity activity, final int position, final String name) {
        return new Condition() {
            public boolean holds() {
                ListView lv = list(activity);
                // The count must exceed position + 1, so the row and at least one item after it
                // are present before the row is read.
                return lv != null && lv.isShown() && lv.getAdapter() != null && lv.getAdapter().getCount() > position + 1
                        && name.equals(text(row(lv, position), R.id.tv_hos_name));
            }
        };
    }

    private static View row(ListView lv, int position) {
        // A fresh row is built with no recycled view, so its text is read whether or not it is on
        // screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    /** drags the list down from its top, as a pull to refresh */
    private static void pull(ListView lv) {
        long time = SystemClock.uptimeMillis();
        // Down at y 10, move to y 1500, up: a 1490 px drag from the top.
        lv.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 10, 1500, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 10, 1500, 0));
    }

    /** scrolls the list a little at a time, as a finger does, until it holds the given rows */
    private void scrollToTheEnd(final Activity activity, final int count) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                ListView lv = list(activity);
                // Each poll scrolls 20 px, and waitUntil idles the looper between polls so that a
                // load more can start and its answer arrive.
                lv.scrollListBy(20);
                return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == count;
            }
        });
    }

    private static Intent started(Activity activity, String name) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // The started screen must be the named class in the app's activity package, and the intent
        // is consumed for the next check.
        assertEquals("com.wellelia.yyc_patient.activity." + name, intent.getComponent().getClassName());
        return intent;
    }
}
