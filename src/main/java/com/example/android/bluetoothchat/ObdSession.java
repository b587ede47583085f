/*
 * Runs an OBD read session as a numbered state machine. Each state either sends one command
 * through the shared ChatFragment and records the prompt text that marks its reply as complete, or
 * parses the buffered reply and picks the next state. Incoming text reaches onResponse and is
 * appended to a buffer. Every onResponse and tick call runs checkPrompt, which calls
 * sendNextCommand once the expected prompt is present and then empties the buffer. The mode
 * selects a one-shot read or the repeating read loop, while the fragment's subsystemFilter and
 * clearRequest steer the loop and any final clear or reset command. start() also starts a PollTask
 * that posts a handler message once per second.
 */
package com.example.android.bluetoothchat;

import android.os.Handler;

/**
 * One OBD session (poll, command and read).
 * State machine driven by the poll timer and incoming responses.
 */

final class ObdSession {

    /**
     * The fragment is both the command sink (sendMessage) and shared state: states read and write
     * its flags, counters, result lines, subsystemFilter, clearRequest and engineBrake.
     */
    final ChatFragment activity;

    // Local instance of the timertask
    PollTask poller = null;

    /**
     * Selects the path: 4 jumps from state 40 to the ECU states and ends at state 180, and case 70
     * sends 1 to the CVT DTC read, 2 to the deterioration read, 3 through both and then into the
     * repeating parameter loop, and 5 to the engine brake read.
     */
    int mode;
    /**
     * The state that sendNextCommand will run next; 0 means idle, and checkPrompt then does
     * nothing. Each case sets it so that the next matched prompt runs the following state.
     */
    int state;
    /**
     * While this is empty, onResponse discards incoming text and checkPrompt never advances, which
     * is why result states clear it before they either send again or stop.
     */
    String expectedPrompt;  // prompt to look for
    /**
     * Holds the text received since the last state ran; checkPrompt empties it only after
     * sendNextCommand returns, so a result state and any states it chains into within the same
     * call still see the reply.
     */
    String buffer;          // buffer current response
    /**
     * Set only around the append in onResponse; checkPrompt returns early while it is true.
     */
    boolean appending;

    // For multi-response reads
    String awdResponse;
    /**
     * These reply strings are filled by states 140 to 220 and passed into DataSample at states 101
     * and 240; state 101 empties all of them except ecuDtcResponse after each sample.
     */
    String coolantResponse;
    String fuelResponse;
    String mafResponse;
    String engSpeedResponse;
    String vehicleSpeedResponse;
    String ecuDtcResponse;

    /**
     * Both flags matter only to case 70 in mode 3: state 10 clears cvtDtcRead, and the full-chain
     * branch of state 101 clears both, so the next pass reads them again.
     */
    boolean cvtDtcRead;         // true once CVT DTC has been read
    boolean deteriorationRead;  // true once CVT Deterioration has been read
    /**
     * Parsed from the CVT DTC reply at state 81 and passed into both DataSample constructions; it
     * stays 0 if no code list was parsed.
     */
    int dtcCount;
    /**
     * Holds the last value parsed at state 91, which is also passed into each sample.
     */
    int deteriorationDate;
    /**
     * -1 means nothing has been read yet, so only the first successful parse in this session is
     * kept.
     */
    int firstDeteriorationDate; //Number on first occurrence
    // Number of ticks since last data received
    public int tickCount;

    /**
     * Builds an idle session in state 0 with its own PollTask; nothing is sent until start() is
     * called.
     */
    public ObdSession(ChatFragment activity, Handler handler, int mode) {
        this.activity = activity;
        this.mode = mode;
        this.state = 0;
        this.expectedPrompt = "";
        this.buffer = "";
        this.appending = false;
        // PollTask is a java.util.TimerTask, and a TimerTask can be scheduled only once, so each
        // session needs a fresh PollTask and start may run only once per session.
        this.poller = new PollTask(activity, handler);

        // Clearing this fragment flag turns back on the log lines and result lines that states
        // write only while no sample has yet been parsed.
        this.activity.dataReceived = false;

        this.awdResponse = "";
        this.coolantResponse = "";
        this.fuelResponse = "";
        this.mafResponse = "";
        this.engSpeedResponse = "";
        this.vehicleSpeedResponse = "";
        this.ecuDtcResponse = "";

        this.cvtDtcRead = false;
        this.deteriorationRead = false;
        this.dtcCount = 0;
        this.deteriorationDate = 0;
        this.firstDeteriorationDate = -1;

        this.tickCount = 0;
    }

