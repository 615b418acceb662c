/*
 * Links a JavaFX window to a USB HID timer device and keeps the device's timer settings and the
 * window's controls in step, both ways. A background java.util.Timer looks for the device every
 * two seconds, opens it, registers this object for input reports and removal, and sends an 8-byte
 * opening request. Replies arrive on the HID library's callback thread in onInputReport and are
 * dispatched on their first byte by dealWithNewData, which updates fields and posts every control
 * change through Platform.runLater. Reading settings is a chain: each reply sends the request for
 * the next block, stepping from pomodoro to short break, long break and then cycle settings.
 * Saving is also chained: the save button sends the first block, and each device acknowledgement
 * sends the next one, indexed by setCounterForSettings.
 */
package sample;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import io.github.jna4usb.purejavahidapi.DeviceRemovalListener;
import io.github.jna4usb.purejavahidapi.HidDevice;
import io.github.jna4usb.purejavahidapi.HidDeviceInfo;
import io.github.jna4usb.purejavahidapi.InputReportListener;
import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

import sample.functions.AdditionalTimerSettings;
import sample.functions.Constants;
import sample.functions.SimpleFunctions;
import sample.functions.TimerSetting;

/**
 * Implements both HID listener interfaces so the opened device reports input and removal back to
 * this same instance. Its fields are touched by three threads: the FX thread, the search timer
 * thread and the HID callback thread.
 */
public class Controller implements DeviceRemovalListener,InputReportListener{

    /**
     * Written by the search task and the removal callback, and read by the search task. It is
     * volatile so that a removal seen on one thread re-enables the search on the timer thread.
     */
    static volatile boolean deviceOpen = false;
    @FXML private AnchorPane anchorPane;
    @FXML private Label labelCurrentTime;
    @FXML private Label labelCurrentTimer;
    @FXML private Label labelCycleCount;
    @FXML private Label labelConnectionState;
    @FXML private Label labelDeviceId;
    @FXML private Label labelDeviceVersion;
    @FXML private Button buttonStart;
    @FXML private Button buttonPause;
    @FXML private Button buttonReset;
    @FXML private Button buttonSaveToDevice;
    @FXML private Button buttonReloadFromDevice;
    @FXML private ChoiceBox choiceBoxForPomodoro;
    @FXML private ChoiceBox choiceBoxForShortBreak;
    @FXML private ChoiceBox choiceBoxForLongBreak;
    @FXML private ChoiceBox choiceBoxForVibroType;
    @FXML private ColorPicker colorPickerForPomodoro;
    @FXML private ColorPicker colorPickerForShortBreak;
    @FXML private ColorPicker colorPickerForLongBreak;
    @FXML private ImageView imageViewArrowLeft1PomodoroTime;
    @FXML private ImageView imageViewArrowLeft2PomodoroTime;
    @FXML private ImageView imageViewArrowRight1PomodoroTime;
    @FXML private ImageView imageViewArrowRight2PomodoroTime;
    @FXML private ImageView imageViewArrowLeft1ShortBreakTime;
    @FXML private ImageView imageViewArrowLeft2ShortBreakTime;
    @FXML private ImageView imageViewArrowRight1ShortBreakTime;
    @FXML private ImageView imageViewArrowRight2ShortBreakTime;
    @FXML private ImageView imageViewArrowLeft1LongaBreakTime;
    @FXML private ImageView imageViewArrowLeft2LongBreakTime;
    @FXML private ImageView imageViewArrowRight1LongBreakTime;
    @FXML private ImageView imageViewArrowRight2LongBreakTime;
    @FXML private ImageView imageViewMinus;
    @FXML private ImageView imageViewPlus;
    @FXML private TextField textFieldPomoTime;
    @FXML private TextField textFieldShortBreakTime;
    @FXML private TextField textFieldLongBreakTime;
    @FXML private SVGPath imageViewMinus1;
    @FXML private SVGPath imageViewPlus1;

    /**
     * Holds the first matching device from the last enumeration. It is cleared only on removal, so
     * the search task opens it again only after a disconnect.
     */
    private HidDeviceInfo devInfo = null;
    /**
     * Shared handle used by every send. sendData dereferences it directly, so sends assume a
     * device has been opened.
     */
    private static HidDevice dev = null;
    private static Timer timer;
    /**
     * The three TimerSetting objects hold the values last read from, or about to be written to,
     * the device. Their hasFirstPart/hasSecondPart flags decide which request the read chain sends
     * next.
     */
    private TimerSetting pomodoroSetting = new TimerSetting();
    private TimerSetting shortBreakSetting = new TimerSetting();
    private TimerSetting longBreakSetting = new TimerSetting();
    private AdditionalTimerSettings additionalTimerSettings = new AdditionalTimerSettings();
    private Constants constants = new Constants();


