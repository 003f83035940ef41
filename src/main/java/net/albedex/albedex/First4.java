/*
 * Builds a mosaic from a gallery photo and saves or shares it. A picked image is scaled so its
 * longer side is 300 pixels and stored in bitmap. Seek bars and the spinner then re-run make_pic
 * through a short delay, which shrinks the image to a pixel grid and rounds its colours. On save,
 * OkHttpHandler renders two final bitmaps on the UI thread, uploads both, and passes the reply to
 * save_to_mob, which writes PNG files and a row in the local "main" table. Four stacked layouts
 * act as screens: pick, edit, loading and result.
 */
package net.albedex.albedex;

import android.Manifest;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class First4 extends Fragment {

    /**
     * Screen containers shown one at a time: 1 is the picker, 2 the editor, 3 the loading state
     * and 4 the result with link and share button.
     */
    RelativeLayout load_rel_1, load_rel_2, load_rel_3, load_rel_4;
    Button load_from_gal,share_but,save_load_pic;
    SQLiteDatabase db;
    SQL Sql;
    ProgressBar load_diff;
    /**
     * Pixel size of the photo as decoded from its file, before the 300-pixel scaling; make_pic
     * uses the ratio to keep the grid's aspect.
     */
    int p_w, p_h;
    /**
     * Time of the latest scheduled redraw, read by update_pic to drop redraws that a newer one has
     * replaced.
     */
    long update_pic_start = 0;
    /**
     * bitmap is the 300-pixel working copy, bitmap1 the latest make_pic result, and bitmap_save
     * and bitmap_save2 the colour and light renderings made just before upload.
     */
    Bitmap bitmap, bitmap1, bitmap_save,bitmap_save2;
    ImageView load_main_img, new_img_preview;
    SeekBar kol_pix, kol_col;
    TextView your_link, your_link_txt, privacy_txt, politika;
    /**
     * Distinct ARGB values found by the last make_pic run; its size drives the difficulty bar, the
     * colour count sent to the server and the stored "colors" value.
     */
    HashSet<Integer> colors = new HashSet<>();
    /**
     * Becomes 1 once a photo has been decoded, so listener events that arrive earlier, such as the
     * spinner's first selection, never run make_pic on a null bitmap.
     */
    int load_img = 0;
    ScrollView rel_pol;
    Spinner spinner;
    public Uri URL;
    int countX, countY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_first4, container, false);

        load_from_gal = view.findViewById(R.id.load_from_gal);

        load_rel_1 = view.findViewById(R.id.load_rel_1);
        load_rel_2= view.findViewById(R.id.load_rel_2);
        load_rel_3= view.findViewById(R.id.load_rel_3);
        load_rel_4= view.findViewById(R.id.load_rel_4);

        privacy_txt = view.findViewById(R.id.privacy_txt);
        politika = view.findViewById(R.id.politika);
        rel_pol = view.findViewById(R.id.rel_pol);

        your_link = view.findViewById(R.id.you_link);
        your_link_txt = view.findViewById(R.id.you_link_txt);
        load_main_img = view.findViewById(R.id.load_main_img);
        kol_pix = view.findViewById(R.id.kol_pix);
        kol_col = view.findViewById(R.id.kol_col);
        load_diff = view.findViewById(R.id.load_diff);
        share_but = view.findViewById(R.id.share_but_new);
        save_load_pic = view.findViewById(R.id.save_load_pic);
        new_img_preview = view.findViewById(R.id.new_img_preview);

        // Spinner positions map to make_pic modes: 0 colour, 1 grayscale, 2 light outline.
        String[] items = new String[] {getContext().getString(R.string.spin_1), getContext().getString(R.string.spin_2), getContext().getString(R.string.spin_3)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = (Spinner) view.findViewById(R.id.load_type_spin);
        spinner.setAdapter(adapter);

        // Fills the privacy text only on first request and shows its scroll overlay above the
        // current screen.
        politika.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacy_txt.setText(Html.fromHtml(getContext().getString(R.string.privacy_txt)));
                rel_pol.setVisibility(View.VISIBLE);
            }
        });
        //Share - это шаринг (Чтобы открывалось окно с выбором месенджера/соцсети)
        share_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Проверка нашего разрешения на использование памяти (до 6 версии андроид оно дано при установке)
                if(Build.VERSION.SDK_INT>22 && !checkIfAlreadyhavePermission2()) { //Что делать если разрешения не получено
                        // Request code 1 is not handled in this class, so once permission is
                        // granted the user must tap share again.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        Bitmap bitmap;
                        // bitmap_save and bitmap_save2 are made in OkHttpHandler.onPreExecute, so
                        // this button depends on a save having run; in outline mode the light
                        // rendering is shared, in the other modes a grayscale copy of the colour
                        // rendering.
                        if(spinner.getSelectedItemId() == 2) {
                            bitmap = bitmap_save2;
                        } else {
                            bitmap = getGrayscale(bitmap_save); //Функция создания чёрного билметра bitmap
                        }

                        // insertImage writes the bitmap into the shared media store and returns a
                        // content URI string, which is parsed below so that the target app can
                        // read the image.
                        String imag = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap,"mosaic-app.example", "mosaic-app.example"); //Создание картинки из нашего битмаса bitmap
                        Uri uri = Uri.parse(imag); // Создание ури для этой картинки для отправки в месенджер

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The link text is the address set by save_to_mob after a successful
                        // upload.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, your_link_txt.getText() + "\n"+getContext().getString(R.string.share_txt)); //Добавляем к картинке сообщение и ссылку
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);//пейсиом uri - картинка должна быть в ури
                        sendIntent.setType("image/png"); //Указываем тип отправляемой информации (в данном случае картинка)
                        startActivity(Intent.createChooser(sendIntent, "mosaic-app.example"));
                    }
        }});
