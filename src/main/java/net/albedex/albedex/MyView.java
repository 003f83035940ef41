/*
 * A custom View that shows a numbered grid of xx by yy cells, each 50 picture units square, and
 * lets the user paint cells. A one-finger drag pans the grid and a pinch zooms it. A short tap
 * paints the touched cell when its number matches the selected colour number. The constructor
 * first rebuilds painted state by replaying a per-picture history file through click_color. onDraw
 * sets the zoom and pan on the first frame, then stores the inverse canvas matrix, which
 * onTouchEvent uses to map taps to cells. The cell grid, counters and labels live in static fields
 * of First5 and are shared with this view.
 */
package net.albedex.albedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

class MyView extends View {
    /**
     * Last finger position during a one-finger gesture. The value 0 means unset: ACTION_UP and
     * ACTION_CANCEL reset it to 0, and ACTION_DOWN only seeds it while it is 0.
     */
    Float mo_x = 0f, mo_y = 0f;
    /**
     * Canvas translation in picture units, applied after the zoom in onDraw and clamped by
     * upd_graf.
     */
    Float tr_x = 0f, tr_y = 0f, foc_x = 0f, foc_y = 0f;
    /**
     * scale is 1 while a pinch is active, which blocks panning and painting until the gesture
     * ends. uje stays 0 until the first drawKv finishes, marking the first frame.
     */
    int scale = 0, move = 0, uje = 0;
    private float mScaleFactor;
    /**
     * mScaleStart is the fit-to-screen zoom from the first frame and also the lowest zoom allowed.
     * border grows with zoom in onScale and widens the pan limits in upd_graf.
     */
    float mScaleStart = 1f, border = 0f;
    float canvas_w, canvas_h, x, y, fx = 0, fy = 0;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Cell values in pict: -1 is skipped when drawing, 0 is blank, n below 1000 is an unpainted
     * cell with number n shown in colo[n-1], and 1000+n marks it painted.
     */
    int xx = First5.countX, yy = First5.countY, color_now, picc;
    /**
     * These fields hold references to First5's arrays rather than copies, so every change made
     * here is seen by First5 and the rest of the program.
     */
    int[] colo = First5.colo;
    int[][] pict = First5.pict;
    ColorMatrix matrix1;
    ColorMatrixColorFilter filter;
    private SharedPreferences sPref;
    private SharedPreferences.Editor ed;
    int cur_x, cur_y, cur_xy;
    float st_x, st_y;
    /**
     * One pixel per cell. It is drawn scaled by matrix as a cheap preview when zoomed out.
     */
    static public Bitmap bitmap;
    float hnow, wnow;
    /**
     * tap and tap_time hold the first tap of a possible double tap. tap2 flags that the current
     * tap completed one.
     */
    int tap, tap2, tap_time;
    float sdvig_y, sdvig_x;
    float tr_x7, tr_y7, tr_x8, tr_y8;

