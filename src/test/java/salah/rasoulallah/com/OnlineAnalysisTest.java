/*
 * Tests of the online ranking screen, run against the test server that AppTestSupport provides.
 * post() uploads a count for a code the same way the app does, after setting the country the
 * server records with it. open() stores this device's code "me" and total, then opens the ranking
 * from the home screen's statistics button. row() and flag() read one rendered list row, and
 * waitForRows waits until the data from the background load has arrived.
 */
package salah.rasoulallah.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class OnlineAnalysisTest extends AppTestSupport {

    /**
     * Sets server.country before the request, so this code's ranking row later shows that country.
     * The multipart fields are salah_count and code, a 201 reply is required, and
     * try-with-resources closes the response.
     */
    private void post(String code, int count, String country) throws Exception {
        server.country = country;
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("salah_count", "" + count).addFormDataPart("code", code).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(Constants.apiUrl + "statistics/create-update").post(body).build()).execute()) {
            assertEquals(201, r.code());
        }
    }

    private onlineAnalysis open(int myCount) {
        prefs().edit().putString("uuiid", "me").putInt("AllAyatCount1", myCount).commit();
        MainActivity home = startMain(launchIntent());
        home.statisticsBtn.performClick();
        return follow(home, onlineAnalysis.class).get();
    }

    private String[] row(onlineAnalysis a, int i) {
        // Asks the adapter for a new row view, with convertView null, instead of reading ListView
        // children, so a row can be read without a layout pass.
        View v = a.listview.getAdapter().getView(i, null, a.listview);
        String[] texts = new String[4];
        int[] ids = {R.id.txtOrder, R.id.txtViewFrom, R.id.txtViewCount, R.id.txtViewUserId};
        for (int k = 0; k < 4; k++) texts[k] = ((TextView) v.findViewById(ids[k])).getText().toString();
        return texts;
    }

    private int flag(onlineAnalysis a, int i) {
        View v = a.listview.getAdapter().getView(i, null, a.listview);
        // Returns the resource id that the row's flag drawable was created from, read through its
        // Robolectric shadow.
        return shadowOf(((ImageView) v.findViewById(R.id.imgViewFlag)).getDrawable()).getCreatedFromResId();
    }

    private void waitForRows(onlineAnalysis a, int n) throws InterruptedException {
        // The adapter stays null until the load finishes, so the wait checks for null first, then
        // for exactly n rows.
        waitFor(() -> a.listview.getAdapter() != null && a.listview.getAdapter().getCount() == n);
    }

    @Test
    public void rankingListsDevicesWithThisDevicesRankAndTotal() throws Exception {
        post("a", 3000, "Egypt");
        post("b", 500, "Jordan");
        onlineAnalysis a = open(1500);
        // Before the list loads, only the count and code are shown, with no rank or total.
        assertEquals("Your Count : 1,500", a.txtAllS.getText().toString());
        assertEquals("Your Code : me", a.txtCode.getText().toString());
        waitForRows(a, 3);
        // With 3000, 1500 and 500, "me" ranks second. The total is 3000 + 1500 + 500 = 5000.
        // Positions are zero-padded to two digits and counts use thousands separators. "me" shows
        // Jordan because server.country was still Jordan when the screen uploaded.
        assertEquals("[01, Egypt, 3,000, code : a]", java.util.Arrays.toString(row(a, 0)));
        assertEquals("[02, Jordan, 1,500, code : me]", java.util.Arrays.toString(row(a, 1)));
        assertEquals("[03, Jordan, 500, code : b]", java.util.Arrays.toString(row(a, 2)));
        assertEquals(R.drawable.eg, flag(a, 0));
        assertEquals(R.drawable.jo, flag(a, 2));
        assertEquals("Your Code : me  -  Your Rank : 2", a.txtCode.getText().toString());
        assertEquals("Your Count : 1,500   -   Total : 5,000", a.txtAllS.getText().toString());
    }

    @Test
    public void unknownCountryFallsBackToLauncherIconAndIsraelShowsAsPalestine() throws Exception {
        // "Atlantis" has no flag and falls back to ic_launcher. Israel and Palestinian Territory
        // are both expected to read "Palestine" with the ps flag. The rows are x 30, y 20, z 10,
        // then "me" at 1, so four rows.
        post("x", 30, "Atlantis");
        post("y", 20, "Israel");
        post("z", 10, "Palestinian Territory");
        onlineAnalysis a = open(1);
        waitForRows(a, 4);
        assertEquals(R.drawable.ic_launcher, flag(a, 0));
        assertEquals("Palestine", row(a, 1)[1]);
        assertEquals(R.drawable.ps, flag(a, 1));
        assertEquals("Palestine", row(a, 2)[1]);
        assertEquals(R.drawable.ps, flag(a, 2));
    }

    @Test
    public void refreshAfterANewCountReRanks() throws Exception {
        post("a", 3000, "Egypt");
        onlineAnalysis a = open(100);
        waitForRows(a, 2);
        assertEquals("Your Code : me  -  Your Rank : 2", a.txtCode.getText().toString());
        // After the stored total rises from 100 to 4000, refresh must upload again. "me" then
        // moves above Egypt's 3000 to rank 1, and the server holds 4000. The row reads Egypt
        // because server.country is unchanged.
        prefs().edit().putInt("AllAyatCount1", 4000).commit();
        a.refreshListbtn.performClick();
        waitFor(() -> a.txtCode.getText().toString().endsWith("Your Rank : 1"));
        assertEquals("[01, Egypt, 4,000, code : me]", java.util.Arrays.toString(row(a, 0)));
        assertEquals(4000, server.ranking.get("me").count);
    }

    @Test
    public void unreachableServerLeavesTheListEmptyAndSaysSo() throws Exception {
        // With the server stopped, the screen shows the network toast, hides the progress bar and
        // never sets an adapter. The header keeps its first texts, with no rank or total.
        server.stop();
        onlineAnalysis a = open(12);
        assertToast(a, R.string.netCheck);
        assertEquals(View.GONE, a.progressBar1.getVisibility());
        assertNull(a.listview.getAdapter());
        assertEquals("Your Code : me", a.txtCode.getText().toString());
        assertEquals("Your Count : 12", a.txtAllS.getText().toString());
    }
}
