package net.albedex.albedex;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import stub.AppServer;

/**
 * The README's start command, not a test: starts the stand-in server, then Main as a phone does
 * (ACTION_MAIN, or ACTION_VIEW with -Dlink=URL), lets its background work finish and writes the
 * screen to target/screen.png, at a phone's density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        AppServer.start();
        String link = System.getProperty("link", "");
        Phone phone = link.isEmpty() ? Phone.launch() : Phone.link(link);
        if (!link.isEmpty()) {
            View picture = phone.main.frag15.getView();
            Phone.settle(() -> picture.findViewById(R.id.load_rel_3).getVisibility() == View.GONE
                    || picture.findViewById(R.id.image_not_found).getVisibility() == View.VISIBLE);
        }
        View screen = phone.main.getWindow().getDecorView();
        ownLayers(screen);
        Phone.frame(screen); // a fresh MyView's first frame only fits the picture
        ownLayers(screen);
        Bitmap shot = Phone.frame(screen);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    /** As a phone's renderer does, each view draws afresh on a canvas of its own size. */
    static void ownLayers(View v) {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        v.invalidate();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) ownLayers(((ViewGroup) v).getChildAt(i));
        }
    }
}