    /**
     * Begins at the reset state. sendNextCommand sends the first command at once, and only then
     * does the poller start; PollTask schedules itself at a fixed rate of 1000 ms with no initial
     * delay and posts message 6 to the handler on each run.
     */
    public void start() {

        // Set the initial state, kick off the poller
        this.state = 10;
        sendNextCommand();
        this.poller.start();
    }

    /**
     * Cancels only the poller's Timer and leaves state, buffer and prompt as they are. A cancelled
     * Timer rejects any later schedule, so this session cannot be started again.
     */
    public void stop() {

        if (null != poller)
            poller.stop();
    }

    public void onResponse(String response) {
        // Any incoming text counts as activity on the link, so the idle-tick counter restarts
        // before the text is buffered.
        this.tickCount = 0;

        // Text that arrives while no prompt is expected, for example after a one-shot read has
        // stopped, is dropped rather than buffered.
        if (0 < expectedPrompt.length()) {

            this.appending = true;
            this.buffer += response;
            this.appending = false;

        }
        // Calling tick here checks a reply at once instead of waiting for the next poll, and it
        // leaves tickCount at 1.
        tick();
    }

    /**
     * Called on each poll timer tick
     */

    public void tick() {

        // The counter rises on poll ticks and on each response. Because onResponse zeroes it
        // first, reaching 30 takes 29 further ticks with no response in between.
        this.tickCount++;

        // No data in last 30 ticks?
        if ((30 == this.tickCount) && !activity.connectionLost && activity.monitoring) {
            this.tickCount = 0;
            activity.mChatService.reconnect();
            activity.connectionLost = true;
        }
        // Every tick re-checks the buffer, so a prompt already buffered still advances the session
        // on the next tick.
        checkPrompt();
    }

    /**
     * Advances only when a prompt is expected and present; for example, with expectedPrompt ">"
     * and buffer "41 05 7B\r\r>", lastIndexOf finds ">" and the pending state runs.
     */
    public void checkPrompt() {

        if (0 == state)
            return; // idle

        if (this.appending)
            return;

        // lastIndexOf searches the whole accumulated buffer, so a prompt split across two
        // onResponse calls still matches once both parts have arrived.
        if ((0 < this.expectedPrompt.length())
                && (-1 != this.buffer.lastIndexOf(this.expectedPrompt))) {

            // sendNextCommand must run before the buffer is emptied because result states read
            // this.buffer; with the order swapped they would parse an empty reply.
            sendNextCommand();
            this.buffer = "";

        }
    }

