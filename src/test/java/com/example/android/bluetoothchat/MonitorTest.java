/*
 * Checks the data monitor over a live link to the car model: samples counted by the gauge
 * fragment, the subtitle's frame status, read modes chosen from the options menu, freezing, the
 * chart, fuel totals and the two log files. Helpers wait on the sample count, rebuild the options
 * menu to read titles and checks, restart the activity to see which settings are kept, and collect
 * the commands the car received over a few samples. feed pushes a reply straight into the session
 * without the car.
 */
package com.example.android.bluetoothchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** Data monitor, read modes, freeze, chart, fuel totals and log files (jobs 10, 11, 12, 14, 15, 17). */
public class MonitorTest extends AppCase {

    void samples(int n) {
        // The target is taken from the current count, so the wait is for n more samples, not n in
        // total.
        int s = chat.dataView.sampleCount + n;
        until(() -> chat.dataView.sampleCount >= s);
    }

    void monitor() {
        connectWith(chat.mCvtParamsButton);
        samples(1);
    }

    void click(int item) {
        shadowOf(activity).clickMenuItem(item);
    }

    Menu menu() {
        // The popup only supplies an empty Menu; the activity's own create and prepare callbacks
        // fill it and set its titles and checks as they are now.
        Menu m = new PopupMenu(activity, chat.getView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void restart() {
        controller.pause().stop().destroy();
        // A new activity in the same process; only state the app kept outside the activity
        // survives, which the restart checks rely on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        chat = (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
    }

    Set<String> polled() {
        // The first two samples let the commands of a previous mode drain; the set covers the two
        // samples after them, so order and repeats are ignored.
        samples(2);
        int from = car.commands.size();
        samples(2);
        return new HashSet<>(car.commands.subList(from, car.commands.size()));
    }

    void feed(String reply) {
        // Forces the session into the state and prompt it holds while awaiting a reply, then hands
        // it a reply ending in carriage returns and the prompt.
        chat.session.state = 101;
        chat.session.expectedPrompt = ">";
        chat.session.onResponse(reply + "\r\r>");
    }

    @Test
    public void dataMonitorShowsEachGoodFrame() {
        car.speed = 62;
        car.rpm = 1850;
        car.cvtDtc.add("0710");
        car.deterioration = 48000;
        monitor();
        assertEquals("connected, data ok", subtitle());
        String line = lines();
        // The row must end right after the deterioration value and show the speed and rpm the car
        // reports.
        assertTrue(line, line.matches("[^\n]* 62 km/h  1850 rpm .*CVT DTC 1 .*CVTF 48000\n"));
        assertEquals("62", text(R.id.textViewSpeed));
        assertEquals(chat.dataView.sampleCount, chat.dataView.getChart().samples.size());
        // indexOf gives the first use, so 17FF00 is sent before 2103, and 2103 before the first
        // 2101.
        assertTrue(car.commands.indexOf("17FF00") < car.commands.indexOf("2103"));
        assertTrue(car.commands.indexOf("2103") < car.commands.indexOf("2101"));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        car.speed = 80;
        samples(2);
        assertTrue(lines().contains(" 80 km/h "));
        assertEquals("80", text(R.id.textViewSpeed));
        assertEquals(chat.dataView.sampleCount, chat.dataView.getChart().samples.size());
    }

    @Test
    public void droppedFramesCountUntilAGoodFrame() {
        monitor();
        // Freezing first stops live polling, so only the fed replies below change the subtitle.
        click(R.id.freeze_data_monitor);
        until(() -> 0 == chat.session.state);
        String good = car.answer("2101");
        feed(good.replaceFirst("1: \\w\\w ", "1: "));
        assertEquals("connected, data frames dropped: 1", subtitle());
        feed("NO DATA");
        assertEquals("connected, data frames dropped: 2", subtitle());
        feed(good);
        assertEquals("connected, data ok", subtitle());
        // A good frame resets the count, so the next bad one shows 1 again.
        feed("?");
        assertEquals("connected, data frames dropped: 1", subtitle());
    }

    @Test
    public void readOnePartOnly() {
        // Chosen before the restart, the mode must survive it and still be ticked.
        click(R.id.start_data_monitor_cvt_only);
        restart();
        monitor();
        assertTrue(menu().findItem(R.id.start_data_monitor_cvt_only).isChecked());
        // CVT-only mode polls exactly 10C0 and 2101 and no engine PID.
        assertEquals(new HashSet<>(Arrays.asList("10C0", "2101")), polled());
        assertFalse(car.commands.contains("010C"));
        click(R.id.start_data_monitor_ecu_only);
        Set<String> ecu = polled();
        assertTrue(ecu.contains("010C") && ecu.contains("012F") && !ecu.contains("2101"));
        Menu ticked = menu();
        assertTrue(ticked.findItem(R.id.start_data_monitor_ecu_only).isChecked());
        assertFalse(ticked.findItem(R.id.start_data_monitor_cvt_only).isChecked());
        click(R.id.start_data_monitor_awd_only);
        assertEquals(Collections.singleton("2211100401"), polled());
        click(R.id.start_data_monitor_all);
        assertTrue(polled().containsAll(Arrays.asList("2101", "010C", "2211100401")));
    }

    @Test
    public void freezeItemStopsMonitorAndStartsItAgain() throws Exception {
        monitor();
        assertEquals("Freeze Data Monitor", menu().findItem(R.id.freeze_data_monitor).getTitle());
        click(R.id.freeze_data_monitor);
        assertEquals("Start Data Monitor", menu().findItem(R.id.freeze_data_monitor).getTitle());
        until(() -> 0 == chat.session.state);
        int sent = car.commands.size();
        // Real time passes and queued work runs, yet the frozen session sends nothing.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, car.commands.size());
        click(R.id.freeze_data_monitor);
        samples(1);
        assertEquals("Freeze Data Monitor", menu().findItem(R.id.freeze_data_monitor).getTitle());
    }

    @SuppressWarnings("unchecked")
    static <T> T chart(String name) throws Exception {
        // The chart's state is read by reflection from private static fields, hence get(null).
        java.lang.reflect.Field f = ChartFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    @Test
    public void chartShowsTheClickedParameterBesideSpeed() throws Exception {
        car.speed = 62;
        car.rpm = 1850;
        monitor();
        samples(1);
        int n = chat.dataView.getChart().samples.size();
        a.a.c.d renderer = chart("chartRenderer");
        a.a.b.d series = chart("parameterSeries");
        // Clicking the units label selects speed for the chart and shows its title and current
        // value.
        activity.findViewById(R.id.textViewSpeedUnits).performClick();
        assertEquals("Speed, KM/H", text(R.id.textViewChartTitle));
        assertEquals("62", text(R.id.textViewDataValue));
        assertEquals(0, renderer.j(0), 0);
        assertEquals(200, renderer.l(0), 0);
        assertEquals(n, series.f());
        car.speed = 250;
        samples(2);
        n = chat.dataView.getChart().samples.size();
        assertEquals(n, series.f());
        assertEquals(250, renderer.l(0), 0.001);
        activity.findViewById(R.id.textViewSpeed).performClick();
        assertEquals(n, series.f());
        activity.findViewById(R.id.textViewRpmLabel).performClick();
        assertEquals("Engine Speed, RPM", text(R.id.textViewChartTitle));
        assertEquals("1850", text(R.id.textViewDataValue));
        assertEquals(7000, renderer.l(0), 0);
        assertEquals(n, series.f());
        // A click on the chart title ends monitoring, and the session returns to state 0, as it
        // does after the freeze item.
        activity.findViewById(R.id.textViewChartTitle).performClick();
        assertFalse(chat.monitoring);
        until(() -> 0 == chat.session.state);
    }

    @Test
    public void fuelTotalsGrowResetAndAreKeptWhileSettingIsOn() {
        car.maf = 600;
        car.speed = 100;
        monitor();
        double total = 0;
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            samples(1);
            assertTrue(Double.parseDouble(text(R.id.textViewTotal)) > total);
            total = Double.parseDouble(text(R.id.textViewTotal));
        }
        assertTrue(Double.parseDouble(text(R.id.textViewAverage)) > 0);
        // Peak is one sample's rate: 600 × 3600 / 14.7 / 745 ≈ 197.2.
        assertEquals(String.format("%.1f", 600 * 3600 / 14.7 / 745), text(R.id.textViewPeak));
        // A long click on the total clears all three values, each then shown as a single star.
        activity.findViewById(R.id.textViewTotal).performLongClick();
        assertEquals("***", text(R.id.textViewTotal) + text(R.id.textViewAverage) + text(R.id.textViewPeak));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        samples(1);
        String kept = text(R.id.textViewTotal);
        assertTrue(Double.parseDouble(kept) < total);
        restart();
        assertEquals(kept, text(R.id.textViewTotal));
        // The click turns the keep setting off, so the next restart starts the total at 0.00.
        click(R.id.keep_consumption_between_sessions);
        restart();
        assertEquals("0.00", text(R.id.textViewTotal));
    }

    @Test
    public void logFilesWrittenOnlyWhileLoggingIsOn() throws Exception {
        car.speed = 62;
        monitor();
        File log = new File(Environment.getExternalStorageDirectory(), "CVTz50.txt");
        File params = new File(Environment.getExternalStorageDirectory(), "CVTz50_params.txt");
        String all = new String(Files.readAllBytes(log.toPath())); assertTrue(all, all.contains("2101"));
        List<String> rows = Files.readAllLines(params.toPath());
        // Each data row holds date and time, then the 24 log-line columns, giving 26 columns with
        // speed at index 3.
        assertTrue(rows.get(0).startsWith("DATE\tTIME\tLEVER\tVEHICLE_SPEED\t"));
        assertEquals("62.000", rows.get(1).split("\t")[3]);
        assertEquals(26, rows.get(1).split("\t").length);
        // Turns logging off; freezing and deleting the files then shows that restarting the
        // monitor does not recreate them.
        click(R.id.enable_logging_to_file);
        click(R.id.freeze_data_monitor);
        until(() -> 0 == chat.session.state);
        assertTrue(log.delete() && params.delete());
        click(R.id.freeze_data_monitor);
        samples(1);
        assertFalse(log.exists() || params.exists());
    }
}
