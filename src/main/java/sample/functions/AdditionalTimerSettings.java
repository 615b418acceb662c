/*
 * Keeps the cycle count, vibration and pattern settings both as int fields and as bytes 1 to 3 of
 * an eight-byte array, so each setter updates both views and the array can be read back whole.
 */
package sample.functions;

public class AdditionalTimerSettings {

    private byte[] AdditionalSettings = new byte[8]; //Разобраться с 0 байтом

    private int cycleCount = 4; //1 байт
    private int vibroSetting = 3; //2 байт
    private int patternSetting = 0; // 3 байт

    // getters and setters

    public byte[] getAdditionalSettings() {
        return AdditionalSettings;
    }

    /**
     * Stores the caller's array itself and reads bytes 1 to 3 as signed values, so the array needs
     * at least four entries.
     */
    public void setAdditionalSettings(byte[] additionalSettings) {
        AdditionalSettings = additionalSettings;
        this.cycleCount = additionalSettings[1];
        this.vibroSetting = additionalSettings[2];
        this.patternSetting = additionalSettings[3];
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
        // The cast keeps only the low eight bits of the int.
        AdditionalSettings[1] = (byte)cycleCount;
    }

    public int getVibroSetting() {
        return vibroSetting;
    }

    public void setVibroSetting(int vibroSetting) {
        this.vibroSetting = vibroSetting;
        AdditionalSettings[2] = (byte)vibroSetting;
    }

    public int getPatternSetting() {
        return patternSetting;
    }

    public void setPatternSetting(int patternSetting) {
        this.patternSetting = patternSetting;
        AdditionalSettings[3] = (byte)patternSetting;
    }
}
