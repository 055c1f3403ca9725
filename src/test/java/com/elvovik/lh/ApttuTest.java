/*
 * Drives the Apttu activity against the local API server. The tests cover the first month label
 * and its notices, the month, type and region dialogs and their reset at position zero, and the
 * retry after a failed start. They also cover the switch back to MainActivity and the row click
 * that opens DetailNewapt. Answers arrive on an HTTP thread and appear only after the main looper
 * runs, so each test waits on the list's row count through loaded.
 */
package com.elvovik.lh;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import api.ApiServer;

import static android.os.Looper.getMainLooper;
import static com.elvovik.lh.AppStart.row;
import static com.elvovik.lh.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApttuTest extends AppTest {

    static ListView loaded(Apttu a, int rows) throws InterruptedException {
        ListView list = a.findViewById(R.id.listView2);
        // Waits for an exact count, unlike MainActivityTest's at-least count. A wrong count fails
        // only at a later assertion, because waitFor never throws.
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void startShowsFirstDateAndItsNotices() throws Exception {
        Apttu a = Robolectric.buildActivity(Apttu.class).setup().get();
        ListView list = loaded(a, 3);
        assertEquals("2016년 10월", ((Button) a.findViewById(R.id.button_location2)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("[국민주택] 동탄2 A1 블록 | 청약기간 : 2016-10-04 ~ 2016-10-06\n당첨자발표일 : 2016-10-12", row(list, 0));
    }

    @Test
    public void filtersReloadAndPositionZeroRestoresLabels() throws Exception {
        Apttu a = Robolectric.buildActivity(Apttu.class).setup().get();
        ListView list = loaded(a, 3);
        Button date = a.findViewById(R.id.button_location2);
        Button type = a.findViewById(R.id.button);
        Button sido = a.findViewById(R.id.button2);
        date.performClick();
        pick(1);
        // Month 1 also has three rows, so the wait checks the first row's text as well, to be sure
        // the new answer has arrived.
        waitFor(() -> list.getAdapter().getCount() == 3 && row(list, 0).startsWith("[국민주택] 세종"));
        assertEquals("2016년 09월", date.getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        type.performClick();
        pick(2);
        loaded(a, 1);
        assertEquals("민영주택", type.getText().toString());
        assertEquals("[민영주택] 광교 호수 아파트", row(list, 0).split(" \\| ")[0]);
        type.performClick();
        // Position zero of the type list is the all entry. Its empty value matches every row, the
        // three rows come back, and the button shows its default label again.
        pick(0);
        loaded(a, 3);
        assertEquals("주택구분", type.getText().toString());
        sido.performClick();
        pick(5);
        loaded(a, 1);
        assertEquals("인천광역시", sido.getText().toString());
        assertEquals("[무순위] 송도 더 샵", row(list, 0).split(" \\| ")[0]);
        sido.performClick();
        pick(0);
        loaded(a, 3);
        assertEquals("공급지역", sido.getText().toString());
    }

    @Test
    public void emptyListsFetchSearchInfoAgain() throws Exception {
        // With the server stopped before setup, the first search-info request is refused, so the
        // month button stays empty.
        api.stop(0);
        Apttu a = Robolectric.buildActivity(Apttu.class).setup().get();
        Button date = a.findViewById(R.id.button_location2);
        Thread.sleep(1000); // the refused request ends
        shadowOf(getMainLooper()).idle();
        assertEquals("", date.getText().toString());
        api = ApiServer.start();
        // A click on the type button while no search info is loaded fetches it again. After that,
        // the first month and its three notices appear.
        a.findViewById(R.id.button).performClick();
        loaded(a, 3);
        assertEquals("2016년 10월", date.getText().toString());
    }

    @Test
    public void typeSwitchGoesBackToMainActivity() throws Exception {
        Apttu a = Robolectric.buildActivity(Apttu.class).setup().get();
        a.findViewById(R.id.button_type2).performClick();
        pick(1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // MainActivity gets MODE 2 and ADOPEND true. MainActivityTest's sale-mode test starts it
        // with these same extras and sees no overlay.
        assertEquals(2, i.getIntExtra("MODE", 0));
        assertTrue(i.getBooleanExtra("ADOPEND", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void rowOpensDetailNewaptThatPostsItsNo() throws Exception {
        Apttu a = Robolectric.buildActivity(Apttu.class).setup().get();
        ListView list = loaded(a, 3);
        // Position 1 is the second notice, whose NO is 3002.
        shadowOf(list).performItemClick(1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailNewapt.class.getName(), i.getComponent().getClassName());
        assertEquals("3002", i.getStringExtra("NO"));

        DetailNewapt d = Robolectric.buildActivity(DetailNewapt.class, i).setup().get();
        // The WebView's shadow is the PostingWebView named in AppTest's Config, so the post can be
        // read from it.
        PostingWebView posted = Shadow.extract(d.findViewById(R.id.webv2));
        assertEquals("http://api.example/lhkmb/2016-09-12/apt2u/get_detail.php", posted.url);
        assertEquals("no=3002", posted.data);
        // One banner, from the single resume that setup performs.
        assertEquals(1, banners(d.findViewById(R.id.adView_new)));
    }
}