    /**
     * Local editing copies of the timer values, with defaults of 4 cycles, 25:00, 5:00 and 15:00.
     * Device replies overwrite them, and the arrow and plus/minus images change them. They are
     * copied into the setting objects only when saving.
     */
    private int cycleCount = 4;
    private int pomodoroTimeMin = 25;
    private int pomodoroTimeSec = 0;
    private int shortBreakMin = 5;
    private int shortBreakSec = 0;
    private int longBreakMin = 15;
    private int longBreakSec = 0;
    /**
     * Index of the block the next save acknowledgement will send. The save button resets it to 0,
     * and it stops growing at 7.
     */
    private int setCounterForSettings = 0;
    private int deviceVersion = 1;
    private long deviceId = 0;
    /**
     * Set by any key press in the matching text field. When set, the text is parsed at save time
     * in place of the arrow-edited fields, and the flag is then cleared.
     */
    private boolean pomoTimeOnEditChange = false;
    private boolean shortBreakTimeOnEditChange = false;
    private boolean longBreakTimeOnEditChange = false;
    /**
     * True until the first current-time report after a connect. That report starts the settings
     * read chain, and removal sets the flag back to true so a reconnect reads the settings again.
     */
    private boolean firstConnection = true;

    @FXML
    public void initialize() {

        timer = new Timer();
        // Runs the search at once and then every 2000 ms on the Timer's own thread, not on the FX
        // thread.
        timer.schedule(deviceSearchTask, 0, 2000);

        choiceBoxForPomodoro.setItems(FXCollections.observableArrayList(constants.patternNames));
        choiceBoxForShortBreak.setItems(FXCollections.observableArrayList(constants.patternNames));
        choiceBoxForLongBreak.setItems(FXCollections.observableArrayList(constants.patternNames));
        choiceBoxForVibroType.setItems(FXCollections.observableArrayList(constants.vibroNames));

        choiceBoxForPomodoro.setValue(choiceBoxForPomodoro.getItems().get(0));
        choiceBoxForShortBreak.setValue(choiceBoxForShortBreak.getItems().get(0));
        choiceBoxForLongBreak.setValue(choiceBoxForLongBreak.getItems().get(0));
        choiceBoxForVibroType.setValue(choiceBoxForVibroType.getItems().get(0));
    }

