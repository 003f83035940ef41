/*
 * Runs the app against stub.AppServer, started once for the whole class. Uploads "from another
 * phone" are OkHttp multipart posts whose JSON replies supply the name, short code and ids that
 * later assertions look up. Tests cover the language table behind search suggestions, server
 * search and download, links that open a picture or report it missing, and uploads from both make
 * screens.
 */
package net.albedex.albedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.AppServer;

/**
 * Every test shares the one stub server, so pictures uploaded in one test can remain for later
 * ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs before any test, so the app's startup requests already get answers.
        AppServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        AppServer.stop();
    }

    static String png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Base64.DEFAULT breaks the text into lines, which the form part carries as it is.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Another phone uploads a 5x5 picture, blue with a white corner; returns the reply. */
    static JSONObject otherPhoneUploads(String opis) throws Exception {
        Bitmap img = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        Bitmap grey = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        img.eraseColor(Color.rgb(20, 40, 200));
        grey.eraseColor(Color.rgb(240, 240, 240));
        // The white corner leaves 25 - 1 = 24 cells to colour, the pix_all the tests expect when
        // this picture is opened.
        img.setPixel(0, 0, Color.WHITE);
        grey.setPixel(0, 0, Color.WHITE);
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("colors", "2").addFormDataPart("img", png(img)).addFormDataPart("img1", png(grey))
                .addFormDataPart("admin1235cdb", "").addFormDataPart("pic_v", "1").addFormDataPart("opis", opis)
                .addFormDataPart("xx", "5").addFormDataPart("yy", "5").build();
        return ask(body);
    }

    /** Posts the form to the server as another phone would; returns its JSON reply. */
    static JSONObject ask(MultipartBody body) throws Exception {
        Request request = new Request.Builder().url("http://app.example/from_app.php").post(body).build();
        // The whole response body is read as one JSON object; a reply that is not a JSON object
        // throws a JSONException.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    @Test
    public void languageUpdateFillsWordsThatSearchSuggests() {
        Phone phone = Phone.launch();
        Cursor c = phone.db().rawQuery("select ids from lang", null);
        // The launch-time language update is expected to have stored five words and set the
        // language to "ru".
        assertEquals(5, c.getCount());
        assertEquals("ru", phone.main.getSharedPreferences("my_settings", 0).getString("lang", ""));
        phone.find(R.id.lupa).performClick();
        ListView suggestions = phone.find(R.id.vibor_list);
        assertEquals(5, suggestions.getAdapter().getCount());
        assertEquals("квадрат", suggestions.getAdapter().getItem(0));
        ((EditText) phone.find(R.id.find_txt)).setText("кр");
        assertEquals(1, phone.<ListView>find(R.id.vibor_list).getAdapter().getCount());
        assertEquals("круг", phone.<ListView>find(R.id.vibor_list).getAdapter().getItem(0));
    }

    @Test
    public void searchListsTheServersPicturesAndTappingDownloadsAndOpensOne() throws Exception {
        // Three pictures with the same description fill two gallery rows: both sides of row 0 and
        // the left of row 1, so row 1's right side is hidden.
        JSONObject star = otherPhoneUploads("звезда");
        otherPhoneUploads("звезда");
        otherPhoneUploads("звезда");
        Phone phone = Phone.launch();
        phone.find(R.id.lupa).performClick();
        ((EditText) phone.find(R.id.find_txt)).setText("звез");
        ListView suggestions = phone.find(R.id.vibor_list);
        // Tapping the first suggestion runs the search on the server.
        suggestions.performItemClick(null, 0, 0);
        ListView list = phone.find(R.id.main_item_list);
        Phone.settle(() -> list.getChildCount() == 2);
        System.gc(); // Picasso holds its targets weakly; each row's fetch must still arrive
        // Waits until all three row images have loaded, not just until the rows exist.
        Phone.settle(() -> shown(list, 0, R.id.pic_l_i) && shown(list, 0, R.id.pic_r_i) && shown(list, 1, R.id.pic_l_i));
        int grey = StartTest.pixel(list.getChildAt(0), R.id.pic_l_i, 3, 3);
        assertEquals(Color.red(grey), Color.blue(grey), 2); // greyed: visible and not yet worked on
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.pic_r).getVisibility());

        PictureTest.open(phone, 0, R.id.pic_l_i);
        assertEquals(star.getString("name"), First5.Fname);
        assertEquals(24, First5.pix_all);
        // Opening the picture stores it locally under the server's ids, with its short code and
        // work = 1.
        Cursor c = phone.db().rawQuery("select short, work from main where ids = ?", new String[]{star.getString("ids")});
        assertTrue(c.moveToFirst());
        assertEquals(star.getString("short"), c.getString(0));
        assertEquals(1, c.getInt(1));
    }

    static boolean shown(ListView list, int row, int side) {
        // An ImageView that has a drawable counts as loaded.
        return ((ImageView) list.getChildAt(row).findViewById(side)).getDrawable() != null;
    }

    @Test
    public void linksOpenAPictureThePhoneLacksOrSayItIsNotFound() throws Exception {
        // An empty description is enough for an upload that is only reached through its link.
        JSONObject star = otherPhoneUploads("");
        Phone phone = Phone.link("http://app.example/p/" + star.getString("short"));
        Phone.settle(() -> First5.ma != null);
        assertEquals(star.getString("name"), First5.Fname);
        assertEquals(24, First5.pix_all);

        // Reset so the final check can prove that the missing picture opened nothing.
        First5.ma = null;
        Phone missing = Phone.link("http://app.example/?short=nothing");
        TextView notFound = missing.main.frag15.getView().findViewById(R.id.image_not_found);
        Phone.settle(() -> notFound.getVisibility() == View.VISIBLE);
        assertEquals("Image not found", notFound.getText().toString());
        // seen() needs dark pixels inside the label's bounds, so the message must actually be
        // drawn, not just set.
        assertTrue(Phone.seen(missing.main.frag15.getView(), notFound));
        assertEquals(null, First5.ma);
    }

    @Test
    public void makeUploadsThePictureStoresItsLinkAndSharesIt() throws Exception {
        Phone phone = MakeTest.make();
        phone.find(R.id.save_load_pic).performClick();
        Phone.settle(() -> phone.find(R.id.load_rel_4).getVisibility() == View.VISIBLE);
        // admin = 0 with a non-empty short code marks the uploaded picture, unlike the local admin
        // = 2 copy.
        Cursor c = phone.db().rawQuery("select name, short, admin from main where admin = 0 and short != ''", null);
        assertTrue(c.moveToFirst());
        String link = "http://mosaic-app.example/p/" + c.getString(1);
        assertEquals(link, ((TextView) phone.find(R.id.you_link_txt)).getText().toString());
        assertTrue(new java.io.File(phone.main.getFilesDir(), c.getString(0) + "g.png").exists());

        phone.find(R.id.share_but_new).performClick();
        // Sharing asks for write access first; the second click, after granting it, sends the link
        // and picture.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(phone.main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(phone.main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.find(R.id.share_but_new).performClick();
        Intent send = shadowOf(phone.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link + "\n" + phone.main.getString(R.string.share_txt), send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void olderMakeScreenUploadsOverHttpsAndShowsTheReply() throws Exception {
        Phone phone = Phone.launch();
        MakeTest.first3(phone);
        phone.find(R.id.save_pic).performClick(); // the encoding it makes is 500 px wide; the grid is sent
        ((EditText) phone.find(R.id.kat_opis)).setText("квадраты");
        phone.find(R.id.refresh).performClick();
        TextView reply = phone.find(R.id.kol_kol);
        // Waits for the server's JSON reply to appear in kol_kol.
        Phone.settle(() -> reply.getText().toString().startsWith("{"));
        JSONObject o = new JSONObject(reply.getText().toString());
        assertTrue(o.getString("name").startsWith("up"));
        // A successful upload clears the description.
        assertEquals("", ((EditText) phone.find(R.id.kat_opis)).getText().toString());
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("get_one_pic", "1").addFormDataPart("ids", o.getString("ids")).build();
        JSONObject sent = ask(body).getJSONArray("rupix").getJSONObject(0);
        // The stored picture is the 40x30 grid, not the 500 px encoding.
        assertEquals(40, sent.getInt("xx"));
        assertEquals(30, sent.getInt("yy"));
    }
}
