/*
 * Click listener that calls stop on the given ChartFragment's listener.
 */
package com.example.android.bluetoothchat;

import android.view.View;

class StopClickListener implements View.OnClickListener{
    final ChartFragment holder;
   StopClickListener(ChartFragment in){holder=in;
}

@Override
public void onClick(View view) {
    holder.listener.stop();
}
}