    public MyView(Context context) {
        super(context);

        // The bitmap must exist before the replay below, because click_color writes pixels into
        // it.
        bitmap = Bitmap.createBitmap(xx, yy, Bitmap.Config.ARGB_4444);

        try {
            // Each history line reads "x y tap color". On first open the file is missing,
            // FileNotFoundException is caught and the picture starts unpainted.
            BufferedReader fs = new BufferedReader(new InputStreamReader(getContext().openFileInput(First5.Fname + "_his")));
            String rawb;

            while ((rawb = fs.readLine()) != null) {
                // Replay passes display 1, which skips money changes, toasts and history writes,
                // so it never appends to the file being read. pict, the bitmap, colo_kol and
                // pix_ok are still updated.
                this.click_color(Integer.parseInt(rawb.split(" ")[0]), Integer.parseInt(rawb.split(" ")[1]), Integer.parseInt(rawb.split(" ")[2]), Integer.parseInt(rawb.split(" ")[3]), 1);
            }
            fs.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.tap = 0;
        this.tap2 = 0;
        this.tap_time = 0;

        paint = new Paint();
        paint.setAntiAlias(true);
        // paint1 draws without anti-aliasing so the scaled bitmap keeps hard square cells.
        paint1 = new Paint();
        paint1.setAntiAlias(false);

        matrix = new Matrix();
        // A 50x scale makes each bitmap pixel cover exactly one 50-unit cell, lining it up with
        // the rectangles drawn in drawKv.
        matrix.postScale(50, 50);
        inverse = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every event goes to the scale detector first, so pinch zoom keeps working whatever
        // branch runs below.
        mScaleDetector.onTouchEvent(event);

        x = event.getX();
        y = event.getY();

        int pntrcount = event.getPointerCount();

        if (pntrcount == 1) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    st_x = x;
                    st_y = y;
                    if (mo_x == 0) mo_x = x;
                    if (mo_y == 0) mo_y = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scale == 0) {
                        // Dividing by the zoom turns screen pixels into picture units, because the
                        // translation is applied after scaling. For example, a 30 px drag at zoom
                        // 2 moves tr_x by 15.
                        tr_x -= (mo_x - x) / mScaleFactor;
                        tr_y -= (mo_y - y) / mScaleFactor;
                        upd_graf();
                    }
                    mo_x = x;
                    mo_y = y;
                    move = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    mo_x = 0f;
                    mo_y = 0f;

                    // map the touch point into picture coordinates
                    float[] pnt1 = {event.getX(), event.getY()};
                    inverse.mapPoints(pnt1);
                    float mapX = pnt1[0];
                    float mapY = pnt1[1];

                    // Cells are 50 picture units wide, drawn from 50k to 50k+50 for cell k. A point
                    // left of or above the picture gives -1, which the range check below rejects.
                    cur_x = (int) Math.floor(mapX / 50);
                    cur_y = (int) Math.floor(mapY / 50);

                    // second tap on the same cell within 500 ms counts as a double tap
                    if (tap == 1) {
                        // cur_xy packs the cell as x*yy+y, one key a cell. The second tap must
                        // match that key within 500 ms of the first.
                        if ((int) System.currentTimeMillis() - tap_time < 500 && cur_xy == cur_x * yy + cur_y) {
                            tap2 = 1;
                        }
                        tap = 0;
                    }
                    if (tap == 0) {
                        tap_time = (int) System.currentTimeMillis();
                        tap = 1;
                        cur_xy = cur_x * yy + cur_y;
                    }

                    float raz1;
                    // Manhattan distance from where the finger went down. Up to 5 px counts as a
                    // tap, and anything more is a drag that paints nothing.
                    raz1 = Math.abs(st_x - x) + Math.abs(st_y - y);

                    if (cur_x >= 0 && cur_x < xx && cur_y >= 0 && cur_y < yy) {
                        // Lifting a finger that ended a pinch does not paint.
                        if (scale == 0) {
                            if (raz1 <= 5)
                                try {
                                    click_color(cur_x, cur_y, tap2, 0, 0);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                    }

                    // These flags are per gesture, so they are cleared on every lift.
                    tap2 = 0;
                    scale = 0;
                    move = 0;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mo_x = 0f;
                    mo_y = 0f;
                    scale = 0;
                    break;
            }
            this.invalidate();
        } else {
            final int pointer_index1;
            int actionId1 = event.getActionMasked();
            if (actionId1 == MotionEvent.ACTION_DOWN
                    || actionId1 == MotionEvent.ACTION_POINTER_DOWN) {
                pointer_index1 = event.getActionIndex();
                // Pointer index 1 is the second finger. It only starts a pinch when it lands more
                // than 50 px (Manhattan distance) from where the first finger went down.
                if (pointer_index1 == 1) {
                    // second finger far enough from the first touch starts scaling
                    float raz1 = Math.abs(event.getX(1) - st_x) + Math.abs(event.getY(1) - st_y);
                    if (raz1 > 50)
                        scale = 1;
                }
            }
        }

        return true;
    }

    /**
     * inverse maps screen points back to picture units. onDraw refreshes it each frame for tap
     * mapping and for drawKv's visible range.
     */
    Matrix matrix_now, inverse;

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();

        canvas_w = canvas.getWidth();
        canvas_h = canvas.getHeight();

        // The zoom pivot is the canvas centre, set on the first frame and then kept fixed.
        if (fx == 0) fx = canvas_w / 2;
        if (fy == 0) fy = canvas_h / 2;

