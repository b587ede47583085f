/*
 * Charts one chosen vehicle parameter next to speed, and keeps the last 200 samples so that
 * choosing a different parameter redraws from that history. onCreate builds the series, styles and
 * renderer into static fields, so a newer instance replaces what an older one built. onViewCreated
 * hooks taps on the title and value texts to a StopClickListener, registers both series and adds
 * the chart view to the activity's chart layout. selectChart turns a tapped view id into a
 * parameter and replays the history through addSample, which plots each sample. Both rely on
 * onViewCreated having run first.
 */
package com.example.android.bluetoothchat;

import a.a.b_2;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Must be attached to an activity that implements Stoppable, because onAttach casts to it.
 */
public class ChartFragment extends android.support.v4.app.Fragment {

    /**
     * The chart objects are static, so every instance shares them, and each onCreate replaces them
     * for all instances.
     */
    private static a.a.b.c seriesSet;
    private static a.a.c.d chartRenderer;
    private static a.a.c.f redSeriesStyle;
    private static a.a.c.f blueSeriesStyle;
    private static a.a.b.d parameterSeries;
    private static a.a.b.d speedSeries;
    private static b_2 chartView;
    /**
     * This is the host activity cast to Stoppable. It is set in onAttach and cleared in onDetach.
     */
    Stoppable listener;

    TextView chartTitle;
    TextView dataValue;
    /**
     * Holds the history of DataSample objects, oldest first. addSample caps it at 200 entries.
     */
    ArrayDeque samples;
    View.OnClickListener clickListener;

    /**
     * Holds the canonical view id of the charted parameter, or 0 when none is selected. In that
     * case addSample stores samples but plots nothing.
     */
    int selectedId = 0;
    double currentValue = 0;
    /**
     * Gives the x position of the next plotted point. selectChart resets it to 0, and each plotted
     * sample adds 1.
     */
    int pointIndex = 0;

    /**
     * Formats the value text. selectChart sets it per parameter; for example, "%.0f" turns 2345.6
     * into "2346".
     */
    String valueFormat = "%.2f";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds every chart object here rather than in onViewCreated, so they exist before the
        // view is wired up.
        seriesSet = new a.a.b.c();
        chartRenderer = new a.a.c.d(2);
        chartRenderer.q(Color.parseColor("#88888888"));
        chartRenderer.a(new int[]{20, 50, 20, 50});
        chartRenderer.f(false);

        chartRenderer.c(true);
        // Index 0 holds the chosen parameter and index 1 holds speed, the same indices the two
        // series use below and in onViewCreated.
        chartRenderer.a("Parameter", 0);
        chartRenderer.a("Speed, KM/H", 1);
        chartRenderer.a(20.0F);
        chartRenderer.d(20.0F);
        chartRenderer.b(20.0F);
        chartRenderer.e(true);
        chartRenderer.d(false);
        chartRenderer.a(Paint.Align.RIGHT, 1);
        // The pair 0.0 and 200.0 for index 1 is what the speed check at the end of addSample
        // compares against through l(1).
        chartRenderer.c(0.0, 1);
        chartRenderer.d(200.0, 1);
        chartRenderer.b(Color.parseColor("#FF666666"));
        chartRenderer.b(Paint.Align.RIGHT, 0);
        chartRenderer.b(Paint.Align.LEFT, 1);
        // These are the same red and blue values that the two series styles receive below, with
        // red for index 0 and blue for index 1.
        chartRenderer.a(0, Color.parseColor("#FFFF0000"));
        chartRenderer.a(1, Color.parseColor("#FF1997E1"));
        chartRenderer.p(Color.argb(0, 1, 1, 1));
        chartRenderer.a(true, true);
        chartRenderer.o(9);

        redSeriesStyle = new a.a.c.f();
        blueSeriesStyle = new a.a.c.f();
        redSeriesStyle.a(Color.parseColor("#FFFF0000")); // red
        blueSeriesStyle.a(Color.parseColor("#FF1997E1")); // blue
        // The styles are added in the same order that the series are registered in onViewCreated:
        // red first at index 0, then blue at index 1.
        chartRenderer.a(redSeriesStyle);
        chartRenderer.a(blueSeriesStyle);
        redSeriesStyle.a(false);
        redSeriesStyle.a(3.0f);
        blueSeriesStyle.a(false);
        blueSeriesStyle.a(2.0f);

