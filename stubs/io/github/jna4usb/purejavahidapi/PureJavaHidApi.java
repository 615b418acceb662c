/*
 * STAND-IN for the Luxafor Pomodoro timer (USB HID 04d8:f372, "LUXAFOR POMO"), which is not
 * plugged into the machines that build and test this program. Not the device, and not the
 * library: it takes the place of the library's PureJavaHidApi with the two calls that the
 * Controller makes, and everything else (HidDevice, HidDeviceInfo, the listeners) stays the
 * real library's. It lists one timer; openDevice hands out one simulated timer per run, which
 * keeps what the program saved to it and counts its timer down.
 */
package io.github.jna4usb.purejavahidapi;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PureJavaHidApi {

    private static SimulatedTimer simulatedTimer;
    // Set by a test: the next openDevice fails, as when the timer cannot be opened
    public static volatile boolean failNextOpen;

    /**
     * This stub always lists this one timer, whatever is attached; the library lists the HID
     * devices actually present.
     */
    public static List<HidDeviceInfo> enumerateDevices() {
        HidDeviceInfo info = new HidDeviceInfo();
        info.m_VendorId = 0x04d8;
        info.m_ProductId = (short) 0xf372;
        info.m_ProductString = "LUXAFOR POMO";
        return List.of(info);
    }

    public static synchronized HidDevice openDevice(HidDeviceInfo deviceInfo) throws IOException {
        if (failNextOpen) {
            failNextOpen = false;
            throw new IOException("the simulated timer could not be opened");
        }
        if (simulatedTimer == null) {
            simulatedTimer = new SimulatedTimer();
        }
        simulatedTimer.m_HidDeviceInfo = deviceInfo;
        simulatedTimer.m_Open = true;
        return simulatedTimer;
    }

    static class SimulatedTimer extends HidDevice {

        private static final byte FIRMWARE_VERSION = 3;
        private static final int DEVICE_ID = 0x80A1B2C3;

        // Pomodoro, short break, long break: the 7 bytes after the function byte of the
        // first part (A0, ?, min, sec, r, g, b) and of the second part (light pattern)
        private final byte[][] firstParts = {
                {(byte) 0xA0, 0, 25, 0, (byte) 0xFF, 0, 0},
                {(byte) 0xA0, 0, 5, 0, 0, (byte) 0xFF, 0},
                {(byte) 0xA0, 0, 15, 0, 0, 0, (byte) 0xFF}};
        private final byte[][] secondParts = {
                {(byte) 0xA6, 0x06, 0x01, 0, 0, 0, 0},
                {(byte) 0xA3, (byte) 0xFF, 0x02, 0x04, 0x00, (byte) 0xA0, 0x00},
                {(byte) 0xA4, 0x05, 0x04, 0x06, 0x00, 0x2F, (byte) 0xA0}};
        // Cycles before the long break, vibration type, pattern
        private byte[] additionalSettings = {4, 1, 0, 0, 0, 0, 0};

        private int runningTimer = 0;
        private int secondsLeft = fullTime(0);
        private int pomodorosDone = 0;
        private boolean running = false;

        // Reports reach the listener in order from this thread, as the library's reader thread
        private final ScheduledExecutorService deviceThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "simulated timer");
            thread.setDaemon(true);
            return thread;
        });

        SimulatedTimer() {
            deviceThread.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        }

        @Override
        public int setOutputReport(byte reportID, byte[] data, int length) {
            byte[] request = Arrays.copyOf(data, 8);
            deviceThread.execute(() -> answer(request));
            return length;
        }

        private void answer(byte[] request) {
            int function = request[0] & 0xFF;
            switch (function) {
                case 0x90:
                    send(0x90, FIRMWARE_VERSION, (byte) DEVICE_ID, (byte) (DEVICE_ID >> 8),
                            (byte) (DEVICE_ID >> 16), (byte) (DEVICE_ID >> 24));
                    break;
                case 0x92:
                    sendCurrentTime();
                    break;
                case 0x61: case 0x62: case 0x63:
                    send(function, request[1] == 0 ? firstParts[function - 0x61] : secondParts[function - 0x61]);
                    break;
                case 0x64:
                    send(0x64, additionalSettings);
                    break;
                case 0x51: case 0x52: case 0x53:
                    byte[] part = Arrays.copyOfRange(request, 1, 8);
                    if (request[1] == (byte) 0xA0) {
                        firstParts[function - 0x51] = part;
                    } else {
                        secondParts[function - 0x51] = part;
                    }
                    send(0x91);
                    break;
                case 0x54:
                    additionalSettings = Arrays.copyOfRange(request, 1, 8);
                    send(0x91);
                    break;
                case 0x65:
                    if (request[1] == 2) {
                        running = false;
                        runningTimer = 0;
                        pomodorosDone = 0;
                        secondsLeft = fullTime(0);
                    } else {
                        running = request[1] == 1;
                    }
                    sendCurrentTime();
                    break;
            }
        }

        // Once a second while running: count down, then pass to the next timer
        private void tick() {
            if (!running) {
                return;
            }
            if (--secondsLeft <= 0) {
                if (runningTimer != 0) {
                    runningTimer = 0;
                } else if (++pomodorosDone >= additionalSettings[0]) {
                    runningTimer = 2;
                    pomodorosDone = 0;
                } else {
                    runningTimer = 1;
                }
                secondsLeft = fullTime(runningTimer);
            }
            sendCurrentTime();
        }

        private int fullTime(int timer) {
            return firstParts[timer][2] * 60 + firstParts[timer][3];
        }

        private void sendCurrentTime() {
            send(0x92, (byte) (0x51 + runningTimer), (byte) (secondsLeft / 60), (byte) (secondsLeft % 60));
        }

        private void send(int function, byte... rest) {
            byte[] report = new byte[8];
            report[0] = (byte) function;
            System.arraycopy(rest, 0, report, 1, rest.length);
            InputReportListener listener = m_InputReportListener;
            if (listener != null) {
                listener.onInputReport(this, (byte) 0, report, report.length);
            }
        }

        @Override
        public void close() {
            m_Open = false;
        }

        @Override
        public int setFeatureReport(byte reportId, byte[] data, int length) {
            throw new UnsupportedOperationException("not used by the program");
        }

        @Override
        public int setFeatureReport(byte[] data, int length) {
            throw new UnsupportedOperationException("not used by the program");
        }

        @Override
        public int getFeatureReport(byte[] data, int length) {
            throw new UnsupportedOperationException("not used by the program");
        }
    }
}