        if (uje == 0) {
            if (xx / (float) yy >= canvas_w / canvas_h) {
                // The first frame fits the whole picture: with a 1000 px wide canvas and xx 20,
                // 1000/(50*20) gives zoom 1.0. This value becomes the lower zoom limit.
                mScaleFactor = canvas_w / (50 * xx);
            } else {
                mScaleFactor = canvas_h / (50 * yy);
            }
            mScaleStart = mScaleFactor;
            // With pivot w/2, screen x = w/2 + s*(p + tr_x - w/2), which this tr_x makes 0 for p =
            // 0. upd_graf then clamps it, and that centres the picture on an axis it does not
            // fill.
            tr_x = -canvas_w / (mScaleFactor * 2) + canvas_w / 2;
            tr_y = -canvas_h / (mScaleFactor * 2) + canvas_h / 2;
            upd_graf();
        }

        canvas.drawColor(Color.WHITE);
        // Scale comes before translate, so tr_x and tr_y are in picture units.
        canvas.scale(mScaleFactor, mScaleFactor, fx, fy);
        canvas.translate(tr_x, tr_y);

        // These two matrices are the current picture-to-screen transform and its inverse.
        matrix_now = canvas.getMatrix();
        matrix_now.invert(inverse);

        this.drawKv(canvas);