        // The parameter series starts with the name "Parameter"; selectChart renames it to the
        // chosen title.
        parameterSeries = new a.a.b.d("Parameter", 0);
        speedSeries = new a.a.b.d("Speed", 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_data_chart, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Stoppable. Failing the cast is
        // rethrown with a message naming the activity.
        try {
            listener = (Stoppable) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Stoppable");
        }
    }

    /**
     * Clears the listener so the fragment keeps no reference to the activity after it detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }



    /**
     * Sets up samples, dataValue and chartView, which selectChart and addSample read. Those two
     * methods must therefore run only after this one. Each call starts a new, empty history.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        chartTitle = (TextView)view.findViewById(R.id.textViewChartTitle);
        dataValue = (TextView) view.findViewById(R.id.textViewDataValue);
        // Both the title and the value text share one listener built with this fragment, so a tap
        // on either is handled the same way.
        clickListener = new StopClickListener(this);
        chartTitle.setOnClickListener(clickListener);
        dataValue.setOnClickListener(clickListener);

        // The capacity is only a starting size. The limit of 200 entries comes from the trimming
        // loop in addSample.
        samples = new ArrayDeque(200);
        seriesSet.a(0, parameterSeries);
        seriesSet.a(1, speedSeries);
        chartView = a.a.a_2.a(getActivity().getBaseContext(), seriesSet, chartRenderer);
        chartView.refreshDrawableState();
        chartView.d();

        // R.id.chart is looked up in the host activity's views, not in the layout inflated by
        // onCreateView.
        LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.chart);
        layout.addView(chartView);

    }

    /**
     * Does nothing when id equals selectedId. Because the comparison uses the raw id, tapping the
     * label of the parameter already shown still resets and replays, since the label id differs
     * from the stored value id. Each group of cases maps its label, units or value views to one
     * canonical id and sets a title, a format and a numeric pair for index 0 through c and d. An
     * id that matches no case leaves selectedId at 0 and the title empty, so the replay plots
     * nothing.
     */
    public void selectChart(int id) {
        if (id != selectedId) {
            // Sets selectedId to 0 before the switch, so an unmatched id ends as "no parameter"
            // rather than keeping the old one.
            selectedId = 0;
            parameterSeries.d();
            speedSeries.d();
            // Restarts at x = 0 so the replayed history is plotted again from the left, using
            // indices 0 through 199 for a full history.
            pointIndex = 0;

            String chartTitleText = "";
            switch (id) {
                case R.id.textViewRpm:
                case R.id.textViewRpmLabel:
                    selectedId = R.id.textViewRpm;
                    chartTitleText = "Engine Speed, RPM";
                    valueFormat = "%.0f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(7000.0, 0);
                    break;

                case R.id.textViewSpeed:
                case R.id.textViewSpeedUnits:
                    selectedId = R.id.textViewSpeed;
                    chartTitleText = "Speed, KM/H";
                    valueFormat = "%.0f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(200.0, 0);
                    break;
                case R.id.textViewAccelerator:
                case R.id.textViewAcceleratorLabel:
                    selectedId = R.id.textViewAccelerator;
                    chartTitleText = "Accelerator";
                    valueFormat = "%.1f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(8.0, 0);
                    break;
                case R.id.textViewEngineHorsePower:
                case R.id.textViewEngineHorsePowerLabel:
                    selectedId = R.id.textViewEngineHorsePower;
                    chartTitleText = "Horse Power, Hp";
                    valueFormat = "%.0f";
                    chartRenderer.c(-100.0, 0);
                    chartRenderer.d(270.0, 0);
                    break;
                case R.id.textViewEngineTorque:
                case R.id.textViewEngineTorqueUnits:
                    selectedId = R.id.textViewEngineTorque;
                    chartTitleText = "Engine Torque, Nm";
                    valueFormat = "%.1f";
                    chartRenderer.c(-100.0, 0);
                    chartRenderer.d(350.0, 0);
                    break;
                case R.id.textViewAwdCurrent:
                case R.id.textViewAwdCurrentLabel:
                    selectedId = R.id.textViewAwdCurrent;
                    chartTitleText = "AWD Lock Current, A";
                    valueFormat = "%.2f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(2.0, 0);
                    break;
                case R.id.textViewGSpeed:
                case R.id.textViewGSpeedLabel:
                    selectedId = R.id.textViewGSpeed;
                    chartTitleText = "G Speed, M/S2";
                    valueFormat = "%.2f";
                    chartRenderer.c(-1.5, 0);
                    chartRenderer.d(0.5, 0);
                    break;
                case R.id.textViewConsumptionL100Km:
                case R.id.textViewConsumptionL100KmLabel:
                    selectedId = R.id.textViewConsumptionL100Km;
                    chartTitleText = "Consumption, L/100KM";
                    valueFormat = "%.1f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(30.0, 0);
                    break;
                case R.id.textViewFuelLevelSePercent:
                case R.id.textViewFuelLevelSeUnits:
                    selectedId = R.id.textViewFuelLevelSePercent;
                    chartTitleText = "Fuel Level, %";
                    valueFormat = "%.0f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(100.0, 0);
                    break;
                case R.id.textViewConsumptionLH:
                case R.id.textViewConsumptionLHUnits:
                    selectedId = R.id.textViewConsumptionLH;
                    chartTitleText = "Consumption, L/H";
                    valueFormat = "%.1f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(30.0, 0);
                    break;
                case R.id.textViewEngineTemp:
                case R.id.textViewEngineTempLabel:
                    selectedId = R.id.textViewEngineTemp;
                    chartTitleText = "Engine Temperature, °C";
                    valueFormat = "%.0f";
                    chartRenderer.c(-10.0, 0);
                    chartRenderer.d(110.0, 0);
                    break;
                case R.id.textViewCvtTemp:
                case R.id.textViewCvtTempSeparator:
                case R.id.textViewCvtTempCount:
                case R.id.textViewCvtTempLabel:
                    selectedId = R.id.textViewCvtTemp;
                    chartTitleText = "CVT Temperature, °C";
                    valueFormat = "%.0f";
                    chartRenderer.c(-10.0, 0);
                    chartRenderer.d(110.0, 0);
                    break;
                case R.id.textViewClutchLockup:
                case R.id.textViewClutchLockupLabel:
                    selectedId = R.id.textViewClutchLockup;
                    chartTitleText = "Clutch Lockup ISOLT1, A";
                    valueFormat = "%.2f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(1.0, 0);
                    break;
                case R.id.textViewSlipRev:
                case R.id.textViewSlipRevLabel:
                    selectedId = R.id.textViewSlipRev;
                    chartTitleText = "SLIP REV, RPM";
                    valueFormat = "%.0f";
                    chartRenderer.c(-150.0, 0);
                    chartRenderer.d(150.0, 0);
                    break;
                case R.id.textViewTorqueConverterRatioLabel:
                case R.id.textViewTorqueConverterRatio:
                    selectedId = R.id.textViewTorqueConverterRatio;
                    chartTitleText = "Torque Converter Ratio";
                    valueFormat = "%.2f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(2.0, 0);
                    break;
                case R.id.textViewVirtualGear:
                case R.id.textViewVirtualGearLabel:
                    selectedId = R.id.textViewVirtualGear;
                    chartTitleText = "Virtual Gear";
                    valueFormat = "%.0f";
                    chartRenderer.c(-1.0, 0);
                    chartRenderer.d(7.0, 0);
                    break;
                case R.id.textViewGearRatioLabel:
                case R.id.textViewGearRatio:
                    selectedId = R.id.textViewGearRatio;
                    chartTitleText = "Gear Ratio";
                    valueFormat = "%.2f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(2.5, 0);
                    break;
                case R.id.textViewStepMotor:
                case R.id.textViewStepMotorLabel:
                    selectedId = R.id.textViewStepMotor;
                    chartTitleText = "Step Motor";
                    valueFormat = "%.0f";
                    chartRenderer.c(-30.0, 0);
                    chartRenderer.d(210.0, 0);
                    break;
                case R.id.textViewFinalTorqueLabel:
                case R.id.textViewFinalTorque:
                case R.id.textViewFinalTorqueUnits:
                    selectedId = R.id.textViewFinalTorque;
                    chartTitleText = "Final Torque, Nm";
                    valueFormat = "%.0f";
                    chartRenderer.c(-500.0, 0);
                    chartRenderer.d(2500.0, 0);
                    break;
                case R.id.textViewSecPrsTarget:
                case R.id.textViewSecPrsTargetLabel:
                    selectedId = R.id.textViewSecPrsTarget;
                    chartTitleText = "Sec Pressure Target, MPa";
                    valueFormat = "%.2f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(6.3, 0);
                    break;
                case R.id.textViewSecPrs:
                case R.id.textViewSecPrsLabel:
                    selectedId = R.id.textViewSecPrs;
                    chartTitleText = "Sec Pressure, MPa";
                    valueFormat = "%.2f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(6.3, 0);
                    break;
                case R.id.textViewPriPrs:
                case R.id.textViewPriPrsLabel:
                    selectedId = R.id.textViewPriPrs;
                    chartTitleText = "Pri Pressure, MPa";
                    valueFormat = "%.2f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(6.3, 0);
                    break;
                case R.id.textViewLinePrs:
                case R.id.textViewLinePrsLabel:
                    selectedId = R.id.textViewLinePrs;
                    chartTitleText = "Line Pressure, MPa";
                    valueFormat = "%.2f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(6.3, 0);
                    break;
                case R.id.textViewDeterioration:
                case R.id.textViewDeteriorationLabel:
                    selectedId = R.id.textViewDeterioration;
                    chartTitleText = "CVTF Deterioration";
                    valueFormat = "%.0f";
                    chartRenderer.c(0.0, 0);
                    chartRenderer.d(100.0, 0);
                    break;
                case R.id.textViewLuPrsUnits:
                case R.id.textViewLuPrs:
                case R.id.textViewLuPrsLabel:
                    selectedId = R.id.textViewLuPrs;
                    chartTitleText = "LU Pressure, MPa";
                    valueFormat = "%.2f";
                    chartRenderer.c(-1.5, 0);
                    chartRenderer.d(1.5, 0);
                    break;
            }

            // Shows "*" until the replay produces a value. With an empty history or an unmatched
            // id, the text stays "*".
            dataValue.setText("*");
            chartTitle.setText(chartTitleText);
            chartRenderer.a(chartTitleText, 0);
            parameterSeries.a(chartTitleText);
            // Replays with addToHistory false so the stored samples are not appended to the deque
            // again while it is being iterated.
            Iterator i = samples.iterator();
            while (i.hasNext()){
                addSample((DataSample)i.next(), false);
            }
        }
    }

