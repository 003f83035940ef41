/*
 * Exercises the colouring screen. addDuo writes a 16x4 picture and its grey copy as PNGs, inserts
 * a row into the main table and flips tabs so the gallery reloads. open then taps a gallery row
 * and waits for First5.ma. First5's static fields (colo, pict, colo_kol, pix_ok, pix_all,
 * color_now, pref_3, ma, ma1) are the state the tests read and set. tapCell turns grid cells into
 * screen points through ma.matrix_now, and pick touches a palette circle on ma1. Tests cover
 * numbering, coins for right and wrong taps, flood fill, hints, the history file, saving on back,
 * reopening, options and sharing.
 */
package net.albedex.albedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Each test launches a fresh Phone, but First5's fields are static, so open and some tests reset
 * them first.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    /**
     * The two colours that fill columns 0-2 and 3-5 of duo, looked up by value through number().
     */
    static final int RED = Color.rgb(200, 0, 0), BLUE = Color.rgb(0, 0, 200);

    /**
     * Adds a 16x4 picture "duo" of 12 colours: red columns 0-2, blue columns 3-5 but for a white
     * cell at (5,3), then a colour a column.
     */
    static void addDuo(Phone phone, int money) throws Exception {
        Bitmap b = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        // g is the grey copy: 240 grey everywhere except the white cell, which stays white in both
        // images.
        Bitmap g = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 4; y++) {
                boolean white = x == 5 && y == 3;
                // Columns 6 to 15 get rgb(20x, 100, 150), ten more colours. With red and blue that
                // makes twelve, which is the size colo is expected to have; the white cell is not
                // counted.
                b.setPixel(x, y, white ? Color.WHITE : x < 3 ? RED : x < 6 ? BLUE : Color.rgb(20 * x, 100, 150));
                g.setPixel(x, y, white ? Color.WHITE : Color.rgb(240, 240, 240));
            }
        }
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(phone.main.getFilesDir(), "duo.png")));
        g.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(phone.main.getFilesDir(), "duog.png")));
        ContentValues cv = new ContentValues();
        cv.put("ids", 50);
        cv.put("name", "duo");
        cv.put("short", "duo1");
        cv.put("xx", 16);
        cv.put("yy", 4);
        cv.put("colors", 12);
        cv.put("visible", 1);
        cv.put("download", 1);
        cv.put("work", 0);
        cv.put("money", money);
        // The row has ids 50, short code duo1, a 16x4 size, 12 colours and the coin balance the
        // test wants.
        phone.db().insert("main", null, cv);
        // Switching to tab 1 and back to tab 0 makes the gallery list reload from the database, so
        // the new row is picked up.
        Main.main_tab.getTabAt(1).select();
        Main.main_tab.getTabAt(0).select();
        Phone.settle(() -> true);
    }

    /** Starts the app, adds "duo" with the given coins and opens it from the gallery. */
    static Phone openDuo(int money) throws Exception {
        Phone phone = Phone.launch();
        addDuo(phone, money);
        open(phone, 0, R.id.pic_l_i);
        return phone;
    }

    /** Taps the left or right picture of a gallery row and waits for MyTask's views. */
    static void open(Phone phone, int row, int side) {
        // Clearing ma makes the wait below end only when the newly opened picture's view exists,
        // not a view left from earlier.
        First5.ma = null;
        ListView list = phone.find(R.id.main_item_list);
        list.getChildAt(row).findViewById(side).performClick();
        Phone.settle(() -> First5.ma != null);
        // Drawing both views once runs their drawing code, so a picture is on screen before taps
        // are mapped.
        Phone.frame(First5.ma);
        Phone.frame(First5.ma1);
    }

    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and point form one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tapCell(int x, int y) {
        // Cell (x, y) becomes the point (x * 50 + 30, y * 50 + 30) before the view's current
        // matrix; cell (4,0), for example, gives (230, 30). matrix_now then moves it to where the
        // cell is on screen.
        float[] p = {x * 50 + 30, y * 50 + 30};
        First5.ma.matrix_now.mapPoints(p);
        touch(First5.ma, p[0], p[1]);
    }

    /** A single tap: the clock moves on so the next tap is not a double tap. */
    static void tap(int x, int y) {
        tapCell(x, y);
        // Moving the looper clock 600 ms keeps the next tap from being read as the second half of
        // a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static void doubleTap(int x, int y) {
        // Two taps at the same point with no looper time between them read as a double tap; tap()
        // then moves the clock on.
        tapCell(x, y);
        tap(x, y);
    }

    /** Picks palette circle n (1-based) on MyView1. */
    static void pick(int n) {
        MyView1 p = First5.ma1;
        // Circle n is centred at 5 + canvas_h * 0.9 * (n - 0.5) across and halfway down. With
        // canvas_h 100, circle 2 is at (140, 50).
        touch(p, 5 + p.canvas_h * 0.9f * (n - 0.5f), p.canvas_h / 2);
    }

    static int number(int colour) {
        // Colour numbers are 1-based indexes into colo; 0 means the colour is not in the palette.
        for (int i = 0; i < First5.colo.length; i++) if (First5.colo[i] == colour) return i + 1;
        return 0;
    }

    static String money() {
        // The coin count as the label shows it.
        return String.valueOf(First5.lev_money.getText());
    }

    @Test
    public void openingBuildsThePaletteAndTheNumberedGrid() throws Exception {
        Phone phone = openDuo(0);
        assertEquals(12, First5.colo.length);
        // 16 * 4 = 64 cells, less the white one, leaves 63 to colour.
        assertEquals(63, First5.pix_all);
        int red = number(RED), blue = number(BLUE);
        // pict is indexed [x][y] and holds colour numbers; the white cell holds 0.
        assertEquals(red, First5.pict[0][0]);
        assertEquals(blue, First5.pict[4][1]);
        assertEquals(0, First5.pict[5][3]);
        // Red fills three columns of four rows: 12 cells.
        assertEquals(12, First5.colo_kol[red - 1]);
        assertEquals(View.GONE, phone.find(R.id.load_rel_3).getVisibility());
    }

    @Test
    public void tapsPaintRightCellsForACoinAndChargeWrongOnes() throws Exception {
        Phone phone = openDuo(0);
        pick(number(RED));
        assertEquals(number(RED), First5.color_now);
        // A wrong tap with no coins leaves the count at 0.
        tap(4, 0); // blue cell, and no coin to lose
        assertEquals("0", money());
        tap(1, 2);
        // A painted cell holds 1000 plus its colour number.
        assertEquals(1000 + number(RED), First5.pict[1][2]);
        assertEquals(RED, MyView.bitmap.getPixel(1, 2));
        // Each right cell earns one coin.
        assertEquals("1", money());
        tap(4, 0);
        // The wrong tap costs the coin just earned, and the count of painted cells stays at 1.
        assertEquals("0", money());
        assertEquals(1, First5.pix_ok);
        File his = new File(phone.main.getFilesDir(), "duo_his");
        // Each painted cell appends one line to the history file: x, y, 0 and the colour number.
        assertEquals("1 2 0 " + number(RED) + "\n", new String(java.nio.file.Files.readAllBytes(his.toPath())));
    }

    @Test
    public void doubleTapFloodsTheNumberWhileFloodIsOn() throws Exception {
        Phone phone = openDuo(0);
        pick(number(BLUE));
        doubleTap(3, 0);
        // Blue covers columns 3 to 5 of four rows, less the white cell: 3 * 4 - 1 = 11, all
        // painted by one double tap.
        assertEquals(11, First5.pix_ok);
        assertEquals(0, First5.colo_kol[number(BLUE) - 1]);
        assertEquals(1000 + number(BLUE), First5.pict[5][2]);
        // Cells of other numbers stay unpainted.
        assertEquals(number(RED), First5.pict[0][0]);
    }

    @Test
    public void doubleTapOnAnotherNumberBuysAHintOrSaysWhyNot() throws Exception {
        Phone phone = openDuo(20);
        pick(number(RED));
        // Chooses a number that is not red's, 5 unless red is 5, and finds the first column of row
        // 0 that holds it.
        int n = number(RED) == 5 ? 6 : 5, x = 0;
        while (First5.pict[x][0] != n) x++;
        doubleTap(x, 0);
        assertEquals("8", money()); // two wrong taps, then 10 for the hint
        MyView1 palette = First5.ma1;
        // After the hint the palette is shifted by tr_x so that circle n sits at its middle,
        // within 1 px.
        assertEquals(palette.canvas_w / 2, 5 + palette.canvas_h * 0.9f * (n - 0.5f) + palette.tr_x, 1); // circle n centred
        doubleTap(4, 1);
        // With 8 coins left, a hint on blue ends in the mvt2 toast; with pref_3 cleared, the same
        // double tap gives mvt1.
        assertEquals(phone.main.getString(R.string.mvt2), ShadowToast.getTextOfLatestToast());
        First5.pref_3 = 0;
        doubleTap(4, 1);
        assertEquals(phone.main.getString(R.string.mvt1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paintingEveryCellShowsPicok() {
        Phone phone = Phone.launch();
        // A double tap on one cell floods the whole one-colour square.
        open(phone, 1, R.id.pic_r_i); // the square: one colour
        doubleTap(3, 3);
        assertEquals(First5.pix_all, First5.pix_ok);
        assertEquals(View.VISIBLE, First5.picok.getVisibility());
    }

    @Test
    public void leavingSavesTheWorkAndReopeningReplaysIt() {
        Phone phone = Phone.launch();
        open(phone, 1, R.id.pic_r_i);
        tap(3, 3);
        tap(4, 4);
        int all = First5.pix_all;
        // Going back saves the work: a _my.png file and the row's counts, coins, a non-zero time
        // and work = 1.
        phone.main.onBackPressed();
        Phone.settle(() -> true);
        assertTrue(new File(phone.main.getFilesDir(), "square_my.png").exists());
        Cursor c = phone.db().rawQuery("select kolvo_ok, kolvo_all, money, time, work, ids from main where name = ?", new String[]{"square"});
        c.moveToFirst();
        assertArrayEquals(new int[]{2, all, 2, 1}, new int[]{c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(4)});
        assertTrue(c.getLong(3) > 0);
        ListView list = phone.find(R.id.main_item_list);
        TextView proc = list.getChildAt(1).findViewById(R.id.proc_r);
        // The row shows 100 * painted / all with integer division, written 200 / all for two
        // cells: with 64 cells, 200 / 64 = 3, so "3%".
        assertEquals(200 / all + "%", proc.getText().toString());

        open(phone, 1, R.id.pic_r_i);
        assertEquals(c.getInt(5), First5.ids); // the refreshed row keeps the picture's ids
        assertEquals(2, First5.pix_ok);
        // The reopened picture replays the saved cells as painted (above 1000) and restores the
        // coin count.
        assertTrue(First5.pict[3][3] > 1000);
        assertEquals("2", money());
    }

    @Test
    public void myWorksListsWorkedPicturesAndOpensThem() {
        Phone phone = Phone.launch();
        open(phone, 1, R.id.pic_r_i);
        tap(3, 3);
        phone.main.onBackPressed();
        Phone.settle(() -> true);
        Main.main_tab.getTabAt(1).select();
        Phone.settle(() -> true);
        ListView list = phone.find(R.id.main_item_list);
        // Only the one worked picture is listed on tab 1.
        assertEquals(1, list.getAdapter().getCount());
        open(phone, 0, R.id.pic_l_i);
        assertEquals(1, First5.pix_ok);
        tap(4, 4);
        phone.main.onBackPressed();
        Phone.settle(() -> true);
        TextView proc = ((ListView) phone.find(R.id.main_item_list)).getChildAt(0).findViewById(R.id.proc_l);
        // The second tap is saved too, so the left percentage now reflects two painted cells.
        assertEquals(200 / First5.pix_all + "%", proc.getText().toString());
    }

    @Test
    public void optionsPanelStoresTheThreeSwitches() {
        Phone phone = Phone.launch();
        open(phone, 0, R.id.pic_l_i);
        phone.find(R.id.main_options).performClick();
        assertEquals(View.VISIBLE, phone.find(R.id.main_options_rel).getVisibility());
        ((Switch) phone.find(R.id.pref_1)).setChecked(false);
        ((Switch) phone.find(R.id.pref_3)).setChecked(false);
        phone.find(R.id.opt_save_but).performClick();
        assertEquals(View.GONE, phone.find(R.id.main_options_rel).getVisibility());
        android.content.SharedPreferences p = phone.main.getSharedPreferences("my_settings", 0);
        // Each default passed to getInt is the opposite of the expected value, so the assert
        // passes only if all three keys were written.
        assertArrayEquals(new int[]{0, 1, 0}, new int[]{p.getInt("pref_1", 1), p.getInt("pref_2", 0), p.getInt("pref_3", 1)});
        assertEquals(0, First5.pref_1);
    }

    @Test
    public void shareAsksForStorageThenSendsThePictureAndLink() {
        Phone phone = Phone.launch();
        open(phone, 1, R.id.pic_r_i);
        phone.find(R.id.main_vorpos).performClick();
        assertEquals(View.VISIBLE, phone.find(R.id.share_rel).getVisibility());
        phone.find(R.id.share_in_pic).performClick();
        // The first click only asks for write access; the second, after granting it, sends.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(phone.main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(phone.main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.find(R.id.share_in_pic).performClick();
        Intent chooser = shadowOf(phone.main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://pixelapp.example/p/sq1\n" + phone.main.getString(R.string.share_txt), send.getStringExtra(Intent.EXTRA_TEXT));
        // The picture is shared through a media store content URI.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));
    }
}