    /**
     * Does nothing while a device is open. Otherwise it enumerates HID devices, opens the first
     * match and starts the handshake. Catching Throwable matters because an exception escaping
     * TimerTask.run stops a java.util.Timer, which would end all later searches.
     */
    private TimerTask deviceSearchTask = new TimerTask() {
        @Override
        public void run() {
            if(!deviceOpen) {
                try {
                    List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();

                    // Search the list by vendor id, product id and product string
                    for (HidDeviceInfo info : devList)
                    {
                        // The library returns ids as signed shorts, and 0xf372 is negative as a
                        // short, so both constants are cast to short for the equality to match.
                        if (info.getVendorId() == ((short)0x04d8) &&
                                info.getProductId()==((short)0xf372) && info.getProductString().equals("LUXAFOR POMO"))
                        {
                            devInfo = info;
                            break;
                        }
                    }

                    if(devInfo != null) {
                        System.out.println("device found");
                        dev = PureJavaHidApi.openDevice(devInfo);
                        // The flag is set before dealWith because dealWith sends the request only
                        // when deviceOpen is true. Setting it first also stops later timer runs
                        // from opening the device again.
                        deviceOpen = true;
                        System.out.println(dev.getHidDeviceInfo().getProductString());
                        // The removal listener is registered before the first request, so a
                        // disconnect during the handshake still resets the state.
                        dev.setDeviceRemovalListener(Controller.this);
                        dealWith(dev);
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                labelConnectionState.setText("State: connected");
                            }
                        });
                        // Returns after a successful open, so the not-found message prints only
                        // when no device matched.
                        return;
                    }
                    System.out.println("AnotherThread2: device not found");
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Registers this object for input reports before writing, so the reply to the opening request
     * is not missed. It then sends bytes 90 91 92 93 94 95 96 97 as an output report with report
     * id 0.
     */
    private void dealWith(HidDevice dev) {
        System.out.println(Thread.currentThread().getName());
        if(deviceOpen) {
            dev.setInputReportListener(this);
            // Initial request: bytes 0x90..0x97
            byte[] data = new byte[8];

            // Fills each byte as 0x90 plus its index: index 0 gives 0x90 and index 7 gives 0x97.
            for (byte i = 0; i < data.length; i++) {
                data[i] = (byte)(i+0x90);
            }

            System.out.print("[" + LocalTime.now().toString() + "] TX: ");
            for (int i = 0; i < 8; i++) {
                System.out.printf("%02X ", data[i]);
            }
            System.out.println();
            dev.setOutputReport(((byte)0x00), data, data.length);

        }
    }


    /**
     * Runs on the library's thread when the device disappears. It clears the open flag and the
     * handles so the next timer run searches again, and it sets firstConnection so the settings
     * are read again after a reconnect.
     */
    @Override
    public void onDeviceRemoval(HidDevice source) {

        System.out.println("device removed");
        deviceOpen = false;
        devInfo = null;
        dev = null;
        firstConnection = true;

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                labelConnectionState.setText("State: disconnected");
            }
        });
    }

    /**
     * Ignores null reports. It logs the first eight bytes, so it expects reports of at least eight
     * bytes, and it handles the data on the callback thread.
     */
    @Override
    public void onInputReport(HidDevice source, byte reportID, byte[] reportData, int reportLength) {
        if(reportData != null) {
            System.out.print("[" + LocalTime.now().toString() + "] RX: ");
            for (int i = 0; i < 8; i++) {
                System.out.printf("%02X ", reportData[i]);
            }
            System.out.println();

            dealWithNewData(reportData);
        }
    }

    /**
     * Dispatches on byte 0 of a device report. Each case updates the fields here, posts control
     * changes with Platform.runLater, and may send the next request. This is how both the read and
     * the save chains move forward one reply at a time.
     */
    private void dealWithNewData(byte[] data) {

        switch (data[0]) {
            // connect
            case Constants.fw_version_and_id: {
                deviceVersion = data[1];
                // Assembles the id little-endian from bytes 2..5, each masked to 0..255. For
                // example, bytes 78 56 34 12 give 0x12345678 = 305419896. The top byte is widened
                // to long before the shift, so values up to 4294967295 stay positive.
                deviceId = ((long)(0xff&data[5])<<24) + ((0xff&data[4])<<16) + ((0xff&data[3])<<8) + (0xff&data[2]);

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        labelDeviceVersion.setText("Firmware version: " + deviceVersion);
                        labelDeviceId.setText("Device id: " + deviceId);
                    }
                });

                // Clears all part flags so that the read chain started later begins again from the
                // first pomodoro part.
                pomodoroSetting.setHasFirstPart(false);
                pomodoroSetting.setHasSecondPart(false);
                shortBreakSetting.setHasFirstPart(false);
                shortBreakSetting.setHasSecondPart(false);
                longBreakSetting.setHasFirstPart(false);
                longBreakSetting.setHasSecondPart(false);

                // Asks for the current timer state. The current_time_on_timer reply then starts
                // the settings read, because firstConnection is still true.
                sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.current_time_on_timer, (byte)0));
            }
            break;

            // Установка
            case Constants.setting_saved_to_the_device: {
                // Save chain: the button sends the first pomodoro block while the counter is 0.
                // Each acknowledgement sends the block for the current counter and then increments
                // it: 0 → pomodoro second part, 1 → short break first part, up to 5 → additional
                // settings. At 6 and 7 no case matches, so later acknowledgements send nothing
                // until the next save resets the counter.
                switch (setCounterForSettings) {
                    case 0: {
                        sendData(pomodoroSetting.getSettingsSecondPart());
                    }
                    break;
                    case 1: {
                        sendData(shortBreakSetting.getSettingsFirstPart());
                    }
                    break;
                    case 2: {
                        sendData(shortBreakSetting.getSettingsSecondPart());
                    }
                    break;
                    case 3: {
                        sendData(longBreakSetting.getSettingsFirstPart());
                    }
                    break;
                    case 4: {
                        sendData(longBreakSetting.getSettingsSecondPart());
                    }
                    break;
                    case 5: {
                        sendData(additionalTimerSettings.getAdditionalSettings());
                    }
                    break;
                }
                if(setCounterForSettings < 7) {
                    setCounterForSettings++;
                }
            }
            break;

            // Текущие данные
            case Constants.current_time_on_timer: {
                // Takes its own copy of the first eight bytes now, so the later FX-thread update
                // reads exactly these values.
                byte[] currentTimeData = new byte[8];
                System.arraycopy(data, 0 , currentTimeData, 0, 8);

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Byte 2 is shown as minutes and byte 3 as seconds, zero-padded below 10.
                        // For example, 07 05 shows "7:05". Byte 1 picks the timer name, and any
                        // other value leaves the label unchanged.
                        if(currentTimeData[3] < 10) {
                            labelCurrentTime.setText(currentTimeData[2] + ":0"+String.valueOf(Byte.toUnsignedInt(currentTimeData[3])));
                        } else
                            labelCurrentTime.setText(currentTimeData[2] + ":"+String.valueOf(Byte.toUnsignedInt(currentTimeData[3])));

                        if(currentTimeData[1] == Constants.pomodoro_time_setting) {
                            labelCurrentTimer.setText("Pomodoro time");
                        } else if(currentTimeData[1] == Constants.short_break_setting) {
                            labelCurrentTimer.setText("Short break time");
                        } else if(currentTimeData[1] == Constants.long_break_setting) {
                            labelCurrentTimer.setText("Long break time");
                        }
                    }
                });

                // Only the first current-time report after a connect starts the read chain, by
                // asking for the first pomodoro block.
                if(firstConnection) {
                    firstConnection = false;
                    sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.get_pomodoro_time_settings, Constants.settings_first_part));
                }
            }
            break;
            // databuf[0] = "Q", 0x51
            case Constants.received_pomodoro_time_setting: {
                // Rebuilds the reply with pomodoro_time_setting in byte 0 in place of the reply
                // code and bytes 1..7 unchanged, then hands it to the setting object.
                byte[] pomodoroData = new byte[8];
                pomodoroData[0] = Constants.pomodoro_time_setting;
                System.arraycopy(data, 1 , pomodoroData, 1, 7);
                pomodoroSetting.setSettingsByFilteringType(pomodoroData);
                // Syncs the local editing copies so later arrow edits start from the device's
                // values.
                pomodoroTimeMin = pomodoroSetting.getMin();
                pomodoroTimeSec = pomodoroSetting.getSec();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        updatePomoTimeTextField(pomodoroSetting.getMin(), pomodoroSetting.getSec());
                        colorPickerForPomodoro.setValue(pomodoroSetting.getColor());
                        choiceBoxForPomodoro.setValue(constants.getPatternByHexString(pomodoroSetting.getPatternHexString()).getName());
                    }
                });

                // Only the first part present means the second pomodoro part is requested next.
                // Both parts present means the chain moves on to the first short-break part. With
                // neither, nothing is sent.
                if(pomodoroSetting.isHasFirstPart() && !pomodoroSetting.isHasSecondPart()) {
                    sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.get_pomodoro_time_settings, Constants.settings_second_part));
                } else if(pomodoroSetting.isHasFirstPart() && pomodoroSetting.isHasSecondPart()) {
                    sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.get_short_break_settings, Constants.settings_first_part));
                }
            }
            break;
            // databuf[0] = "R", 0x52
            case Constants.received_short_break_setting: {
                byte[] shortBreakData = new byte[8];
                shortBreakData[0] = Constants.short_break_setting;
                // Same rebuild as the pomodoro case, with short_break_setting in byte 0 and bytes
                // 1..7 copied.
                System.arraycopy(data, 1 , shortBreakData, 1, 7);

                shortBreakSetting.setSettingsByFilteringType(shortBreakData);
                shortBreakMin = shortBreakSetting.getMin();
                shortBreakSec = shortBreakSetting.getSec();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        updateShortBreakTimeTextField(shortBreakSetting.getMin(), shortBreakSetting.getSec());
                        colorPickerForShortBreak.setValue(shortBreakSetting.getColor());
                        choiceBoxForShortBreak.setValue(constants.getPatternByHexString(shortBreakSetting.getPatternHexString()).getName());
                    }
                });

                // First part only means the second short-break part is requested. Both parts mean
                // the chain moves on to the first long-break part.
                if(shortBreakSetting.isHasFirstPart() && !shortBreakSetting.isHasSecondPart()) {
                    sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.get_short_break_settings, Constants.settings_second_part));
                } else if(shortBreakSetting.isHasFirstPart() && shortBreakSetting.isHasSecondPart()) {
                    sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.get_long_break_settings, Constants.settings_first_part));
                }
            }
            break;
            // databuf[0] = "S", 0x53
            case Constants.received_long_break_setting: {
                byte[] longBreakData = new byte[8];
                longBreakData[0] = Constants.long_break_setting;
                // Same rebuild, with long_break_setting in byte 0.
                System.arraycopy(data, 1 , longBreakData, 1, 7);

                longBreakSetting.setSettingsByFilteringType(longBreakData);
                longBreakMin = longBreakSetting.getMin();
                longBreakSec = longBreakSetting.getSec();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        updateLongBreakTimeTextField(longBreakSetting.getMin(), longBreakSetting.getSec());
                        colorPickerForLongBreak.setValue(longBreakSetting.getColor());
                        choiceBoxForLongBreak.setValue(constants.getPatternByHexString(longBreakSetting.getPatternHexString()).getName());
                    }
                });

                // If only the first long-break part has arrived, the second one is requested.
                if(longBreakSetting.isHasFirstPart() && !longBreakSetting.isHasSecondPart()) {
                    sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.get_long_break_settings, Constants.settings_second_part));
                } else if(shortBreakSetting.isHasFirstPart() && shortBreakSetting.isHasSecondPart()) {
                    // Requests the cycle-settings block, the last step of the read chain.
                    sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.get_long_break_cycles_settings, Constants.settings_first_part));
                }
            }
            break;
            // databuf[0] = "T", 0x54
            case Constants.received_long_break_cycles_setting: {
                // Final step of the read chain: the block is rebuilt with
                // long_break_cycles_setting in byte 0 and nothing further is requested.
                byte[] additionalData = new byte[8];
                additionalData[0] = Constants.long_break_cycles_setting;
                System.arraycopy(data, 1 , additionalData, 1, 7);

                additionalTimerSettings.setAdditionalSettings(additionalData);
                cycleCount = additionalTimerSettings.getCycleCount();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        labelCycleCount.setText("Long break after " + cycleCount + " cycles");
                        // Maps the stored vibration type back to its display name for the choice
                        // box.
                        choiceBoxForVibroType.setValue(constants.getVibroTypeByType(additionalTimerSettings.getVibroSetting()).getName());
                    }
                });
            }
            break;
        }
    }

    /**
     * Logs the bytes as hex and writes them as an output report with report id 0. It is called
     * from the FX thread for buttons and from the HID callback thread for chained replies.
     */
    private void sendData(byte[] data) {
        System.out.print("[" + LocalTime.now().toString() + "] TX: ");
        System.out.println(SimpleFunctions.bytesToHex(data, data.length, true));
        dev.setOutputReport(((byte)0x00), data, data.length);

    }

    /**
     * Only records which time field was typed in. Parsing waits until the next save.
     */
    @FXML
    public void onKeyClicked(KeyEvent keyEvent) {

        if(keyEvent.getSource().equals(textFieldPomoTime)) {
            pomoTimeOnEditChange = true;
        } else if(keyEvent.getSource().equals(textFieldShortBreakTime)) {
            shortBreakTimeOnEditChange = true;
        } else if(keyEvent.getSource().equals(textFieldLongBreakTime)) {
            longBreakTimeOnEditChange = true;
        }
    }

    /**
     * Start, pause and reset each send stop_or_start_timer with argument 1, 0 or restart_timer.
     * Save resets the counter, copies the controls into the setting objects, and sends only the
     * first block, leaving the rest to acknowledgements. Reload clears the part flags and restarts
     * the read chain at the first pomodoro block.
     */
    @FXML
    public void onButtonClicked(ActionEvent e) {
        if(e.getSource().equals(buttonStart)) {
            System.out.println("start timer");
            sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.stop_or_start_timer, (byte)1));
        } else if(e.getSource().equals(buttonPause)) {
            System.out.println("stop timer");
            sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.stop_or_start_timer, (byte)0));
        } else if(e.getSource().equals(buttonReset)) {
            System.out.println("reset timer");
            sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.stop_or_start_timer, Constants.restart_timer));
        } else if(e.getSource().equals(buttonSaveToDevice)) {
            System.out.println("saving settings");
            // The counter must be 0 before the first block goes out, so that the first
            // acknowledgement sends the pomodoro second part.
            setCounterForSettings = 0;
            // Must run before the send, so that the first block carries the current control
            // values.
            setUpPomoSettingFromUI();
            sendData(pomodoroSetting.getSettingsFirstPart());
            openPopup();
        } else if(e.getSource().equals(buttonReloadFromDevice)) {
            System.out.println("reload settings");
            pomodoroSetting.setHasFirstPart(false);
            pomodoroSetting.setHasSecondPart(false);
            shortBreakSetting.setHasFirstPart(false);
            shortBreakSetting.setHasSecondPart(false);
            longBreakSetting.setHasFirstPart(false);
            longBreakSetting.setHasSecondPart(false);
            sendData(SimpleFunctions.getByteArrayForGetFuntion(Constants.get_pomodoro_time_settings, Constants.settings_first_part));
        }
    }

    /**
     * Left1/Right2 change minutes by one, and Left2/Right1 change seconds by ten with borrow or
     * carry. Minutes stay within 0..99, and the cycle count within 0..99. Examples: 3:00 Left2
     * gives 2:50; 0:00 Left2 gives 0:50; 4:50 Right1 gives 5:00; 99:50 Right1 gives 99:00. Only
     * local fields and controls change until Save.
     */
    @FXML
    public void onImageClicked(MouseEvent e) {
        if (e.getSource().equals(imageViewArrowLeft1PomodoroTime)) {

            if(pomodoroTimeMin > 0) {
                pomodoroTimeMin--;
            }

            updatePomoTimeTextField(pomodoroTimeMin, pomodoroTimeSec);
        } else if (e.getSource().equals(imageViewArrowLeft2PomodoroTime)) {

            if(pomodoroTimeSec <= 0) {
                if(pomodoroTimeMin > 0) {
                    pomodoroTimeMin--;
                }
                pomodoroTimeSec = 50;
            } else {
                pomodoroTimeSec = pomodoroTimeSec - 10;
            }
            updatePomoTimeTextField(pomodoroTimeMin, pomodoroTimeSec);
        } else if (e.getSource().equals(imageViewArrowRight1PomodoroTime)) {

            pomodoroTimeSec = pomodoroTimeSec + 10;
            if(pomodoroTimeSec >= 60) {
                if(pomodoroTimeMin < 99) {
                    pomodoroTimeMin++;
                }
                pomodoroTimeSec = pomodoroTimeSec - 60;
            }
            updatePomoTimeTextField(pomodoroTimeMin, pomodoroTimeSec);
        } else if (e.getSource().equals(imageViewArrowRight2PomodoroTime)) {

            if(pomodoroTimeMin < 99) {
                pomodoroTimeMin++;
            }
            updatePomoTimeTextField(pomodoroTimeMin, pomodoroTimeSec);
        } else if (e.getSource().equals(imageViewArrowLeft1ShortBreakTime)) {

            if(shortBreakMin > 0) {
                shortBreakMin--;
            }
            updateShortBreakTimeTextField(shortBreakMin, shortBreakSec);
        } else if (e.getSource().equals(imageViewArrowLeft2ShortBreakTime)) {

            if(shortBreakSec <= 0) {
                if(shortBreakMin > 0) {
                    shortBreakMin--;
                }
                shortBreakSec = 50;
            } else {
                shortBreakSec = shortBreakSec - 10;
            }
            updateShortBreakTimeTextField(shortBreakMin, shortBreakSec);
        } else if (e.getSource().equals(imageViewArrowRight1ShortBreakTime)) {

            shortBreakSec = shortBreakSec + 10;
            if(shortBreakSec >= 60) {
                if(shortBreakMin < 99) {
                    shortBreakMin++;
                }
                shortBreakSec = shortBreakSec - 60;
            }
            updateShortBreakTimeTextField(shortBreakMin, shortBreakSec);
        } else if (e.getSource().equals(imageViewArrowRight2ShortBreakTime)) {

            if(shortBreakMin<99) {
                shortBreakMin++;
            }
            updateShortBreakTimeTextField(shortBreakMin, shortBreakSec);
        } else if (e.getSource().equals(imageViewArrowLeft1LongaBreakTime)) {

            if(longBreakMin > 0) {
                longBreakMin--;
            }
            updateLongBreakTimeTextField(longBreakMin, longBreakSec);
        } else if (e.getSource().equals(imageViewArrowLeft2LongBreakTime)) {

            if(longBreakSec <= 0) {
                if(longBreakMin > 0) {
                    longBreakMin--;
                }
                longBreakSec = 50;
            } else {
                longBreakSec = longBreakSec - 10;
            }
            updateLongBreakTimeTextField(longBreakMin, longBreakSec);
        } else if (e.getSource().equals(imageViewArrowRight1LongBreakTime)) {

            longBreakSec = longBreakSec + 10;
            if(longBreakSec >= 60) {
                if(longBreakMin<99) {
                    longBreakMin++;
                }
                longBreakSec = longBreakSec - 60;
            }
            updateLongBreakTimeTextField(longBreakMin, longBreakSec);
        } else if (e.getSource().equals(imageViewArrowRight2LongBreakTime)) {

            if(longBreakMin<99) {
                longBreakMin++;
            }
            updateLongBreakTimeTextField(longBreakMin, longBreakSec);
        } else if(e.getSource().equals(imageViewMinus1)) {
            if(cycleCount > 0) {
                cycleCount--;
            }
            // Runs on the FX thread from the click, so the label is set directly without runLater.
            labelCycleCount.setText("Long break after " + cycleCount + " cycles");
        } else if(e.getSource().equals(imageViewPlus1)) {
            if(cycleCount<99) {
                cycleCount++;
            }
            labelCycleCount.setText("Long break after " + cycleCount + " cycles");
        }
    }

    /**
     * Pads only the seconds, so 7 and 5 give "7:05" and 12 and 30 give "12:30". The same rule
     * applies in the two methods below.
     */
    void updatePomoTimeTextField(int min, int sec) {
        if(sec < 10) {
            textFieldPomoTime.setText(min + ":" + "0" + sec);
        } else {
            textFieldPomoTime.setText(min + ":" + sec);
        }
    }

    void updateShortBreakTimeTextField(int min, int sec) {
        if(sec < 10) {
            textFieldShortBreakTime.setText(min + ":" + "0" + sec);
        } else {
            textFieldShortBreakTime.setText(min + ":" + sec);
        }
    }

    void updateLongBreakTimeTextField(int min, int sec) {
        if(sec < 10) {
            textFieldLongBreakTime.setText(min + ":" + "0" + sec);
        } else {
            textFieldLongBreakTime.setText(min + ":" + sec);
        }
    }

    /**
     * Runs on the FX thread during a save. For each timer, typed text, if any, replaces the local
     * minutes and seconds. Then the minutes, seconds, color and the pattern's hex string (looked
     * up by its displayed name) go into the setting object. The cycle count and the vibration type
     * go into the additional settings last.
     */
    void setUpPomoSettingFromUI() {

        if(pomoTimeOnEditChange) {
            String text = textFieldPomoTime.getText();
            int[] time = dealWithText(text);
            pomodoroTimeMin = time[0];
            pomodoroTimeSec = time[1];

            // The field is rewritten later with the cleaned value. For example, typed "2530" is
            // shown again as "25:30".
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    updatePomoTimeTextField(pomodoroTimeMin, pomodoroTimeSec);
                }
            });

            pomoTimeOnEditChange = false;
        }

        pomodoroSetting.setMin(pomodoroTimeMin);
        pomodoroSetting.setSec(pomodoroTimeSec);
        pomodoroSetting.setColor(colorPickerForPomodoro.getValue());
        pomodoroSetting.setNewPattern(constants.getPatternByName((String) choiceBoxForPomodoro.getValue()).getHexString());


        if(shortBreakTimeOnEditChange) {
            String text = textFieldShortBreakTime.getText();
            int[] time = dealWithText(text);
            shortBreakMin = time[0];
            shortBreakSec = time[1];

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    updateShortBreakTimeTextField(shortBreakMin, shortBreakSec);
                }
            });

            shortBreakTimeOnEditChange = false;
        }

        shortBreakSetting.setMin(shortBreakMin);
        shortBreakSetting.setSec(shortBreakSec);
        shortBreakSetting.setColor(colorPickerForShortBreak.getValue());
        shortBreakSetting.setNewPattern(constants.getPatternByName((String) choiceBoxForShortBreak.getValue()).getHexString());


        if(longBreakTimeOnEditChange) {
            String text = textFieldLongBreakTime.getText();
            int[] time = dealWithText(text);
            longBreakMin = time[0];
            longBreakSec = time[1];

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    updateLongBreakTimeTextField(longBreakMin, longBreakSec);
                }
            });

            longBreakTimeOnEditChange = false;
        }

        longBreakSetting.setMin(longBreakMin);
        longBreakSetting.setSec(longBreakSec);
        longBreakSetting.setColor(colorPickerForLongBreak.getValue());
        longBreakSetting.setNewPattern(constants.getPatternByName((String) choiceBoxForLongBreak.getValue()).getHexString());


        additionalTimerSettings.setCycleCount(cycleCount);
        additionalTimerSettings.setVibroSetting(constants.getVibroTypeByName((String) choiceBoxForVibroType.getValue()).getType());
    }

    /**
     * Reads at most five characters, keeps only digits, and always puts ':' in front of whatever
     * is kept from index 2 onward, whatever the first two characters were. For example, "25:30"
     * gives [25,30], "5:30" gives [5,30], ":30" gives [3,0], and "2530" gives [25,30].
     */
    int[] dealWithText(String text) {
        char[] firstChars = new char[5];

        // Shortens the buffer when the text is shorter than five, so getChars copies only what
        // exists.
        if(firstChars.length > text.getBytes().length) {
            firstChars = new char[text.getBytes().length];
        }

        text.getChars(0, firstChars.length, firstChars, 0);


        List<Character> timeChars = new ArrayList<Character>();

        // Keep digits only and put ':' after the first two characters
        for (int i = 0; i < firstChars.length; i++) {
            if(i==2) {
                timeChars.add(':');
            }

            if((firstChars[i] >= 0x30 && firstChars[i] <= 0x39) && (timeChars.size() < 6)) {
                timeChars.add(firstChars[i]);
            }
        }

        StringBuilder builder = new StringBuilder();

        for (Character ch : timeChars) {
            builder.append(ch);
        }

        text = builder.toString();




        // A result with no ':' or with nothing after it falls back to 0:10. For example, "12" or
        // "7" becomes "12" or "7", and "12:" splits to one element because split drops trailing
        // empty strings.
        String[] timeArray = text.split(":");

        System.out.println("Controller.onKeyClicked3: " + Arrays.toString(timeArray));

        if(timeArray.length < 2) {
            timeArray = new String[2];
            timeArray[0] = "0";
            timeArray[1] = "10";
        }

        int[] time = new int[2];
        // Masks each value to 0..255, then clamps: minutes above 99 become 99 and seconds above 59
        // become 0. For example, "25999" becomes "25:999", 999 & 0xff = 231, and 231 seconds
        // become 0, giving [25,0].
        time[0] = 0xff&Integer.parseInt(timeArray[0]);
        time[1] = 0xff&Integer.parseInt(timeArray[1]);

        if(time[0]>99) {
            time[0] = 99;
        }

        if(time[1]>59) {
            time[1] = 0;
        }
        return time;
    }

    /**
     * Loads the popup layout from this class's package and places it at scene height, just below
     * the visible area. It slides the popup up to 50 px above the bottom over 0.4 s, then removes
     * it 3 s after the slide ends. If loading fails, the stack trace is printed and no popup is
     * shown.
     */
    private void openPopup() {

        try {
            Parent root = FXMLLoader.load(getClass().getResource("sampleForPopup.fxml"));
            Scene scene = anchorPane.getScene();
            root.translateYProperty().set(scene.getHeight());
            anchorPane.getChildren().add(root);
            Timeline timeline = new Timeline();
            KeyValue kv = new KeyValue(root.translateYProperty(), scene.getHeight() - 50, Interpolator.EASE_IN);
            KeyFrame kf = new KeyFrame(Duration.seconds(0.4), kv);
            timeline.getKeyFrames().add(kf);
            // The removal timer starts only when the slide-in finishes, so the popup stays on
            // screen for about 3.4 s in all.
            timeline.setOnFinished(finishedEvent -> {

                // Remove the popup after three seconds
                Timeline removePopupTimeline = new Timeline(new KeyFrame(Duration.seconds(3), new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        anchorPane.getChildren().remove(root);
                    }
                }));
                removePopupTimeline.setCycleCount(1);
                removePopupTimeline.play();

            });
            timeline.play();



        } catch(IOException ee) {
            ee.printStackTrace();
        }

    }
}
