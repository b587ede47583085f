/*
 * Drives the whole app in paused-looper mode against wall-clock time. Each pass sleeps briefly,
 * moves Android's clock forward by the real time elapsed, runs every due main-thread task one at a
 * time, and prints the screen text whenever it changes. When the app opens the device list, the
 * loop picks the bonded adapter as a user would. At the end the window is drawn into a bitmap and
 * written as a PNG.
 */
package com.example.android.bluetoothchat;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, and runs it in real time: `mvn -q test -Dtest=LaunchApp
 * -Dlaunch.seconds=40`. Prints the subtitle, the list and the data panel as they change, and saves
 * target/launch.png at the end. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp")
public class LaunchApp extends AppCase {

    @Test
    public void run() throws Exception {
        car.speed = 62;
        car.rpm = 1850;
        car.engineTorque = 95;
        car.maf = 12.5;
        car.accelerator = 2.5;
        car.gearRatio = 0.85;
        car.cvtTemp = 71;
        car.deterioration = 48000;
        car.cvtDtc.add("0710");
        long seconds = Long.getLong("launch.seconds", 40);
        long end = System.currentTimeMillis() + seconds * 1000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            long before = System.currentTimeMillis();
            Thread.sleep(20);
            // Without this the paused looper's clock would stand still, and delayed messages such
            // as the auto-start timer would never fall due.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + System.currentTimeMillis() - before);
            while (!looper.isIdle()) {
                looper.runOneTask();
                // Passes the elapsed run time in milliseconds: the total length minus the time
                // remaining.
                show(seconds * 1000 - (end - System.currentTimeMillis()));
            }
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            // Checked once per pass; reading a request removes it from the queue, so each opening
            // of the list is answered once.
            if (null != request) {
                System.out.println("[device list opened: picking " + device.getName() + " " + ADDRESS + "]");
                pickAdapter(request);
            }
        }
        View screen = activity.getWindow().getDecorView();
        // Needs the NATIVE graphics mode so that drawing produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.png", "target/launch.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private String shown = "";

    private void show(long millis) {
        String now = "subtitle: " + subtitle() + "\nlist:\n" + lines() + "data panel: "
                + texts(activity.findViewById(R.id.gauge_fragment)) + "\n";
        // Printing only on change limits the output to the moments when the subtitle, the list or
        // the panel differ from the last print.
        if (!now.equals(shown)) {
            System.out.println("---- " + millis / 1000.0 + " s\n" + now);
            shown = now;
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        // Visibility is checked on groups only, so a hidden group drops all the text inside it.
        if (view instanceof ViewGroup && View.VISIBLE == view.getVisibility())
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
