/*
 * Tests TimerSetting, which takes an 8-byte timer report as a first part (time and colour) or a
 * second part (pattern), and Constants, whose lookups fall back to their first entry.
 */
package sample.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class FunctionsTest {

    @Test
    void timerSettingTellsTheFirstPartFromTheSecond() {
        TimerSetting setting = new TimerSetting();
        // Byte 1 other than 0xA0 marks a second part, and bytes 1 to 7 become the pattern hex.
        setting.setSettingsByFilteringType(new byte[] {0x52, (byte) 0xA3, (byte) 0xFF, 0x02, 0x04, 0x00, (byte) 0xA0, 0x00});
        assertTrue(setting.isHasSecondPart());
        assertFalse(setting.isHasFirstPart());
        assertEquals("A3FF020400A000", setting.getPatternHexString());

        // With 0xA0, bytes 3 and 4 give minutes and seconds and bytes 5 to 7 the colour, while the
        // earlier pattern stays.
        setting.setSettingsByFilteringType(new byte[] {0x52, (byte) 0xA0, 0, 7, 30, 0, (byte) 0xFF, 0});
        assertTrue(setting.isHasFirstPart());
        assertEquals(7, setting.getMin());
        assertEquals(30, setting.getSec());
        assertEquals(Color.LIME, setting.getColor());
        assertEquals("A3FF020400A000", setting.getPatternHexString());
    }

    @Test
    void constantsLookUpsFallBackToTheirFirstEntry() {
        Constants constants = new Constants();
        assertEquals("Custom", constants.getPatternByName("Unknown").getName());
        assertEquals("Custom", constants.getPatternByHexString("00000000000000").getName());
        assertEquals("None", constants.getVibroTypeByName("Unknown").getName());
        assertEquals("None", constants.getVibroTypeByType(9).getName());
    }
}