//Готово, сохранить
        save_load_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_rel_2.setVisibility(View.GONE);//После нажатия экран с 2 скрывается
                load_rel_3.setVisibility(View.VISIBLE);//Появится загрузка экранов

                // The screen stays on the loading layout until save_to_mob switches to screen 4,
                // which happens after both a server reply and a failed upload.
                save_pic(); //Сохраняем картинку: OkHttpHandler загружает её на сервер, затем вызывается save_to_mob
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Every selection change redraws through the same delayed path as the seek bars.
            update_pic0();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        kol_pix.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on every step of a drag; update_pic0 coalesces these into one redraw.
                update_pic0();
            }public void onStartTrackingTouch(SeekBar seekBar) {
            }public void onStopTrackingTouch(SeekBar seekBar) {
        }
        });

        kol_col.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                update_pic0();
            }public void onStartTrackingTouch(SeekBar seekBar) {
            }public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


/// Вызов окна галлереи для выбора фотографии
        load_from_gal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Проверка нашего разрешения на использование памяти (до 6 версии андроид оно дано при установке)
                if(Build.VERSION.SDK_INT>22 && !checkIfAlreadyhavePermission()) { //Что делать если разрешения не получено
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    } else {
                        // Request code 0 brings the chosen image back to onActivityResult.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, 0);
        }
        }});
        return view;


    }

    /**
     * Debounces redraws: each call records its time and schedules update_pic 50 ms later. Example:
     * calls at t=0 and t=20 give runs at t=50 and t=70; the first sees 50-20=30, not above 40, and
     * does nothing, the second sees 50 and draws once.
     */
    private void update_pic0(){
        if(load_img==1) {
            //Задержка 50 мсек перед началом обработки помогает не учитывать 10 обработок при быстрой перемотке сикбара
            Handler handler2= new Handler();

            update_pic_start = System.currentTimeMillis();
            handler2.postDelayed(new Runnable() {
                public void run() {update_pic();
                }
            }, 50);
        }
    }
    public void update_pic(){
        // Only the runnable from the most recent call passes this test, because any later call
        // moves update_pic_start forward.
        if(System.currentTimeMillis()-update_pic_start>40) {
            int sp = (int) spinner.getSelectedItemId();
            Log.d("my_logs", "SPIN SEL: "+sp);
            // The selected item id equals the spinner position, so it is passed straight in as
            // make_pic's mode.
            load_main_img.setImageBitmap(make_pic(bitmap, sp));
        }}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // On cancel nothing changes and the picker screen stays visible.
        if (resultCode == getActivity().RESULT_OK) {
            final Uri imageUri = imageReturnedIntent.getData();
            URL = imageUri;
            // The content URI is turned into a file path through the media store, and a null path
            // makes decodeFile return null, caught by the next line.
            Bitmap picked = BitmapFactory.decodeFile(getRealPathFromURI(imageUri));
            if (picked == null) return; // без пути к файлу или не картинка: выбор не меняется
            bitmap = picked;
            p_w = bitmap.getWidth();
            p_h = bitmap.getHeight();
            // Scales so the longer side is n pixels. Example: 4000x3000 gives 300x(300*3000/4000)
            // = 300x225; 1000x2000 gives 150x300.
            int n = 300;
            if(p_w>=p_h){
                bitmap = Bitmap.createScaledBitmap(bitmap, n, (n*p_h/p_w), false);
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, (n*p_w/p_h), n, false);
            }

            // The first preview always uses colour mode 0 whatever the spinner shows; load_img is
            // set only after, so redraws start from here.
            load_main_img.setImageBitmap(make_pic(bitmap, 0));//начальное
            load_img = 1;


            load_rel_1.setVisibility(View.GONE);
           load_rel_2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shrinks bitmapi to a grid whose longer side is the kol_pix value, quantizes each cell's ARGB
     * to a step set by kol_col, records the distinct results in colors, and paints the cells per
     * mode. It also writes kol_col and load_diff, so it must run on the UI thread.
     */
    public Bitmap make_pic(Bitmap bitmapi, int color_i) {
        int y_kod;
        colors.clear();
        int r=0,g=0, b=0;

        int kol_p = kol_pix.getProgress();

        // Example: progress 50 with a 300x200 photo gives a 50x33 grid (50*200/300 = 33); Math.max
        // keeps each side at least 1 when progress is 0.
        if(p_w>p_h){
            bitmap1 = Bitmap.createScaledBitmap(bitmapi, Math.max(1, kol_p), Math.max(1, kol_p*p_h/p_w), false);
        } else {
            bitmap1 = Bitmap.createScaledBitmap(bitmapi,  Math.max(1, kol_p*p_w/p_h), Math.max(1, kol_p), false);
        }

        // Step size for colour rounding: progress 0 gives 16, progress 3 gives 64; a larger step
        // leaves fewer distinct colours.
        int cor_f = (kol_col.getProgress()+1)* 16;

        countX = bitmap1.getWidth();
        countY = bitmap1.getHeight();

        // getPixel and setPixel work per cell, so the cost grows with the grid area.
        for (int k = 0; k < countX; k++) {
            for (int m = 0; m < countY; m++) {

                int kod = bitmap1.getPixel(k, m);
                int alpha = Color.alpha(kod);
                r = Color.red(kod);
                g = Color.green(kod);
                b = Color.blue(kod);

                // Near-white cells (channel sum 750 or more, i.e. about 250 per channel) and fully
                // transparent cells become opaque white instead of being rounded.
                if((r+g+b)<750 && alpha!=0) {
                    // Adds half a step, drops to the step boundary, then subtracts half a step.
                    // Example with step 16: 100 gives 108, then 96, then 88; 255 gives 263, then
                    // 256, then 248; 0 gives 8, then 0, then -8, clamped to 0.
                    r = (r+cor_f/2); r = (r-(r%cor_f)-(cor_f/2)); if(r<0) r=0; if(r>255) r=255;
                    g = (g+cor_f/2); g = (g-(g%cor_f)-(cor_f/2)); if(g<0) g=0; if(g>255) g=255;
                    b = (b+cor_f/2); b = (b-(b%cor_f)-(cor_f/2)); if(b<0) b=0; if(b>255) b=255;
                    alpha = (alpha+cor_f/2); alpha = (alpha-(alpha%cor_f)-(cor_f/2)); if(alpha<0) alpha=0; if(alpha>255) alpha=255;
                } else {
                    r = 255; g = 255; b = 255; alpha = 255;
                }

                // The value is recorded before the mode branch, so the colour count is the same
                // for all three modes.
                y_kod = Color.argb(alpha, r, g, b);
                colors.add(y_kod);




                // Mode 1 is painted in colour here and turned gray as a whole after the loop.
                if (color_i == 0 || color_i == 1) {
                    bitmap1.setPixel(k, m, Color.argb(alpha, r, g, b));
                } else if (color_i == 2) {
                    // Opaque white sums to 1020 and stays white; any darker cell falls under 1000
                    // and becomes light gray, leaving a faint outline of the figure.
                    if (alpha + r + g + b < 1000) {
                        bitmap1.setPixel(k, m, Color.rgb(240, 240, 240));
                    }else {
                        bitmap1.setPixel(k, m, Color.WHITE);
                    }
                }




            }
        }

        if(color_i==1) {
            // getGrayscale returns a new bitmap, so bitmap1 then refers to the gray copy.
            bitmap1 = getGrayscale(bitmap1); //Черный
        }


        int qua = colors.size();
        // Above 999 colours the step grows by one notch; setProgress fires kol_col's listener and
        // this line also schedules a redraw, which repeats until the count drops.
        if(qua>999){kol_col.setProgress(kol_col.getProgress()+1);update_pic0();} //Автоматическое уменьшение числа цветов, так как их слишком много
        if(qua>300){load_diff.setProgress(300);}

        // The difficulty bar shows the number of distinct colours.
        load_diff.setProgress(qua);
        return bitmap1;
    }



    /**
     * Draws the source through a colour matrix onto a new bitmap of the same size and config,
     * leaving the source unchanged.
     */
    private Bitmap getGrayscale(Bitmap bitmap) {
        // Create the new bitmap
        Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), bitmap.getConfig());

        Canvas c = new Canvas(bmpGrayscale);

        // Copy the original bitmap into the new one
        Paint paint2 = new Paint();
        ColorMatrix matrix = new ColorMatrix();

        float grayScaleValue = 0.3f;
        // Each of R, G and B becomes 0.3R + 0.59G + 0.11B and alpha is kept. Example: (100, 200,
        // 50) gives 30 + 118 + 5.5 = 153.5 in all three channels.
        matrix.set(new float[] { grayScaleValue, 0.59f, 0.11f, 0, 0, grayScaleValue, 0.59f, 0.11f, 0, 0, grayScaleValue, 0.59f, 0.11f, 0, 0, 0, 0, 0, 1, 0 });

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint2.setColorFilter(filter);
        c.drawBitmap(bitmap, 0, 0, paint2);

        return bmpGrayscale;
    }

    /**
     * Reads the DATA column of the first row for the URI; returns null when the query yields no
     * cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(getContext(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        } else
            return null;
    }
    /**
     * Only meaningful on API 23 and up, where the caller checks it; READ is needed to decode the
     * picked file.
     */
    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same check for WRITE, which the share button needs before insertImage.
     */
    private boolean checkIfAlreadyhavePermission2() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs OkHttpHandler against the upload address; the rest of the save happens in its
     * callbacks.
     */
    private void save_pic() {
        new First4.OkHttpHandler().execute("https://mosaic-app.example/from_app.php");
    }

    /**
     * With errr 1 the image is stored only locally under a generated id; with 0 result must be a
     * JSON object with ids, name and short. getJSONObject and getInt throw JSONException on a bad
     * reply, which the caller turns into the local path.
     */
    private void save_to_mob(String result,int errr) throws FileNotFoundException, JSONException { //errr - ошикба при загрузке
        int pik_visi;
        Sql = new SQL(getContext());
        db = Sql.getWritableDatabase();
        if(errr==1){

            // Reads the row with the smallest ids (ordered ascending, limit 1); bbb stays 0 when
            // the table is empty.
            Cursor cursor = db.query("main", null, null, null, null, null, "ids", "1");
            int bbb=0;
            if (cursor != null && cursor.moveToFirst()) {
                bbb = cursor.getInt(1);
            }
            if (cursor != null) cursor.close();



            // Local ids go one below the current minimum. Example: smallest stored value -3 gives
            // -4 and file names "my-4.png" and "my-4g.png"; an empty table gives -1.
            bbb--;
            ContentValues update = new ContentValues();
            update.put("ids", bbb);
            String name = "my"+String.valueOf(bbb);
            update.put("name", name);
            update.put("short", "");
            int xx = bitmap_save.getWidth();
            int yy = bitmap_save.getHeight();
            update.put("xx", xx);
            update.put("yy", yy);
            update.put("colors", colors.size());
            // visible is 0 for outline mode and 1 otherwise, the same rule as pic_v in the upload.
            if(spinner.getSelectedItemId() == 2) {
                pik_visi = 0;
            } else {
                pik_visi = 1;
            }
            if(pik_visi == 0) {
                new_img_preview.setImageBitmap(bitmap_save2);
            } else {
                new_img_preview.setImageBitmap(getGrayscale(bitmap_save)); //Функция создания чёрного билметра bitmap
            }
            update.put("visible", pik_visi);
            // The colour rendering is stored under name and the light one under name plus "g".
            save_bitmap(bitmap_save, name);
            save_bitmap(bitmap_save2, name+"g");
            update.put("download", 1);
            update.put("work", 0);
            update.put("money", 0);
            update.put("admin", 2);
            update.put("opis", "");


            db.insert("main", null, update);

            // With no server record there is no link, so link and share controls are hidden.
            your_link.setVisibility(View.INVISIBLE);
            your_link_txt.setVisibility(View.INVISIBLE);
            share_but.setVisibility(View.INVISIBLE);
        } else {
            // The server reply supplies the id, file name and short code for this row.
            final JSONObject obj = new JSONObject(result);
            int id_obr = obj.getInt("ids");

            ContentValues update = new ContentValues();
            update.put("ids", id_obr);
            String name = obj.getString("name");
            String short1 = obj.getString("short");
            update.put("name", name);
            update.put("short", short1);
            int xx = bitmap_save.getWidth();
            int yy = bitmap_save.getHeight();
            update.put("xx", xx);
            update.put("yy", yy);
            update.put("colors", colors.size());

            if(spinner.getSelectedItemId() == 2) {
                pik_visi = 0;
            } else {
                pik_visi = 1;
            }
            update.put("visible", pik_visi);
            // The name comes from the server, and save_bitmap rejects any name that resolves
            // outside the files directory.
            save_bitmap(bitmap_save, name);
            save_bitmap(bitmap_save2, name+"g");
            update.put("download", 1);
            update.put("work", 0);
            update.put("money", 0);
            update.put("admin", 0);
            update.put("opis", "");


            db.insert("main", null, update);

            // The short code from the reply is the last part of the public link that the share
            // button sends.
            your_link_txt.setText("http://mosaic-app.example/p/"+short1);
        }
        if(pik_visi == 0) {
            new_img_preview.setImageBitmap(bitmap_save2);
        } else {
            new_img_preview.setImageBitmap(getGrayscale(bitmap_save)); //Функция создания чёрного билметра bitmap
        }

        // Reached only when every step above succeeded; an exception leaves the loading screen
        // shown.
        load_rel_3.setVisibility(View.GONE);
        load_rel_4.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the bitmap as a full-quality PNG named name plus ".png" in the app's private files
     * directory, and reports any failure as FileNotFoundException.
     */
    private void save_bitmap(Bitmap bitmap, String name) throws FileNotFoundException {
        File sd = getContext().getFilesDir();
        File dest = new File(sd, name+".png");
        try {
            String base = sd.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." parts, so a name such as "../x" fails this prefix test
            // and nothing is written.
            if (!dest.getCanonicalPath().startsWith(base)) {
                throw new FileNotFoundException(dest.getPath());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(dest.getPath());
        }
        FileOutputStream out = new FileOutputStream(dest);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try { out.close(); } catch (IOException e) { throw new FileNotFoundException(dest.getPath()); }
    }



//Класс с асинхронной задачей (Происходит в фоновом потоке)
    public class OkHttpHandler extends AsyncTask<String,String,String> {
        /**
         * A new client per task; each save creates a new handler instance.
         */
        OkHttpClient client = new OkHttpClient();
        ByteArrayOutputStream bytes;
        ByteArrayOutputStream bytes2;
        int kol_colors;

        //make_pic меняет сикбары и вид, поэтому картинки для загрузки делаются здесь, в потоке интерфейса
        @Override
        protected void onPreExecute() {
            // Both renderings come from the same bitmap and current seek bar values; the second
            // call replaces colors with the same set, since colours are recorded before the mode
            // branch.
            bitmap_save = make_pic(bitmap, 0);
            bitmap_save2 = make_pic(bitmap, 2);
            // Read here on the UI thread so the background thread does not touch the set.
            kol_colors = colors.size();
        }

        //При выполнении происходит загрузка на сервер картинки bitmap_save
        @Override
        protected String doInBackground(String... params) {

            // Each rendering is PNG-encoded and Base64 text is sent as a form field.
            bytes = new ByteArrayOutputStream();
            bitmap_save.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] byteArray = bytes.toByteArray();
            String img = Base64.encodeToString(byteArray, Base64.DEFAULT);

            bytes2 = new ByteArrayOutputStream();
            bitmap_save2.compress(Bitmap.CompressFormat.PNG, 100, bytes2);
            byte[] byteArray2 = bytes2.toByteArray();
            String img2 = Base64.encodeToString(byteArray2, Base64.DEFAULT);

            // Mirrors the visible column that save_to_mob stores: 0 for outline mode, 1 otherwise.
            String pik_visi = "0";
            if(spinner.getSelectedItemId() == 2) {
                pik_visi = "0";
            } else {
                pik_visi = "1";
            }

            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);

            // Form fields: colour count, colour image, an access field, visibility, empty
            // description, grid width and height, and the light image.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)

                    .addFormDataPart("colors", String.valueOf(kol_colors))
                    .addFormDataPart("img", img)
                    .addFormDataPart("admin1235cdb", "YOUR_UPLOAD_SECRET")
                    .addFormDataPart("pic_v", pik_visi)
                    .addFormDataPart("opis", "")
                    .addFormDataPart("xx", String.valueOf(bitmap_save.getWidth()))
                    .addFormDataPart("yy", String.valueOf(bitmap_save.getHeight()))

                    .addFormDataPart("img1", img2)
                    .build();

            builder.post(requestBody);
            Request request = builder.build();
            try {
                final Response response = client.newCall(request).execute();
                // Any body text is returned, whatever the HTTP status; a non-JSON body fails later
                // in save_to_mob.
                return response.body().string(); //Возвращает ответ с сервера
            }
            catch (Exception e1){
                // A network or I/O error yields null, which onPostExecute treats as "no reply".
                return null;
            }
        }

        //После выполнения и получению ответа с сервера происходит сохранение картинки в исторю на смартфон
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the UI thread, so save_to_mob may update views directly.
            try {
                if (s!=null){
                    save_to_mob(s,0);
                } else {
                    save_to_mob(s,1);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                // The null path does not parse JSON, so this second call cannot reach this catch
                // again.
                onPostExecute(null); //Ответ сервера не тот: картинка сохраняется на смартфоне, как без ответа
            }

        }
    }
}
