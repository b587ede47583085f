package com.example.android.bluetoothchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The data panel: the values of the last sample, and the fuel totals, which are kept in the
 * settings between sessions while "keep consumption between sessions" is on.
 */
public class GaugeFragment extends android.support.v4.app.Fragment {

    SharedPreferences preferences;
    // Fuel used in litres, the average over the distance in L/100km, the highest L/h seen.
    double totalValue = 0;
    double averageValue = 0;
    double peakValue = 0;
    // Kilometres driven since the totals were zeroed.
    double distance = 0;
    // Time of the last sample (SystemClock.elapsedRealtime), 0 before the first one.
    long lastTime = 0;
    int sampleCount = 0;

    TextView totalText;
    TextView averageText;
    TextView peakText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        // Defaults to on when never set. The totals are stored as floats, so they come back with
        // float precision.
        if (preferences.getBoolean("cvtz50KeepConsumptionBetweenSessions", true)) {
            totalValue = preferences.getFloat("cvtz50TotalFuel", 0);
            averageValue = preferences.getFloat("cvtz50AverageConsumption", 0);
            peakValue = preferences.getFloat("cvtz50PeakConsumption", 0);
            distance = preferences.getFloat("cvtz50Distance", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gauge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view with an id in the table is a value, label or units that selectChart knows.
        setClickListener((ViewGroup) view.findViewById(R.id.gaugeTable), new ChartSelectListener(this));
        totalText = (TextView) view.findViewById(R.id.textViewTotal);
        averageText = (TextView) view.findViewById(R.id.textViewAverage);
        peakText = (TextView) view.findViewById(R.id.textViewPeak);
        GaugeResetListener resetListener = new GaugeResetListener(this);
        totalText.setOnLongClickListener(resetListener);
        averageText.setOnLongClickListener(resetListener);
        peakText.setOnLongClickListener(resetListener);
        // Must follow the findViewById calls above, because updateTotals() writes to these views.
        updateTotals();
    }

    /**
     * Recurses into nested groups. Only leaf views with an id get the listener; groups never do.
     */
    private void setClickListener(ViewGroup group, View.OnClickListener listener) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup)
                setClickListener((ViewGroup) child, listener);
            else if (View.NO_ID != child.getId())
                child.setOnClickListener(listener);
        }
    }

    ChartFragment getChart() {
        return (ChartFragment) getFragmentManager().findFragmentById(R.id.chart_fragment);
    }

    /**
     * The table of values is hidden until data flows.
     */
    public void setActive(boolean active) {
        // Needs the fragment's view, so call it only after onViewCreated().
        getView().findViewById(R.id.gaugeTable).setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the sample's values in the formats ChartFragment uses for them, adds it to the fuel
     * totals and hands it to the chart.
     */
    public void showSample(DataSample sample) {
        setValue(R.id.textViewRpm, "%.0f", sample.engineRpm > 0 ? sample.engineRpm : sample.rpm);
        setValue(R.id.textViewSpeed, "%.0f", sample.speed);
        setValue(R.id.textViewAccelerator, "%.1f", sample.accelerator);
        setValue(R.id.textViewEngineHorsePower, "%.0f", sample.horsePower);
        setValue(R.id.textViewEngineTorque, "%.1f", sample.engineTorque);
        setValue(R.id.textViewAwdCurrent, "%.2f", sample.awdCurrent);
        setValue(R.id.textViewGSpeed, "%.2f", sample.gSpeed);
        setValue(R.id.textViewConsumptionL100Km, "%.1f", sample.consumptionL100Km);
        setValue(R.id.textViewFuelLevelSePercent, "%.0f", sample.fuelLevelPercent);
        setValue(R.id.textViewConsumptionLH, "%.1f", sample.consumptionLH);
        setValue(R.id.textViewEngineTemp, "%.0f", sample.engineTemp);
        setValue(R.id.textViewCvtTemp, "%.0f", sample.cvtTemp);
        setValue(R.id.textViewClutchLockup, "%.2f", sample.clutchLockup);
        setValue(R.id.textViewSlipRev, "%.0f", sample.slipRev);
        setValue(R.id.textViewTorqueConverterRatio, "%.2f", sample.torqueConverterRatio);
        setValue(R.id.textViewVirtualGear, "%.0f", sample.virtualGear);
        setValue(R.id.textViewGearRatio, "%.2f", sample.gearRatio);
        setValue(R.id.textViewStepMotor, "%.0f", sample.stepMotor);
        setValue(R.id.textViewFinalTorque, "%.0f", sample.finalTorque);
        setValue(R.id.textViewSecPrsTarget, "%.2f", sample.secPressureTarget);
        setValue(R.id.textViewSecPrs, "%.2f", sample.secPressure);
        setValue(R.id.textViewPriPrs, "%.2f", sample.priPressure);
        setValue(R.id.textViewLinePrs, "%.2f", sample.linePressure);
        setValue(R.id.textViewDeterioration, "%.0f", sample.deterioration);
        setValue(R.id.textViewLuPrs, "%.2f", sample.luPressure);
        // The count beside the CVT temperature is the number of samples shown.
        ((TextView) getView().findViewById(R.id.textViewCvtTempCount)).setText(String.valueOf(++sampleCount));

        // GaugeResetListener zeroes the total: the distance and the peak start again with it.
        if (0 == totalValue) {
            distance = 0;
            peakValue = 0;
        }
        long now = SystemClock.elapsedRealtime();
        // A gap of more than ten seconds means the monitor was stopped in between: it adds nothing.
        if (0 != lastTime && now - lastTime < 10000) {
            // Samples 2 s apart give 0.000556 h. At 6 L/h that adds 0.0033 L, and at 60 km/h it
            // adds 0.033 km.
            double hours = (now - lastTime) / 3600000.0;
            totalValue += sample.consumptionLH * hours;
            distance += sample.speed * hours;
            // Skipped until the car has moved, which avoids dividing by zero.
            if (distance > 0)
                averageValue = totalValue * 100 / distance;
        }
        // Set on every sample, so the first sample and the first after a gap only start the clock.
        lastTime = now;
        // The peak is updated even for a sample that added nothing to the totals.
        if (sample.consumptionLH > peakValue)
            peakValue = sample.consumptionLH;
        updateTotals();

        getChart().addSample(sample, true);
    }

    private void setValue(int id, String format, double value) {
        ((TextView) getView().findViewById(id)).setText(String.format(format, value));
    }

    /**
     * Shows the totals and keeps them in the settings while the setting to keep them is on.
     */
    void updateTotals() {
        totalText.setText(String.format("%.2f", totalValue));
        averageText.setText(String.format("%.1f", averageValue));
        peakText.setText(String.format("%.1f", peakValue));
        if (preferences.getBoolean("cvtz50KeepConsumptionBetweenSessions", true)) {
            // Runs on every sample. apply() writes in the background.
            preferences.edit()
                    .putFloat("cvtz50TotalFuel", (float) totalValue)
                    .putFloat("cvtz50AverageConsumption", (float) averageValue)
                    .putFloat("cvtz50PeakConsumption", (float) peakValue)
                    .putFloat("cvtz50Distance", (float) distance)
                    .apply();
        }
    }
}
