/*
 * Tests MainActivity, the rental and sale list screen, against the local API server, and for error
 * paths against a server of the test's own. The tests cover the start overlay, which hides on the
 * no-fill answer or on Back, and the rental and sale lists. They also cover the region and type
 * dialogs, paging at the list's end, and opening DetailNew with its extras and post. The last
 * tests check the ERROR and No date toasts and rows with too few entries. answer must run before
 * the activity is built, because it replaces the server that the activity's first request reaches.
 */
package com.elvovik.lh;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import static android.os.Looper.getMainLooper;
import static com.elvovik.lh.AppStart.row;
import static com.elvovik.lh.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    static ListView loaded(MainActivity a, int rows) throws InterruptedException {
        ListView list = a.findViewById(R.id.listView);
        // Waits for at least rows rather than an exact count, since paging can add rows beyond the
        // first page.
        waitFor(() -> list.getAdapter().getCount() >= rows);
        return list;
    }

    @Test
    public void startShowsOverlayUntilNoFillAndLoadsRentals() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View intr = a.findViewById(R.id.intr);
        assertEquals(View.VISIBLE, intr.getVisibility());
        ListView list = loaded(a, 10);
        assertEquals("LH 임대주택", a.getTitle());
        assertEquals("LH 임대주택", ((Button) a.findViewById(R.id.button_type)).getText().toString());
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("[국민임대] 서울 강남 국민임대 입주자 모집 | 서울특별시 | 2016-09-12", row(list, 0));
        // Row 3 comes back with all three texts empty, so only the two separators remain.
        assertEquals(" |  | ", row(list, 3));
        // Advancing the clock two seconds runs delayed posts, such as the no-fill callback that
        // InterstitialAd posts one second after loadAd. Afterwards the overlay is GONE.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, intr.getVisibility());
        assertEquals(1, banners(a.findViewById(R.id.adView_detail2)));
        // Pausing and resuming requests a second banner, so one is requested on every resume.
        c.pause().resume();
        assertEquals(2, banners(a.findViewById(R.id.adView_detail2)));
    }

    @Test
    public void backKeyOnlyHidesTheOverlay() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sends both ACTION_DOWN and ACTION_UP, as a real key press does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, a.findViewById(R.id.intr).getVisibility());
        // Back only hid the overlay, so the activity keeps running.
        assertFalse(a.isFinishing());
    }

    @Test
    public void saleModeLoadsSalesAndOpensDetailWithGubunB() throws Exception {
        // The same extras that Apttu sends on its type switch. MODE 2 opens the sale list, and
        // with ADOPEND true the overlay is already GONE.
        Intent i = new Intent().putExtra("MODE", 2).putExtra("ADOPEND", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.intr).getVisibility());
        ListView list = loaded(a, 4);
        assertEquals("LH 분양주택", a.getTitle());
        assertEquals("[공공분양] 화성 동탄2 공공분양 입주자 모집 | 경기도 | 2016-09-12", row(list, 0));
        shadowOf(list).performItemClick(0);
        // Sale rows open their detail with GUBUN B. Rental rows send I, as
        // rowOpensDetailThatPostsToItsWebView checks.
        assertEquals("B", shadowOf(a).getNextStartedActivity().getStringExtra("GUBUN"));
    }

    @Test
    public void regionFilterSendsPositionAndFirstClearsIt() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loaded(a, 10);
        Button region = a.findViewById(R.id.button_location);
        region.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(19, dialog.getListView().getAdapter().getCount());
        // The chosen position goes to the server as the location field, and the server uses it as
        // an index into its regions list. Position 2 gives 서울특별시 and three rows.
        pick(2);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("서울특별시", region.getText().toString());
        assertEquals("[공공임대] 서울 은평 공공임대 잔여세대 모집 | 서울특별시 | 2016-09-09", row(list, 1));
        assertEquals(3, list.getAdapter().getCount());
        region.performClick();
        // Position zero clears the filter: the button reads 전체 and the ten rows of the first page
        // come back.
        pick(0);
        loaded(a, 10);
        assertEquals("전체", region.getText().toString());
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void typeSwitchReloadsOrOpensApttu() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loaded(a, 10);
        Button type = a.findViewById(R.id.button_type);
        type.performClick();
        // Position 1 switches to the sale list in place, and the same ListView reloads with four
        // rows.
        pick(1);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("LH 분양주택", type.getText().toString());
        assertEquals("[공공분양] 화성 동탄2 공공분양 입주자 모집 | 경기도 | 2016-09-12", row(list, 0));
        type.performClick();
        pick(0);
        loaded(a, 10);
        assertEquals("LH 임대주택", a.getTitle());
        type.performClick();
        // Position 2 starts Apttu instead of reloading, and this activity finishes.
        pick(2);
        assertEquals(Apttu.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void endOfListLoadsNextPageUntilAShortPage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loaded(a, 10);
        // Selecting the last of the ten rows reaches the list's end and loads page 2. Its three
        // rows are added after the first page, which makes 13.
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() > 10);
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("[국민임대] 서울 강남 국민임대 입주자 모집 | 서울특별시 | 2016-09-12", row(list, 0));
        assertEquals("[국민임대] 제주 삼화 국민임대 입주자 모집 | 제주특별자치도 | 2016-09-01", row(list, 12));
        // Page 2 had fewer than ten rows, so reaching row 12 loads nothing more. The wait runs out
        // after about five seconds with no toast shown, and the count stays at 13.
        list.setSelection(12);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(13, list.getAdapter().getCount());
    }

    @Test
    public void rowOpensDetailThatPostsToItsWebView() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loaded(a, 10);
        shadowOf(list).performItemClick(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailNew.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList("서울 강남 국민임대 입주자 모집", "2016-09-12", "국민임대", "1001", "서울특별시", "I"),
                Arrays.asList(i.getStringExtra("TITLE"), i.getStringExtra("DATE"), i.getStringExtra("GUBUNSTR"),
                        i.getStringExtra("SEQ"), i.getStringExtra("LOCATION"), i.getStringExtra("GUBUN")));

        DetailNew d = Robolectric.buildActivity(DetailNew.class, i).setup().get();
        WebView wb = d.findViewById(R.id.webv2);
        PostingWebView posted = Shadow.extract(wb);
        assertEquals("http://api.example/lhkmb/2016-09-12/get_detail.php", posted.url);
        // DetailNew posts both seq and gubun to the rental detail page, where DetailNewapt posts
        // only no.
        assertEquals("seq=1001&gubun=I", posted.data);
        // The client returns true and loads the link itself, so followed links stay inside the
        // WebView.
        assertTrue(shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, "http://api.example/next"));
        assertEquals("http://api.example/next", shadowOf(wb).getLastLoadedUrl());
        assertEquals(1, banners(d.findViewById(R.id.adView_new)));
    }

    // Error paths: the test's own server answers in place of the stand-in.

    void answer(String... bodies) throws Exception {
        // The shared server is stopped first because both servers bind the same proxy port.
        // stopApi later stops this replacement through the same field.
        api.stop(0);
        Deque<String> answers = new ArrayDeque<String>(Arrays.asList(bodies));
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        api.createContext("/", exchange -> {
            // Bodies are served one per request, in order. Once they run out, every request gets a
            // 500 with no body; the -1 length below sends no body at all.
            byte[] body = answers.isEmpty() ? new byte[0] : answers.poll().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
    }

    static String page(int rows, String... extra) {
        StringBuilder sb = new StringBuilder("{\"status\":\"success\",\"data\":[");
        // Each row has seven entries: t plus its index as the title, then the index itself as the
        // fifth entry. For example, page(2) gives rows titled t0 and t1 with keys 0 and 1.
        for (int i = 0; i < rows; i++) sb.append("[\"g\",\"d\",\"r\",\"t").append(i).append("\",\"").append(i).append("\",\"s\",\"N\"],");
        for (String e : extra) sb.append(e).append(',');
        return sb.substring(0, sb.length() - 1) + "]}";
    }

    @Test
    public void non200AnswerOrNoConnectionShowsError() throws Exception {
        // No bodies are queued, so the first request gets a 500, which the app reports as an ERROR
        // toast.
        answer();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        // With no server listening, the connection is refused, which gives the second ERROR toast.
        api.stop(0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        assertNull(a.progress);
    }

    @Test
    public void failedStatusShowsNoDateAndKeepsTheList() throws Exception {
        // The first answer has ten rows, a full page, so selecting the last row asks for page 2.
        // That answer carries status fail.
        answer(page(10), "{\"status\":\"fail\",\"data\":[]}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loaded(a, 10);
        list.setSelection(9);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A fail status shows the toast No date and leaves the ten rows already loaded in place.
        assertEquals("No date", ShadowToast.getTextOfLatestToast());
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void rowOfFourEntriesIsSkippedAndOfFiveShown() throws Exception {
        // One regular row, then rows of four, five and seven entries.
        answer(page(1, "[\"g\",\"d\",\"r\",\"short\"]", "[\"g\",\"d\",\"r\",\"five\",\"8\"]",
                "[\"g\",\"d\",\"r\",\"last\",\"9\",\"s\",\"N\"]"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = loaded(a, 1);
        // The four-entry row is dropped and the other three are shown.
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 shows entry 0 in brackets before the title in entry 3, then entry 2, then entry 1.
        // So five entries are enough for a full row.
        assertEquals("[g] five | r | d", row(list, 1));
        assertEquals("[g] last | r | d", row(list, 2));
    }
}