    /**
     * Maps the sample's field for the selected parameter to currentValue, shows it in the format
     * chosen by selectChart, plots it at pointIndex in the parameter series and plots the sample's
     * speed in the speed series. When selectedId matches no case, it returns after storing the
     * sample, with no text, series or chart updated.
     */
    public void addSample(DataSample sample, boolean addToHistory) {

        if (addToHistory) {
            // keep the sample so the chart can be redrawn when the parameter changes
            while (samples.size() > 199)
                samples.pollFirst();
            samples.offerLast(sample);
        }
        switch (selectedId) {
            case R.id.textViewRpm:
                // Uses engineRpm when it is positive and otherwise falls back to rpm. For example,
                // 0 and 850 give 850.
                if (sample.engineRpm > 0)
                    currentValue = sample.engineRpm;
                else
                    currentValue = sample.rpm;
                break;
            case R.id.textViewSpeed:
                currentValue = sample.speed;
                // Speed is passed to d when it exceeds what l(0) returns, so this value only ever
                // grows while speed is selected.
                if (currentValue > chartRenderer.l(0))
                    chartRenderer.d(currentValue, 0);
                break;
            case R.id.textViewAccelerator:
                currentValue = sample.accelerator;
                break;
            case R.id.textViewEngineHorsePower:
                currentValue = sample.horsePower;
                break;
            case R.id.textViewEngineTorque:
                currentValue = sample.engineTorque;
                break;
            case R.id.textViewAwdCurrent:
                currentValue = sample.awdCurrent;
                break;
            case R.id.textViewGSpeed:
                currentValue = sample.gSpeed;
                // G speed, engine and CVT temperature, and final torque check both sides. A value
                // below j(0) goes to c, and a value above l(0) goes to d. For example, -2.0
                // against the starting -1.5 is passed to c.
                if (currentValue < chartRenderer.j(0))
                    chartRenderer.c(currentValue, 0);
                if (currentValue > chartRenderer.l(0))
                    chartRenderer.d(currentValue, 0);
                break;
            case R.id.textViewConsumptionL100Km:
                currentValue = sample.consumptionL100Km;
                break;
            case R.id.textViewFuelLevelSePercent:
                currentValue = sample.fuelLevelPercent;
                break;
            case R.id.textViewConsumptionLH:
                currentValue = sample.consumptionLH;
                if (currentValue > chartRenderer.l(0))
                    chartRenderer.d(currentValue, 0);
                break;
            case R.id.textViewEngineTemp:
                currentValue = sample.engineTemp;
                if (currentValue < chartRenderer.j(0))
                    chartRenderer.c(currentValue, 0);
                if (currentValue > chartRenderer.l(0))
                    chartRenderer.d(currentValue, 0);
                break;
            case R.id.textViewCvtTemp:
                currentValue = sample.cvtTemp;
                if (currentValue < chartRenderer.j(0))
                    chartRenderer.c(currentValue, 0);
                if (currentValue > chartRenderer.l(0))
                    chartRenderer.d(currentValue, 0);
                break;
            case R.id.textViewClutchLockup:
                currentValue = sample.clutchLockup;
                break;
            case R.id.textViewSlipRev:
                currentValue = sample.slipRev;
                break;
            case R.id.textViewTorqueConverterRatio:
                currentValue = sample.torqueConverterRatio;
                break;
            case R.id.textViewVirtualGear:
                currentValue = sample.virtualGear;
                break;
            case R.id.textViewGearRatio:
                currentValue = sample.gearRatio;
                break;
            case R.id.textViewStepMotor:
                currentValue = sample.stepMotor;
                break;
            case R.id.textViewFinalTorque:
                currentValue = sample.finalTorque;
                if (currentValue < chartRenderer.j(0))
                    chartRenderer.c(currentValue, 0);
                if (currentValue > chartRenderer.l(0))
                    chartRenderer.d(currentValue, 0);
                break;
            case R.id.textViewSecPrsTarget:
                currentValue = sample.secPressureTarget;
                break;
            case R.id.textViewSecPrs:
                currentValue = sample.secPressure;
                break;
            case R.id.textViewPriPrs:
                currentValue = sample.priPressure;
                break;
            case R.id.textViewLinePrs:
                currentValue = sample.linePressure;
                break;
            case R.id.textViewDeterioration:
                currentValue = sample.deterioration;
                if (currentValue > chartRenderer.l(0))
                    chartRenderer.d(currentValue, 0);
                break;
            case R.id.textViewLuPrs:
                currentValue = sample.luPressure;
                break;
            default:
                // Reached only when selectedId is 0 or an id outside this switch, so it leaves the
                // state at "no parameter".
                selectedId = 0;
                return;
        }

        // Speeds above the current maximum (200 at first) are passed to d(…, 1), so the speed
        // range only widens.
        if (sample.speed > chartRenderer.l(1))
            chartRenderer.d(sample.speed, 1);
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        dataValue.setText(String.format(valueFormat, currentValue));
        // Both series receive the same x, pointIndex, so each parameter point lines up with the
        // speed taken from the same sample.
        parameterSeries.a(pointIndex, currentValue);
        speedSeries.a(pointIndex, sample.speed);
        // When a series reports more than 200 from f(), a(0) is called on it, so the plotted
        // series stay near the 200-entry history length.
        if (parameterSeries.f() > 200)
            parameterSeries.a(0);
        if (speedSeries.f() > 200)
            speedSeries.a(0);
        chartRenderer.b(pointIndex, 0);
        chartRenderer.b(pointIndex, 1);
        // Passes pointIndex minus 200 to a for both indices and pointIndex to b. For example, at
        // pointIndex 250 the pair is 50 and 250, a span of 200 that moves forward one step per
        // sample.
        chartRenderer.a((double) (pointIndex - 200), 0);
        chartRenderer.a((double) (pointIndex - 200), 1);

        chartView.d();
        // Increments after plotting, so the next sample lands one x step to the right.
        pointIndex += 1;

        // The oldest and newest stored samples give the time span of the history. peekFirst and
        // peekLast return null on an empty deque, which the check below skips. During a replay the
        // deque does not change, so the same text is passed each time.
        DataSample head = (DataSample)samples.peekFirst();
        DataSample tail = (DataSample)samples.peekLast();
        if (head != null && tail != null) {
            String period = head.time + " — " + tail.time;
            chartRenderer.a(period);
        }
    }


}
