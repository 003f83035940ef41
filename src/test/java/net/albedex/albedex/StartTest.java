/*
 * Robolectric tests that start Main through Phone, as a launch or as a link, and check what a user
 * sees and does. They cover the three tabs, the first-launch import of the bundled pictures into
 * the database and files, how the gallery draws and pages its rows, the order in which back closes
 * things, and a link whose download fails. Each test waits with Phone.settle before it reads the
 * screen.
 */
package net.albedex.albedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsThreeTabsAndTheGallery() {
        Phone phone = Phone.launch();
        // main_tab is static on Main, so the tabs are read from the class and not from the phone's
        // activity.
        assertEquals(3, Main.main_tab.getTabCount());
        assertEquals("Gallery", Main.main_tab.getTabAt(0).getText());
        assertEquals("Make", Main.main_tab.getTabAt(2).getText());
        assertTrue(phone.page() instanceof First);
        assertFalse(phone.main.getSupportActionBar().isShowing());
    }

    @Test
    public void firstLaunchImportsTheBundledPictures() {
        Phone phone = Phone.launch();
        Cursor c = phone.db().rawQuery("select name from main order by id", null);
        assertEquals(4, c.getCount());
        while (c.moveToNext()) {
            // Each stored name needs two files, NAME.png and NAMEg.png, so a row without its
            // second image fails here.
            assertTrue(new File(phone.main.getFilesDir(), c.getString(0) + ".png").exists());
            assertTrue(new File(phone.main.getFilesDir(), c.getString(0) + "g.png").exists());
        }
        assertEquals(1, phone.main.getSharedPreferences("my_settings", 0).getInt("first_zap", 0));
        ListView list = phone.find(R.id.main_item_list);
        // Four pictures at two a row give two list rows.
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Reads one pixel of what the image view shows, through MakeTest.shown.
     */
    static int pixel(View row, int image, int x, int y) {
        return MakeTest.shown(row.findViewById(image)).getPixel(x, y);
    }

    @Test
    public void galleryListsTwoPicturesARowGreyedOrMasked() {
        Phone phone = Phone.launch();
        ListView list = phone.find(R.id.main_item_list);
        View row = list.getChildAt(0);
        // newest first: the diamond (orange, visible) greyed, the triangle (hidden) as its mask
        int diamond = pixel(row, R.id.pic_l_i, 5, 5);
        // Red and green within 2 of each other, and red under 200, means a darkened grey rather
        // than the orange or white.
        assertEquals(Color.red(diamond), Color.green(diamond), 2);
        assertTrue(Color.red(diamond) < 200);
        assertEquals(Color.rgb(240, 240, 240), pixel(row, R.id.pic_r_i, 5, 5));
        assertEquals(View.GONE, row.findViewById(R.id.proc_l).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        Phone phone = Phone.launch();
        // Adds 40 hidden, undownloaded rows, 44 pictures in all. At two a row that is 22 list
        // rows, more than the 15 of the first page.
        for (int i = 0; i < 40; i++) {
            ContentValues cv = new ContentValues();
            cv.put("ids", 100 + i);
            cv.put("name", "p" + i);
            cv.put("visible", 0);
            cv.put("download", 0);
            phone.db().insert("main", null, cv);
        }
        // Leaving the gallery tab and coming back makes it build its list again, so the inserted
        // rows are read.
        Main.main_tab.getTabAt(1).select();
        Main.main_tab.getTabAt(0).select();
        Phone.settle(() -> true);
        ListView list = phone.find(R.id.main_item_list);
        assertEquals(15, list.getAdapter().getCount());
        // Index 14 is the last of the 15 rows, so the list reaches its end and asks for more.
        list.setSelection(14);
        Phone.settle(() -> true);
        assertEquals(20, list.getAdapter().getCount());
    }

    @Test
    public void backClosesSearchThenPictureThenTabThenLeaves() {
        Phone phone = Phone.launch();
        phone.find(R.id.lupa).performClick();
        assertEquals(View.VISIBLE, phone.find(R.id.find_txt).getVisibility());
        // Back first hides the search field. It becomes INVISIBLE, not GONE.
        phone.main.onBackPressed();
        assertEquals(View.INVISIBLE, phone.find(R.id.find_txt).getVisibility());

        ListView list = phone.find(R.id.main_item_list);
        // ma is static, so it is cleared here. Otherwise a value left by an earlier test would end
        // the wait before this click has opened its picture.
        First5.ma = null;
        list.getChildAt(0).findViewById(R.id.pic_l_i).performClick();
        Phone.settle(() -> First5.ma != null);
        assertEquals(View.VISIBLE, phone.find(R.id.main_pic).getVisibility());
        phone.main.onBackPressed();
        Phone.settle(() -> true);
        assertEquals(View.GONE, phone.find(R.id.main_pic).getVisibility());
        // Closing the picture must also remove the first5 fragment, not only hide main_pic.
        assertEquals(null, phone.main.getSupportFragmentManager().findFragmentByTag("first5"));

        Main.main_tab.getTabAt(1).select();
        Phone.settle(() -> true);
        assertTrue(phone.page() instanceof First2);
        // On another tab, back returns to the gallery tab instead of leaving the app.
        phone.main.onBackPressed();
        Phone.settle(() -> true);
        assertTrue(phone.page() instanceof First);
        assertEquals(0, Main.main_tab.getSelectedTabPosition());
        phone.main.load_fragment("draw");
        Phone.settle(() -> true);
        assertEquals(View.VISIBLE, phone.find(R.id.main_pic).getVisibility());
        phone.main.onBackPressed();
        Phone.settle(() -> true);
        assertEquals(View.GONE, phone.find(R.id.main_pic).getVisibility());
        assertFalse(phone.main.isFinishing());
        phone.main.onBackPressed();
        // Only after everything above is closed does back finish the activity.
        assertTrue(phone.main.isFinishing());
    }

    @Test
    public void aLinkWithNoServerAnsweringSaysSo() {
        // Cleared so the final check shows that a failed load never sets ma.
        First5.ma = null;
        Phone phone = Phone.link("http://app.example/pp/zz9");
        android.widget.TextView message = phone.main.frag15.getView().findViewById(R.id.image_not_found);
        Phone.settle(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(phone.main.getString(R.string.no_inet), message.getText().toString());
        assertTrue(Phone.seen(phone.main.frag15.getView(), message));
        assertEquals(null, First5.ma);
        phone.main.onBackPressed();
        Phone.settle(() -> true);
        assertEquals(View.GONE, phone.find(R.id.main_pic).getVisibility());

        // the link opened again and left before the failed answer comes: the download waits
        // behind another background task until the picture is left
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask.execute runs on the default serial executor, so later background work queues
        // behind this blocked task until the latch opens.
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A second Main built from the same link intent, which starts the same download.
        Main again = Robolectric.buildActivity(Main.class, phone.main.getIntent()).setup().get();
        again.onBackPressed();
        // The fragment removal must be done before the latch opens, so the failed answer arrives
        // after the picture is gone.
        again.getSupportFragmentManager().executePendingTransactions();
        hold.countDown();
        Phone.settle(() -> true);
        // The late failure must not bring main_pic back.
        assertEquals(View.GONE, again.findViewById(R.id.main_pic).getVisibility());
    }
}
