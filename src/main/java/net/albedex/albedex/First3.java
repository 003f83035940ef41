/*
 * Turns a gallery image into a coarse mosaic, shows it, uploads it and packs it into a run-length
 * image. Picking an image adds a DrawView, which shrinks the picture to 300 px on its long side;
 * each redraw, also caused by either seek bar, builds the quantized grid bitmap1, its mask bitmap3
 * and the on-screen copy bitmap2. Refresh posts bitmap1 and bitmap3 through OkHttpHandler,
 * save_pic encodes bitmap1 into bitmap5 and decodes it into img_rash, and share sends bitmap2 as a
 * file.
 */
package net.albedex.albedex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class First3 extends Fragment {
    EditText kat_opis;
    TextView kol_kol;
    SeekBar kol_pix, kol_col;
    CheckBox pic_vis;
    private RelativeLayout TestView;

    /**
     * bitmap holds the picked image scaled to 300 px, bitmap1 the quantized grid, bitmap3 its
     * white/grey mask, bitmap2 the copy drawn on screen and bitmap5 the encoded run-length image.
     */
    Bitmap bitmap,bitmap1,bitmap2,bitmap3,bitmap5;

    ImageView img_rash, img_shifr;

    private SharedPreferences sPref;
    private SharedPreferences.Editor ed;

    /**
     * Width and height of the picked image as decoded, before any scaling; every aspect-ratio sum
     * in DrawView uses these.
     */
    private int p_w = 0;
    private int p_h = 0;

    public First3() {
    }

    public Uri URL;
    public int width = 0;


    /**
     * Shared scratch sizes: onDraw, get_json and save_pic each overwrite them with the size of
     * whatever bitmap they are walking.
     */
    int countX = 0;
    int countY = 0;
    /**
     * Number of distinct colours in bitmap1 after the last redraw.
     */
    int all_col;
    private ImageView mImageView;


    int[] colo;
    /**
     * Distinct ARGB values seen in the last onDraw; cleared at the start of each redraw.
     */
    HashSet<Integer> colors = new HashSet<>();
    int[][] pict;

    /**
     * The most recently added drawing view; the seek bars redraw only this one.
     */
    DrawView dv;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_first3, container, false);

        Button load_from_gal = (Button) view.findViewById(R.id.load_from_gal);
        Button refresh = (Button) view.findViewById(R.id.refresh);
        Button save_pic = (Button) view.findViewById(R.id.save_pic);
        img_shifr = (ImageView) view.findViewById(R.id.img_shifr);
        img_rash = (ImageView) view.findViewById(R.id.img_rash);
        TestView = (RelativeLayout) view.findViewById(R.id.TestView);

        kol_pix = (SeekBar) view.findViewById(R.id.kol_pix);
        kol_col = (SeekBar) view.findViewById(R.id.kol_col);
        kol_kol = (TextView) view.findViewById(R.id.kol_kol);
        kat_opis = (EditText) view.findViewById(R.id.kat_opis);
        pic_vis = (CheckBox) view.findViewById(R.id.pic_vis);

        sPref = getActivity().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
        ed = sPref.edit();


        width = TestView.getWidth();

        //получение разрешения на чтение данных после 6 версии андроид
        if(Build.VERSION.SDK_INT > 22){

            if (!checkIfAlreadyhavePermission()){

                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }

        // Moving either seek bar only invalidates the view; all the work happens in onDraw, so
        // each move re-quantizes the whole grid.
        kol_pix.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (dv != null) {
                    dv.invalidate();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        kol_col.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (dv != null) {
                    dv.invalidate();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        load_from_gal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // Request code 0; onActivityResult does not check it and handles any successful
                // result.
                startActivityForResult(intent1, 0);
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap1 == null) return; // nothing picked and drawn yet
                // The description is required because it is sent as the opis field.
                if(kat_opis.getText().length()>0) {
                    // A fresh task each time, since an AsyncTask can be executed only once.
                    OkHttpHandler ok = new OkHttpHandler();
                    ok.execute("https://mosaic-app.example/from_app.php");
                }else Toast.makeText(getContext(), "Введите описание", Toast.LENGTH_SHORT).show();
            }
        });

        save_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    save_pic();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        return view;
    }

    //проверка разрешения на работу с данными
    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each successful pick adds another DrawView on top of those already in TestView, and dv
        // then points at the newest one.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // URL must be set before the DrawView is built, because its constructor reads the file
            // behind it.
            URL = data.getData();

            dv = new DrawView(getContext());
            TestView.addView(dv);

            try {
                MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The constructor loads and shrinks the image once; onDraw rebuilds the mosaic and the shared
     * bitmaps on every redraw.
     */
    class DrawView extends View{
        Paint p;
        Matrix matrix;
        public DrawView(Context context) {
            super(context);
            p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Decodes through a file path looked up from the content URI, not through the content
            // resolver.
            bitmap = BitmapFactory.decodeFile(getRealPathFromURI(URL));
            // No file path, or not an image: the view stays white and onDraw draws nothing.
            if (bitmap == null) return;
            p_w = bitmap.getWidth();
            p_h = bitmap.getHeight();
            Log.d("log",
                    String.format("Info: size = %s x %s, bytes = %s (%s), config = %s",
                            bitmap.getWidth(), bitmap.getHeight(),
                            bitmap.getByteCount(), bitmap.getRowBytes(),
                            bitmap.getConfig()));
            // Scales the long side to 300 px keeping the ratio, e.g. 4000x3000 becomes 300x225
            // (3000*300/4000).
            if(p_w >= p_h){
                bitmap = Bitmap.createScaledBitmap(bitmap, 300, p_h*300/p_w, false);
            }else {
                bitmap = Bitmap.createScaledBitmap(bitmap, p_w*300/p_h, 300, false);
            }


            matrix = new Matrix();

        }



        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            if (bitmap == null) return;
            //загрузка ширины и высоты холста
            int wid = canvas.getWidth();
            int hig = canvas.getHeight();

            // bor_w is a float so the aspect comparison below divides without integer truncation.
            float bor_w = wid;
            int bor_h = p_w;

            colors.clear();

            // The kol_pix progress sets the long side in cells, so progress 40 on a 4000x3000
            // image gives a 40x30 grid. Each side keeps at least one cell.
            int pict_w = Math.max(1, kol_pix.getProgress());
            // Both are scaled from the 300 px copy using the original ratio; a square image takes
            // the else branch and gets pict_w on both sides.
            if(p_w > p_h){
                bitmap1 = Bitmap.createScaledBitmap(bitmap, pict_w, Math.max(1, p_h*pict_w/p_w), false);
                bitmap3 = Bitmap.createScaledBitmap(bitmap, pict_w, Math.max(1, p_h*pict_w/p_w), false);
            }else {
                bitmap1 = Bitmap.createScaledBitmap(bitmap, Math.max(1, p_w*pict_w/p_h), pict_w, false);
                bitmap3 = Bitmap.createScaledBitmap(bitmap, Math.max(1, p_w*pict_w/p_h), pict_w, false);
            }

            countX = bitmap1.getWidth();
            countY = bitmap1.getHeight();

            // Quantization step: progress 0 gives 16, progress 1 gives 32, and so on.
            int step = (kol_col.getProgress()+1)*16;
            for (int x = 0; x < countX; x++) {
                for (int y = 0; y < countY; y++) {
                    int pix_col = bitmap1.getPixel(x, y);
                    int int_a = Color.alpha(pix_col);
                    int int_red = Color.red(pix_col);
                    int int_green = Color.green(pix_col);
                    int int_blue = Color.blue(pix_col);

                    // Near-white pixels (channel sum 750 or more) and fully transparent ones
                    // become opaque white; all others are quantized.
                    if (((int_red + int_green + int_blue < 750) && (int_a != 0) )) {

                        // Each channel moves to the lower edge of its band: with step 16, 100
                        // becomes 108, then 96, then 88; 0 becomes -8 and is clamped to 0; 255
                        // becomes 248. A quantized value is an odd multiple of step/2, so it is at
                        // most 248.
                        int_a = int_a + step/2; int_a = int_a - int_a%step - step/2;
                        int_red = int_red + step/2; int_red = int_red - int_red%step - step/2;
                        int_green = int_green + step/2; int_green = int_green - int_green%step - step/2;
                        int_blue = int_blue + step/2; int_blue = int_blue - int_blue%step - step/2;

                        if(int_a < 0){int_a = 0;}
                        if(int_a > 255){int_a = 255;}

                        if(int_red < 0){int_red = 0;}
                        if(int_red > 255){int_red = 255;}

                        if(int_green < 0){int_green = 0;}
                        if(int_green > 255){int_green = 255;}

                        if(int_blue < 0){int_blue = 0;}
                        if(int_blue > 255){int_blue = 255;}

                    }else {
                        int_a = 255;
                        int_red = 255;
                        int_green = 255;
                        int_blue = 255;
                    }

                    bitmap1.setPixel(x, y, Color.argb(int_a, int_red, int_green, int_blue));

                    // Quantized channels are at most 248, so their sum is at most 992; bitmap3 is
                    // therefore white exactly where the pixel was set to white above and light
                    // grey everywhere else.
                    if(int_a + int_red + int_green + int_blue >= 1000) {
                        bitmap3.setPixel(x, y, Color.WHITE);
                    }else{
                        bitmap3.setPixel(x, y, Color.rgb(240,240,240));
                    }

                    // Reads the pixel back as stored, so the set counts what bitmap1 actually
                    // holds.
                    int cvet = bitmap1.getPixel(x, y);
                    colors.add(cvet);
                }
            }
            all_col = colors.size();
            kol_kol.setText(all_col+"");
            // Fits the grid into the canvas: if the canvas is relatively narrower than the image,
            // the width fills it, otherwise the height does. A 1080x1500 canvas and a 4000x3000
            // image give 0.72 <= 1.33, so bitmap2 is 1080x810.
            if( bor_w/hig <= (float) p_w / p_h){
                bitmap2 = Bitmap.createScaledBitmap(bitmap1, wid, p_h*wid/p_w, false);
            }else {
                bitmap2 = Bitmap.createScaledBitmap(bitmap1, p_w*hig/p_h, hig, false);
            }
            canvas.drawBitmap(bitmap2, 0, 0, p);

        }
    }

    //Получение реального пути по uri
    public String getRealPathFromURI(Uri contentUri) {
        // loadInBackground runs the query at once on the calling thread, which is the UI thread
        // when called from the DrawView constructor.
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = new CursorLoader(getContext(), contentUri,
                proj, // Which columns to return
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null).loadInBackground(); // Order-by clause (ascending by name)

        int column_index=0;
        String result = null;
        // A null cursor gives a null path.
        if (cursor!=null){
            column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
            cursor.close();
        }
        return result;
    }

    /**
     * Counts pixels of the rupix drawable that are not exactly opaque white and logs the count
     * with the image size; it also overwrites countX and countY.
     */
    private void get_json(){
        //Получаем растровое изображение 1
        Bitmap bitmap_base = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.rupix);

        //Получаем размер изображения
        countX = bitmap_base.getWidth();
        countY = bitmap_base.getHeight();

        //Показываем изображение
        img_shifr.setImageBitmap(bitmap_base);

        //Считаем количество темных пикселей для проверки
        int KolCvetBlack = 0;

        //Перебираем все пиксели изображения
        for (int i = 0; i < countX; i++) {
            for (int j = 0; j < countY; j++) {

                //Находим текущий цвет в пикселе
                int pix_col = bitmap_base.getPixel(i, j);
                if(pix_col != Color.WHITE) KolCvetBlack++;
            }
        }

        Log.d("my_logs", "CvetBlack: " + KolCvetBlack+" "+countX+"x"+countY);
    }

    /**
     * Run-length encodes bitmap1 into a list of colour/count pairs, packs that list into pixels of
     * bitmap5 (shown in img_shifr), then reads bitmap5 back and rebuilds the grid into img_rash.
     * Pixels are walked column by column, top to bottom, and runs carry on across columns.
     */
    private void save_pic() throws FileNotFoundException {
        if (bitmap1 == null) return; // nothing picked and drawn yet

        countX = bitmap1.getWidth();
        countY = bitmap1.getHeight();

        ArrayList<Integer> kx = new ArrayList<>();

        int col_now = 0;
        int j_col = 0;
        for(int i = 0; i < countX; i++){
            for(int j = 0; j < countY; j++){
                int pix_col = bitmap1.getPixel(i, j);
                // A run grows while the colour repeats, up to 1001 pixels; at that size the same
                // colour starts a new pair, so every count stays within the range get_col can
                // encode.
                if(col_now == pix_col && j_col<=1000){
                    j_col++;
                }else{
                    // The count closes the previous run; it is skipped when no run is open yet.
                    if(j_col != 0){
                        kx.add(j_col);
                    }
                    kx.add(pix_col);
                    if(j_col > 1000) Log.d("my_logs", "KI: "+j_col+"  COL_NOW: "+pix_col);
                    col_now = pix_col;
                    j_col = 1;
                }
                // The last pixel closes the final run, so kx alternates colour, count, colour,
                // count.
                if(i==countX-1 && j==countY-1){
                    kx.add(j_col);
                }
            }
        }
        Log.d("my_logs", "KOLVO: "+kx.size()+"");

        // One row per 500 list entries plus one; kx.size()/500 is already an integer division,
        // e.g. 1203 entries give 3 rows.
        int cnt_row = Math.round(kx.size()/500)+1;
        bitmap5 = Bitmap.createBitmap(500, cnt_row, Bitmap.Config.ARGB_4444);
        int x = 0;
        int y = 0;
        // Laid out in reading order, 500 per row: pixel 0 holds the width and pixel 1 the height,
        // both encoded by get_col, then kx from pixel 2 on. Since kx starts with a colour, even
        // positions hold raw colours and odd positions hold counts encoded by get_col.
        for(int i = 0; i < kx.size()+2; i++){
            x = i%500;
            y = (int)Math.ceil(i/500);
            if(i==0){
                bitmap5.setPixel(x, y, get_col(countX));
            }
            else if(i==1){
                bitmap5.setPixel(x, y, get_col(countY));
            }
            else
            {
                int mod = i%2;
                int col = kx.get(i-2);
                if(i < 10)Log.d("my_logs", "COL: "+col);
                if(mod==1) {
                    col = get_col(col);
                }
                if(i < 10)Log.d("my_logs", "COL1: "+col);
                bitmap5.setPixel(x, y, col);
            }
        }
        img_shifr.setImageBitmap(bitmap5);

        //Получаем размер изображения
        countX = bitmap5.getWidth();
        countY = bitmap5.getHeight();
        int EndX = 0;
        int EndY = 0;
        ArrayList<Integer> red = new ArrayList<Integer>();
        int i_c = 0;
        // Reads bitmap5 back row by row, the same order it was written in.
        for( y = 0; y < countY; y++){
            for( x = 0; x < countX; x++){
                red.add(bitmap5.getPixel(x, y));
                i_c++;
                if(i_c < 10) Log.d("my_logs", "NewImg: "+bitmap5.getPixel(x, y));
            }
        }
        // get_col_r undoes get_col by summing the four channels.
        EndX = get_col_r(red.get(0));
        EndY = get_col_r(red.get(1));
        Log.d("my_logs", "NEWXY: "+EndX+" "+EndY+"");
        Bitmap bitmap = Bitmap.createBitmap(EndX, EndY, Bitmap.Config.ARGB_4444);
        int k = 0;
        int p = 0;
        int kxx = 0;
        int col_n = 0;
        // Rebuilds in the same column-major order as the encoder. k counts the pixels written and
        // p is where the current run ends; when they meet, the next colour and count are taken.
        // For pairs (c1,3),(c2,2): c1 fills pixels 0-2, then p becomes 5 and c2 fills pixels 3-4.
        for(int j = 0; j < EndX; j++)
            for(int l = 0; l < EndY; l++)
            {
                if(k == p)
                {
                    col_n = red.get(kxx+2); kxx++;
                    int mi = red.get(kxx+2); kxx++;
                    p+=get_col_r(mi);
                    Log.d("my_logs", "COL_N: "+col_n+" MI: "+mi+" III: "+p+"");
                }
                bitmap.setPixel(j, l, col_n);
                k++;
            }
        img_rash.setImageBitmap(bitmap);
    }

    private int get_col_r(int cs){
        return Color.alpha(cs)+Color.red(cs)+Color.green(cs)+Color.blue(cs);
    }

    // Encodes a number so that the sum of its ARGB channels equals it (see get_col_r)
    public int get_col(int s){
        int a = 250;
        int r = 0;
        int g = 0;
        int b = 0;
        // Fills alpha first, then red, green and blue, each up to 250: 100 gives alpha 100 with no
        // colour, and 600 gives alpha 250, red 250, green 100. For inputs 0 to 1005 the channel
        // sum equals the input.
        if(s < 250){a = s;}
        else if(s < 500){r = s-250;}
        else if(s < 750){r = 250; g = s-500;}
        else {r = 250; g = 250; b = s-750;}
        int color = Color.argb(a, r, g, b);
        return color;
    }



    /**
     * Writes a full-quality PNG named file_name.png in the app's private files directory,
     * replacing any file of that name; a failed close is reported as FileNotFoundException.
     */
    private void save_bitmap(Bitmap bitmap, String file_name) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), file_name+".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try { out.close(); } catch (IOException e) { throw new FileNotFoundException(file.getPath()); }
    }

    /**
     * Posts bitmap1 and bitmap3 as Base64 PNG text plus the colour count, description and grid
     * size; the server reply goes into kol_kol and the description is cleared.
     */
    public class OkHttpHandler extends AsyncTask<String, String, String> {

        OkHttpClient client = new OkHttpClient();
        ByteArrayOutputStream bao, bao1;
        // Taken on the UI thread when the upload starts, so a redraw or save_pic meanwhile changes
        // nothing that is sent.
        Bitmap bitmap1 = First3.this.bitmap1, bitmap3 = First3.this.bitmap3;
        /**
         * These countX and countY shadow the fragment's fields and come from the captured grid.
         */
        int all_col = First3.this.all_col, countX = bitmap1.getWidth(), countY = bitmap1.getHeight();
        @Override
        protected String doInBackground(String... params) {

            bao = new ByteArrayOutputStream();
            bitmap1.compress(Bitmap.CompressFormat.PNG,100, bao);
            String BAOS_IMAGE = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);

            bao1 = new ByteArrayOutputStream();
            bitmap3.compress(Bitmap.CompressFormat.PNG,100, bao1);
            String BAOS_IMAGE1 = Base64.encodeToString(bao1.toByteArray(), Base64.DEFAULT);

            // pic_v is sent as the string 1 when the checkbox is ticked and 0 otherwise.
            String P_VIS = "0";
            if(pic_vis.isChecked()) P_VIS = "1";
            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("colors", all_col + "")
                    .addFormDataPart("img", BAOS_IMAGE)
                    .addFormDataPart("admin1235cdb", "YOUR_ADMIN_KEY")
                    .addFormDataPart("pic_v", P_VIS)
                    .addFormDataPart("opis", kat_opis.getText() + "")
                    .addFormDataPart("xx", countX + "")
                    .addFormDataPart("yy", countY + "")
                    .addFormDataPart("img1", BAOS_IMAGE1).build();
            builder.post(requestBody);
            Request request = builder.build();
            try {
                // execute blocks this background thread; a reply with any HTTP status comes back
                // as text, and only failures that throw give null.
                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch (Exception e){ e.printStackTrace(); return null; }
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // No answer: the description stays for another try.
            if (s == null) {
                Toast.makeText(getContext(), R.string.no_inet, Toast.LENGTH_SHORT).show();
                return;
            }
            // The server's reply text replaces the colour count in kol_kol.
            kol_kol.setText(s);
            kat_opis.setText("");
        }
    }

    /**
     * Saves the on-screen bitmap2 as temp7.png and offers it to another app through the system
     * chooser.
     */
    public void share() throws FileNotFoundException {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");

        // temp7.png is overwritten on each share.
        save_bitmap(bitmap2, "temp7");
        // A content URI from the app's FileProvider, readable by the app that receives it
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".files", new File(getContext().getFilesDir(), "temp7.png")));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
        share.putExtra(Intent.EXTRA_TEXT, "Here is the share content body");
        startActivity(Intent.createChooser(share, "Share via"));
    }
}
