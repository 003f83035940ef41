/*
 * Shows the main list of drawings as rows of two, filled from the local SQLite table main, and
 * replaces it with server search results when the user searches. On the first launch (pref
 * first_zap is 0) it imports two bundled raw files of JSON lines into main, saves each drawing's
 * two base64 images as PNG files, then loads the list. Later launches load straight from the
 * table. Browsing pages through main by descending id: load_main and the scroll listener share
 * last_idl, load_add_l, main_item_load and type_load to fetch ten more rows near the end without
 * overlapping loads. The search bar suggests up to ten terms from table lang, and a chosen term is
 * posted to the server by OkHttpHandler, whose JSON reply load_find merges with local rows.
 */
package net.albedex.albedex;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class First extends Fragment {

    SQL Sql;
    /**
     * Writable database from SQL, opened once in onCreateView; every query and insert in this
     * class goes through it.
     */
    SQLiteDatabase db;
    ListView main_item_list;
    RelativeLayout load_rel;
    /**
     * Backing list for main_item_adapter. Each entry holds a left and a right drawing, so one list
     * row shows two table rows. load_main appends, load_find clears and rebuilds, and update_list
     * replaces one entry.
     */
    private List<main_item> main_items = new ArrayList<main_item>();
    main_item_adapter main_item_Adapter;
    /**
     * Smallest main.id loaded so far; the next page asks for id < last_idl. The first load
     * overwrites the starting value whenever it finds rows.
     */
    int last_idl = 999999999;
    /**
     * 1 while a scroll-triggered page is loading. load_main(0) resets it to 0 only after it has
     * added rows, so a page that comes back empty leaves it at 1 and no further page is requested.
     */
    int load_add_l = 0;
    /**
     * Becomes 1 once load_main(1) has created the adapter. Until then the scroll listener does
     * nothing, so it never touches a null main_item_Adapter.
     */
    int main_item_load = 0;
    ImageView lupa;
    ImageView back;
    ImageView main_logo;
    EditText find_txt;
    RelativeLayout vibor_poiska;
    /**
     * Suggestion strings last returned by get_zapros. vibor_list shows them, and its click handler
     * reads from them by position.
     */
    ArrayList find;
    /**
     * Running count of imported pictures, fed to main_progress as db_insert works through both
     * startup files.
     */
    int ma_pr = 0;
    ProgressBar main_progress;
    ListView vibor_list;
    /**
     * update_list reads these three to know which list entry to replace and which two main ids to
     * reload. They are static, so they can be set without a reference to this fragment.
     */
    public static  int tek_pos;
    public static  int tek_r_id;
    public static  int tek_l_id;
    /**
     * 0 while browsing the main table, 1 after a search. The scroll listener pages only while it
     * is 0, and load_main sets it back to 0.
     */
    int type_load = 0;
    /**
     * Preferences file my_settings holds first_zap (the import-done flag) and lang (which
     * suggestion column to show).
     */
    private SharedPreferences sPref;
    private SharedPreferences.Editor ed;

    onSomeEventListener someEventListener;

    public interface onSomeEventListener {
        void load_fragment(String s);
    }

    /**
     * The host activity must implement onSomeEventListener; any other host makes the attach fail
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof onSomeEventListener) {
            someEventListener = (onSomeEventListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_first, container, false);
        main_item_list = (ListView) view.findViewById(R.id.main_item_list);
        load_rel = (RelativeLayout) view.findViewById(R.id.load_rel_3);
        lupa = (ImageView) view.findViewById(R.id.lupa);
        back = (ImageView) view.findViewById(R.id.back);

        main_logo = (ImageView) view.findViewById(R.id.main_logo);
        find_txt = (EditText) view.findViewById(R.id.find_txt);
        vibor_poiska = (RelativeLayout) view.findViewById(R.id.vibor_poiska);
        main_progress = (ProgressBar) view.findViewById(R.id.main_progress);
        vibor_list = (ListView) view.findViewById(R.id.vibor_list);



        // The database must be open before first_start or load_main below, because both write to
        // it or query it.
        Sql = new SQL(getContext());
        db = Sql.getWritableDatabase();

        sPref   = getActivity().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
        ed = sPref.edit();

        find =  new ArrayList();

        // first_zap stays 0 until first_zapa finishes both imports, so an import that threw is
        // repeated on the next launch. Otherwise the newest 30 rows load immediately.
        if(sPref.getInt("first_zap",0) == 0)
        {
            first_start();
        }
        else
        {
            load_main(1);
        }



        vibor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Picking a suggestion first puts the chosen string into the field. That also fires
            // the text watcher, which refreshes find. Then the panel and keyboard close and the
            // search is sent.
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {

                // получаем текст нажатого элемента
                find_txt.setText( String.valueOf(find.get(position)));
                String s = String.valueOf(find_txt.getText());
                vibor_poiska.setVisibility(View.INVISIBLE);
                close_key();
                find_pic(s);

            }
        });



        // Tapping the field clears it and reopens the suggestion panel; the clear also fires the
        // watcher, which reloads the ten top suggestions.
        find_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                find_txt.setText("");
                vibor_poiska.setVisibility(View.VISIBLE);
            }
        });


        find_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-queries lang and swaps in a new adapter, so the panel always
                // matches the current text; an empty field gives the ten most frequent terms.
                String zap = String.valueOf(find_txt.getText());
                find  = get_zapros(zap);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, find);
                vibor_list.setAdapter(adapter);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        lupa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {


                // Enters search mode: search icon changed, logo hidden, back arrow and field
                // shown, Main.find_open set to 1 (close_find sets it back to 0).
                lupa.setImageDrawable(getResources().getDrawable(R.drawable.lupa));
                main_logo.setVisibility(View.INVISIBLE);
                back.setVisibility(View.VISIBLE);
                find_txt.setVisibility(View.VISIBLE);
                vibor_poiska.setVisibility(View.VISIBLE);
                Main.find_open = 1;
                // Suggestions are built here but attached to vibor_list only at the end of the
                // handler.
                find  = get_zapros("");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, find);

                find_txt.requestFocus();

                InputMethodManager keyboard = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(find_txt,InputMethodManager.SHOW_IMPLICIT);

                String s = String.valueOf(find_txt.getText());
                // If the field still holds text from an earlier search, that search is sent again
                // at once instead of waiting for a pick.
                if(!s.equals(""))
                {
                    vibor_poiska.setVisibility(View.INVISIBLE);
                    close_key();
                    find_pic(s);
                }


                vibor_list.setAdapter(adapter);

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                close_find();
            }
        });

        main_item_list.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pages only while browsing (type_load 0) and only after the first load has
                // created the adapter.
                if (main_item_load == 1 && type_load == 0)
                {
                    final int lastItem = main_item_Adapter.getCount();

                    // lastPosition is one past the last visible row. Example: 15 rows, first
                    // visible 10 and 5 visible gives 15, which is above 15 - 2 = 13, so the next
                    // page loads. With first visible 7 it is 12 and nothing happens.
                    final int lastPosition = firstVisibleItem + visibleItemCount;
                    if (lastPosition > lastItem -2) {
                        // load_add_l keeps repeated scroll events from starting a second load
                        // before load_main(0) finishes; paging also stops once last_idl has
                        // dropped to 1 or below.
                        if (load_add_l == 0)
                        {
                            if (last_idl > 1)
                            {
                                Log.d("my_logs", "->> sState: " + String.valueOf(lastPosition) + " Count: " + lastItem + " LastID: " + last_idl);

                                load_add_l = 1;
                                load_main(0);
                            }
                        }
                    }

                }
            }
        });

        return view;

    }

    /**
     * Hides the soft keyboard for whichever view has focus. When nothing has focus, a new
     * unattached View is used so there is still a View to take a window token from.
     */
    private void close_key()
    {
        InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if(view == null)
        {
            view = new View(getActivity());
        }
        if (methodManager != null) {
            methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void close_find()
    {
        // Reverses what the lupa handler shows: normal icon, logo back, field and back arrow
        // hidden, panel GONE, Main.find_open 0, keyboard hidden. The list and type_load are left
        // as they are, so search results stay and paging stays off.
        lupa.setImageDrawable(getResources().getDrawable(R.drawable.lupa0));
        main_logo.setVisibility(View.VISIBLE);
        back.setVisibility(View.INVISIBLE);
        find_txt.setVisibility(View.INVISIBLE);
        vibor_poiska.setVisibility(View.GONE);
        Main.find_open = 0;
        InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if(view == null)
        {
            view = new View(getActivity());
        }

        if (methodManager != null) {
            methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private ArrayList get_zapros(String s)
    {

        Cursor cursor = null;
        // The lang pref picks the returned column: "ru" reads column 3, "en" column 4, anything
        // else column 5. The default is "ru".
        String lang = sPref.getString("lang","ru");

        // Empty input lists the ten rows with the highest kolvo. Otherwise the text is wrapped as
        // a LIKE pattern and matched as a substring against ru, en and oth, still the top ten by
        // kolvo. Example: "cat" becomes "%cat%".
        if(s.equals(""))
        {
            cursor = db.query("lang", null,null,null,null,null,"kolvo desc","10");
        }
        else
        {
            s = "%" + s + "%";
            cursor = db.query("lang", null,"ru like ? or en like ? or oth like ?",new String[] {s,s,s},null,null,"kolvo desc","10");
        }

        ArrayList ss = new ArrayList();

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    if(lang.equals("ru")) {
                        ss.add(cursor.getString(3));
                    }
                    else
                    if(lang.equals("en")) {
                        ss.add(cursor.getString(4));
                    }
                    else
                    {
                        ss.add(cursor.getString(5));
                    }
                } while (cursor.moveToNext());

            }
        }
        cursor.close();
        return ss;

    }



    //Если первый запуск приложения
    public void first_start()
    {
        // Hides Main.main_tab and sets Main.first_zap to 1 for the length of the import;
        // first_zapa's onPostExecute restores both.
        Main.main_tab.setVisibility(View.INVISIBLE);
        first_zapa task = new first_zapa();
        Main.first_zap = 1;
        task.execute();
    }

    /**
     * Runs the first-launch import on a background thread, then loads the list on the UI thread
     * when it ends.
     */
    public class first_zapa extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                // Each line of both raw files is a separate JSON object handed to db_insert with
                // admin 1. startfile1 is read completely before startfile2.
                InputStream inputStream = getResources().openRawResource(R.raw.startfile1);

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while (( line = reader.readLine()) != null)
                {
                    db_insert(line,1);
                }
                reader.close();
                InputStream inputStream2 = getResources().openRawResource(R.raw.startfile2);

                BufferedReader reader2 = new BufferedReader(new InputStreamReader(inputStream2));
                String line2;
                while (( line2 = reader2.readLine()) != null)
                {
                    db_insert(line2,1);
                }
                reader2.close();

                //Вешаем флаг первого запуска
                ed.putInt("first_zap", 1);
                // Reached only when both files were imported without an exception, so a failed
                // import leaves first_zap at 0.
                ed.commit();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs even when the import failed, so the list shows whatever rows were inserted
            // before the error.
            load_main(1);

            Main.main_tab.setVisibility(View.VISIBLE);
            Main.first_zap = 0;
        }
    }


    //Обновление элемента списка на позиции tek_pos
    public void update_list()
    {
        // Rereads both drawings of entry tek_pos from main and replaces that entry. Ordering by id
        // desc puts the higher id first as the left half, matching load_main, which also fills
        // left before right in descending id order.
        Log.d("my_logs","UPDATE LIST");

        String[] s = new String[] {String.valueOf(tek_l_id), String.valueOf(tek_r_id)};
        Cursor cursor = db.query("main", null,"id = ? or id = ?",s,null,null,"id desc","2");
        if (cursor != null) {
            // If neither id is found, the entry at tek_pos is left unchanged and the adapter is
            // not notified.
            if (cursor.moveToFirst()) {

                int id = cursor.getInt(0);
                String name = cursor.getString(2);
                String opis = cursor.getString(10);
                int visible = cursor.getInt(6);
                int download = cursor.getInt(7);
                int colors = cursor.getInt(5);
                int work = cursor.getInt(8);
                int ids = cursor.getInt(1);
                int kolvo_ok = cursor.getInt(13);
                int kolvo_all = cursor.getInt(12);

                int r_id = 0;
                String r_name = "";
                String r_opis = "";
                int r_visible = 0;
                int r_download = 0;
                int r_colors = 0;
                int r_work = 0;
                int r_ids = 0;
                int r_kolvo_ok = 0;
                int r_kolvo_all = 0;

                // A second row means both ids were found. Otherwise the one row found becomes the
                // left half and the right half is emptied, even when the missing one was tek_l_id.
                if(cursor.moveToNext())
                {
                    r_id = cursor.getInt(0);
                    r_name = cursor.getString(2);
                    r_opis = cursor.getString(10);
                    r_visible = cursor.getInt(6);
                    r_download = cursor.getInt(7);
                    r_colors = cursor.getInt(5);
                    r_work = cursor.getInt(8);
                    r_ids = cursor.getInt(1);
                    r_kolvo_ok = cursor.getInt(13);
                    r_kolvo_all = cursor.getInt(12);

                    main_item Main_item = new main_item(id,name,opis,visible,download,colors,work,ids,kolvo_ok,kolvo_all,r_id,r_name,r_opis,r_visible,r_download,r_colors,r_work,r_ids,r_kolvo_ok,r_kolvo_all);
                    main_items.set(tek_pos, Main_item);
                }
                else
                {
                    main_item Main_item = new main_item(id,name,opis,visible,download,colors,work,ids,kolvo_ok,kolvo_all,0,"","",0,0,0,0,0,0,0);
                    main_items.set(tek_pos, Main_item);
                }
                main_item_Adapter.notifyDataSetChanged();
                Log.d("my_logs","UPDATE SPISOK");
            }
            cursor.close();
        }

    }


    //Загрузка данных в спсок
    private void load_main(int v)
    {
        // v == 1 loads the newest 30 rows (15 list entries) and builds the adapter. Any other v
        // loads the next 10 rows below last_idl into the existing adapter. type_load is reset so
        // paging resumes.
        Cursor cursor = null;
        type_load = 0;

        if(v == 1)
        {
           cursor  = db.query("main", null, null, null, null, null, "id desc", "30");
        }
        else
        {
            cursor  = db.query("main", null, "id < ?", new String[] {String.valueOf(last_idl)}, null, null, "id desc", "10");
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {


                do {
                    // Columns are read by position: 0 id, 1 ids, 2 name, 5 colors, 6 visible, 7
                    // download, 8 work, 10 opis, 12 kolvo_all and 13 kolvo_ok. Changing the main
                    // table's column order shifts every one of these.
                    int id = cursor.getInt(0);
                    String name = cursor.getString(2);
                    String opis = cursor.getString(10);
                    int visible = cursor.getInt(6);
                    int download = cursor.getInt(7);
                    int colors = cursor.getInt(5);
                    int work = cursor.getInt(8);
                    int ids = cursor.getInt(1);
                    int kolvo_ok = cursor.getInt(13);
                    int kolvo_all = cursor.getInt(12);


                    // Updated after every row read, so when the loop ends it holds the smallest id
                    // of this batch, the bound for the next page.
                    last_idl = cursor.getInt(0);

                    //Если их два в ряд
                    if(cursor.moveToNext())
                    {
                        int r_id = cursor.getInt(0);
                        String r_name = cursor.getString(2);
                        String r_opis = cursor.getString(10);
                        int r_visible = cursor.getInt(6);
                        int r_download = cursor.getInt(7);
                        int r_colors = cursor.getInt(5);
                        int r_work = cursor.getInt(8);
                        int r_ids = cursor.getInt(1);
                        int r_kolvo_ok = cursor.getInt(13);
                        int r_kolvo_all = cursor.getInt(12);

                        main_items.add(new main_item(id,name,opis,visible,download,colors,work,ids,kolvo_ok,kolvo_all,r_id,r_name,r_opis,r_visible,r_download,r_colors,r_work,r_ids,r_kolvo_ok,r_kolvo_all));

                        last_idl = cursor.getInt(0);

                    }
                    else
                    {
                        main_items.add(new main_item(id,name,opis,visible,download,colors,work,ids,kolvo_ok,kolvo_all,0,"","",0,0,0,0,0,0,0));
                    }

                }
                while (cursor.moveToNext());
                // Only the first load creates the adapter and sets main_item_load; later pages
                // just notify it and release load_add_l.
                if(v == 1)
                {

                    main_item_Adapter = new main_item_adapter(getContext(), R.layout.main_list_view, main_items);
                    main_item_list.setAdapter(main_item_Adapter);
                    main_item_load = 1;
                }
                else
                {
                    main_item_Adapter.notifyDataSetChanged();
                    load_add_l = 0;
                }
            }
            cursor.close();
        }
        // The loading panel is hidden after every call, whether or not rows were found.
        load_rel.setVisibility(View.GONE);
    }


    //Запись в БД строки
    public void db_insert(String s, int admin) throws JSONException, FileNotFoundException {
        // Expects a JSON object with kolvo and an array rupix holding at least kolvo entries; each
        // entry becomes one main row plus two PNG files. The switch always takes the get_pic
        // branch.
        JSONObject jsonobject = new JSONObject(s);


        switch("get_pic")
        {
            case("get_pic"):
            {
                // A kolvo of 0 or less inserts nothing. A missing key throws JSONException, which
                // ends the whole import in first_zapa; rows already inserted remain.
                int kolvo = jsonobject.getInt("kolvo");
                if(kolvo > 0)
                {
                    for(int i = 0; i < kolvo; i++)
                    {
                        // ma_pr keeps counting across all lines of both files, so the bar shows
                        // the total number of pictures handled.
                        main_progress.setProgress(ma_pr);
                        ma_pr++;
                        ContentValues cv = new ContentValues();
                        cv.put("ids", jsonobject.getJSONArray("rupix").getJSONObject(i).getInt("ids"));
                        cv.put("name", jsonobject.getJSONArray("rupix").getJSONObject(i).getString("name"));
                        cv.put("short", jsonobject.getJSONArray("rupix").getJSONObject(i).getString("short"));
                        cv.put("xx", jsonobject.getJSONArray("rupix").getJSONObject(i).getInt("xx"));
                        cv.put("yy", jsonobject.getJSONArray("rupix").getJSONObject(i).getInt("yy"));
                        cv.put("colors", jsonobject.getJSONArray("rupix").getJSONObject(i).getInt("colors"));
                        cv.put("visible", jsonobject.getJSONArray("rupix").getJSONObject(i).getInt("visible"));


                        //-------Копируем и сохраняем КАРТИНКУ------
                        byte[] decodedString = Base64.decode(jsonobject.getJSONArray("rupix").getJSONObject(i).getString("img"), Base64.DEFAULT);
                        // img is saved under the entry's name and imgg under name plus "g".
                        // Example: name "cat" gives cat.png and catg.png, so a repeated name
                        // overwrites the earlier files.
                        Bitmap b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        save_bitmap(b,jsonobject.getJSONArray("rupix").getJSONObject(i).getString("name"));

                        //-------Копируем и сохраняем КАРТИНКУ ГОЛЬ------

                        byte[] decodedStringg = Base64.decode(jsonobject.getJSONArray("rupix").getJSONObject(i).getString("imgg"), Base64.DEFAULT);
                        Bitmap bg = BitmapFactory.decodeByteArray(decodedStringg, 0, decodedStringg.length);
                        save_bitmap(bg,jsonobject.getJSONArray("rupix").getJSONObject(i).getString("name") + "g" );

                        //-----Если админ или нет-----

                        cv.put("download", 1);
                        // Imported drawings start with download 1 and with work and money at 0.
                        // admin comes from the caller, which passes 1 for the first-launch files.
                        cv.put("work", 0);
                        cv.put("money", 0);
                        cv.put("admin",admin);

                        cv.put("opis", jsonobject.getJSONArray("rupix").getJSONObject(i).getString("opis"));

                        db.insert("main", null, cv);
                    }

                }
            }
        }
    }



    /**
     * Writes b as PNG to fname.png in the app's files directory, replacing any file of that name.
     * A failure on close is rethrown as FileNotFoundException carrying the path, so callers need
     * to handle only that one type.
     */
    private void save_bitmap(Bitmap b, String fname) throws FileNotFoundException {


        File file = new File(getContext().getFilesDir(), fname + ".png");
        FileOutputStream fOut = new FileOutputStream(file);

        b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try { fOut.close(); } catch (IOException e) { throw new FileNotFoundException(file.getPath()); }
    }



    public void find_pic(String find_name)
    {
        // type_load 1 stops scroll paging while results are shown. The arguments to OkHttpHandler
        // are URL, mode "1" and the search text.
        type_load = 1;
        new OkHttpHandler().execute("http://drawings.example/from_app.php", "1",find_name);
    }

    /**
     * Sends the request on a background thread and passes the response body text to load_find on
     * the UI thread.
     */
    public class OkHttpHandler extends AsyncTask<String, String, String>
    {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected String doInBackground(String... params)
        {
            Log.d("my_logs","SSS: start");
            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);

            // Mode "1" posts a multipart form with find_pic=1 and s set to the query. Any other
            // mode leaves the builder on its default GET with no body.
            if(params[1].equals("1"))
            {
                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("find_pic", "1")
                        .addFormDataPart("s", params[2])
                        .build();
                builder.post(formBody);
            }

            Request request = builder.build();

            try
            {
                // The HTTP status is not checked, so an error reply still returns its body. Any
                // exception, from the call or from reading the body, is logged and becomes a null
                // result.
                Response response = client.newCall(request).execute();
                return response.body().string();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d("my_logs","SSS: oblom");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            Log.d("my_logs","SSS: " + s);

            // Нет ответа от сервера
            if (s == null) {
                return;
            }

            // A reply that is not JSON or lacks kolvo is logged, and the list stays as it was.
            try {
                load_find(s,1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    //Загрузка данных в спсок
    private void load_find(String s, int v) throws JSONException {

        // Replaces the list with search results. Reply entries are taken two at a time and each is
        // looked up in main by ids; a drawing already stored shows its local fields, otherwise
        // only the server's name, vis and col.
        JSONObject jsonobject = new JSONObject(s);
        int kolvo = jsonobject.getInt("kolvo");
        //Проверка на ответ с сервера
        if(kolvo > 0)
        {
            //Чистим массив
            main_items.clear();
            //Идем по найденным картинкам
                for (int i = 0; i <= Math.ceil(kolvo/2); i++)
                {
                    // kolvo/2 is integer division, so the loop runs kolvo/2 + 1 times. kolvo 5
                    // gives i 0..2 and pairs (0,1), (2,3) and (4, none). kolvo 4 also gives i
                    // 0..2; at i 2, t is 4, so both halves stay empty and the ids check below
                    // skips that row.
                    int t = i * 2;

                    int id = 0;
                    int ids_l = 0;
                    String name_l = "";
                    String opis_l = "";
                    int visible_l = 0;
                    int download_l = 0;
                    int colors_l = 0;
                    int work_l = 0;
                    int kolvo_all_l = 0;
                    int kolvo_ok_l = 0;

                    int id_r = 0;
                    int ids_r = 0;
                    String name_r = "";
                    String opis_r = "";
                    int visible_r = 0;
                    int download_r = 0;
                    int colors_r = 0;
                    int work_r = 0;
                    int kolvo_all_r = 0;
                    int kolvo_ok_r = 0;


                    if( t < kolvo)
                    {
                        ids_l =  jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("ids");
                        Cursor cursor  = db.query("main", null, "ids = ?", new String[] {String.valueOf(ids_l)}, null, null, null, "1");
                        if(cursor != null)
                        {
                            if (cursor.moveToFirst())
                            {
                                id = cursor.getInt(0);
                                name_l = cursor.getString(2);
                                opis_l =  cursor.getString(10);
                                visible_l = cursor.getInt(6);
                                download_l = cursor.getInt(7);
                                colors_l = cursor.getInt(5);
                                work_l = cursor.getInt(8);
                                ids_l = cursor.getInt(1);
                                kolvo_ok_l = cursor.getInt(13);
                                kolvo_all_l = cursor.getInt(12);
                            }
                            else
                            {
                                name_l = jsonobject.getJSONArray("rupix").getJSONObject(t).getString("name");
                                Log.d("my_logs", "NAME: " + name_l);
                                // With no local record, only name, vis and col come from the
                                // server. id, download, work, kolvo_ok and kolvo_all stay 0 for
                                // this half.
                                visible_l = jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("vis");
                                colors_l = jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("col");
                            }
                            cursor.close();
                        }
                        else
                        {
                            name_l = jsonobject.getJSONArray("rupix").getJSONObject(t).getString("name");
                            Log.d("my_logs", "NAME: " + name_l);
                            visible_l = jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("vis");
                            colors_l = jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("col");
                        }

                    }
                    // t now indexes the right half of the same pair, one past the left.
                    t++;
                    if( t < kolvo)
                    {
                        ids_r =  jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("ids");
                        Cursor cursor_r  = db.query("main", null, "ids = ?", new String[] {String.valueOf(ids_r)}, null, null, null, "1");
                        if(cursor_r != null)
                        {
                            if (cursor_r.moveToFirst())
                            {
                                id_r = cursor_r.getInt(0);
                                name_r = cursor_r.getString(2);
                                opis_r =  cursor_r.getString(10);
                                visible_r = cursor_r.getInt(6);
                                download_r = cursor_r.getInt(7);
                                colors_r = cursor_r.getInt(5);
                                work_r = cursor_r.getInt(8);
                                ids_r = cursor_r.getInt(1);
                                kolvo_ok_r = cursor_r.getInt(13);
                                kolvo_all_r = cursor_r.getInt(12);
                            }
                            else
                            {
                                name_r = jsonobject.getJSONArray("rupix").getJSONObject(t).getString("name");
                                visible_r = jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("vis");
                                colors_r = jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("col");
                            }
                            cursor_r.close();
                        }
                        else
                        {
                            name_r = jsonobject.getJSONArray("rupix").getJSONObject(t).getString("name");
                            visible_r = jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("vis");
                            colors_r = jsonobject.getJSONArray("rupix").getJSONObject(t).getInt("col");
                        }
                    }

                    //Если есть хотя бы одна картинка
                    if( ids_r != 0 || ids_l != 0)
                    {
                        // A row is added when either half has a nonzero ids. Both halves still 0
                        // means there was nothing to show at this index.
                        main_items.add(new main_item(id,name_l,opis_l,visible_l,download_l,colors_l,work_l,ids_l,kolvo_ok_l,kolvo_all_l,id_r,name_r,opis_r,visible_r,download_r,colors_r,work_r,ids_r,kolvo_ok_r,kolvo_all_r));
                    }

                    Log.d("my_logs", "KOLVO: " + t);

                }

            //Запускаем адаптер для списка
            main_item_Adapter = new main_item_adapter(getContext(), R.layout.main_list_view, main_items);
            main_item_list.setAdapter(main_item_Adapter);


        }
        //Если ответ с сервера пустой
        else
        {

            // A kolvo of 0 or less shows an empty list instead of keeping the previous rows.
            main_items.clear();
            //Запускаем адаптер для списка
            main_item_Adapter = new main_item_adapter(getContext(), R.layout.main_list_view, main_items);
            main_item_list.setAdapter(main_item_Adapter);
        }
    }




}
