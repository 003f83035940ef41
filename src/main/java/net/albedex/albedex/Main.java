/*
 * Main activity of the app. It shows three tabs, and each tab swaps a fragment into the main
 * frame. First5 opens as a full overlay in a second frame, either when the hosted fragment calls
 * back or when the app is opened from a link. onBackPressed unwinds these views using static flags
 * that other screens can change. Moving between screens tries to show an interstitial ad. A
 * background task also refreshes a local "lang" table and a language preference when the last
 * refresh is more than 72 hours old.
 */
package net.albedex.albedex;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives navigation requests from hosted fragments through load_fragment and load_fragment_pic,
 * which both open First5 over the tab screen.
 */
public class Main  extends AppCompatActivity implements First.onSomeEventListener,main_item_adapter.OnAdapterListener
{
    /**
     * Set to 1 only while load_fragment_pic or load_fragment has First5 showing in main_pic, so Back
     * removes that overlay first.
     */
    int draw = 0;

    /**
     * Static and replaced each time the first tab is loaded, so onBackPressed can call close_find
     * on whichever instance is current.
     */
    public static First frag;
    First5 frag15;
    public static First2 frag1;
    public static String cur_fr;
    FrameLayout main_pic;
    public static TabLayout main_tab;
    /**
     * While this is 1, Back leaves the views as they are; it only commits an empty transaction.
     */
    public static int first_zap = 0;
    /**
     * A value of 1 means the find view in frag is open, so the next Back closes it instead of
     * navigating. Each navigation method resets it to 0.
     */
    public static int find_open = 0;

    private SharedPreferences sPref;
    private SharedPreferences.Editor ed;
    SQL Sql;
    SQLiteDatabase db;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        main_tab = (TabLayout) findViewById(R.id.main_tab);
        main_pic = (FrameLayout) findViewById(R.id.main_pic);

        main_tab.addTab(main_tab.newTab().setText(getString(R.string.menu_main)));
        main_tab.addTab(main_tab.newTab().setText(getString(R.string.menu_my_work)));
        main_tab.addTab(main_tab.newTab().setText(getString(R.string.menu_make)));

        sPref = getSharedPreferences("my_settings", MODE_PRIVATE);
        ed = sPref.edit();

        // узнаем, когда последний раз подгружали языки
        long timer12 = sPref.getLong("time_upd", 0);
        long timer = System.currentTimeMillis();
        long timer2 = timer - timer12;
        // 72 h × 60 min × 60 s × 1000 ms gives 259,200,000 ms, which is small enough for int
        // arithmetic.
        long timer3 = 72*60*60*1000;
        // A missing "time_upd" defaults to 0, so the elapsed time equals the current epoch time
        // and the refresh runs on first launch.
        if (timer2 > timer3){update_lang();}
        else
        {
            Log.d("my_logs","Косяк "+String.valueOf(timer)+" "+String.valueOf(timer2));
        }


        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        frag = new First();
        ft.replace(R.id.main_frame, frag, "first");
        // cur_fr mirrors the tag given to the fragment, which onBackPressed reads back through
        // get_current_fragment.
        cur_fr = "first";
        getSupportActionBar().hide();
        ft.commit();

