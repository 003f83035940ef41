/*
 * Draws a horizontally scrolling strip of numbered colour circles, one per entry of First5.colo,
 * for picking a colour. Dragging changes the pan tr_x, which upd_graf clamps; onDraw translates by
 * it and keeps the inverse matrix that a tap uses to find its circle. A tap on a circle whose
 * First5.colo_kol count is above zero sets First5.color_now and redraws First5.ma. canvas_w and
 * canvas_h come from the latest onDraw, so before the first draw they are zero.
 */
package net.albedex.albedex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

class MyView1 extends View {

    /**
     * cur_x is the chosen circle's 1-based number; scale is set to 1 once a second finger touches,
     * and it blocks panning until the gesture ends with an up or cancel.
     */
    int cir_h, cur_x=1, scale=0, move=0, colo[]=First5.colo;
    Paint paint;
    Float  mo_x=0f, mo_y=0f, tr_x=0f, tr_y=0f;
    Matrix inverse = new Matrix();
    float st_x, st_y, canvas_w, canvas_h, x, y;
    String sDown, sMove, sUp;

    public MyView1(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {
        paint = new Paint();
        c.save();
        canvas_w=c.getWidth();
        canvas_h=c.getHeight();
        c.drawColor(Color.WHITE);
        c.translate(tr_x, tr_y);
        Matrix m = c.getMatrix();
        m.invert(inverse); // build inverse matrix
        drawKv(c);
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        x = event.getX();
        y = event.getY();
        if (event.getPointerCount()==1) { // позапальцевое действие
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    st_x = x;
                    st_y = y;
                    // 0 means no gesture in progress, so only the first touch after an up or
                    // cancel seeds the drag origin.
                    if (mo_x==0) mo_x=x;
                    if (mo_y==0) mo_y=y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scale==0) {
                        tr_x -= mo_x - x;
                        upd_graf();
                    }
                    move=1;
                    mo_x = x;
                    mo_y = y;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mo_x = 0f;
                    mo_y = 0f;
                    scale=0;
                    break;
                case MotionEvent.ACTION_UP:
                    mo_x = 0f;
                    mo_y = 0f;
                    float[] mappedPoints = {event.getX(), event.getY()};
                    inverse.mapPoints(mappedPoints);
                    // With canvas_h 100 each cell is 90 pixels wide after a 5-pixel margin, so a
                    // mapped x of 185 gives ceil(180 / 90) = 2, the second circle.
                    cur_x=(int) Math.ceil((mappedPoints[0]-5)/(0.9f*canvas_h));
                    if ((cur_x>0) && (cur_x<=colo.length) && (First5.colo_kol[cur_x-1]>0)) {
                        First5.color_now = cur_x;
                        First5.ma.invalidate();
                    }
                    scale=0;
                    move=0;
                    break;
            }
            invalidate();
        } else {
            scale=1; // включим флаг, чтобы команды стандартного обработчика не видел
        }
        return true;
    }

    private void upd_graf() {
        if (tr_x>0) {
            tr_x=0f;
        }
        // razn is the lowest pan that keeps the strip's right end at the view edge: 1000 − 5 −
        // 1800 = −805 for width 1000, height 100 and 20 colours. With 5 colours it is +545, so the
        // second check wins and right-aligns a short strip.
        float razn=-5-0.9f*canvas_h*colo.length+canvas_w;
        if (tr_x<razn) {
            tr_x=razn;
        }
    }

    public void move_to(int a) {
        // Centres circle a (0-based) by mapping its centre onto canvas_w / 2, then clamps like a
        // drag.
        tr_x=- 5 +canvas_w/2-a*canvas_h*0.9f - canvas_h*0.9f/2;
        upd_graf();
        invalidate();
    }

    public void drawKv(Canvas canvas) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(7);
        paint.setStyle(Paint.Style.FILL);
        // The visible range is widened by one circle on each side: tr_x −450, width 1000 and
        // 90-pixel cells give od 4 and d2 17.
        int od = Math.round(-tr_x/(canvas_h*0.9f))-1;
        int d2 = Math.round((canvas_w-tr_x)/(canvas_h*0.9f))+1;
        if (od<0) od=0;
        if (d2>colo.length) d2 =colo.length;
        for (int i=od; i<d2; i++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colo[i]);
            int a = First5.colo_kol[i];
            int r = Math.round((float) (canvas_h * 0.8 / 2));
            if (a==0) {
                r = Math.round((float) (canvas_h * 0.3 / 2));
            }
            canvas.drawCircle(5+canvas_h*0.9f*(i+0.5f),Math.round((canvas_h / 2f)+(canvas_h * 0.05)) ,r, paint);
            if ((i==cur_x-1) && (a>0)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.YELLOW);
                canvas.drawCircle(canvas_h*0.9f*(i+0.5f)+5,Math.round((canvas_h / 2f)+(canvas_h * 0.05)), Math.round((float) (canvas_h * 0.8 / 2)), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (a>0) {
                paint.setColor(Color.WHITE);
                if (i + 1 > 99) {
                    paint.setTextSize(Math.round((float) (canvas_h * 0.4)));
                    canvas.drawText(String.valueOf(i + 1), 5 + canvas_h * i * 0.9f + Math.round((float) (canvas_h * 0.9 / 2)), Math.round(canvas_h - canvas_h * 0.32), paint);
                } else {
                    paint.setTextSize(Math.round((float) (canvas_h * 0.5)));
                    canvas.drawText(String.valueOf(i + 1), 5 + canvas_h * i * 0.9f + Math.round((float) (canvas_h * 0.9 / 2)), Math.round(canvas_h - canvas_h * 0.28), paint);
                }
            }
        }
    }

}