    /**
     * Runs the state held in state. Command states send text and set expectedPrompt, result states
     * parse buffer, and some states set a new state and call this method again to run it within
     * the same call. Unknown values fall to default and do nothing.
     */
    private void sendNextCommand() {
        String cleanStr;
        String scanfBuf;
        String msg;

        switch (state) {

            case 0: //NEXT:
            default:
                break;

            case 10: //RESET:
                activity.resultLines.clear();
                cvtDtcRead = false;
                activity.sendMessage(" ATZ\r");
                // The reset reply is matched by its banner text rather than by ">", so this state
                // waits until the adapter identifies itself.
                this.expectedPrompt = "ELM327";
                state = 11;
                break;

            case 11: //ELECHO0:
                activity.sendMessage(" ATE0\r");
                this.expectedPrompt = ">";
                state = 12;
                break;

            case 12:
                activity.sendMessage(" ATE0\r");
                this.expectedPrompt = ">";
                state = 20;
                break;

            case 20: //EALLOWLONG:
                activity.sendMessage(" ATAL\r");
                this.expectedPrompt = ">";
                state = 30;
                break;

            case 30:
                activity.sendMessage(" ATST32\r");
                this.expectedPrompt = ">";
                state = 40;
                break;

            case 40:
                activity.sendMessage(" ATSW00\r");
                this.expectedPrompt = ">";


                // Mode 4 skips states 50 to 100 and goes straight to the ECU states; every other
                // mode sets up the CVT link first.
                if (4 == this.mode)
                    state = 110; //ECUPARAMS;
                else
                    state = 50;
                break;

            case 50:
                activity.sendMessage(" ATSP6\r");
                this.expectedPrompt = ">";
                state = 60;
                break;

            case 60: //NEWHEADER:
                activity.sendMessage(" ATSH7E1\r");
                this.expectedPrompt = ">";
                state = 70; //NEWCMD:
                break;

            case 70: //NEWCMD:
                activity.sendMessage("10C0\r");
                this.expectedPrompt = ">";
                // The command above is sent on every branch. Mode 3 takes the first unread item in
                // order: DTC, then deterioration, then the parameter read at state 100.
                if ((1 == this.mode) || ((3 == this.mode) && !cvtDtcRead)) {

                    state = 80;
                } else if ((2 == this.mode) || ((3 == mode) && !deteriorationRead)) {
                    state = 90;
                } else {
                    if (3 == this.mode)
                        state = 100;
                    else if (5 == this.mode)
                        state = 230;
                }
                break;

            case 80: //DTCREAD:
                activity.sendMessage(" 17FF00\r");
                this.expectedPrompt = ">";

                state = 81;
                break;

            case 81: //DTCRESULT:
                // Line breaks become spaces for the log; the filter below then strips everything
                // except uppercase hex digits and ':' frame markers.
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                // As in the other result states, log and result lines are written only until a
                // sample has parsed, so the repeating loop does not flood them.
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "DTC RESULT: " + cleanStr, activity.loggingToFile);

                // Set before parsing, so a reply that matches nothing still counts as read and
                // mode 3 moves on.
                cvtDtcRead = true;
                cleanStr = cleanStr.replaceAll("[^0-9A-F:]", "");
                // A filtered reply of exactly "5700", with a count of 00 and nothing after it,
                // means no stored codes.
                if ((4 == cleanStr.length()) &&
                        cleanStr.substring(0, 4).equals("5700")) {

                    if (!activity.dataReceived) {
                        activity.resultLines.add(" ");
                        activity.resultLines.add("OK: NO CVT DTC");
                    }

                } else {

                    // A ':' at index 4 marks a multi-frame reply. Dropping the first three
                    // characters and every character-plus-colon pair joins the frames; for
                    // example, "0091:5701D000" becomes "1:5701D000" and then "5701D000".
                    if ((5 <= cleanStr.length()) &&
                            cleanStr.substring(4, 5).contains(":")) {
                        cleanStr = cleanStr.substring(3).replaceAll(".:", "");
                    }

                    if ((4 <= cleanStr.length()) &&
                            cleanStr.substring(0, 2).equals("57")) {

                        cleanStr = cleanStr.substring(2);
                        // The two hex digits after "57" give the count; for example, "02" gives
                        // dtcCount 2.
                        dtcCount = Integer.parseInt(cleanStr.substring(0, 2), 16);
                        scanfBuf = cleanStr.substring(2);

                        cleanStr = "";

                        // Each code is four hex digits followed by two skipped digits. For
                        // example, scanfBuf "D000AB0123CD" yields "D000 0123 ", with AB and CD
                        // skipped, and the replacements below then give "U1000 0123 ".
                        while (scanfBuf.length() >= 4) {
                            cleanStr += scanfBuf.substring(0, 4) + " ";
                            scanfBuf = scanfBuf.substring(4);
                            if (scanfBuf.length() >= 2)
                                scanfBuf = scanfBuf.substring(2);
                        }
                        // Empty "0000" slots are removed, which leaves their trailing spaces
                        // behind.
                        cleanStr = cleanStr.replaceAll("0000", "");
                        cleanStr = cleanStr.replaceAll("D000", "U1000");
                        cleanStr = cleanStr.replaceAll("D001", "U1001");

                        msg = String.format("%d CVT DTC DETECTED: ", dtcCount);
                        msg += cleanStr;
                        if (!activity.dataReceived) {
                            activity.resultLines.add(" ");
                            activity.resultLines.add(msg);
                            activity.resultLines.add("Hold Read button to clear (reset) CVT DTC");
                        }
                    }
                }

                // Mode 3 chains back to state 70 within this same call to pick its next read; the
                // other modes end here.
                if (3 == this.mode) {

                    state = 70; //NEWCMD;
                    sendNextCommand();

                } else {

                    // One-shot reads stop the timer and go idle. A clear command is sent only when
                    // the fragment's clearRequest is 2, and zeroing it consumes the request; the
                    // reply to that command is not awaited, since expectedPrompt is empty.
                    this.poller.stop();
                    state = 0; //NEXT;
                    /* send the requested CVT DTC clear */
                    if (2 == activity.clearRequest) {

                        activity.clearRequest = 0;
                        activity.sendMessage(" 14FF00\r");
                    }
                }
                break;


            case 90: //DETERIORATEREAD:
                activity.sendMessage(" 2103\r");
                this.expectedPrompt = ">";

                state = 91;
                break;


            case 91: //DETERIORATERESULT:
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";

                state = 0; //NEXT;
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "DETERIORATION RESULT: " + cleanStr, activity.loggingToFile);

