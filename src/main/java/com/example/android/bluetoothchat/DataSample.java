package com.example.android.bluetoothchat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One data monitor sample: the CVT frame (the reply to 2101) with the engine and AWD replies
 * read in the same pass, decoded into engineering values.
 */
public final class DataSample {

    /**
     * The CVT frame's layout, one row per field: {byte offset in the reply (61 01 is bytes 0
     * and 1), length in bytes (big-endian, unsigned), scale, add}; value = raw * scale + add.
     * Rows 0..23 are the params-log columns LEVER .. TRQ_RTO in the header's order, row 24 the
     * engine brake level. Bytes 41..69 of the 0x46-byte frame are spare. Public, with the class,
     * so the car stand-in (stubs/car) builds its 2101 reply from the same table.
     */
    public static final double[][] FRAME = {
            /*  0 LEVER: -1 R, 0 P/N, 1..7 gear */ {2, 1, 1, -1},
            /*  1 VEHICLE_SPEED, km/h          */ {3, 2, 0.01, 0},
            /*  2 ENG_SPEED_SIG, rpm           */ {5, 2, 1, 0},
            /*  3 ACC_PEDAL_OPEN, /8           */ {7, 1, 0.03125, 0},
            /*  4 ATF_TEMP, C                  */ {8, 1, 1, -40},
            /*  5 GEAR_RATIO                   */ {9, 2, 0.001, 0},
            /*  6 STM_STEP                     */ {11, 1, 1, -30},
            /*  7 TGT_SEC_PRESS, MPa           */ {12, 1, 0.025, 0},
            /*  8 SEC_PRESS, MPa               */ {13, 1, 0.025, 0},
            /*  9 PRI_PRESS, MPa               */ {14, 1, 0.025, 0},
            /* 10 LINE_PRS, MPa                */ {15, 1, 0.025, 0},
            /* 11 LU_PRS, MPa                  */ {16, 1, 0.0125, -1.5},
            /* 12 ISOLT1, A                    */ {17, 1, 0.004, 0},
            /* 13 ETS_SOLENOID, A              */ {18, 1, 0.01, 0},
            /* 14 CVTF_DETERIORATION           */ {19, 4, 1, 0},
            /* 15 VSP_SENSOR, km/h             */ {23, 2, 0.01, 0},
            /* 16 ESTM_VSP_SIG, km/h           */ {25, 2, 0.01, 0},
            /* 17 PRI_SPEED_SEN, rpm           */ {27, 2, 1, 0},
            /* 18 PRI_SPEED, rpm               */ {29, 2, 1, 0},
            /* 19 SEC_SPEED, rpm               */ {31, 2, 1, 0},
            /* 20 ENG_SPEED, rpm               */ {33, 2, 1, 0},
            /* 21 SLIP_REV, rpm                */ {35, 2, 1, -32768},
            /* 22 VENG_TRQ, Nm                 */ {37, 2, 0.1, -1000},
            /* 23 TRQ_RTO                      */ {39, 1, 0.01, 0},
            /* 24 engine brake level, 0..4     */ {40, 1, 1, 0},
    };

    /** The CVT frame's length, as the adapter prints it before the frames. */
    public static final int FRAME_LENGTH = 0x46;

    /** The AWD reply to 2211100401 is "62 11 10" and one byte of lock current in these amps. */
    public static final double AWD_SCALE = 0.01;

    // Speed and time of the last good sample, for the G speed
    private static double lastSpeed;
    private static long lastMillis;

    private final String cvtResponse;
    private final int readMode;
    private final String awdResponse;
    private final String coolantResponse;
    private final String fuelResponse;
    private final String mafResponse;
    private final String engSpeedResponse;
    private final String vehicleSpeedResponse;
    private final String ecuDtcResponse;
    private final int dtcCount;
    private final int deteriorationDate;
    private final long millis;

    // The CVT frame's values, in the rows of FRAME
    private final double[] values = new double[FRAME.length];

