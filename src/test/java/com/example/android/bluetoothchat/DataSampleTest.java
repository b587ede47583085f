/*
 * Checks DataSample without the Bluetooth link: the car model builds the CVT frame and AWD reply,
 * and fixed OBD replies cover the engine PIDs. The read mode given to the constructor decides
 * which replies parse() needs and decodes; the decoded fields, summary and tab-separated log line
 * are compared with the car's settings.
 */
package com.example.android.bluetoothchat;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Decoding of the CVT frame and the engine and AWD replies (DataSample). */
public class DataSampleTest extends AppCase {
    /**
     * Accepted only in modes 21 and 31, which do not decode the CVT frame; modes 0 and 10 reject
     * it.
     */
    static final String PLACEHOLDER = "046  0: 00 00 00 00 00 00  1: 00 00 00 00 00 00 00  2: 00 00 00 00 00 FF 00  3: 00 00 00 00 00 00 00  4: 00 00 00 00 00 00 00  5: 00 00 00 00 00 00 00  6: 00 00 00 00 00 00 00  7: 00 00 00 00 00 00 00  8: 00 00 00 00 00 00 00  9: 00 00 00 00 00 00 00  A: 00 00 00 00 00 00 00";
    String frame;

    @Before
    public void setCar() {
        car.speed = 62.4;
        car.rpm = 1850;
        car.cvtTemp = 71;
        car.gearRatio = 0.85;
        car.deterioration = 48000;
        car.engineTorque = 95;
        car.virtualGear = 3;
        car.torqueConverterRatio = 1.2;
        car.awdCurrent = 0.42;
        car.engineBrake = 2;
        frame = car.answer("2101");
    }

    DataSample sample(String cvt, int mode) {
        return new DataSample(null, cvt, mode, car.answer("2211100401"), "41 05 7B", "41 2F 80",
                "41 10 01 F4", "41 0C 1A F8", "41 0D 3C", "41 01 83 07 E5 00", 1, 48000, 48000);
    }

    @Test
    public void parseAcceptsOnlyWholeFrames() {
        assertTrue(sample(frame, 0).parse());
        assertTrue(sample(PLACEHOLDER, 21).parse());
        assertTrue(sample(PLACEHOLDER, 31).parse());
        assertFalse(sample(PLACEHOLDER, 0).parse());
        assertFalse(sample(PLACEHOLDER, 10).parse());
        // A frame cut after 60 characters and one missing a single byte in row 1 are both
        // rejected, so every row must be complete.
        assertFalse(sample(frame.substring(0, 60), 0).parse());
        assertFalse(sample(frame.replaceFirst("1: \\w\\w ", "1: "), 0).parse());
        assertFalse(sample("NO DATA", 0).parse());
        assertFalse(sample("?", 0).parse());
    }

    @Test
    public void decodesFrameAndObdFormulas() {
        DataSample s = sample(frame, 0);
        assertTrue(s.parse());
        assertEquals(62.4, s.speed, 1e-9);
        assertEquals(1850, s.rpm, 1e-9);
        assertEquals(71, s.cvtTemp, 1e-9);
        assertEquals(0.85, s.gearRatio, 1e-9);
        assertEquals(48000, s.deterioration, 1e-9);
        assertEquals(3, s.virtualGear, 1e-9);
        assertEquals(2, s.engineBrake);
        assertEquals(0.42, s.awdCurrent, 1e-9);
        // Traced with standard OBD scaling: 41 05 7B gives 0x7B = 123, minus 40 = 83; 41 2F 80
        // gives 128 of 255; 41 10 01 F4 gives 500 / 100 = 5.0 in the consumption formula; 41 0C 1A
        // F8 gives 6904 / 4 = 1726.
        assertEquals(83, s.engineTemp, 1e-9);
        assertEquals(100.0 * 128 / 255, s.fuelLevelPercent, 1e-9);
        assertEquals(5.0 * 3600 / 14.7 / 745, s.consumptionLH, 1e-9);
        assertEquals(1726, s.engineRpm, 1e-9);
        // Horse power uses the car's rpm of 1850, not the engine rpm of 1726 from 010C.
        assertEquals(95 * 1850 / 7023.0, s.horsePower, 1e-6);
        assertEquals(95 * 1.2 * 0.85, s.finalTorque, 1e-6);
        assertEquals(s.consumptionLH * 100 / 62.4, s.consumptionL100Km, 1e-9);
        // 1.6 L/h is 5.0 × 3600 / 14.7 / 745 ≈ 1.64 rounded to one decimal, and ECU DTC 3 is the
        // low bits of 0x83 in the 0101 reply.
        assertTrue(s.getSummary(), s.getSummary().contains("62 km/h  1726 rpm  gear 0.85  CVT 71°C  engine 83°C  1.6 L/h  AWD 0.42 A  CVT DTC 1  ECU DTC 3  CVTF 48000"));
        String[] cols = s.getLogLine().split("\t");
        assertEquals(24, cols.length);
        assertArrayEquals(new String[]{"3", "62.400", "1850", "71", "0.850", "0.420", "48000", "95.000", "1.200"},
                new String[]{cols[0], cols[1], cols[2], cols[4], cols[5], cols[13], cols[14], cols[22], cols[23]});
    }

    @Test
    public void readModeSelectsTheRepliesDecoded() {
        DataSample cvt = sample(frame, 10);
        assertTrue(cvt.parse());
        assertEquals(62.4, cvt.speed, 1e-9);
        assertEquals(0, cvt.engineTemp + cvt.engineRpm + cvt.fuelLevelPercent + cvt.awdCurrent, 0);
        DataSample engine = sample(PLACEHOLDER, 21);
        assertTrue(engine.parse());
        // Mode 21 takes speed from 41 0D 3C, which is 60, instead of the frame's 62.4.
        assertEquals(60, engine.speed, 0);
        assertEquals(1726, engine.engineRpm, 1e-9);
        assertEquals(0, engine.gearRatio + engine.cvtTemp + engine.awdCurrent, 0);
        DataSample awd = sample(PLACEHOLDER, 31);
        assertTrue(awd.parse());
        assertEquals(0.42, awd.awdCurrent, 1e-9);
        assertEquals(0, awd.speed + awd.engineTemp + awd.engineRpm + awd.rpm, 0);
    }
}