                deteriorationRead = true;
                // Here ':' is also removed, so frames are not joined; the reply must begin with
                // "6103" followed by at least eight hex digits.
                cleanStr = cleanStr.replaceAll("[^0-9A-F]", "");
                if ((12 <= cleanStr.length()) &&
                        cleanStr.substring(0, 4).equals("6103")) {

                    cleanStr = cleanStr.substring(4);
                    // Only the first eight digits after "6103" are used; for example,
                    // "61030001E240FF" gives "0001E240", which is 123456.
                    cleanStr = cleanStr.substring(0, 8);
                    // The 4 bytes are unsigned, so a value above 7FFFFFFF keeps its bits in the int.
                    deteriorationDate = Integer.parseUnsignedInt(cleanStr, 16);
                    if (-1 == this.firstDeteriorationDate)
                        this.firstDeteriorationDate = deteriorationDate;

                    if (!activity.dataReceived) {
                        msg = String.format("CVTF DETERIORATION DATE: %d", deteriorationDate);
                        if (deteriorationDate > 210000)
                            msg += "  CHANGE CVT FLUID!";

                        ChatFragment.writeLog(1, msg, activity.loggingToFile);
                        activity.resultLines.add(" ");
                        activity.resultLines.add(msg);
                        activity.resultLines.add("Hold Read button to clear (reset) DETERIORATION DATE ");
                    }
                }

                if (3 == this.mode) {

                    state = 70; //NEWCMD;
                    sendNextCommand();

                } else {

                    this.poller.stop();
                    state = 0; //NEXT;
                    /* send the requested deterioration date reset */
                    if (2 == activity.clearRequest) {

                        activity.clearRequest = 0;
                        activity.sendMessage(" 3B0200000000\r");
                    }
                }
                break;


            case 100: //READPARAMS:
                activity.sendMessage(" 2101\r");
                this.expectedPrompt = ">";
                state = 101;
                break;

