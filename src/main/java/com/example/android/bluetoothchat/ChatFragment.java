/*
 * Runs the Bluetooth diagnostic screen. onCreate loads saved settings and checks for a Bluetooth
 * adapter. onStart then either asks the user to turn Bluetooth on or calls setupChat. setupChat
 * attaches a listener to each button and creates the Bluetooth service and the auto-start helper,
 * which share one handler. A picked device comes back through onActivityResult to connectToDevice,
 * which remembers its address for later reconnects. The options menu reads and toggles the
 * package-visible state fields and saves each setting change to shared preferences at once, and
 * stopAllThreads shuts down the background objects when the fragment is destroyed.
 */
package com.example.android.bluetoothchat;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.common.logger.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * This fragment controls Bluetooth to communicate with other devices.
 */
public class ChatFragment extends android.support.v4.app.Fragment {


    // Intent request codes
    static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    /**
     * onActivityResult tells results apart by these request codes, so all three values must stay
     * distinct; only the secure one is package-visible.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    // Debugging
    private static final String TAG = "BluetoothChatFragment";
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    /**
     * Opened in onCreate; onOptionsItemSelected edits it, so menu handling relies on onCreate
     * having run.
     */
    SharedPreferences preferences;
    /**
     * Set in onAttach, which Android calls before onCreate, so onCreate can already use it.
     */
    ChatFragmentListener listener;
    // Layout Views
    private ListView mConversationView;
    EditText mOutEditText;
    private Button mSendButton;
    /**
     * Assigned in onViewCreated and wired in setupChat, so setupChat must run after the view
     * exists.
     */
    Button mEcuDiagButton;
    Button mCvtDiagButton;
    Button mCvtDeteriorationButton;
    Button mCvtParamsButton;
    Button mEngineBrakeButton;
    // Address of the last selected device
    String address;
    // Array adapter for the conversation thread
    ArrayAdapter resultLines;
    /**
     * Picks the freeze item's title in onPrepareOptionsMenu and decides in onOptionsItemSelected
     * whether that item stops monitoring or starts it.
     */
    boolean monitoring = false;
    boolean initialized = false;
    /**
     * Defaults only until onCreate replaces it with the saved value (true on first run).
     */
    boolean loggingToFile = true;
    private boolean keepConsumptionBetweenSessions = true;
    private boolean voiceNotifications = false;
    int reconnectTicks = 18;
    int cycleIndex = 0;
    AutoStart interactionTracker = null;
    int retryCount = 0;
    /**
     * Used as the checked index in showEngineBrakeDialog; -1 makes the dialog open with no choice
     * selected.
     */
    int engineBrake = -1;
    // 0 = all, 10 = CVT only, 20/21 = ECU only, 30/31 = AWD only
    public int subsystemFilter = 0;
    /**
     * Set when the user freezes monitoring from the menu.
     */
    boolean stopRequested = false;
    int monitorTicks = 0;
    String lastMessage = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    BluetoothChatService mChatService = null;
    /**
     * Stopped by both stopAllThreads and the freeze menu item, and each of them checks for null
     * first.
     */
    ObdSession session = null;
    boolean waitingForReply = false;
    int clearRequest = 0;
    boolean dataReceived = false;
    boolean connectionLost = false;
    int pendingAction = 0;
    int droppedFrames = 0;
    String connectedDeviceName = null;
    GaugeFragment dataView = null;

    /**
     * Listener that is called whenever the user presses the action button on the soft keyboard
     */
    private TextView.OnEditorActionListener mWriteListener = new EditorActionListener(this);
    /**
     * Created with the fragment and passed to both the Bluetooth service and the auto-start helper
     * in setupChat, so messages from both reach this fragment through this one handler.
     */
    final Handler handler = new ChatHandler(this);

