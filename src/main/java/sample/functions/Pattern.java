/*
 * Pairs a name with a hex string, both set by the constructor and only read afterwards.
 */
package sample.functions;

public class Pattern {

    private String name;
    private String hexString;

    public Pattern(String name, String hexString) {
        this.name = name;
        this.hexString = hexString;
    }

    public String getName() {
        return name;
    }

    public String getHexString() {
        return hexString;
    }
}
