/*
 * Models one timer stage as two eight-byte halves exchanged with the device. Minutes, seconds and
 * an RGB color are decoded from the first half, and the second half carries seven pattern bytes.
 * Incoming arrays are routed by byte 1, setters write fields and bytes together, and flags record
 * which halves have arrived.
 */
package sample.functions;

import javafx.scene.paint.Color;

public class TimerSetting {

    private byte[] settingsFirstPart = new byte[8];
    private byte[] settingsSecondPart = new byte[8];

    private int min = 0; //3 байт
    private int sec = 0; //4 байт
    private Color color = null; // 5 6 7 байт

    boolean hasFirstPart = false;
    boolean hasSecondPart = false;

    public void setSettingsByFilteringType(byte[] settings) {

        // A byte 1 equal to 0xA0 marks the first half; any other value, including zero, goes to
        // the second.
        if (settings[1] == (byte) 0xA0) {
            setSettingsFirstPart(settings);
        } else  {
            setSettingsSecondPart(settings);
        }
    }

    // getters and setters

    public byte[] getSettingsFirstPart() { return settingsFirstPart; }

    public void setSettingsFirstPart(byte[] settingsFirstPart) {
        hasFirstPart = true;
        this.settingsFirstPart = settingsFirstPart;

        this.min = settingsFirstPart[3];
        this.sec = settingsFirstPart[4];
        // Masking with 0xFF maps each signed byte to 0 to 255 before scaling to 0.0 to 1.0; for
        // example, 0x80 gives 128/255, about 0.502. Unmasked, such a byte would go negative and
        // the Color constructor would throw.
        double r = (double)(settingsFirstPart[5]&0xFF)/255;
        double g = (double)(settingsFirstPart[6]&0xFF)/255;
        double b = (double)(settingsFirstPart[7]&0xFF)/255;
        this.color = new Color(r, g, b, 1);
    }

    public byte[] getSettingsSecondPart() { return settingsSecondPart; }

    public void setSettingsSecondPart(byte[] settingsSecondPart) {
        hasSecondPart = true;
        this.settingsSecondPart = settingsSecondPart;
    }

    public int getMin() {
        return min;
    }

    public int getSec() {
        return sec;
    }

    public void setMin(int min) {
        this.min = min;
        settingsFirstPart[3] = (byte)min;
    }

    public void setSec(int sec) {
        this.sec = sec;
        settingsFirstPart[4] = (byte)sec;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        // Reverses the scaling: 1.0 becomes 255, which the cast stores as 0xFF (-1). Fractions are
        // truncated, so 0.502 gives 128.
        this.settingsFirstPart[5] = (byte) (color.getRed()*255);
        this.settingsFirstPart[6] = (byte) (color.getGreen()*255);
        this.settingsFirstPart[7] = (byte) (color.getBlue()*255);
    }

    public boolean isHasFirstPart() {
        return hasFirstPart;
    }

    public boolean isHasSecondPart() {
        return hasSecondPart;
    }

    public void setHasFirstPart(boolean hasFirstPart) {
        this.hasFirstPart = hasFirstPart;
    }

    public void setHasSecondPart(boolean hasSecondPart) {
        this.hasSecondPart = hasSecondPart;
    }

    // Pattern bytes 1..7 of the second part as hex

    public String getPatternHexString() {

        byte[] pattern = new byte[7];

        for(int i=1; i < 8; i++) {
            pattern[i-1] = settingsSecondPart[i];
        }

        return SimpleFunctions.bytesToHex(pattern, pattern.length, false);
    }

    public void setNewPattern(String pattern) {

        // The decoded array needs at least seven bytes or the loop throws; byte 0 of the second
        // half is left unchanged.
        byte[] res = SimpleFunctions.hexStringToByteArray(pattern);

        for(int i=0; i < 7; i++) {
            this.settingsSecondPart[i+1] = res[i];
        }
    }


}
