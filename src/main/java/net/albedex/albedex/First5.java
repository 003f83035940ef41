/*
 * Shows one pixel picture for coloring. onCreateView looks the picture up in the local SQLite
 * table main, by name or else by short code. If the row is absent, OkHttpHandler fetches it from
 * the server, and db_insert stores the returned images as PNG files and inserts rows. Once a row
 * exists, load_without_download starts MyTask, whose background load_pic turns the saved PNG into
 * a palette (colo), per-color counts (colo_kol) and a grid of palette indexes (pict); the drawing
 * views are built after that. Fname or short1 must be set before the fragment is created, and
 * onPause writes the drawing and progress back.
 */
package net.albedex.albedex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.scale.BitmapUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class First5 extends Fragment {
    /**
     * Short code of the picture; it is the lookup key when Fname is empty, and it is appended to
     * the link text when sharing.
     */
    public static String short1 = "";
    public static String MVT1,MVT2;
    /**
     * pix_all is accumulated by load_pic and pix_ok is reset on each opening; both go to kolvo_ok
     * and kolvo_all on pause. The pref_ values mirror three switches, 1 for on and 0 for off.
     */
    public static int money,ids,pix_ok, pix_all,pref_1 = 1,pref_2= 1,pref_3= 1;
    public static TextView lev_money;
    public static ImageView picok;
    MyTask mt;
    public static MyView ma;
    public static MyView1 ma1;
    String LOG_TAG = "my_logs";
    private SharedPreferences sPref;
    private SharedPreferences.Editor ed;
    public static String Fname = "";
    SQLiteDatabase db;
    /**
     * Stays 0 while the picture is usable; it becomes 1 when the server reports no such picture,
     * which makes onPause skip all saving.
     */
    int load_kolvo;
    SQL Sql;
    private AdView mAdView;
    RelativeLayout load_rel;
    RelativeLayout rel_draw,rel_colors,share_rel,main_options_rel;
    ImageView main_vopros,share_img,main_options;
    Button share_in_pic,save_options;
    Switch prefs_1,prefs_2,prefs_3;
    TextView img_not_f;
    /**
     * Palette built by load_pic; cells of pict store an index into it plus one.
     */
    public static int[] colo;
    /**
     * Indexed as [x][y]; 0 marks a background cell that cannot be colored.
     */
    public static int[][] pict;
    public static int countX,countY;
    VideoView test_video;
    /**
     * Number of grid cells for each palette entry, at the same index as colo.
     */
    public static int[] colo_kol;
    ProgressBar load_prog;
    /**
     * Reset to 1 each time a picture loads.
     */
    public static int color_now = 1;

    @Override
    public void onPause(){
        super.onPause();
        try {

            // Skipped when the server had no picture, so no file or row update happens for it.
            if (load_kolvo == 0) {
                Log.d(LOG_TAG, "Frag PAUSE");
                if (!Fname.equals("")) {
                    // The drawn state is kept in its own file, name plus _my, beside the untouched
                    // original PNG.
                    save_bitmap(MyView.bitmap, Fname + "_my");
                }
                ContentValues updatedValues = new ContentValues();
                // Whole seconds since the epoch, e.g. 1,700,000,000,500 ms is stored as
                // 1,700,000,000.
                int time_now = (int) (System.currentTimeMillis() / 1000);
                String WHERE = "name like ?";
                updatedValues.put("time", time_now);
                updatedValues.put("kolvo_ok", pix_ok);
                updatedValues.put("kolvo_all", pix_all);
                updatedValues.put("money", money);
                db.update("main", updatedValues, WHERE, new String[]{Fname});
                // Refreshes whichever list screen is current so it shows the new progress and
                // money.
                if (Main.cur_fr.equals("first")) Main.frag.update_list();
                if (Main.cur_fr.equals("first2")) Main.frag1.load_main(1);
            }
        }catch (FileNotFoundException e) {e.printStackTrace();}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fifth = inflater.inflate(R.layout.fragment_first5, container, false);
        // Counters start at zero on each opening; load_pic adds to pix_all as it scans.
        pix_ok = 0;
        pix_all = 0;
        load_kolvo = 0;


        load_prog = (ProgressBar) fifth.findViewById(R.id.load_prog);
        rel_draw = (RelativeLayout) fifth.findViewById(R.id.draw);
        load_rel = (RelativeLayout) fifth.findViewById(R.id.load_rel_3);
        rel_colors = (RelativeLayout) fifth.findViewById(R.id.colors);
        main_options_rel = (RelativeLayout) fifth.findViewById(R.id.main_options_rel);
        lev_money = (TextView) fifth.findViewById(R.id.lev_money);
        mAdView = (AdView) fifth.findViewById(R.id.adView);
        main_options = (ImageView) fifth.findViewById(R.id.main_options);
        main_vopros = (ImageView) fifth.findViewById(R.id.main_vorpos);
        save_options = (Button) fifth.findViewById(R.id.opt_save_but);
        img_not_f = (TextView) fifth.findViewById(R.id.image_not_found);
        test_video = (VideoView) fifth.findViewById(R.id.test_video);
        share_rel = (RelativeLayout) fifth.findViewById(R.id.share_rel);
        share_in_pic = (Button) fifth.findViewById(R.id.share_in_pic);
        share_img = (ImageView) fifth.findViewById(R.id.share_img);
        picok = (ImageView) fifth.findViewById(R.id.picok);



        sPref = getActivity().getSharedPreferences("my_settings", getActivity().MODE_PRIVATE);
        ed = sPref.edit();
        prefs_1 = (Switch) fifth.findViewById(R.id.pref_1);
        prefs_2 = (Switch) fifth.findViewById(R.id.pref_2);
        prefs_3 = (Switch) fifth.findViewById(R.id.pref_3);
        // Missing keys default to 1, so on first run all three switches start on.
        pref_1 = sPref.getInt("pref_1", 1);
        pref_2 = sPref.getInt("pref_2", 1);
        pref_3 = sPref.getInt("pref_3", 1);
        if (pref_1 == 1){
            prefs_1.setChecked(true);} else {prefs_1.setChecked(false);}
        if (pref_2 == 1){
            prefs_2.setChecked(true);} else {prefs_2.setChecked(false);}
        if (pref_3 == 1){
            prefs_3.setChecked(true);} else {prefs_3.setChecked(false);}

        MVT1 = getContext().getString(R.string.mvt1);
        MVT2 = getContext().getString(R.string.mvt2);


        // This button and picok both open the share panel with a preview of the current drawing.
        main_vopros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_rel.setVisibility(View.VISIBLE);
                share_img.setImageBitmap(ma.bitmap);
            }
        });
        picok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_rel.setVisibility(View.VISIBLE);
                share_img.setImageBitmap(ma.bitmap);
            }
        });
        share_in_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android 6 the permission is granted at install.
                if (Build.VERSION.SDK_INT > 22 && !checkIfAlreadyhavePermission()) {
                        // Asks for storage access with request code 1; the share itself is not
                        // started on this tap.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        ContentResolver cr = getContext().getContentResolver();

                        // insertImage copies the drawing into the shared media gallery and returns
                        // a content URI string, which is attached to the share intent.
                        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(cr, ma.bitmap, "PixelApp.example", "PixelApp.example"));
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        // Text is the picture's link built from short1, then a line break and the
                        // localized share text.
                        share.putExtra(Intent.EXTRA_TEXT, "http://pixelapp.example/p/" + short1 + "\n" + getContext().getString(R.string.share_txt));
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("image/png");
                        startActivity(Intent.createChooser(share, "PixelApp.example"));
                    }
            }
        });

        main_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows options1 while the panel is open; save_options puts the normal
                // icon back.
                main_options.setImageDrawable(getResources().getDrawable(R.drawable.options1));
                main_options_rel.setVisibility(View.VISIBLE);


            }
        });
        // Stores each switch in both the preferences and the static pref fields, 1 for on and 0
        // for off; commit writes synchronously before the panel closes.
        save_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs_1.isChecked()){
                    ed.putInt("pref_1", 1);
                    pref_1 = 1;
                }
                else {
                    ed.putInt("pref_1", 0);
                    pref_1 = 0;}
                if (prefs_2.isChecked()){
                    ed.putInt("pref_2", 1);
                    pref_2 = 1;
                }
                else {
                    ed.putInt("pref_2", 0);
                    pref_2 = 0;}
                if (prefs_3.isChecked()){
                    ed.putInt("pref_3", 1);
                    pref_3 = 1;
                }
                else {
                    ed.putInt("pref_3", 0);
                    pref_3 = 0;}
                ed.commit();
                main_options.setImageDrawable(getResources().getDrawable(R.drawable.options));
                main_options_rel.setVisibility(View.GONE);

            }
        });
        Sql = new SQL(getContext());
        db = Sql.getWritableDatabase();
        // Nothing is loaded when both keys are empty. A known name wins, and short1 is used only
        // when Fname is empty.
        if (!Fname.equals("") || !short1.equals("")) {
            Cursor c = null;
            if (Fname.equals("")){
                // The last argument limits the query to one row.
                c = db.query("main", null, "short like ?", new String[]{short1}, null, null, null, "1");
            }
            else {
                c = db.query("main", null, "name like ?", new String[]{Fname}, null, null, null, "1");
            }
            if (c != null) {
                if (c.moveToFirst()) {
                    // Columns are read by position, so this depends on the column order of table
                    // main.
                    money = c.getInt(9);
                    // Both keys are refilled from the row, so saving uses the name and sharing
                    // uses the short code.
                    Fname = c.getString(2);
                    short1 = c.getString(15);
                    // Without a short code there is no link to share, so the share button is
                    // hidden.
                    if (short1 == null){
                        main_vopros.setVisibility(View.INVISIBLE);
                    }
                    else if (short1.equals("")) {
                        main_vopros.setVisibility(View.INVISIBLE);
                    }
                    Log.d(LOG_TAG,"shoRT: "+short1);
                    load_without_download();
                }
                else{
                    // Not stored locally yet: money starts at zero and the picture is fetched.
                    money = 0;
                    load_with_download();
                }
                c.close();
            } else {
                money = 0;
                load_with_download();
            }

        }




        return fifth;
    }
    /**
     * Sends short1 as the ids form field when no name is known, otherwise the numeric ids.
     */
    private void load_with_download(){
        OkHttpHandler okHttpHandler = new OkHttpHandler();
        Log.d("my_logs","Load With Down: "+Fname+" "+short1);
        if (Fname.equals("")) {
            okHttpHandler.execute("http://pixelapp.example/from_app.php", short1);
        }
        else {okHttpHandler.execute("http://pixelapp.example/from_app.php", String.valueOf(ids));}
    }
    /**
     * Posts a form on a background thread, stores any returned pictures there through db_insert,
     * and then on the main thread either goes on loading or shows a message. The string no marks
     * any failure.
     */
    public class OkHttpHandler extends AsyncTask<String, String, String> {

        OkHttpClient client = new OkHttpClient();
        @Override
        protected String doInBackground(String... params) {
            Log.d(LOG_TAG, "SSS1: start");

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("get_one_pic", "1")
                        .addFormDataPart("ids", params[1])
                        .build();
                builder.post(formBody);

            Request request = builder.build();

            String result;
            try {
                // A blocking call, which is allowed because doInBackground runs off the main
                // thread.
                Response response = client.newCall(request).execute();
                result = response.body().string();
                Log.d(LOG_TAG, "SSS2SS: " +result);

                // Inserting here keeps database and file writes off the main thread; a JSON or
                // file error thrown from it is caught below and also yields no.
                db_insert(result);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return "no";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getContext() == null) return; // the picture was left before the answer came
            // Any failure, network or parsing, is shown as the no-connection message.
            if (result.equals("no")){
                load_prog.setVisibility(View.INVISIBLE);
                img_not_f.setText(getContext().getString(R.string.no_inet));
                img_not_f.setVisibility(View.VISIBLE);
            }
            else {
                try {
                    JSONObject o = new JSONObject(result);
                    int kolvo = o.getInt("kolvo");

                    // A kolvo above zero means db_insert already saved the files, inserted the row
                    // and set Fname, so loading continues from disk.
                    if (kolvo > 0) {
                        load_without_download();
                    }
                    else {
                        // Zero pictures: shows not found and sets load_kolvo so that onPause
                        // writes nothing.
                        load_kolvo = 1;
                        load_prog.setVisibility(View.INVISIBLE);
                        img_not_f.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Marks the row as opened (work = 1), shows the money, requests a banner ad and starts MyTask.
     * It touches views, so it runs on the main thread: from onCreateView or onPostExecute.
     */
    private void load_without_download(){
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("work", 1);
        String WHERE = "name like ?";
        db.update("main", updatedValues, WHERE, new String[]{Fname});
        lev_money.setText(String.valueOf(money));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        color_now = 1;
        mt = new MyTask();
        mt.execute();
    }
    /**
     * Runs on MyTask's background thread. It decodes Fname.png from app storage and makes two
     * passes over it: the first collects the distinct colorable colors, the second maps each pixel
     * to its palette index. The progress bar moves from 10 to 50.
     */
    public void load_pic(){
        load_prog.setProgress(10);

        File filedir =new File(getContext().getFilesDir(),Fname+".png");
        Bitmap bmm = BitmapFactory.decodeFile(filedir.getAbsolutePath());
        load_prog.setProgress(20);
        countX = bmm.getWidth();
        countY = bmm.getHeight();

        // Cleared so colors of a picture loaded earlier do not enter this palette.
        colors.clear();

        for (int i=0;i<countX;i++){
            for (int k=0;k<countY;k++){
                int cl = bmm.getPixel(i,k);
                // The sum of the four channels runs from 0 to 1020; sums of 1000 and above, such
                // as opaque white at 1020, count as background.
                if (Color.alpha(cl)+Color.red(cl)+Color.green(cl)+Color.blue(cl) <1000){
                    colors.add(cl);
                }
            }
        }
        load_prog.setProgress(30);
        // Palette order follows the HashSet's iteration order, not the order in which colors
        // appear in the image.
        colo = new int[colors.size()];
        colo_kol = new int[colors.size()];
        Iterator<Integer> iter = colors.iterator();
        // Maps a color to its palette index for the second pass.
        Map<Integer,Integer> idss = new HashMap<>();
        int ii = 0;
        while (iter.hasNext()) {
            int nums = iter.next();
            idss.put(nums,ii);
            colo[ii] = nums;
            colo_kol[ii] = 0;
            ii++;
        }
        load_prog.setProgress(40);
        int kolCount = countY * countX;
        int prog=0;
        pict = new int[countX][countY];
        for (int i=0;i<countX;i++){

            for (int k=0;k<countY;k++){
                // Integer math gives the tenths of pixels done, 0 to 9. With 100 pixels, pixel 35
                // gives 350/100 = 3. Each time the value differs from prog, the bar shows 40 plus
                // prog and prog steps up by one.
                if (Math.round((countY*i+k)*10/kolCount) != prog){
                    load_prog.setProgress(40+prog);
                    prog++;
                }
                int cl = bmm.getPixel(i,k);
                if (Color.alpha(cl)+Color.red(cl)+Color.green(cl)+Color.blue(cl) <1000){
                    // The lookup always finds the color, since the first pass used the same test
                    // and added every such color.
                    int ind = idss.get(cl);
                    // Plus one keeps 0 free for background cells.
                    pict[i][k] = ind+1;
                    colo_kol[ind]++;
                    pix_all+=1;
                } else {
                    pict[i][k] = 0;
                }
            }
        }

        load_prog.setProgress(50);

    }
    /**
     * Runs load_pic off the main thread, then builds the drawing and color views once the palette
     * and grid are ready.
     */
    class MyTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // действия, выполняемые в фоновом потоке
        @Override
        protected Void doInBackground(Void... params) {
            load_pic();
            return null;
        }

        // действия, выполняемые после doInBackground
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Exits without building views when the fragment is no longer attached.
            if (getContext() == null) return; // the picture was left while it loaded
            ma = new MyView(getContext());
            // MyView goes into the drawing area and MyView1 into the color bar; after that the
            // loading overlay is hidden.
            rel_draw.addView(ma);//рисуем
            ma1 = new MyView1(getContext());
            rel_colors.addView(ma1);
            load_rel.setVisibility(View.GONE);
        }
    }

    /**
     * Distinct colorable colors, kept between loads and cleared at the start of load_pic.
     */
    HashSet<Integer> colors=new HashSet<Integer>();

    /**
     * Parses the server reply: kolvo is the number of entries in rupix, and each entry becomes a
     * new main row with download 1, work 0, money 0 and admin 1. Two Base64 images per entry are
     * saved, as name.png and name plus g.png. Fname ends up as the last entry's name.
     */
    public void db_insert(String result) throws JSONException, FileNotFoundException {
        JSONObject o = new JSONObject(result);

        switch ("get_pic"){
            case "get_pic":
                int kol = o.getInt("kolvo");
                if (kol > 0) {
                    for (int i=0; i<kol; i++){
                        ContentValues cvv = new ContentValues();

                        cvv.put("ids", o.getJSONArray("rupix").getJSONObject(i).getInt("ids"));
                        cvv.put("name", o.getJSONArray("rupix").getJSONObject(i).getString("name"));
                        Fname = o.getJSONArray("rupix").getJSONObject(i).getString("name");
                        cvv.put("short", o.getJSONArray("rupix").getJSONObject(i).getString("short"));
                        cvv.put("xx", o.getJSONArray("rupix").getJSONObject(i).getInt("xx"));
                        cvv.put("yy", o.getJSONArray("rupix").getJSONObject(i).getInt("yy"));
                        cvv.put("colors", o.getJSONArray("rupix").getJSONObject(i).getInt("colors"));
                        cvv.put("visible", o.getJSONArray("rupix").getJSONObject(i).getInt("visible"));
                        //picture_save
                        byte [] encodeByte=Base64.decode(o.getJSONArray("rupix").getJSONObject(i).getString("img"),Base64.DEFAULT);
                        Bitmap bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                        save_bitmap(bitmap, o.getJSONArray("rupix").getJSONObject(i).getString("name"));

                        encodeByte=Base64.decode(o.getJSONArray("rupix").getJSONObject(i).getString("imgg"),Base64.DEFAULT);
                        bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                        save_bitmap(bitmap, o.getJSONArray("rupix").getJSONObject(i).getString("name")+"g");

                        cvv.put("download", 1);
                        cvv.put("work", 0);
                        cvv.put("money", 0);
                        cvv.put("admin", 1);
                        cvv.put("opis", o.getJSONArray("rupix").getJSONObject(i).getString("opis"));
                        db.insert("main", null, cvv);

                    }
                }
                break;
        }

    }
    /**
     * Writes b as a PNG into the app's files directory as name.png. Names that resolve outside
     * that directory, such as ../x, are refused with FileNotFoundException, as are path errors.
     */
    private void save_bitmap(Bitmap b, String name) throws FileNotFoundException {
        File dir = getContext().getFilesDir();
        File f = new File(dir,name+".png");
        String basePath;
        String filePath;
        try {
            basePath = dir.getCanonicalPath() + File.separator;
            filePath = f.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(f.getPath());
        }
        if (!filePath.startsWith(basePath)) {
            throw new FileNotFoundException(f.getPath());
        }
        FileOutputStream fos = new FileOutputStream(f);
        // PNG is lossless, so the quality value 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try { fos.close(); } catch (IOException e) { throw new FileNotFoundException(f.getPath()); }
    }
    /**
     * Replays the history file Fname_his as an MP4 at 24 frames per second in app storage and then
     * plays it in test_video. Each line has space-separated fields: x first, y second, and a
     * 1-based palette index in the fourth.
     */
    private void make_video(){
        //fps=24
        //jcodec
        Log.d(LOG_TAG, "MAKE VIDEO");
        File name = new File(getContext().getFilesDir(), "Test.mp4");
        SequenceEncoder encoder = null;
        try {
            encoder = SequenceEncoder.create24Fps(name);
                Bitmap b = ma.bitmap;
                int h = b.getHeight();
                int w= b.getWidth();
                // Odd sizes are rounded up to even, e.g. 15 by 20 becomes 16 by 20; the frame
                // starts all white.
                if ((h % 2) == 1){h = h +1;}
                if ((w % 2) == 1){w = w +1;}
                Bitmap bb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bb.eraseColor(Color.WHITE);
                // Lines per frame, in integer math: 4800 pixels gives 4800/10/24 = 20, so 240
                // frames, about 10 seconds at 24 per second.
                int kadr = Math.round(pix_all/10/24);

                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(getContext().openFileInput(Fname+"_his")));

                    int i =0;
                    // читаем построчно
                    String str;
                    while ((str = reader.readLine()) != null) {
                        i++;
                        bb.setPixel(Integer.parseInt(str.split(" ")[0]),Integer.parseInt(str.split(" ")[1]),
                                colo[Integer.parseInt(str.split(" ")[3])-1]);

                        if (i % kadr == 1) {
                            encoder.encodeNativeFrame((BitmapUtil.fromBitmap(bb)));
                        }


                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }




            // finish completes the MP4 file, which is then played back from the same path.
            encoder.finish();
            Log.d(LOG_TAG, "VIDEO FINISHED");
            String directoryPath = getContext().getFilesDir()+"/Test.mp4";
            test_video.setVideoPath(directoryPath);
            test_video.setVisibility(View.VISIBLE);
            test_video.requestFocus();
            test_video.start();
            Log.d(LOG_TAG, "VIDEO START");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports whether write access to external storage has been granted.
     */
    private  boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