        canvas.restore();
    }

    Paint paint, paint1;
    Matrix matrix;

    // cell values of 1000 and above mark cells that are already painted
    private void click_color(int x1, int y1, int tap, int pix_color, int display) throws IOException {

        if (pix_color == 0) {
            color_now = First5.color_now;
        } else
            color_now = pix_color;

        int pictc = pict[x1][y1];

        // Only an unpainted cell whose number equals color_now gets painted. A painted cell with
        // the same value does nothing, and any other mismatch costs one coin, floored at 0.
        if (pictc != 0 && (color_now == pictc)) {
            if (pictc < 1000) {

                pict[x1][y1] = 1000 + pictc;
                this.bitmap.setPixel(x1, y1, colo[pictc - 1]);

                if (display == 0) {
                    First5.money++;
                    First5.lev_money.setText(String.valueOf(First5.money));

                    // The painted cell is logged with tap 0, as the double-tap path logs each
                    // flooded cell, so every history line replays as one cell and never re-runs
                    // the fill.
                    OutputStreamWriter ow1 = new OutputStreamWriter(getContext().openFileOutput(First5.Fname + "_his", Context.MODE_APPEND));
                    BufferedWriter fw = new BufferedWriter(ow1);

                    fw.write(String.valueOf(x1) + " " + String.valueOf(y1) + " 0 " + String.valueOf(color_now) + "\n");
                    fw.close();
                }
                // kol--
                First5.colo_kol[pictc - 1]--;
                First5.pix_ok++;
            }
        } else {
            if (display == 0) {
                First5.money--;
                if (First5.money < 0) First5.money = 0;
                First5.lev_money.setText(String.valueOf(First5.money));
            }
        }

        // Double-tap path. It opens the history file in append mode even during replay.
        if (tap == 1) {
            Log.d("my_logs", "CVET: " + Color.alpha(color_now) + " " + Color.red(color_now) + " " + Color.green(color_now) + " " + Color.blue(color_now));

            OutputStreamWriter ow1 = new OutputStreamWriter(getContext().openFileOutput(First5.Fname + "_his", Context.MODE_APPEND));

            BufferedWriter fw = new BufferedWriter(ow1);

            int newcolor = 0;

            // Either the painted or the unpainted state of the cell may match, so a double tap on
            // an already painted cell still floods its region.
            if (pictc != 0 && (color_now == pictc || color_now == pictc - 1000)) {

                // The flood fill only runs when pref_1 is 1.
                if (First5.pref_1 == 1) {
                    if (display == 0) {
                        First5.money++;
                        First5.lev_money.setText(String.valueOf(First5.money));
                    }

                    // flood fill of neighbouring cells with the same number
                    ArrayList<String> massiv = new ArrayList<>();
                    massiv.add(String.valueOf(x1) + " " + String.valueOf(y1));

                    int opa = 0;
                    while (massiv.size() > opa && opa < 1000) {
                        String val = massiv.get(opa);
                        opa++;

                        int x2 = Integer.parseInt(val.split(" ")[0]);
                        int y2 = Integer.parseInt(val.split(" ")[1]);

                        // Painted neighbours with the same number are queued as well, so the fill
                        // spreads through areas that are already painted.
                        if (x2 + 1 < xx) {
                            newcolor = pict[x2 + 1][y2];
                            if (color_now == newcolor || color_now == (newcolor - 1000)) {
                                if (newcolor < 1000) {
                                    pict[x2 + 1][y2] = newcolor + 1000;
                                    bitmap.setPixel(x2 + 1, y2, colo[newcolor - 1]);

                                    First5.colo_kol[newcolor - 1]--;
                                    First5.pix_ok++;
                                    if (display == 0)
                                        fw.write(String.valueOf(x2 + 1) + " " + String.valueOf(y2) + " 0 " + String.valueOf(color_now) + "\n");
                                }
                                String ftt = String.valueOf(x2 + 1) + " " + String.valueOf(y2);
                                if (massiv.contains(ftt) == false) massiv.add(ftt);
                            }
                        }

                        if (x2 - 1 >= 0) {
                            newcolor = pict[x2 - 1][y2];
                            if (color_now == newcolor || color_now == newcolor - 1000) {
                                if (newcolor < 1000) {
                                    pict[x2 - 1][y2] = newcolor + 1000;
                                    bitmap.setPixel(x2 - 1, y2, colo[newcolor - 1]);

                                    First5.colo_kol[newcolor - 1]--;
                                    First5.pix_ok++;
                                    if (display == 0)
                                        fw.write(String.valueOf(x2 - 1) + " " + String.valueOf(y2) + " 0 " + String.valueOf(color_now) + "\n");
                                }
                                String ftt = String.valueOf(x2 - 1) + " " + String.valueOf(y2);
                                if (massiv.contains(ftt) == false) massiv.add(ftt);
                            }
                        }

                        if (y2 + 1 < yy) {
                            newcolor = pict[x2][y2 + 1];
                            if (color_now == newcolor || color_now == newcolor - 1000) {
                                if (newcolor < 1000) {
                                    pict[x2][y2 + 1] = newcolor + 1000;
                                    bitmap.setPixel(x2, y2 + 1, colo[newcolor - 1]);

                                    First5.colo_kol[newcolor - 1]--;
                                    First5.pix_ok++;
                                    if (display == 0)
                                        fw.write(String.valueOf(x2) + " " + String.valueOf(y2 + 1) + " 0 " + String.valueOf(color_now) + "\n");
                                }
                                String ftt = String.valueOf(x2) + " " + String.valueOf(y2 + 1);
                                if (massiv.contains(ftt) == false) massiv.add(ftt);
                            }
                        }

                        if (y2 - 1 >= 0) {
                            newcolor = pict[x2][y2 - 1];
                            if (color_now == newcolor || color_now == newcolor - 1000) {
                                if (newcolor < 1000) {
                                    pict[x2][y2 - 1] = newcolor + 1000;
                                    bitmap.setPixel(x2, y2 - 1, colo[newcolor - 1]);

                                    First5.colo_kol[newcolor - 1]--;
                                    First5.pix_ok++;
                                    if (display == 0)
                                        fw.write(String.valueOf(x2) + " " + String.valueOf(y2 - 1) + " 0 " + String.valueOf(color_now) + "\n");
                                }
                                String ftt = String.valueOf(x2) + " " + String.valueOf(y2 - 1);
                                if (massiv.contains(ftt) == false) massiv.add(ftt);
                            }
                        }
                    }
                }
            } else {
                // When the number does not match, pref_3 and the coin balance decide the result.
                // The user sees either a First5.MVT1 or First5.MVT2 toast, or pays 10 coins for a
                // call to First5.ma1.move_to with the cell's number minus one.
                if (display == 0) {
                    if (First5.pref_3 == 0) {
                        Toast.makeText(getContext(), First5.MVT1,
                                Toast.LENGTH_SHORT).show();
                    } else if (First5.money < 10) {
                        Toast.makeText(getContext(), First5.MVT2,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        First5.money -= 10;
                        First5.lev_money.setText(String.valueOf(First5.money));
                        First5.ma1.move_to(pictc - 1);
                    }
                }
            }

            if (display == 0) {
                fw.close();
            }
        }

        // Once every cell is painted, picok is shown and the zoom and pan return to the
        // first-frame fit.
        if (First5.pix_all == First5.pix_ok) {
            First5.picok.setVisibility(View.VISIBLE);
            mScaleFactor = mScaleStart;
            tr_x = -canvas_w / (mScaleFactor * 2) + canvas_w / 2;
            tr_y = -canvas_h / (mScaleFactor * 2) + canvas_h / 2;
            this.invalidate();
        }

        if (display == 0) {
            // color_now - 1 is an index into colo_kol, so color_now must be at least 1 here. ma1
            // is redrawn once the selected number has no cells left.
            if (First5.colo_kol[color_now - 1] == 0) {
                First5.ma1.invalidate();
            }
        }

    }

    /**
     * Works out the pan limits from the screen edge equation left = w/2 + s*(tr_x - w/2). tr_x7
     * puts the picture's left edge at border plus sdvig_x, and tr_x8 puts its right edge at w
     * minus border minus sdvig_x. For w 1000, zoom 1, xx 20 and border 0, both are 0, so
     * horizontal panning is locked.
     */
    private void upd_graf() {

        wnow = 50 * xx * mScaleFactor; //ширина
        hnow = 50 * yy * mScaleFactor; //высота

        // When the picture is smaller than the canvas, sdvig is half the spare space. tr_x7 and
        // tr_x8 then become equal, pinning the picture centred.
        if (hnow < canvas_h) sdvig_y = (canvas_h - hnow) / 2;
        else sdvig_y = 0f;

        if (wnow < canvas_w) sdvig_x = (canvas_w - wnow) / 2;
        else sdvig_x = 0f;

        tr_x7 = canvas_w * 0.5f * (mScaleFactor - 1) / mScaleFactor + (border / mScaleFactor) + sdvig_x / mScaleFactor;
        tr_y7 = canvas_h * 0.5f * (mScaleFactor - 1) / mScaleFactor + (border / mScaleFactor) + sdvig_y / mScaleFactor;
        tr_x8 = tr_x7 - xx * 50 + canvas_w / mScaleFactor - border * 2 / mScaleFactor - sdvig_x * 2 / mScaleFactor;
        tr_y8 = tr_y7 - yy * 50 + canvas_h / mScaleFactor - border * 2 / mScaleFactor - sdvig_y * 2 / mScaleFactor;

        // The upper limit is applied first. If tr_x8 exceeds tr_x7, the lower limit is applied
        // last and wins.
        if (tr_x > tr_x7) {
            tr_x = tr_x7;
        }
        if (tr_y > tr_y7) {
            tr_y = tr_y7;
        }
        if (tr_x < tr_x8) {
            tr_x = tr_x8;
        }
        if (tr_y < tr_y8) {
            tr_y = tr_y8;
        }

    }

    public void drawKv(Canvas canvas) {

        color_now = First5.color_now;

        // Zoomed out below 0.7 after the first frame, only the one-pixel-per-cell bitmap is drawn,
        // with no cells or numbers.
        if (uje == 1 && mScaleFactor < 0.7f) {
            canvas.drawBitmap(bitmap, matrix, paint1);
        } else {

            // The screen corners are mapped into picture units to find the visible cells, and only
            // those are drawn.
            float[] pnt2 = new float[]{0, 0};
            inverse.mapPoints(pnt2);

            float leftX = pnt2[0]; //левый верхний X
            float topY = pnt2[1]; //левый верхний Y

            // tlev and llev bound the x cells, and blev and rlev bound the y cells. For leftX 120,
            // ceil(2.3)-1 = 2, which is the cell covering 100 to 150.
            int tlev = (int) Math.ceil((leftX - 5) / 50) - 1;
            int blev = (int) Math.ceil((topY - 5) / 50) - 1;

            pnt2 = new float[]{canvas_w, canvas_h};
            inverse.mapPoints(pnt2);
            float rightX = pnt2[0]; //нижний правый X
            float bottomY = pnt2[1]; //нижний правый Y

            int llev = (int) Math.ceil((rightX - 5) / 50) - 1;
            int rlev = (int) Math.ceil((bottomY - 5) / 50) - 1;

            //stroke - толщина черты обводки
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeWidth(1);

            // The ranges are clamped to the grid so a view reaching past the picture never indexes
            // outside pict.
            if (tlev < 0) tlev = 0;
            if (tlev >= xx - 1) tlev = xx - 1;

            if (llev < 0) llev = 0;
            if (llev >= xx - 1) llev = xx - 1;

            if (blev < 0) blev = 0;
            if (blev >= yy - 1) blev = yy - 1;

            if (rlev < 0) rlev = 0;
            if (rlev >= yy - 1) rlev = yy - 1;

            int i = 0;
            int n = 0;

            // first draw covers the whole picture to fill the bitmap
            if (uje == 0) {
                tlev = 0;
                blev = 0;
                llev = xx - 1;
                rlev = yy - 1;
            }
            for (i = tlev; i <= llev; i++) {
                for (n = blev; n <= rlev; n++) {

                    picc = pict[i][n];

                    if (picc == -1) continue;

                    if (picc < 1000) {
                        // On the first frame the bitmap gets white for blank cells and light grey
                        // (240) for numbered cells still to paint.
                        if (uje == 0) {
                            if (picc == 0) this.bitmap.setPixel(i, n, Color.WHITE);
                            else this.bitmap.setPixel(i, n, Color.rgb(240, 240, 240));
                        }

                        // Between zoom 0.7 and 0.8 cells get a filled grey that fades toward
                        // white. For example, 0.8 gives 240 + round(0.1*3.333*15) = 245.
                        if (mScaleFactor > 0.7f && mScaleFactor <= 0.8) {
                            //коэфицент имеющийся / ((макс - 0,7) / 15)
                            int rgb = 240 + Math.round((mScaleFactor - 0.7f) * 3.3333333f * 15f);
                            paint.setColor(Color.rgb(rgb, rgb, rgb)); //цвет СЕРЫЙ
                            paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        } else {
                            paint.setColor(Color.GRAY); //цвет СЕРЫЙ
                            paint.setStyle(Paint.Style.STROKE);
                        }

                        // With pref_2 at 1, cells carrying the selected number are highlighted
                        // with a light grey fill.
                        if (picc > 0 && color_now == picc) {
                            if (First5.pref_2 == 1) {
                                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                                paint.setColor(Color.argb(255, 230, 230, 230));
                            }
                        }

                    } else {

                        if (uje == 0) {
                            if (picc == 1000) this.bitmap.setPixel(i, n, Color.WHITE);
                            else this.bitmap.setPixel(i, n, colo[picc - 1001]);
                        }

                        // A painted blank cell (1000) is kept white in the bitmap. Any other
                        // painted cell fills with its colour.
                        if (picc == 1000) {
                            this.bitmap.setPixel(i, n, Color.WHITE);
                        } else {
                            paint.setColor(colo[picc - 1001]);
                        }
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);

                    }
                    // Blank cells, painted or not, get no rectangle or number.
                    if (picc != 1000 && picc != 0) {

                        int x1 = i * 50;
                        int y1 = n * 50;

                        canvas.drawRect(x1, y1, x1 + 50, y1 + 50, paint);

                        // Above zoom 0.7 the number colour fades from 240 down to black at 1.0.
                        // For example, 0.85 gives 240 - round(0.15*3.333*240) = 120.
                        if (mScaleFactor > 0.7f) {
                            if (mScaleFactor > 0.7f && mScaleFactor <= 1.0) {
                                int rgb = 240 - Math.round((mScaleFactor - 0.7f) * 3.3333333f * 240f);
                                paint.setColor(Color.rgb(rgb, rgb, rgb));
                            } else {
                                paint.setColor(Color.BLACK);
                            }
                            paint.setStyle(Paint.Style.FILL);

                            // Painted cells with values from 1000 to 2000 show no number. A higher
                            // value shows pict minus 1000.
                            if (picc >= 1000 && picc <= 2000) continue;

                            if (picc >= 1000) picc = pict[i][n] - 1000;

                            paint.setTextSize(25); // Задаем размер текста
                            // The text is centred horizontally in the 50-unit cell, with its
                            // baseline 34 units down.
                            canvas.drawText(String.valueOf(picc), x1 + 25, y1 + 34, paint);
                        }
                    }

                }
            }
            // On the first frame the freshly filled bitmap is drawn as well.
            if (uje == 0) canvas.drawBitmap(bitmap, matrix, paint1);
        }
        // From here on the bitmap is only updated by click_color and the picc == 1000 branch.
        uje = 1;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Zoom only changes once the second finger has set scale. It is clamped between the
            // fit zoom and 20.
            if (scale == 1) {
                mScaleFactor *= detector.getScaleFactor();
                mScaleFactor = Math.max(mScaleStart, Math.min(mScaleFactor, 20.0f));
                foc_x = detector.getFocusX() / mScaleFactor;
                foc_y = detector.getFocusY() / mScaleFactor;
                upd_graf();
                // border is set after upd_graf, so the clamp just done uses the border from the
                // previous scale step. For example, start 1.0 and zoom 2.0 give a border of 200
                // px.
                border = (mScaleFactor - mScaleStart) * 200f;

                invalidate();
            }
            return true;
        }
    }


}
