/*
 * Lists rows of the local SQLite table main whose work column is 1, newest time first, with two
 * rows per list entry. onCreateView opens a writable database through SQL and calls load_main(1),
 * which clears main_items, reads up to 30 rows and binds a new main_item_adapter. Any other
 * argument reads the next 10 rows below last_idl, appends them and refreshes that same adapter, so
 * a paging call needs the first load to have run.
 */
package net.albedex.albedex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class First2 extends Fragment {
    /**
     * Backing list handed to the adapter, so appending to it and calling notifyDataSetChanged is
     * how later pages reach the screen.
     */
    private List<main_item> main_items = new ArrayList<main_item>();
    ListView main_item_list;
    RelativeLayout load_rel;
    SQLiteDatabase db;
    SQL Sql;
    /**
     * Upper bound for the next page's id filter; every row read overwrites it with that row's
     * column 11, so it ends as the value from the page's last row.
     */
    long last_idl = 999999999;
    int load_add_l = 0;
    int main_item_load = 0;
    main_item_adapter main_item_Adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first2, container, false);

        main_item_list = (ListView) view.findViewById(R.id.main_item_list);
        load_rel = (RelativeLayout) view.findViewById(R.id.load_rel_3);

        Sql = new SQL(getContext());
        db = Sql.getWritableDatabase();

        load_main(1);

        return view;
    }

    /**
     * Rows are read in pairs: each main_item gets the current row and the one after it, so 5 rows
     * give items (1,2), (3,4) and (5, blank), where the blank half is zeros and empty strings.
     */
    public void load_main(int f){
        Cursor cursor;
        if (f == 1) {
            main_items.clear();
            // First page: at most 30 rows, so at most 15 list items.
            cursor = db.query("main", null, "work = ?", new String[]{"1"}, null, null, "time desc", "30");
        }else {
            // Later pages: at most 10 rows (5 items) whose id is below last_idl, passed as a
            // string argument.
            cursor = db.query("main", null, "work = ? and id < ?", new String[]{"1",last_idl+""}, null, null, "time desc", "10");
        }
        if (cursor != null) {
            if (cursor.moveToFirst()){
                do {
                    int main_id = cursor.getInt(0);
                    String main_name = cursor.getString(2);
                    String main_opis = cursor.getString(10);
                    int main_visible = cursor.getInt(6);
                    int main_download = cursor.getInt(7);
                    int main_colors = cursor.getInt(5);
                    int main_work = cursor.getInt(8);
                    int main_ids = cursor.getInt(1);
                    int main_kolvo_ok = cursor.getInt(13);
                    int main_kolvo_all = cursor.getInt(12);
                    last_idl = cursor.getInt(11);
                    // This moveToNext consumes the partner row, so the loop's own moveToNext then
                    // lands on the start of the next pair.
                    if (cursor.moveToNext()) {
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
                        last_idl = cursor.getInt(11);
                        main_items.add(new main_item(main_id, main_name, main_opis, main_visible, main_download, main_colors, main_work, main_ids, main_kolvo_ok, main_kolvo_all,
                                id, name, opis, visible, download, colors, work, ids, kolvo_ok, kolvo_all));
                    } else {
                        main_items.add(new main_item(main_id, main_name, main_opis, main_visible, main_download, main_colors, main_work, main_ids, main_kolvo_ok, main_kolvo_all,
                                0, "", "", 0, 0, 0, 0, 0, 0, 0));
                    }
                } while (cursor.moveToNext());
                // Reached only when the query returned at least one row; an empty later page
                // neither notifies the adapter nor resets load_add_l.
                if (f==1) {
                    main_item_Adapter = new main_item_adapter(getContext(), R.layout.main_list_view, main_items);
                    main_item_list.setAdapter(main_item_Adapter);
                    main_item_load = 1;
                }else{
                    main_item_Adapter.notifyDataSetChanged();
                    load_add_l = 0;
                }
            }
            cursor.close();
        }
        // The loading overlay is hidden whether or not any rows were found.
        load_rel.setVisibility(View.GONE);
    }
}
