/*
 * Drives the application's window end to end, loading it once and sending every read, click and
 * keystroke from the test thread to the JavaFX thread through onFx. The tests run in a fixed order
 * because they share one window and one simulated timer, whose saved settings and countdown carry
 * over from test to test. The first test checks what is read at connection. Later tests start and
 * stop the countdown, step and type values, save and reload them, and finally unplug. Checks that
 * depend on device replies go through await or awaitText, which poll for up to ten seconds before
 * asserting.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import io.github.jna4usb.purejavahidapi.PureJavaHidApi;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The window as sample.Main loads it, once for the run, against the timer stand-in in stubs/
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControllerTest {

    /**
     * Set once on the JavaFX thread in openWindow and read by every test; the '#' lookups match
     * node ids below this root.
     */
    private static Parent root;
    private static Controller controller;

    @BeforeAll
    static void openWindow() throws Exception {
        // Platform.startup starts the toolkit without an Application subclass and may run only
        // once per JVM, hence a static once-per-class setup.
        Platform.startup(() -> { });
        onFx(() -> {
            // An FXMLLoader instance is used instead of the static load in Main because it keeps
            // the controller it created, which later tests call directly.
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("sample.fxml"));
            root = loader.load();
            controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return null;
        });
    }

    @Test
    @Order(1)
    void connectsAndReadsTheTimer() throws Exception {
        // Only the vibration type is awaited, as the sign that the connection reads have come in;
        // the assertions after it read the other fields at once and rely on them being filled by
        // then.
        awaitText("#choiceBoxForVibroType", "Type 1");
        assertEquals("State: connected", text("#labelConnectionState"));
        assertEquals("Firmware version: 3", text("#labelDeviceVersion"));
        // 2158080707 is the timer's id 0x80A1B2C3, sent low byte first and shown as an unsigned
        // number; a signed reading would be negative.
        assertEquals("Device id: 2158080707", text("#labelDeviceId"));
        // The times and colours come from the timer's default first parts: 25, 5 and 15 minutes
        // with full red, green and blue, and full green is Color.LIME, not GREEN.
        assertEquals("25:00", text("#textFieldPomoTime"));
        assertEquals("5:00", text("#textFieldShortBreakTime"));
        assertEquals("15:00", text("#textFieldLongBreakTime"));
        assertEquals(Color.RED.toString(), text("#colorPickerForPomodoro"));
        assertEquals(Color.LIME.toString(), text("#colorPickerForShortBreak"));
        assertEquals(Color.BLUE.toString(), text("#colorPickerForLongBreak"));
        assertEquals("Pomodoro", text("#choiceBoxForPomodoro"));
        assertEquals("Green pulse x 2", text("#choiceBoxForShortBreak"));
        assertEquals("Blue wave", text("#choiceBoxForLongBreak"));
        // The cycle count is the first additional-settings byte, 4 by default.
        assertEquals("Long break after 4 cycles", text("#labelCycleCount"));
        assertEquals(30, (int) onFx(() -> ((ChoiceBox<?>) root.lookup("#choiceBoxForLongBreak")).getItems().size()));
    }

    @Test
    @Order(2)
    void startPauseAndResetFollowTheTimer() throws Exception {
        // Ticks run on a fixed one-second schedule, so 24:58 shows after the second tick, one to
        // two seconds after the press.
        click("#buttonStart", 1);
        awaitText("#labelCurrentTime", "24:58");
        assertEquals("Pomodoro time", text("#labelCurrentTimer"));

        click("#buttonPause", 1);
        // Each sleep outlasts one tick, so a countdown that had not stopped would change the label
        // between the two reads.
        Thread.sleep(1200);
        String held = text("#labelCurrentTime");
        Thread.sleep(1200);
        assertEquals(held, text("#labelCurrentTime"));

        click("#buttonReset", 1);
        // Reset stops the countdown and restores the full pomodoro time.
        awaitText("#labelCurrentTime", "25:00");
    }

    @Test
    @Order(3)
    void arrowsStepTheTimesAndCyclesWithinTheirBounds() throws Exception {
        // Each row is a time field followed by its first left, second left, first right and second
        // right arrow.
        String[][] rows = {
                {"#textFieldPomoTime", "#imageViewArrowLeft1PomodoroTime", "#imageViewArrowLeft2PomodoroTime",
                        "#imageViewArrowRight1PomodoroTime", "#imageViewArrowRight2PomodoroTime"},
                {"#textFieldShortBreakTime", "#imageViewArrowLeft1ShortBreakTime", "#imageViewArrowLeft2ShortBreakTime",
                        "#imageViewArrowRight1ShortBreakTime", "#imageViewArrowRight2ShortBreakTime"},
                {"#textFieldLongBreakTime", "#imageViewArrowLeft1LongaBreakTime", "#imageViewArrowLeft2LongBreakTime",
                        "#imageViewArrowRight1LongBreakTime", "#imageViewArrowRight2LongBreakTime"}};
        for (String[] row : rows) {
            // A hundred presses reach the lower bound 0:00; the arrow id is the failure message,
            // so a failing step names its arrow.
            click(row[1], 100);
            assertEquals("0:00", text(row[0]), row[1]);
            // The test expects 0:50 here but 98:50 from 99:00 below, so at zero minutes the
            // seconds wrap instead of going under 0:00.
            click(row[2], 1);
            assertEquals("0:50", text(row[0]), row[2]);
            click(row[3], 1);
            assertEquals("1:00", text(row[0]), row[3]);
            // A hundred presses reach the upper bound 99:00, and six first-right presses there
            // leave it unchanged.
            click(row[4], 100);
            assertEquals("99:00", text(row[0]), row[4]);
            click(row[3], 6);
            assertEquals("99:00", text(row[0]), row[3]);
            click(row[2], 1);
            assertEquals("98:50", text(row[0]), row[2]);
        }
        // The cycle count has the same kind of bounds, 0 to 99.
        click("#imageViewMinus1", 100);
        assertEquals("Long break after 0 cycles", text("#labelCycleCount"));
        click("#imageViewPlus1", 100);
        assertEquals("Long break after 99 cycles", text("#labelCycleCount"));
    }

    @Test
    @Order(4)
    void typedTimesAreCleanedUp() throws Exception {
        // Results are minutes and seconds: '2500' reads as 25:00, seconds over 59 become 0, and
        // unreadable or empty text gives 0:10.
        assertArrayEquals(new int[] {25, 0}, onFx(() -> controller.dealWithText("2500")));
        assertArrayEquals(new int[] {7, 30}, onFx(() -> controller.dealWithText("7:30")));
        assertArrayEquals(new int[] {7, 0}, onFx(() -> controller.dealWithText("7:75")));
        assertArrayEquals(new int[] {0, 10}, onFx(() -> controller.dealWithText("abc")));
        assertArrayEquals(new int[] {0, 10}, onFx(() -> controller.dealWithText("")));
    }

    @Test
    @Order(5)
    void savedSettingsComeBackOnReload() throws Exception {
        // The pomodoro time is built with arrows while both break times are typed, so saving
        // covers both ways of entering a time.
        click("#imageViewArrowLeft1PomodoroTime", 100);
        click("#imageViewArrowRight1PomodoroTime", 1);
        click("#imageViewArrowRight2PomodoroTime", 11);
        type("#textFieldShortBreakTime", "7:30");
        type("#textFieldLongBreakTime", "2000");
        setForm(Color.MAGENTA, "Police", "Type 3");
        // Down to 0 and then up six, so 6 cycles are saved.
        click("#imageViewMinus1", 100);
        click("#imageViewPlus1", 6);

        // What is saved stays in the one timer object for the rest of the run, since openDevice
        // hands back the same one each time; the reload below and the last test read it back.
        click("#buttonSaveToDevice", 1);
        assertEquals("12:00", text("#textFieldPomoTime"));
        assertEquals("7:30", text("#textFieldShortBreakTime"));
        assertEquals("20:00", text("#textFieldLongBreakTime"));
        // The close image exists as soon as the click returns, so the popup is put up during the
        // click; await then gives it ten seconds to leave by itself.
        assertNotNull(onFx(() -> root.lookup("#imageClose")));
        await(() -> onFx(() -> root.lookup("#imageClose")) == null);
        assertNull(onFx(() -> root.lookup("#imageClose")), "the popup goes away by itself");

        // Change the form, then read the saved settings back from the timer
        onFx(() -> {
            ((TextInputControl) root.lookup("#textFieldPomoTime")).setText("1:00");
            ((TextInputControl) root.lookup("#textFieldShortBreakTime")).setText("1:00");
            ((TextInputControl) root.lookup("#textFieldLongBreakTime")).setText("1:00");
            return null;
        });
        // With the cycle count now at 7, every field differs from what was saved, so each
        // assertion after the reload proves its value came from the timer.
        setForm(Color.WHITE, "Custom", "None");
        click("#imageViewPlus1", 1);
        click("#buttonReloadFromDevice", 1);
        awaitText("#choiceBoxForVibroType", "Type 3");
        assertEquals("12:00", text("#textFieldPomoTime"));
        assertEquals("7:30", text("#textFieldShortBreakTime"));
        assertEquals("20:00", text("#textFieldLongBreakTime"));
        assertEquals(Color.MAGENTA.toString(), text("#colorPickerForPomodoro"));
        assertEquals("Police", text("#choiceBoxForShortBreak"));
        assertEquals("Long break after 6 cycles", text("#labelCycleCount"));

        // A second save brings the popup back so its close image can be clicked before it leaves
        // by itself.
        click("#buttonSaveToDevice", 1);
        click("#imageClose", 1);
        assertNull(onFx(() -> root.lookup("#imageClose")), "the cross takes the popup away at once");
    }

    @Test
    @Order(6)
    void reconnectsAndReadsAgainAfterUnplugging() throws Exception {
        // Written by the listener on the JavaFX thread and read on the test thread, hence a
        // copy-on-write list; only changes of the label text are recorded.
        List<String> states = new CopyOnWriteArrayList<>();
        // This is the time saved and reloaded in the previous test; overwriting the field means
        // its return proves a fresh read after reconnecting.
        String pomodoroTime = text("#textFieldPomoTime");
        onFx(() -> {
            ((Labeled) root.lookup("#labelConnectionState")).textProperty().addListener((o, was, now) -> states.add(now));
            ((TextInputControl) root.lookup("#textFieldPomoTime")).setText("1:00");
            return null;
        });

        controller.onDeviceRemoval(null);
        await(() -> states.size() == 2);
        assertEquals(List.of("State: disconnected", "State: connected"), states);
        awaitText("#textFieldPomoTime", pomodoroTime);

        // Opening the timer fails once: the next poll tries again
        PureJavaHidApi.failNextOpen = true;
        // A failed open that leaves the label at disconnected records nothing, so the retry still
        // yields exactly two new entries.
        controller.onDeviceRemoval(null);
        await(() -> states.size() == 4);
        assertEquals(List.of("State: disconnected", "State: connected"), states.subList(2, states.size()));
    }

    /**
     * Sets the controls' values directly, with no click or key event.
     */
    private static void setForm(Color pomodoroColor, String shortBreakPattern, String vibroType) throws Exception {
        onFx(() -> {
            ((ColorPicker) root.lookup("#colorPickerForPomodoro")).setValue(pomodoroColor);
            ((ChoiceBox<String>) root.lookup("#choiceBoxForShortBreak")).setValue(shortBreakPattern);
            ((ChoiceBox<String>) root.lookup("#choiceBoxForVibroType")).setValue(vibroType);
            return null;
        });
    }

    /**
     * Buttons fire their action; other nodes, such as the arrow and plus or minus images, get a
     * primary click. All presses run back to back in one JavaFX task.
     */
    private static void click(String id, int times) throws Exception {
        onFx(() -> {
            Node node = root.lookup(id);
            for (int i = 0; i < times; i++) {
                if (node instanceof Button button) {
                    button.fire();
                } else {
                    // The event has click count one, the primary button down, synthesized set and
                    // still-since-press set, with no pick result.
                    Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, true, false, true, null));
                }
            }
            return null;
        });
    }

    /**
     * setText fires no key events, so a key release follows for any handler on the field that
     * reacts to typing.
     */
    private static void type(String id, String text) throws Exception {
        onFx(() -> {
            TextInputControl field = (TextInputControl) root.lookup(id);
            field.setText(text);
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false));
            return null;
        });
    }

    /**
     * Returns label or button text, field text, a colour picker's value as Color.toString
     * (0xff0000ff for red), or otherwise the ChoiceBox value; any other node fails the cast.
     */
    private static String text(String id) throws Exception {
        return onFx(() -> {
            Node node = root.lookup(id);
            if (node instanceof Labeled labeled) {
                return labeled.getText();
            } else if (node instanceof TextInputControl field) {
                return field.getText();
            } else if (node instanceof ComboBoxBase<?> picker) {
                return String.valueOf(picker.getValue());
            }
            return String.valueOf(((ChoiceBox<?>) node).getValue());
        });
    }

    /**
     * Asserting after the wait makes a value that never shows fail with the id as message instead
     * of passing on a timeout.
     */
    private static void awaitText(String id, String expected) throws Exception {
        await(() -> expected.equals(text(id)));
        assertEquals(expected, text(id), id);
    }

    // Waits, 10 s at most, until the window shows what is asked
    private static void await(Callable<Boolean> shown) throws Exception {
        // A timeout ends the loop without failing, so callers assert afterwards; each poll that
        // reads the window is one JavaFX round trip.
        long end = System.currentTimeMillis() + 10_000;
        while (!shown.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Blocks the caller until the call has run on the JavaFX thread, where scene nodes must be
     * used. An exception thrown by the call comes back as ExecutionException, and more than ten
     * seconds gives TimeoutException.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
