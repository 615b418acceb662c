package sample.functions;

public class SimpleFunctions {

    // 8-byte request: function in byte 0, its argument in byte 1

    public static byte[] getByteArrayForGetFuntion(byte function, byte argument) {
        // Bytes 2 to 7 stay zero.
        byte[] data = new byte[8];
        data[0] = function;
        data[1] = argument;
        return data;
    }

    // First length bytes as upper-case hex, with a space after each byte or none

    public static String bytesToHex(byte[] bytes, int length, boolean withSpaces) {
        StringBuilder sb = new StringBuilder();
        // length must not exceed bytes.length.
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X", bytes[i]));
            if (withSpaces) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Two hex digits per byte, e.g. "A3FF" gives {0xA3, 0xFF}; an odd last digit is dropped.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Pairs above 7F become negative bytes, e.g. "FF" gives -1; a pair that is not hex
            // throws NumberFormatException.
            data[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