            case 101: //READRESULT:
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "READPARAMS RESULT: " + cleanStr, activity.loggingToFile);

                // DataSample receives the CVT reply together with the stored engine, AWD and DTC
                // values, and its parse() decides whether the frame counts.
                DataSample sample = new DataSample(
                        activity, cleanStr, activity.subsystemFilter, awdResponse,
                        coolantResponse, this.fuelResponse, mafResponse,
                        engSpeedResponse, vehicleSpeedResponse, ecuDtcResponse,
                        dtcCount, deteriorationDate, firstDeteriorationDate);

                // The replies are emptied so that a later sample never reuses one from an earlier
                // pass; ecuDtcResponse and the counters carry over.
                awdResponse = "";
                coolantResponse = "";
                this.fuelResponse = "";
                mafResponse = "";
                engSpeedResponse = "";
                vehicleSpeedResponse = "";

                if (sample.parse()) {
                    // A good frame zeroes the dropped-frame count; on a bad frame the
                    // pre-increment means the first drop already shows 1 in the status.
                    activity.droppedFrames = 0;
                    activity.setStatus("connected, data ok");
                    if (21 != activity.subsystemFilter) {
                        ChatFragment.writeLog(2, sample.getLogLine(), activity.loggingToFile);
                    }

                    // From here on, dataReceived suppresses the one-time result and log lines in
                    // every state, and monitoring enables the reconnect check in tick.
                    activity.dataReceived = true;
                    activity.monitoring = true;
                    activity.getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // The summary replaces all earlier result lines.
                    activity.resultLines.clear();
                    activity.resultLines.add(sample.getSummary());

                    activity.dataView.setActive(true);
                    activity.dataView.showSample(sample);
                } else {
                    activity.setStatus(String.format("connected, data frames dropped: %d", ++activity.droppedFrames));
                }

                // A single read stops here, so the subsystemFilter routing below never runs.
                if (activity.stopRequested) {

                    activity.monitoring = false;
                    this.poller.stop();
                    state = 0; //NEXT;
                    break;
                }

                // The subsystemFilter picks what to poll next. 10 loops over CVT only, 21 over the engine
                // PIDs only, and 31 over AWD only. Any other value runs the full ECU, engine and
                // AWD chain, and clears the read flags so mode 3 reads DTC and deterioration
                // again.
                if (10 == activity.subsystemFilter)
                    state = 70; //NEWCMD;
                else if (21 == activity.subsystemFilter) {
                    // State 141 only reads the fuel reply, so the fuel request goes out here.
                    activity.sendMessage(" 012F\r");
                    this.expectedPrompt = ">";
                    state = 141; //ENGINEREAD;
                    // Breaks without chaining, because a command is already out and its reply must
                    // come back through checkPrompt first.
                    break;
                } else if (31 == activity.subsystemFilter)
                    state = 210; //AWDREAD;
                else {
                    state = 110; //ECUPARAMS;
                    cvtDtcRead = false;
                    deteriorationRead = false;
                }
                // Runs the chosen state at once, so the next command goes out without waiting for
                // a tick.
                sendNextCommand();
                break;

            case 110: //ECUPARAMS:
                activity.sendMessage(" ATSP6\r");
                this.expectedPrompt = ">";
                state = 120;
                break;

            case 120: //ECUHEADER:
                activity.sendMessage(" ATSH7E0\r");
                this.expectedPrompt = ">";
                state = 130;
                break;

            case 130: //ECUREAD:
                activity.sendMessage(" 0105\r");
                this.expectedPrompt = ">";
                state = 140;
                break;

            case 140: //ENGINEREAD:
                // Each engine state stores the reply to the previous request and sends the next
                // request within the same case, so one prompt both finishes one read and starts
                // the next.
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "CoolanTemp RESULT: " + cleanStr, activity.loggingToFile);

                coolantResponse = cleanStr;

                activity.sendMessage(" 012F\r");
                this.expectedPrompt = ">";
                state = 141;
                break;

            case 141: //ENGINEREAD:
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "Fuel RESULT: " + cleanStr, activity.loggingToFile);

                this.fuelResponse = cleanStr;

                activity.sendMessage(" 0110\r");
                this.expectedPrompt = ">";
                state = 150;
                break;

            case 150: //ENGINEREAD:
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "InjPulse RESULT: " + cleanStr, activity.loggingToFile);

                mafResponse = cleanStr;

                activity.sendMessage(" 010C\r");
                this.expectedPrompt = ">";
                state = 160;

                break;
            case 160: //ENGINEREAD:
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "EngSpeed RESULT: " + cleanStr, activity.loggingToFile);

                engSpeedResponse = cleanStr;

                activity.sendMessage(" 010D\r");
                this.expectedPrompt = ">";
                state = 170;
                break;

            case 170: //ENGINEREAD:
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "VehicleSpeed RESULT: " + cleanStr, activity.loggingToFile);

                vehicleSpeedResponse = cleanStr;

                // Mode 20 is switched to 21 after the first full pass. From then on, loops start
                // with the fuel request and skip the coolant read.
                if (20 == activity.subsystemFilter)
                    activity.subsystemFilter = 21;

                if (21 == activity.subsystemFilter) {
                    // feed a placeholder frame to the result parser
                    state = 101; // READRESULT;
                    this.buffer = "046  0: 00 00 00 00 00 00  1: 00 00 00 00 00 00 00  2: 00 00 00 00 00 FF 00  3: 00 00 00 00 00 00 00  4: 00 00 00 00 00 00 00  5: 00 00 00 00 00 00 00  6: 00 00 00 00 00 00 00  7: 00 00 00 00 00 00 00  8: 00 00 00 00 00 00 00  9: 00 00 00 00 00 00 00  A: 00 00 00 00 00 00 00";
                    // Running state 101 within this call parses the literal above as its main
                    // reply together with the engine replies just stored, and state 101 then
                    // routes the loop again.
                    sendNextCommand();
                    break;
                }

                activity.sendMessage(" 0101\r");
                this.expectedPrompt = ">";
                state = 180;
                break;


            case 180: //ENGINEREAD:
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "ECU DTC RESULT: " + cleanStr, activity.loggingToFile);

                ecuDtcResponse = cleanStr;

                // Mode 4 ends here after parsing this reply; the other modes continue to the AWD
                // states.
                if (4 == this.mode) {

                    cleanStr = cleanStr.replaceAll("[^0-9A-F:]", "");
                    // A leading ':' left by the filter is dropped, so the "4101" check starts at
                    // index 0.
                    if (cleanStr.startsWith(":"))
                        cleanStr = cleanStr.substring(1);

                    // A filtered reply beginning "410100" has a status byte of 00, which the code
                    // reports as no ECU codes.
                    if ((6 <= cleanStr.length()) &&
                            cleanStr.substring(0, 6).equals("410100")) {

                        if (!activity.dataReceived) {
                            activity.resultLines.add(" ");
                            activity.resultLines.add("OK: NO ECU DTC");
                        }
                    } else {


                        if ((5 <= cleanStr.length()) &&
                                cleanStr.substring(4, 5).contains(":")) {
                            // Joins frames in the same way as state 81.
                            cleanStr = cleanStr.substring(3).replaceAll(".:", "");
                        }

                        if ((6 <= cleanStr.length()) &&
                                cleanStr.substring(0, 4).equals("4101")) {

                            scanfBuf = cleanStr.substring(4);
                            cleanStr = scanfBuf.substring(0, 2);
                            int ecuDtcCount = Integer.parseInt(cleanStr, 16);
                            // The top bit of the status byte is the lamp flag and is masked off,
                            // leaving the code count. For example, 0x83 and 0x03 both give 3.
                            ecuDtcCount &= 0x7F;

                            scanfBuf = scanfBuf.substring(2);

                            cleanStr = "";
                            while (scanfBuf.length() >= 4) {
                                cleanStr += scanfBuf.substring(0, 4) + " ";
                                scanfBuf = scanfBuf.substring(4);
                                if (scanfBuf.length() >= 2)
                                    scanfBuf = scanfBuf.substring(2);
                            }
                            cleanStr = cleanStr.replaceAll("0000", "");
                            cleanStr = cleanStr.replaceAll("D000", "U1000");

                            msg = String.format("%d ECU DTC DETECTED. ", ecuDtcCount);
                            msg += "To view DTC list, send code 03 immediately after DTC reading";

                            if (!activity.dataReceived) {
                                activity.resultLines.add(" ");
                                activity.resultLines.add(msg);
                                activity.resultLines.add("Hold Read button to clear (reset) ECU DTC");
                            }
                        }
                    }

                    // Ends the same way as the one-shot CVT states, with its own clear command.
                    this.poller.stop();
                    state = 0; //NEXT;
                    /* send the requested ECU DTC clear */
                    if (2 == activity.clearRequest) {

                        activity.clearRequest = 0;
                        activity.sendMessage(" 04\r");
                    }
                    break;
                }

                // In the full chain, the AWD states follow the engine reads.
                state = 190;
                sendNextCommand();
                break;


            case 190: //AWDPARAM:
                activity.sendMessage(" ATSP6\r");
                this.expectedPrompt = ">";
                state = 191;
                break;

            case 191:
                activity.sendMessage(" ATSP5\r");
                this.expectedPrompt = ">";
                state = 200;
                break;

            case 200: //AWDHEADER:
                activity.sendMessage(" ATSH8522FC\r");
                this.expectedPrompt = ">";
                state = 210;
                break;

            case 210: //AWDREAD:
                activity.sendMessage(" 2211100401\r");
                this.expectedPrompt = ">";
                state = 220;
                break;

            case 220: //AWDREAD:
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "READAWD RESULT: " + cleanStr, activity.loggingToFile);

                this.expectedPrompt = "";
                awdResponse = cleanStr;

                // In the same way that filter 20 becomes 21 at state 170, filter 30 becomes 31
                // after the first AWD pass.
                if (30 == activity.subsystemFilter)
                    activity.subsystemFilter = 31;
                if (31 == activity.subsystemFilter) {
                    // feed a placeholder frame to the result parser
                    state = 101; // READRESULT;
                    this.buffer = "046  0: 00 00 00 00 00 00  1: 00 00 00 00 00 00 00  2: 00 00 00 00 00 FF 00  3: 00 00 00 00 00 00 00  4: 00 00 00 00 00 00 00  5: 00 00 00 00 00 00 00  6: 00 00 00 00 00 00 00  7: 00 00 00 00 00 00 00  8: 00 00 00 00 00 00 00  9: 00 00 00 00 00 00 00  A: 00 00 00 00 00 00 00";
                } else
                    state = 50;
                sendNextCommand();
                break;


            case 230: //ENGINEBRAKEREAD:
                activity.sendMessage(" 2101\r");
                this.expectedPrompt = ">";
                state = 240;
                break;

            case 240: //ENGINEBRAKERESULT
                cleanStr = this.buffer.replace("\r", " ").replace("\n", " ");
                this.expectedPrompt = "";
                if (!activity.dataReceived)
                    ChatFragment.writeLog(1, "READ ENGINE BRAKE (PARAMS) RESULT: " + cleanStr, activity.loggingToFile);

                // With clearRequest 2 this state writes the fragment's engineBrake instead of
                // showing it; for example, engineBrake 2 sends " 3B0102\r".
                if (2 == activity.clearRequest) {
                    activity.clearRequest = 0;
                    msg = " 3B010";
                    msg += Integer.toString(activity.engineBrake) + "\r";
                    activity.sendMessage(msg);
                } else {

                    sample = new DataSample(
                            activity, cleanStr, activity.subsystemFilter, awdResponse,
                            coolantResponse, this.fuelResponse, mafResponse,
                            engSpeedResponse, vehicleSpeedResponse, ecuDtcResponse,
                            dtcCount, deteriorationDate, firstDeteriorationDate);

                    if (sample.parse()) {
                        // A failed parse leaves engineBrake at -1 before the dialog is shown.
                        activity.engineBrake = sample.engineBrake;
                    } else {
                        activity.engineBrake = -1;
                    }
                    activity.showEngineBrakeDialog();
                }

                // Both branches end the session and go idle.
                this.poller.stop();
                state = 0; //NEXT;
                break;
        }
    }
}
