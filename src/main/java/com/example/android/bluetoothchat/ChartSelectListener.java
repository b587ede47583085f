package com.example.android.bluetoothchat;

import android.view.View;

/**
 * A click on a value or its label in the data panel charts that parameter.
 */
class ChartSelectListener implements View.OnClickListener {
    final GaugeFragment owner;

    ChartSelectListener(GaugeFragment gauge) {
        owner = gauge;
    }

    /**
     * Any view with an id in the table can reach here. selectChart decides what it charts.
     */
    @Override
    public void onClick(View view) {
        // ChartFragment maps a label's id to its value's id.
        owner.getChart().selectChart(view.getId());
    }
}
