/*
 * Fills a list of rows, each showing a left and a right picture from one main_item. getView reuses
 * or inflates the row view, opens the database once, and stores the row's item and widgets in
 * shared fields. It then calls load_left and load_right, which read those fields, so they must run
 * after the assignments. Each side decodes a stored PNG from the files directory or has Picasso
 * fetch one over HTTP, greying some through getGrayscale. Tapping a picture records the row in
 * First and First5 and asks the hosting context to open it by name.
 */
package net.albedex.albedex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

public class main_item_adapter extends ArrayAdapter<main_item> {

    private LayoutInflater inflater;
    private int layout;
    private List<main_item> main_items;
    private OnAdapterListener mListener;
    /**
     * These point at the widgets of the row being bound and are reassigned on every getView call.
     */
    TextView proc_l, proc_r;
    ProgressBar bar_l, bar_r;
    /**
     * A Target exists only when a picture must be fetched and greyed. Picasso holds it weakly, so
     * each is also kept as its image view's tag while the view waits for it.
     */
    Target target, target2;
    int pos;
    SQL Sql;
    SQLiteDatabase db;
    /**
     * state is the item of the row currently being bound; load_left and load_right read it instead
     * of taking it as an argument.
     */
    main_item state;

    /**
     * Implemented by the hosting context; load_fragment_pic receives the tapped picture's name.
     */
    public interface OnAdapterListener {
        void load_fragment_pic(String name);
    }

    public main_item_adapter(Context context, int resource, List<main_item> states) {
        super(context, resource, states);
        this.main_items = states;
        this.layout = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;
        // A recycled convertView keeps its previous images, tags and listeners until the code
        // below replaces them.
        if (convertView==null) {
            view = this.inflater.inflate(this.layout, parent, false);
        } else {
            view = convertView;
        }
        // The context is checked on every bind, and a RuntimeException is thrown if it cannot
        // receive taps.
        if (!(getContext() instanceof OnAdapterListener)) {
            throw new RuntimeException(getContext().toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnAdapterListener) getContext();
        if (db == null) { // opened once for the adapter, not for every row
            Sql = new SQL(getContext());
            db = Sql.getWritableDatabase();
        }
        final RelativeLayout pic_l = (RelativeLayout) view.findViewById(R.id.pic_l);
        final RelativeLayout pic_r = (RelativeLayout) view.findViewById(R.id.pic_r);
        final ImageView pic_l_i = (ImageView) view.findViewById(R.id.pic_l_i);
        final ImageView pic_r_i = (ImageView) view.findViewById(R.id.pic_r_i);
        proc_l = (TextView) view.findViewById(R.id.proc_l);
        proc_r = (TextView) view.findViewById(R.id.proc_r);
        bar_l = (ProgressBar) view.findViewById(R.id.pr_bar_l);
        bar_r = (ProgressBar) view.findViewById(R.id.pr_bar_r);
        // получаем элемент по позиции
        state = getItem(position);
        // These are copied into final locals so each click listener keeps this row's values; the
        // shared state field is overwritten by the next row bound.
        final int ids=state.getIds();
        final int ids2=state.getIds2();
        final String namel=state.getName();
        final String namer=state.getName2();
        final int id1=state.getId();
        final int id2=state.getId2();
        // A Target is made only for a picture that is not stored and is visible, the one case
        // where load_left sends Picasso's result through getGrayscale; the other remote case loads
        // straight into the ImageView.
        if ((state.getDownload()==0) && (state.getVisible()==1)) { // качаем фон левой картинки
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Runs on Picasso's load callback and greys the downloaded bitmap before
                    // showing it in the left view.
                    pic_l_i.setImageBitmap(getGrayscale(bitmap));
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };
            pic_l_i.setTag(target);
        }
        if ((state.getDownload2()==0) && (state.getVisible2()==1)) { // качаем фон правой картинки
            target2 = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    pic_r_i.setImageBitmap(getGrayscale(bitmap));
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };
            pic_r_i.setTag(target2);
        }

