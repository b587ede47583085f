/*
 * Resets the gauge on long press: totalValue and averageValue go to zero, updateTotals is called,
 * and then the total, average and peak texts show "*".
 */
package com.example.android.bluetoothchat;

import android.view.View;
import android.view.View.OnLongClickListener;

class GaugeResetListener implements OnLongClickListener {
  final GaugeFragment owner;

  GaugeResetListener(GaugeFragment frag) {
    owner = frag;
  }

  @Override
  public boolean onLongClick(View v) {
    owner.totalValue = 0.000;
    owner.averageValue = 0.000 ;
    owner.updateTotals();
    // These are set after updateTotals, so the stars are what the three fields show.
    owner.totalText.setText("*");
    owner.averageText.setText("*");
    owner.peakText.setText("*");
    return true;
  }
}