    double engineRpm;
    double rpm;
    double speed;
    double accelerator;
    double horsePower;
    double engineTorque;
    double awdCurrent;
    double gSpeed;
    double consumptionL100Km;
    double fuelLevelPercent;
    double consumptionLH;
    double engineTemp;
    double cvtTemp;
    double clutchLockup;
    double slipRev;
    double torqueConverterRatio;
    double virtualGear;
    double gearRatio;
    double stepMotor;
    double finalTorque;
    double secPressureTarget;
    double secPressure;
    double priPressure;
    double linePressure;
    double deterioration;
    double luPressure;
    int engineBrake;
    String time;

    /**
     * Keeps the replies; nothing is decoded before parse(). The read mode says which replies
     * count: 0 all, 10 the CVT frame only, 20/21 the engine replies, 30/31 the AWD reply.
     */
    DataSample(ChatFragment activity, String cvtResponse, int readMode, String awdResponse,
               String coolantResponse, String fuelResponse, String mafResponse,
               String engSpeedResponse, String vehicleSpeedResponse, String ecuDtcResponse,
               int dtcCount, int deteriorationDate, int firstDeteriorationDate) {
        this.cvtResponse = cvtResponse;
        this.readMode = readMode;
        this.awdResponse = awdResponse;
        this.coolantResponse = coolantResponse;
        this.fuelResponse = fuelResponse;
        this.mafResponse = mafResponse;
        this.engSpeedResponse = engSpeedResponse;
        this.vehicleSpeedResponse = vehicleSpeedResponse;
        this.ecuDtcResponse = ecuDtcResponse;
        this.dtcCount = dtcCount;
        this.deteriorationDate = deteriorationDate;
        // This is the construction time, not the parse time; the G speed is measured against it.
        this.millis = System.currentTimeMillis();
        this.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * Decodes the sample. False unless the CVT reply is a whole frame: the 0x46-byte reply to
     * 2101 (61 01 ...), or, in the engine-only and AWD-only modes, ObdSession's placeholder
     * (no 61 01 header), which leaves the CVT values at 0.
     */
    boolean parse() {
        // Reassembled as ObdSession does for multi-frame replies: "046" then "n:" before each frame
        String hex = cvtResponse.replaceAll("[^0-9A-F:]", "");
        // For 0x46 the expected prefix is "0460:", the length followed by frame 0's label.
        if (!hex.startsWith(String.format("%03X0:", FRAME_LENGTH)))
            return false;
        // Drops "046" and every one-character label with its colon, which leaves only the frames'
        // hex digits.
        hex = hex.substring(3).replaceAll(".:", "");
        // Every frame whole: 6 bytes in frame 0, 7 in each later one (76 bytes, the last 6 unused)
        if (!hex.matches("[0-9A-F]{" + 2 * (6 + 7 * (FRAME_LENGTH / 7)) + "}"))
            return false;

        boolean cvt = hex.startsWith("6101");
        // A placeholder passes only in modes 20 and above. It must still have the full frame
        // length checked above.
        boolean placeholder = (20 <= readMode) && hex.startsWith("0000");
        if (!cvt && !placeholder)
            return false;
        boolean engine = (0 == readMode) || (20 == readMode) || (21 == readMode);
        boolean awd = (0 == readMode) || (30 == readMode) || (31 == readMode);

        if (cvt) {
            for (int i = 0; i < FRAME.length; i++) {
                int offset = (int) FRAME[i][0];
                // Offsets count bytes, and each byte is two hex digits. Row 1 reads digits 6..9;
                // raw 0x1388 = 5000 gives 50.00 km/h.
                long raw = Long.parseLong(hex.substring(2 * offset, 2 * (offset + (int) FRAME[i][1])), 16);
                values[i] = raw * FRAME[i][2] + FRAME[i][3];
            }
        }
        // Without a CVT frame, every value stays at the 0 the new array starts with.
        virtualGear = values[0];
        speed = values[1];
        rpm = values[2];
        accelerator = values[3];
        cvtTemp = values[4];
        gearRatio = values[5];
        stepMotor = values[6];
        secPressureTarget = values[7];
        secPressure = values[8];
        priPressure = values[9];
        linePressure = values[10];
        luPressure = values[11];
        clutchLockup = values[12];
        deterioration = values[14];
        slipRev = values[21];
        engineTorque = values[22];
        torqueConverterRatio = values[23];
        engineBrake = (int) values[24];

        if (engine) {
            int[] b;
            if (null != (b = replyBytes(coolantResponse, "4105", 1)))
                engineTemp = b[0] - 40;
            if (null != (b = replyBytes(fuelResponse, "412F", 1)))
                fuelLevelPercent = 100.0 * b[0] / 255;
            // MAF g/s to petrol L/h: air/fuel 14.7, 745 g per litre
            if (null != (b = replyBytes(mafResponse, "4110", 2)))
                consumptionLH = (256 * b[0] + b[1]) / 100.0 * 3600 / 14.7 / 745;
            if (null != (b = replyBytes(engSpeedResponse, "410C", 2)))
                engineRpm = (256 * b[0] + b[1]) / 4.0;
            // The frame's speed when there is one, else the engine's
            if (!cvt && (null != (b = replyBytes(vehicleSpeedResponse, "410D", 1))))
                speed = b[0];
        }
        if (awd) {
            int[] b = replyBytes(awdResponse, "621110", 1);
            if (null != b)
                awdCurrent = b[0] * AWD_SCALE;
        }

        // Metric horse power, torque at the CVT output, acceleration, consumption per distance
        horsePower = engineTorque * rpm / 7023;
        finalTorque = engineTorque * torqueConverterRatio * gearRatio;
        // km/h becomes m/s through /3.6. Going from 36 to 46 km/h in 1 s gives 2.78 m/s². The
        // previous sample is shared by all instances, and the first sample gives 0.
        gSpeed = ((0 < lastMillis) && (lastMillis < millis)) ? (speed - lastSpeed) / 3.6 / ((millis - lastMillis) / 1000.0) : 0;
        // 6 L/h at 60 km/h gives 10 L/100km. A standing car gives 0.
        consumptionL100Km = (0 < speed) ? consumptionLH * 100 / speed : 0;
        // Only a sample that parsed gets this far, so a failed parse leaves the previous speed and
        // time in place.
        lastSpeed = speed;
        lastMillis = millis;
        return true;
    }

    /**
     * The data bytes after a reply's header (e.g. "4105"), or null when the reply lacks them.
     */
    private static int[] replyBytes(String reply, String header, int count) {
        // Only upper-case hex digits survive. Spaces, line ends and the prompt are dropped.
        String hex = reply.replaceAll("[^0-9A-F]", "");
        // A missing header gives indexOf -1, so start falls below header.length() and the method
        // returns null. Only the first match counts.
        int start = hex.indexOf(header) + header.length();
        if ((start < header.length()) || (hex.length() < start + 2 * count))
            return null;
        int[] bytes = new int[count];
        for (int i = 0; i < count; i++)
            bytes[i] = Integer.parseInt(hex.substring(start + 2 * i, start + 2 * i + 2), 16);
        return bytes;
    }

    /**
     * The frame's values under the params-log header, LEVER .. TRQ_RTO, tab-separated.
     */
    String getLogLine() {
        StringBuilder line = new StringBuilder();
        // Only rows 0..23 are logged. The engine brake level in row 24 is not.
        for (int i = 0; i < 24; i++) {
            if (0 < i)
                line.append('\t');
            // Rows with a scale of 1 or more print as whole numbers; finer rows print with three
            // decimals.
            line.append(String.format(Locale.US, (1 <= FRAME[i][2]) ? "%.0f" : "%.3f", values[i]));
        }
        return line.toString();
    }

    /**
     * One line of the main values for the list.
     */
    String getSummary() {
        int[] status = replyBytes(ecuDtcResponse, "4101", 1);
        // Bit 7 is the warning lamp. The low seven bits are the number of stored codes.
        String ecuDtc = (null == status) ? "-" : Integer.toString(status[0] & 0x7F);
        return String.format("%s  %.0f km/h  %.0f rpm  gear %.2f  CVT %.0f°C  engine %.0f°C  %.1f L/h  AWD %.2f A  CVT DTC %d  ECU DTC %s  CVTF %d",
                time, speed, (0 < engineRpm) ? engineRpm : rpm, gearRatio, cvtTemp, engineTemp,
                consumptionLH, awdCurrent, dtcCount, ecuDtc, deteriorationDate);
    }
}
