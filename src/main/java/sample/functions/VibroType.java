/*
 * Pairs a name with an integer type; the constructor sets both, getters read them.
 */
package sample.functions;

public class VibroType {

    private String name;
    private int type;

    public VibroType(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
