package net.albedex.albedex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: starts Main as a phone does and lets its background work and looper run. */
class Phone {
    final Main main;

    Phone(Intent intent) {
        main = Robolectric.buildActivity(Main.class, intent).setup().get();
        settle(() -> Main.first_zap == 0 && main.getSharedPreferences("my_settings", 0).getLong("time_upd", 0) != 0);
    }

    static Phone launch() {
        return new Phone(new Intent(Intent.ACTION_MAIN));
    }

    static Phone link(String url) {
        return new Phone(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Runs the main looper while background threads work, until done holds (10 s at most). */
    static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the view as a frame would, into a bitmap of its size. */
    static Bitmap frame(View v) {
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot;
    }

    /** Whether a frame of screen shows part: some of the pixels within part's bounds are dark. */
    static boolean seen(View screen, View part) {
        Bitmap shot = frame(screen);
        Rect bounds = new Rect();
        part.getDrawingRect(bounds);
        ((ViewGroup) screen).offsetDescendantRectToMyCoords(part, bounds);
        for (int x = bounds.left; x < bounds.right; x++) {
            for (int y = bounds.top; y < bounds.bottom; y++) {
                if (Color.red(shot.getPixel(x, y)) < 160) return true;
            }
        }
        return false;
    }

    Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    <T extends View> T find(int id) {
        return main.findViewById(id);
    }

    SQLiteDatabase db() {
        return new SQL(main).getWritableDatabase();
    }
}
