package net.albedex.albedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.IntBinaryOperator;

/**
 * Robolectric supplies Activity, Bitmap, SQLite and ContentProvider on the JVM; each test builds
 * its own Phone, but Gallery.path is static and carries over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MakeTest {

    /** The gallery app's part: answers a picked photo's URI with the file's DATA path. */
    public static class Gallery extends ContentProvider {
        /**
         * Written by photo() and read by every query; setting it to null makes the one DATA cell
         * of the returned cursor null.
         */
        static String path;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, which
            // Robolectric.setupContentProvider expects.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has the single DATA column and exactly one row, whatever URI,
            // projection, selection or order is asked for, so any lookup of the picked item
            // resolves to path.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing; the app only reads the picked item.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A 400x300 photo: four coloured quarters with a white band across the middle. */
    static int quarters(int x, int y) {
        // Quarter index is (x / 200) + 2 * (y / 150): x=250, y=100 gives 1 (green), and x=50,
        // y=200 gives 2 (blue). Rows 140 to 159 are white first, so the photo holds five colours,
        // which is what load_diff is expected to show.
        int[] quarter = {Color.rgb(200, 30, 30), Color.rgb(30, 160, 40), Color.rgb(40, 60, 210), Color.rgb(230, 180, 20)};
        return y >= 140 && y < 160 ? Color.WHITE : quarter[(x / 200) + 2 * (y / 150)];
    }

    /** A 400x300 photo of 10 px blocks, a cell each at 40 cells a side, in 1200 colours. */
    static int blocks(int x, int y) {
        // c numbers the 10 px block as column * 30 + row; columns run 0..39 and rows 0..29, so c
        // runs 0..1199. For example x=25, y=47 gives 2 * 30 + 4 = 64.
        int c = x / 10 * 30 + y / 10;
        // The digits c % 12, c / 12 % 10 and c / 120 are a mixed-radix split of c, so each of the
        // 1200 blocks gets its own colour. Tracing c=64: red 4 * 20 = 80, green 5 * 25 = 125, blue
        // 0.
        return Color.rgb(c % 12 * 20, c / 12 % 10 * 25, c / 120 * 25);
    }

    static void photo(Phone phone, IntBinaryOperator colour) throws Exception {
        // ARGB_8888 keeps each colour exact through setPixel and the lossless PNG, so the app
        // decodes the same values the colour function returned.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // The colour function is called for every one of the 120000 pixels, with x across
                // and y down.
                b.setPixel(x, y, colour.applyAsInt(x, y));
            }
        }
        File f = new File(phone.main.getCacheDir(), "photo.png");
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
        // The provider now answers any query with this file's path, which the app then decodes as
        // the picked photo.
        Gallery.path = f.getPath();
        // Registers Gallery under the authority "photos", which the URI handed back in pickPhoto
        // names; later calls register it again with the same static path.
        Robolectric.setupContentProvider(Gallery.class, "photos");
    }

    /** Plays the gallery: answers the started ACTION_PICK with the photo. */
    static void pickPhoto(Phone phone) {
        // Takes the next activity the app started for a result; the assert checks that it was a
        // gallery pick and not some other request.
        ShadowActivity.IntentForResult pick = shadowOf(phone.main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands RESULT_OK and the content URI back through the activity's result path, as the
        // gallery app would.
        shadowOf(phone.main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos/1")));
        // A condition that is already true gives one settle pass: 50 ms of looper time, a 10 ms
        // sleep, then a final idle.
        Phone.settle(() -> true);
    }

    /** update_pic0 re-renders 50 ms later, by the wall clock that update_pic reads. */
    static void rerendered() throws InterruptedException {
        // Both clocks must move: idle runs what is queued now, and the real sleep advances the
        // wall clock that the re-render check reads. idleFor then moves the looper's clock 60 ms,
        // past the 50 ms delay, so the posted redraw runs.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    static Bitmap shown(ImageView v) {
        // The preview is expected to hold a BitmapDrawable; anything else throws a
        // ClassCastException, and an empty view throws a NullPointerException.
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    static Phone make() throws Exception {
        return make(MakeTest::quarters);
    }

    static Phone make(IntBinaryOperator colour) throws Exception {
        Phone phone = Phone.launch();
        photo(phone, colour);
        // Tab 2 holds the load_from_gal button; settle lets the tab's page attach before the
        // button is looked up.
        Main.main_tab.getTabAt(2).select();
        Phone.settle(() -> true);
        // The first click only requests storage access, which the assert checks. Once it is
        // granted, the second click starts the pick.
        phone.find(R.id.load_from_gal).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(phone.main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(phone.main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        phone.find(R.id.load_from_gal).performClick();
        pickPhoto(phone);
        return phone;
    }

    @Test
    public void pickedPhotoPreviewsInCellsColourStepsAndModes() throws Exception {
        Phone phone = make();
        assertEquals(android.view.View.VISIBLE, phone.find(R.id.load_rel_2).getVisibility());
        ImageView preview = phone.find(R.id.load_main_img);
        // With the default cell count the 400x300 photo becomes a 40x30 grid, one preview pixel
        // per cell.
        assertEquals(40, shown(preview).getWidth());
        assertEquals(30, shown(preview).getHeight());
        assertEquals(5, phone.<android.widget.ProgressBar>find(R.id.load_diff).getProgress()); // four colours and white
        ((SeekBar) phone.find(R.id.kol_pix)).setProgress(20);
        rerendered();
        assertEquals(20, shown(preview).getWidth());
        ((Spinner) phone.find(R.id.load_type_spin)).setSelection(1);
        rerendered();
        int grey = shown(preview).getPixel(2, 2);
        // Spinner mode 1 turns the cell grey: red and blue must agree within 2.
        assertEquals(Color.red(grey), Color.blue(grey), 2);
        ((Spinner) phone.find(R.id.load_type_spin)).setSelection(2);
        rerendered();
        // By this point the grid is 20 cells wide, so each cell is 20 px and row 7 covers y 140 to
        // 159, exactly the white band. Cell (2,2) therefore shows the 240 grey of a colour cell in
        // mode 2, and (2,7) stays white.
        assertEquals(Color.rgb(240, 240, 240), shown(preview).getPixel(2, 2));
        assertEquals(Color.WHITE, shown(preview).getPixel(2, 7));

        Gallery.path = null; // a picked item with no file path leaves the preview as it was
        phone.find(R.id.load_from_gal).performClick();
        pickPhoto(phone);
        // The width of 20 from the last render shows the null-path pick changed nothing.
        assertEquals(20, shown(preview).getWidth());
        SeekBar cells = phone.find(R.id.kol_pix);
        cells.setMin(0); // as below Android 8, which has no minimum
        cells.setProgress(0);
        rerendered();
        // A progress of 0 still yields a grid 1 cell wide, not an empty bitmap.
        assertEquals(1, shown(preview).getWidth());
    }

    @Test
    public void savingWithNoServerKeepsALocalPictureToColour() throws Exception {
        Phone phone = make();
        // ServerTest's stub server is not started here, so saving falls back to a local picture.
        phone.find(R.id.save_load_pic).performClick();
        Phone.settle(() -> phone.find(R.id.load_rel_4).getVisibility() == android.view.View.VISIBLE);
        // admin = 2 marks the locally kept picture. It is expected to be named my0, with an empty
        // short code and xx equal to the 40-cell width.
        Cursor c = phone.db().rawQuery("select name, admin, short, xx, yy from main where admin = 2", null);
        assertTrue(c.moveToFirst());
        assertEquals("my0", c.getString(0));
        assertEquals("", c.getString(2));
        assertEquals(40, c.getInt(3));
        assertTrue(new File(phone.main.getFilesDir(), "my0.png").exists());
        assertTrue(new File(phone.main.getFilesDir(), "my0g.png").exists());
        // With no short code there is no link to show, so the link text stays invisible.
        assertEquals(android.view.View.INVISIBLE, phone.find(R.id.you_link_txt).getVisibility());

        Main.main_tab.getTabAt(0).select();
        Phone.settle(() -> true);
        // Opening row 0's left picture from the first tab loads the saved my0 into First5.
        PictureTest.open(phone, 0, R.id.pic_l_i);
        assertEquals("my0", First5.Fname);
        assertEquals(5 - 1, First5.colo.length); // the photo's four colours; white is background
    }

    @Test
    public void savingRightAfterAColourStepChangeSavesThePicture() throws Exception {
        Phone phone = make(MakeTest::blocks);
        ((SeekBar) phone.find(R.id.kol_col)).setProgress(0); // the finest steps give over 999 colours
        // The click comes before rerendered(), while the redraw from the seek bar change is still
        // pending.
        phone.find(R.id.save_load_pic).performClick(); // before the preview is redrawn
        Phone.settle(() -> phone.find(R.id.load_rel_4).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, phone.find(R.id.load_rel_4).getVisibility());
        assertTrue(new File(phone.main.getFilesDir(), "my0.png").exists());
    }

    @Test
    public void politikaShowsThePrivacyNote() throws Exception {
        Phone phone = Phone.launch();
        Main.main_tab.getTabAt(2).select();
        Phone.settle(() -> true);
        // The privacy panel is expected to become visible and show text starting with "Privacy".
        phone.find(R.id.politika).performClick();
        assertEquals(android.view.View.VISIBLE, phone.find(R.id.rel_pol).getVisibility());
        assertTrue(((TextView) phone.find(R.id.privacy_txt)).getText().toString().startsWith("Privacy"));
    }

    static void page3(Phone phone) {
        // callInstanceMethod reaches load_page whatever its access modifier; page 3 is the screen
        // first3 casts to First3.
        ReflectionHelpers.callInstanceMethod(phone.main, "load_page", ReflectionHelpers.ClassParameter.from(int.class, 3));
        Phone.settle(() -> true);
    }

    static First3 first3(Phone phone) throws Exception {
        photo(phone, MakeTest::quarters);
        page3(phone);
        // Opening page 3 asks for storage access. The test clicks without granting it, and
        // pickPhoto still finds a pick to answer.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(phone.main).getLastRequestedPermission().requestedPermissions[0]);
        phone.find(R.id.load_from_gal).performClick();
        pickPhoto(phone);
        First3 page = (First3) phone.page();
        // Drawing dv once runs its drawing code, so the page's fields are filled before the caller
        // reads them.
        Phone.frame(page.dv);
        return page;
    }

    @Test
    public void olderMakeScreenDrawsTheGridAndCountsColours() throws Exception {
        Phone phone = Phone.launch();
        First3 page = first3(phone);
        assertEquals(40, page.bitmap1.getWidth());
        int red = page.bitmap1.getPixel(0, 0); // (200, 30, 30) in steps of 64
        // Alpha 224 rather than 255 shows the grid colours are drawn partly transparent.
        assertEquals(224, Color.alpha(red));
        assertEquals(160, Color.red(red), 1);
        assertEquals(0, Color.green(red));
        // kol_kol counts the colours of the reduced picture: four quarters and the white band.
        assertEquals("5", ((TextView) phone.find(R.id.kol_kol)).getText().toString());
        phone.find(R.id.refresh).performClick();
        // Uploading without a description is refused with a toast, and nothing is sent.
        assertEquals("Введите описание", ShadowToast.getTextOfLatestToast());
        ((TextView) phone.find(R.id.kat_opis)).setText("квадраты");
        phone.find(R.id.refresh).performClick(); // no server answers
        // Waits, 10 s at most, for the no-connection toast that the failed upload posts from its
        // background work.
        Phone.settle(() -> phone.main.getString(R.string.no_inet).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(phone.main.getString(R.string.no_inet), ShadowToast.getTextOfLatestToast());
        // A failed upload leaves the typed description in place.
        assertEquals("квадраты", ((TextView) phone.find(R.id.kat_opis)).getText().toString());

        SeekBar cells = phone.find(R.id.kol_pix);
        cells.setMin(0); // as below Android 8
        cells.setProgress(0);
        Phone.frame(page.dv);
        assertEquals(1, page.bitmap1.getWidth());
        Gallery.path = null; // a picked item with no file path draws nothing
        phone.find(R.id.load_from_gal).performClick();
        pickPhoto(phone);
        // After a pick with no path, the first pixel of a fresh frame of dv is white: nothing is
        // drawn.
        assertEquals(Color.WHITE, Phone.frame(page.dv).getPixel(0, 0));
    }

    @Test
    public void olderMakeScreenEncodesAndDecodesTheGrid() throws Exception {
        Phone phone = Phone.launch();
        page3(phone);
        phone.find(R.id.save_pic).performClick(); // nothing picked yet
        // save_pic with no photo picked leaves img_rash with no drawable.
        assertNull(((ImageView) phone.find(R.id.img_rash)).getDrawable());
        First3 page = first3(phone);
        phone.find(R.id.save_pic).performClick();
        Bitmap decoded = shown(phone.find(R.id.img_rash));
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                // The message carries the cell's x and y, so a failure names the first cell whose
                // decoded colour differs from bitmap1.
                assertEquals(x + " " + y, page.bitmap1.getPixel(x, y), decoded.getPixel(x, y));
            }
        }

        page.share(); // nothing calls it; another app reads what it sends
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(phone.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri sent = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream URI has to open through the content resolver and decode as a bitmap.
        assertNotNull(BitmapFactory.decodeStream(phone.main.getContentResolver().openInputStream(sent)));
    }
}