        // назначаем обработчики событий
        pic_l_i.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View r) {
                // Values are captured when the row is bound, so a recycled view's listener reports
                // the row it was last bound to. First5.ids gets the tapped side's ids value.
                First.tek_pos = position;
                First.tek_l_id = id1;
                First.tek_r_id = id2;
                First5.ids=ids;
                mListener.load_fragment_pic(namel);
            }
        });

        pic_r_i.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View r) {
                First.tek_pos = position;
                First.tek_l_id = id1;
                First.tek_r_id = id2;
                First5.ids=ids2;
                mListener.load_fragment_pic(namer);
            }
        });

        // левая часть
        if (!namel.equals("")) {
            load_left(pic_l_i);
        }
        // правая часть
        if (!namer.equals("")) {
            load_right(pic_r_i);
            // INVISIBLE hides the right slot but keeps its space, so the left picture stays in
            // place.
            pic_r.setVisibility(RelativeLayout.VISIBLE);
        } else {
            pic_r.setVisibility(RelativeLayout.INVISIBLE);
        }
        return view;
    }

    /**
     * Reads state, target, proc_l and bar_l as set by getView for the current row.
     */
    private void load_left (ImageView pic_l_i) { // левая картинка
        if (state.getDownload()==1) { // скаченная картинка
            File z1;
            // File choice: work 1 loads name + "_my.png"; otherwise visible 0 loads the name
            // followed by "g.png", and visible 1 loads name + ".png".
            if (state.getWork()==1) { // своя работа
                z1 = new File(getContext().getFilesDir(), state.getName() + "_my" + ".png");
            } else {
                if (state.getVisible() == 0) { // показываем серую
                    z1 = new File(getContext().getFilesDir(), state.getName() + "g" + ".png");
                } else { // показываем заяву
                    z1 = new File(getContext().getFilesDir(), state.getName() + ".png");
                }
            }
            final Bitmap bitmap = BitmapFactory.decodeFile(z1.getAbsolutePath());
            // Only the full-colour file of a visible picture that is not own work is greyed when
            // shown; the own-work file and the "g" file are shown as decoded.
            if ((state.getVisible()==1) && (state.getWork()==0)) {
                pic_l_i.setImageBitmap(getGrayscale(bitmap));
            } else {
                pic_l_i.setImageBitmap(bitmap);
            }
        } else { // не скачанная картинка
            if (state.getVisible() == 1) {
                // A visible remote picture goes to target for greying; otherwise the name +
                // "g.png" file is loaded directly into the view.
                Picasso.with(getContext()).load("http://pixelgallery.example/upload/" + state.getName() + ".png").into(target);
            } else {
                Picasso.with(getContext()).load("http://pixelgallery.example/upload/" + state.getName() + "g.png").into(pic_l_i);
            }
        }

        // счетчик
        if (state.getWork()==0) {
            proc_l.setVisibility(View.GONE);
        } else {
            // A zero pix_all skips the division and hides the label.
            if (state.getPix_all()!=0) {
                // Integer division truncates before Math.round sees the value: pix_ok 2 and
                // pix_all 3 give 200 / 3 = 66, shown as "66%".
                int proc=Math.round(state.getPix_ok()*100/state.getPix_all());
                Log.d("my_logs", "proc: " + state.getPix_ok()+" "+state.getPix_all()+" "+proc);
                proc_l.setVisibility(View.VISIBLE);
                proc_l.setText(proc+"%");
            } else {
                proc_l.setVisibility(View.GONE); // a recycled row may show another picture's count
            }
        }

        // прогрессбар
        if (state.getColors()>300) bar_l.setProgress(300);
        bar_l.setProgress(state.getColors());
    }

    private void load_right (ImageView pic_r_i) { // правая картинка
        // Follows the same steps as load_left for the right picture's fields, with target2 and the
        // right-hand widgets.
        if (state.getDownload2()==1) { // скаченная картинка
            File z2;
            if (state.getWork2()==1) { // своя работа
                z2 = new File(getContext().getFilesDir(), state.getName2() + "_my" + ".png");
            } else {
                if (state.getVisible2() == 0) { // показываем серую
                    z2 = new File(getContext().getFilesDir(), state.getName2() + "g" + ".png");
                } else { // показываем заяву
                    z2 = new File(getContext().getFilesDir(), state.getName2() + ".png");
                }
            }
            final Bitmap bitmap2 = BitmapFactory.decodeFile(z2.getAbsolutePath());
            if ((state.getVisible2()==1) && (state.getWork2()==0)) {
                pic_r_i.setImageBitmap(getGrayscale(bitmap2));
            } else {
                pic_r_i.setImageBitmap(bitmap2);
            }
        } else { // не скачанная картинка
            if (state.getVisible2() == 1) {
                Picasso.with(getContext()).load("http://pixelgallery.example/upload/" + state.getName2() + ".png").into(target2);
            } else {
                // The non-visible remote case loads the "g.png" file straight into the view
                // without greying.
                Picasso.with(getContext()).load("http://pixelgallery.example/upload/" + state.getName2() + "g.png").into(pic_r_i);
            }
        }

        // счетчик
        if (state.getWork2()==0) {
            proc_r.setVisibility(View.GONE);
        } else {
            if (state.getPix_all2()!=0) {
                // Uses the same truncating percentage as the left side, without the log line.
                int proc=Math.round(state.getPix_ok2()*100/state.getPix_all2());
                proc_r.setVisibility(View.VISIBLE);
                proc_r.setText(proc+"%");
            } else {
                proc_r.setVisibility(View.GONE);
            }
        }

        // прогрессбар
        if (state.getColors2()>300) bar_r.setProgress(300);
        bar_r.setProgress(state.getColors2());
    }

    /**
     * Returns a new bitmap of the same size and config, leaving the source unchanged.
     */
    private Bitmap getGrayscale(Bitmap bmpOriginal) { // функция ч/б фильтра
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, bmpOriginal.getConfig());
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Each of red, green and blue becomes 0.3 R + 0.59 G + 0.11 B while alpha passes through,
        // so pure red 255 becomes a grey of about 76 in every channel.
        float[] mas = new float[]{0.3f, 0.59f, 0.11f, 0, 0,
                0.3f, 0.59f, 0.11f, 0, 0,
                0.3f, 0.59f, 0.11f, 0, 0,
                0, 0, 0, 1, 0};
        cm.set(mas);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }
}