        //реклама
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Reselecting the current tab also calls load_page, so tapping it recreates its fragment
        // and tries the ad again.
        main_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                load_page(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                load_page(tab.getPosition());
            }
        });

        Intent prit = getIntent();
        String action = prit.getAction();
        String data = String.valueOf(prit.getData());

        // Only view intents carry a link here; other launch actions fall through to the default
        // first tab.
        if (action.equals(Intent.ACTION_VIEW))
        {
            // The three known URL prefixes are stripped in turn, and whatever remains is used as
            // the short code.
            String short1=data.replace("http://app.example/p/","");
            short1=short1.replace("http://app.example/pp/","");
            short1=short1.replace("http://app.example/?short=","");
            // If the link was exactly one of the prefixes, nothing remains and no overlay opens.
            if (!TextUtils.isEmpty(short1))
            {
                Log.d("my_logs","START: "+action+" SHORT: "+short1);
                First5.short1=short1;
                load_fragment_pic("");
            }
            else
            {
                Log.d("my_logs","START: "+action+" SHORT: "+"NO NO");
            }


        }

    }
    @Override
    public void onBackPressed()
    {
        String cur= get_current_fragment();
        Log.d("my_logs","CUR_F: "+cur+" DRAW: "+draw);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Back is handled in priority order: the open find view, then the First5 overlay, then a
        // non-first tab, and finally leaving the activity from the first tab.
        if (first_zap!=1)
        {
            main_tab.setVisibility(View.VISIBLE);
        }

        if (first_zap!=1)
        {
            if (find_open==1)
            {
                frag.close_find();
                find_open=0;
            }
            else
            {
                if (draw ==1)
                {
                    // Removing the overlay and hiding main_pic shows the tab screen underneath
                    // again. The fragment in main_frame was never replaced, so it stays as it was.
                    ft.remove(frag15);
                    main_pic.setVisibility(View.GONE);
                    draw =0;
                }
                else
                {
                    switch (cur) {
                        case "first":
                            finish();
                            break;
                        default:
                            frag = new First();
                            cur_fr="first";
                            draw =0;

                            // Selecting tab 0 triggers the tab listener, which runs load_page(0)
                            // in its own transaction in addition to the replace below.
                            main_tab.getTabAt(0).select();
                            ft.replace(R.id.main_frame, frag, "first");
                            load_mejstran();
                    }
                }
            }

        }
        // A commit happens on every path, including paths where nothing was added, such as
        // finish() or first_zap being 1.
        ft.commit();
    }
    public String get_current_fragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.main_frame);
        // The tag is one of the strings passed to replace ("first", "first2", "first3" or
        // "first4"), which the switch in onBackPressed compares against.
        String fragmentTag = currentFragment.getTag();
        return fragmentTag;
    }

    @Override
    public void load_fragment (String frag_name)
    {
        find_open=0;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Only "draw" is handled; any other name commits an empty transaction.
        switch (frag_name)
        {
            case "draw":
                getSupportActionBar().hide();
                main_tab.setVisibility(View.GONE);
                main_pic.setVisibility(View.VISIBLE);
                frag15 = new First5();
                draw = 1;
                ft.replace(R.id.main_pic, frag15, "first5");
                break;
        }
        ft.commit();
    }
    @Override
    public void load_fragment_pic(String pic) {
        find_open=0;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Static field set before creating First5, so the new fragment can read which picture to
        // open. The link path passes "".
        First5.Fname=pic;
        getSupportActionBar().hide();
        main_tab.setVisibility(View.GONE);
        main_pic.setVisibility(View.VISIBLE);
        frag15 = new First5();
        draw = 1;
        ft.replace(R.id.main_pic, frag15, "first5");
        // Opening the overlay also shows the ad when one is ready, unlike load_fragment.
        load_mejstran();
        ft.commit();
    }
    private void load_mejstran()
    {
        // The interstitial is requested only once, in onCreate. If it is not ready yet, the
        // navigation goes ahead without it.
        if (mInterstitialAd.isLoaded())
        {
            mInterstitialAd.show();
        }
        else
        {
            Log.d("my_logs", "The interstitial wasn't loaded yet.");
        }
    }

    private void load_page (int zan)
    {
        find_open=0;
        Fragment fr;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        main_tab.setVisibility(View.VISIBLE);
        // Switching tabs always leaves overlay mode, so Back is not sent to remove a First5 that
        // is no longer relevant.
        draw = 0;

        getSupportActionBar().hide();

        switch (zan)
        {
            case 0:
                frag = new First();
                ft.replace(R.id.main_frame, frag, "first");
                cur_fr="first";
                break;
            case 1:
                frag1 = new First2();
                cur_fr="first2";
                ft.replace(R.id.main_frame, frag1, "first2");
                break;
            case 2:

                fr = new First4();
                cur_fr="first4";
                ft.replace(R.id.main_frame, fr, "first4");
                break;
            case 3:
                fr = new First3();
                cur_fr="first3";
                ft.replace(R.id.main_frame, fr, "first3");
                break;
        }
        load_mejstran();
        ft.commit();
    }

    private void update_lang()
    {
        // Runs off the main thread; the time stamp is written afterwards in onPostExecute.
        new OkHttpHandler().execute("http://app.example/from_app.php");
    }

    public class OkHttpHandler extends AsyncTask<String, String, String>
    {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected String doInBackground(String... params)
        {
            Sql = new SQL(getBaseContext());
            db = Sql.getWritableDatabase();

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);

            int no_id=0;

            // Sorting by ids descending with limit "1" gives the highest stored ids, or 0 when the
            // table is empty. The server uses it as last_id and can then send only newer rows.
            Cursor cursor_id = db.query("lang", null, null, null, null, null, "ids desc", "1");
            if (cursor_id != null)
            {
                if (cursor_id.moveToFirst())
                {
                    do
                    {
                        no_id = cursor_id.getInt(cursor_id.getColumnIndex("ids"));
                    }
                    while (cursor_id.moveToNext());
                }
                cursor_id.close();
            }

            Log.d("my_logs","NO_LANGGG: "+no_id);

            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("get_lang", "1")
                    .addFormDataPart("last_id", String.valueOf(no_id))
                    .build();
            builder.post(formBody);
            Request request2 = builder.build();
            String s1=null;
            try
            {
                Response response1 = client.newCall(request2).execute();
                s1=response1.body().string();
                Log.d("my_logs","LANG: "+s1);

                // JSON errors are caught here, so the raw body is still returned. Network or body
                // errors fall to the outer catch and return null.
                try
                {
                    lang_insert(s1);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                Log.d("my_logs","NO_LANG: ");
                e.printStackTrace();
                s1=null;
            }
            return s1;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            long timer = System.currentTimeMillis();

            // Runs on the main thread after every finished request, whether it succeeded or not,
            // so the next refresh waits another 72 hours either way.
            ed.putLong("time_upd", timer);
            ed.commit();

        }
    }

    private void lang_insert(String otk) throws JSONException
    {
        JSONObject reader = new JSONObject(otk);
        Sql = new SQL(getBaseContext());
        db = Sql.getWritableDatabase();

        // The reply is expected to hold "kolvo" as the row count, "lang" as a string, and a
        // "rupix" array with at least kolvo objects.
        int kolvo = reader.getInt("kolvo");
        String lang = reader.getString("lang");

        // The language preference is saved before any rows are written, so it is updated even when
        // kolvo is 0 or a later row fails to parse.
        ed.putString("lang", lang);
        ed.commit();

        if (kolvo>0)
        {
            // Each entry's ids, ru, en, oth and kolvo become one row. If the array is shorter than
            // kolvo, getJSONObject throws and the rows already inserted stay in the table.
            for (int i=0; i<kolvo; i++)
            {
                ContentValues cv = new ContentValues();
                cv.put("ids", reader.getJSONArray("rupix").getJSONObject(i).getInt("ids"));
                cv.put("ru", reader.getJSONArray("rupix").getJSONObject(i).getString("ru"));
                cv.put("en", reader.getJSONArray("rupix").getJSONObject(i).getString("en"));
                cv.put("oth", reader.getJSONArray("rupix").getJSONObject(i).getString("oth"));
                cv.put("kolvo", reader.getJSONArray("rupix").getJSONObject(i).getInt("kolvo"));
                db.insert("lang", null, cv);
            }
        }
    }
}