    /**
     * Each object is stopped only if it exists; before setupChat runs, mChatService and
     * interactionTracker are still null, so an early call skips them.
     */
    public void stopAllThreads() {
        if (mChatService != null) {
            mChatService.stop();
        }
        if (session != null) {
            session.stop();
        }
        if (interactionTracker != null) {
            interactionTracker.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults on first run: file logging on, keep consumption on, voice notifications off,
        // and filter 0, meaning all subsystems.
        preferences = getActivity().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        loggingToFile = preferences.getBoolean("cvtz50enableloggingtofile", true);
        keepConsumptionBetweenSessions = preferences.getBoolean("cvtz50KeepConsumptionBetweenSessions", true);
        voiceNotifications = preferences.getBoolean("cvtz50EnableVoiceNotifications", false);
        // The host activity gets the saved voice setting as soon as it is loaded.
        listener.setVoiceNotifications(voiceNotifications);
        subsystemFilter = preferences.getInt("cvtz50readsubsystemonly", 0);
        setHasOptionsMenu(true);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            android.support.v4.app.FragmentActivity activity = getActivity();
            Toast.makeText(activity, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // onCreate still returns normally after finish; onStart checks for the null adapter so
            // nothing else touches it.
            activity.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When Bluetooth is off, setup waits for the REQUEST_ENABLE_BT result. Otherwise
        // mChatService being null means setup has not run yet, so it runs at most once.
        // Without Bluetooth, onCreate has already finished the activity and nothing is set up.
        if (mBluetoothAdapter == null) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else if (mChatService == null) {
            setupChat();
        }
    }

    @Override
    public void onDestroy() {
        // Background work is stopped before the superclass tears the fragment down.
        stopAllThreads();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // State 0: the service is idle, so start it
        if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_NONE) {
            mChatService.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false keeps the inflated view out of the container, because the fragment manager adds
        // it.
        return inflater.inflate(R.layout.fragment_bluetooth_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views are looked up here, which happens before onStart, so setupChat finds them set.
        mConversationView = (ListView) view.findViewById(R.id.in);
        mOutEditText = (EditText) view.findViewById(R.id.edit_text_out);
        mSendButton = (Button) view.findViewById(R.id.button_send);
        mEcuDiagButton = (Button) view.findViewById(R.id.button_ecudiag);
        mCvtDiagButton = (Button) view.findViewById(R.id.button_cvtdiag);
        mCvtDeteriorationButton = (Button) view.findViewById(R.id.button_cvtdeterioration);
        mCvtParamsButton = (Button) view.findViewById(R.id.button_cvtparams);
        mEngineBrakeButton = (Button) view.findViewById(R.id.button_enginebrake);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a clear
            // message instead of failing later on first use.
            listener = (ChatFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChatFragmentListener");
        }
    }

    /**
     * Set up the UI and background operations for chat.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        // The conversation list shows whatever lines are added to this adapter, starting with the
        // welcome lines below.
        resultLines = new ArrayAdapter<>(getActivity(), R.layout.message);
        mConversationView.setAdapter(resultLines);
        mOutEditText.setOnEditorActionListener(mWriteListener);
        mOutEditText.setFocusableInTouchMode(false);
        mSendButton.setOnClickListener(new SendClickListener(this));
        mEcuDiagButton.setOnClickListener(new ModeFourClickListener(this));
        mEcuDiagButton.setOnLongClickListener(new ClearEcuDtcLongClickListener(this));
        mCvtDiagButton.setOnClickListener(new ModeOneClickListener(this));
        mCvtDiagButton.setOnLongClickListener(new ClearCvtDtcLongClickListener(this));
        mCvtDeteriorationButton.setOnClickListener(new ModeTwoClickListener(this));
        mCvtDeteriorationButton.setOnLongClickListener(new ClearCvtfDeteriorationLongClickListener(this));
        mCvtParamsButton.setOnClickListener(new ModeThreeClickListener(this));
        mEngineBrakeButton.setOnClickListener(new ModeFiveClickListener(this));
        // The service posts its events to the shared handler.
        mChatService = new BluetoothChatService(getActivity(), handler);
        mOutStringBuffer = new StringBuffer("");
        // Created and started only after the service exists, and it gets the same handler.
        interactionTracker = new AutoStart(this, handler);
        interactionTracker.start();
        resultLines.add("CVTz50 for Nissan Murano Z51. \r\nVisit http://guide.example/ for user guide and updates.");
        resultLines.add(" ");
        resultLines.add("Data Monitor will be started in 10 seconds. Press any button to cancel.");
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    void sendMessage(String message) {
        // State 3: connected
        if (mChatService.getState() == BluetoothChatService.STATE_CONNECTED && message.length() > 0) {
            // Nothing is sent while the service is not connected or when the text is empty.
            // Otherwise the bytes use the platform default charset and the outgoing buffer is
            // cleared.
            byte[] send = message.getBytes();
            mChatService.write(send);
            mOutStringBuffer.setLength(0);
        }
    }

    /**
     * Set the Subtitle
     *
     * @param resId The resource identifier of the title
     */
    void setStatus(int resId) {
        // Returns without doing anything when the fragment is detached or the activity has no
        // action bar.
        final android.support.v4.app.FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(resId);
    }

    /**
     * Set the Subtitle
     *
     * @param subtitle Subtitle
     */
    void setStatus(CharSequence subtitle) {
        // Uses the same two guards as the resource-id overload.
        final android.support.v4.app.FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(subtitle);
    }

    /**
     * Appends a time-stamped line to a log file on external storage.
     *
     * @param fileType 1 for the general log, 2 for the parameters log
     */
    public static void writeLog(int fileType, String message, boolean enabled) {
        // newFile stays true only when this call creates the file, so the parameters header is
        // written once, at the top of a fresh file.
        boolean newFile = true;
        if (enabled) {
            Time now = new Time();
            now.setToNow();
            // Each line starts with the date, a tab, the time and another tab, followed by the
            // message and CRLF.
            String s = now.format("%Y-%m-%d\t%H:%M:%S\t");
            // Nothing is written unless external storage is mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    String fileName = "";
                    if (1 == fileType) {
                        fileName = "CVTz50.txt";
                    } else if (2 == fileType) {
                        fileName = "CVTz50_params.txt";
                    }
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + fileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    } else {
                        newFile = false;
                    }
                    // true opens the file in append mode, so earlier lines are kept.
                    BufferedWriter mlog = new BufferedWriter(new FileWriter(file.getAbsolutePath(), true));
                    try {
                        if (newFile && 2 == fileType) {
                            mlog.write("DATE\tTIME\tLEVER\tVEHICLE_SPEED\tENG_SPEED_SIG\tACC_PEDAL_OPEN\tATF_TEMP\tGEAR_RATIO\tSTM_STEP\tTGT_SEC_PRESS\tSEC_PRESS\tPRI_PRESS\tLINE_PRS\tLU_PRS\tISOLT1\tETS_SOLENOID\tCVTF_DETERIORATION\tVSP_SENSOR\tESTM_VSP_SIG\tPRI_SPEED_SEN\tPRI_SPEED\tSEC_SPEED\tENG_SPEED\tSLIP_REV\tVENG_TRQ\tTRQ_RTO\r\n");
                        }
                        mlog.write(s + message + "\r\n");
                    } finally {
                        // Closing in finally releases the file even if a write throws.
                        mlog.close();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    public void showEngineBrakeDialog() {
        AlertDialog.Builder alertDialogBuilder;
        // engineBrake indexes this array, so the order of its entries must match how that value is
        // read.
        final CharSequence[] choiceList = {
                " 0   (default) ",
                " +1 (not recommended) ",
                " -1  (not recommended) ",
                " -2  (not recommended) ",
                " OFF ",
        };
        // engineBrake is the index into choiceList. Order matters: 0 is "0 (default)" and 4
        // is "OFF".
        alertDialogBuilder = new AlertDialog.Builder(getView().getContext());
        alertDialogBuilder.setTitle("Select Engine Brake Level");
        // One listener instance serves both the OK and the Cancel button.
        EngineBrakeButtonListener selectButtonOnClickListener = new EngineBrakeButtonListener(this);
        // ItemSelectListener receives this fragment, so it can act on whichever item the user
        // taps.
        alertDialogBuilder.setSingleChoiceItems(choiceList, engineBrake, new ItemSelectListener(this));
        alertDialogBuilder.setPositiveButton("OK", selectButtonOnClickListener);
        alertDialogBuilder.setNegativeButton("Cancel", selectButtonOnClickListener);
        alertDialogBuilder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Secure and insecure picks differ only in the flag passed to connectToDevice; the
        // enable-Bluetooth result either runs setupChat or closes the activity.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectToDevice(data, true);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectToDevice(data, false);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    setupChat();
                    // The break inside the if skips the failure path below.
                    break;
                }
                // Bluetooth was refused, so the screen cannot work and the activity is closed.
                Log.d(TAG, "BT not enabled");
                Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * Establish connection with another device; a null intent reuses the last address.
     *
     * @param data   An {@link Intent} with {@link DeviceListActivity#EXTRA_DEVICE_ADDRESS} extra.
     * @param secure Socket Security type - Secure (true) , Insecure (false)
     */
    void connectToDevice(Intent data, boolean secure) {
        String deviceAddress;
        // A non-null intent replaces the remembered address; a null intent reconnects to the last
        // device picked.
        if (data != null) {
            deviceAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            address = deviceAddress;
        } else {
            deviceAddress = address;
        }
        // The address string is turned into a device object for the service to connect to.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        mChatService.connect(device, secure);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bluetooth_chat, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // onOptionsItemSelected only ever writes 0, 10, 20 and 30, yet 21 and 31 also tick the ECU
        // and AWD items.
        menu.findItem(R.id.start_data_monitor_cvt_only).setChecked(subsystemFilter == 10);
        menu.findItem(R.id.start_data_monitor_ecu_only)
                .setChecked(subsystemFilter == 20 || subsystemFilter == 21);
        menu.findItem(R.id.start_data_monitor_awd_only)
                .setChecked(subsystemFilter == 30 || subsystemFilter == 31);
        menu.findItem(R.id.start_data_monitor_all).setChecked(subsystemFilter == 0);
        // The same item reads as freeze while monitoring and as start otherwise.
        if (monitoring) {
            menu.findItem(R.id.freeze_data_monitor).setTitle(R.string.freeze_data_monitor);
        } else {
            menu.findItem(R.id.freeze_data_monitor).setTitle(R.string.start_data_monitor);
        }
        menu.findItem(R.id.enable_logging_to_file).setChecked(loggingToFile);
        menu.findItem(R.id.keep_consumption_between_sessions).setChecked(keepConsumptionBetweenSessions);
        menu.findItem(R.id.enable_voice_notifications).setChecked(voiceNotifications);
        // The superclass is called after the items are set up.
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true; only unknown items set it to false.
        boolean handled = true;
        SharedPreferences.Editor editor = preferences.edit();
        switch (item.getItemId()) {
            case R.id.start_data_monitor_cvt_only: {
                subsystemFilter = 10;
                editor.putInt("cvtz50readsubsystemonly", subsystemFilter);
                // Committed at once so the next onCreate restores this filter.
                editor.commit();
                break;
            }
            case R.id.start_data_monitor_ecu_only: {
                subsystemFilter = 20;
                editor.putInt("cvtz50readsubsystemonly", subsystemFilter);
                editor.commit();
                break;
            }
            case R.id.start_data_monitor_awd_only: {
                subsystemFilter = 30;
                editor.putInt("cvtz50readsubsystemonly", subsystemFilter);
                editor.commit();
                break;
            }
            case R.id.start_data_monitor_all: {
                subsystemFilter = 0;
                editor.putInt("cvtz50readsubsystemonly", subsystemFilter);
                editor.commit();
                break;
            }
            case R.id.freeze_data_monitor: {
                // Freezing sets stopRequested, clears monitoring and stops the session if there is
                // one. When not monitoring, the item falls through to starting instead.
                if (monitoring) {
                    stopRequested = true;
                    monitoring = false;
                    if (session != null) {
                        session.stop();
                    }
                    break;
                }
                // A simulated tap on the parameters button starts monitoring, so the menu and the
                // button share one start path.
                mCvtParamsButton.performClick();
                break;
            }
            case R.id.enable_logging_to_file: {
                // Each toggle inverts its field and commits it at once, so the next onCreate and
                // onPrepareOptionsMenu see the new value.
                loggingToFile = !loggingToFile;
                editor.putBoolean("cvtz50enableloggingtofile", loggingToFile);
                editor.commit();
                break;
            }
            case R.id.keep_consumption_between_sessions: {
                keepConsumptionBetweenSessions = !keepConsumptionBetweenSessions;
                editor.putBoolean("cvtz50KeepConsumptionBetweenSessions", keepConsumptionBetweenSessions);
                editor.commit();
                break;
            }
            case R.id.enable_voice_notifications: {
                voiceNotifications = !voiceNotifications;
                // The listener gets the new value before it is saved, matching the load order in
                // onCreate.
                listener.setVoiceNotifications(voiceNotifications);
                editor.putBoolean("cvtz50EnableVoiceNotifications", voiceNotifications);
                editor.commit();
                break;
            }
            case R.id.switch_theme:
                // Switching the theme is left to the host activity, and nothing is saved here.
                listener.switchTheme();
                break;
            default:
                // Returning false lets other handlers process items this fragment does not know.
                handled = false;
                break;
        }
        return handled;
    }

}
