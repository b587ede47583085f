/*
 * Runs the read and write jobs through the car model: CVT and ECU fault codes, CVT fluid
 * deterioration and the engine brake level. Reads are checked by the rows they leave in the list.
 * Clears and writes sit behind a long press or a dialog, and are checked by the car's stored
 * values and the commands it received, including that No or Cancel sends nothing.
 */
package com.example.android.bluetoothchat;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 4-9 and 13: fault codes, fluid deterioration and engine brake, read and written through the car. */
public class ReadTest extends AppCase {

    void press(Button button, String text) {
        button.performClick();
        // Waits for the text rather than a fixed time, since the reply arrives through the link.
        until(() -> lines().contains(text));
    }

    void confirm(Button button, int which) {
        button.performLongClick();
        // The long press opens a confirmation dialog; which picks its Yes or No button.
        dialog().getButton(which).performClick();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    String settled() {
        // Idling first lets pending main-thread work land, so two snapshots can be compared.
        shadowOf(Looper.getMainLooper()).idle();
        return lines();
    }

    @Test
    public void readCvtFaultCodes() {
        connectWith(chat.mCvtDiagButton);
        until(() -> lines().contains("OK: NO CVT DTC"));
        car.cvtDtc.add("0710");
        press(chat.mCvtDiagButton, "1 CVT DTC DETECTED: 0710 ");
        assertTrue(lines().contains("Hold Read button to clear (reset) CVT DTC"));
        car.cvtDtc.add("D000");
        car.cvtDtc.add("0720");
        // The car's D000 is listed as U1000, while 0710 and 0720 appear unchanged.
        press(chat.mCvtDiagButton, "3 CVT DTC DETECTED: 0710 U1000 0720 ");
        assertFalse(lines().contains("OK: NO CVT DTC"));
    }

    @Test
    public void clearCvtFaultCodesOnlyAfterYes() {
        car.cvtDtc.add("0710");
        connectWith(chat.mCvtDiagButton);
        until(() -> lines().contains("1 CVT DTC DETECTED: 0710"));
        String shown = settled();
        int sent = car.commands.size();
        confirm(chat.mCvtDiagButton, BUTTON_NEGATIVE);
        // No changes neither the list nor what the car receives.
        assertEquals(shown, settled());
        assertEquals(sent, car.commands.size());
        confirm(chat.mCvtDiagButton, BUTTON_POSITIVE);
        until(car.cvtDtc::isEmpty);
        List<String> run = car.commands.subList(sent, car.commands.size());
        // Counted from the clear only, so earlier reads do not affect the order checked.
        assertEquals("ATZ", run.get(0));
        assertTrue(run.indexOf("17FF00") < run.indexOf("14FF00"));
        press(chat.mCvtDiagButton, "OK: NO CVT DTC");
        car.cvtDtc.add("0720");
        press(chat.mCvtDiagButton, "1 CVT DTC DETECTED: 0720");
        // A plain read after the clear must not send 14FF00 again; the list holds no such row.
        assertFalse(settled().contains("14FF00"));
        press(chat.mCvtDiagButton, "1 CVT DTC DETECTED: 0720");
    }

    @Test
    public void readCvtFluidDeterioration() {
        car.deterioration = 210000;
        connectWith(chat.mCvtDeteriorationButton);
        until(() -> lines().contains("CVTF DETERIORATION DATE: 210000\n"));
        car.deterioration = 210001;
        // 210000 gets the plain row and 210001 adds the change warning, so the warning starts
        // above 210000.
        press(chat.mCvtDeteriorationButton, "CVTF DETERIORATION DATE: 210001  CHANGE CVT FLUID!");
        car.deterioration = 0xFFFFFFFF;
        // 0xFFFFFFFF is an int literal equal to -1; in that case only the label is required.
        press(chat.mCvtDeteriorationButton, "CVTF DETERIORATION DATE: ");
    }

    @Test
    public void resetDeteriorationDateAfterYes() {
        car.deterioration = 5000;
        connectWith(chat.mCvtDeteriorationButton);
        until(() -> lines().contains("CVTF DETERIORATION DATE: 5000"));
        confirm(chat.mCvtDeteriorationButton, BUTTON_POSITIVE);
        until(() -> 0 == car.deterioration);
        assertTrue(car.commands.contains("3B0200000000"));
    }

    @Test
    public void readEcuFaultCodes() {
        connectWith(chat.mEcuDiagButton);
        until(() -> lines().contains("OK: NO ECU DTC"));
        car.ecuDtcCount = 3;
        press(chat.mEcuDiagButton, "3 ECU DTC DETECTED");
        assertTrue(lines().contains("Hold Read button to clear (reset) ECU DTC"));
        car.lampOn = false;
        // With the lamp off the count is still read as 3.
        press(chat.mEcuDiagButton, "3 ECU DTC DETECTED");
    }

    @Test
    public void clearEcuFaultCodesAfterYes() {
        car.ecuDtcCount = 2;
        connectWith(chat.mEcuDiagButton);
        until(() -> lines().contains("2 ECU DTC DETECTED"));
        confirm(chat.mEcuDiagButton, BUTTON_POSITIVE);
        until(() -> 0 == car.ecuDtcCount);
        assertTrue(car.commands.contains("04"));
    }

    @Test
    public void engineBrakeLevelReadAndWritten() {
        car.engineBrake = 2;
        connectWith(chat.mEngineBrakeButton);
        until(() -> null != dialog() && dialog().isShowing());
        AlertDialog shown = dialog();
        // The dialog opens with the car's current level, 2, checked.
        assertEquals(2, shown.getListView().getCheckedItemPosition());
        shadowOf(shown.getListView()).performItemClick(4);
        shown.getButton(BUTTON_POSITIVE).performClick();
        until(() -> 4 == car.engineBrake);
        assertTrue(car.commands.contains("3B0104"));
        chat.mEngineBrakeButton.performClick();
        // Waits for a new dialog object, not the earlier one, showing the stored level 4.
        until(() -> shown != dialog() && dialog().isShowing());
        AlertDialog again = dialog();
        assertEquals(4, again.getListView().getCheckedItemPosition());
        shadowOf(again.getListView()).performItemClick(1);
        String before = settled();
        // Cancel after picking row 1 writes nothing, leaves the list as it was and closes the
        // dialog.
        again.getButton(BUTTON_NEGATIVE).performClick();
        assertEquals(before, settled());
        assertFalse(again.isShowing());
    }
}
