/*
 * Holds the byte codes used in messages to and from the timer, and builds two lookup tables in the
 * constructor: named light patterns with their hex strings, and named vibration types with their
 * numeric types. Each table also fills a public list of names that can feed a choice list. The
 * getters map a chosen name, hex string or type back to its entry. Every lookup is a linear scan
 * that returns the first match and falls back to the table's first entry when nothing matches.
 */
package sample.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class Constants {

    /**
     * Codes of 0x90 and above exceed Byte.MAX_VALUE and need the (byte) cast, so 0x90 is stored as
     * -112.
     */
    public static final byte fw_version_and_id = (byte)0x90;
    public static final byte setting_saved_to_the_device = (byte)0x91;
    public static final byte current_time_on_timer = (byte)0x92;

    public static final byte get_pomodoro_time_settings = 0x61;
    public static final byte get_short_break_settings = 0x62;
    public static final byte get_long_break_settings = 0x63;
    public static final byte get_long_break_cycles_settings = 0x64;
    public static final byte stop_or_start_timer = 0x65;

    public static final byte settings_first_part = 0x00;
    public static final byte settings_second_part = 0x01;

    public static final byte restart_timer = 0x02;

    //From timer

    public static final byte received_pomodoro_time_setting = 0x61;
    /**
     * The received_ codes repeat the values 0x61 to 0x64 of the get_ codes, so a byte alone cannot
     * tell a request from a reply.
     */
    public static final byte received_short_break_setting = 0x62;
    public static final byte received_long_break_setting = 0x63;
    public static final byte received_long_break_cycles_setting = 0x64;

    //Settings

    public static final byte pomodoro_time_setting = 0x51;
    public static final byte short_break_setting = 0x52;
    public static final byte long_break_setting = 0x53;
    public static final byte long_break_cycles_setting = 0x54;



    /**
     * Public name list for the pattern table, filled once in the constructor from each entry's
     * name.
     */
    public List<String> patternNames = new ArrayList<>();
    private ArrayList<Pattern> patternArrayList = new ArrayList<>();

    public List<String> vibroNames = new ArrayList<>();
    private ArrayList<VibroType> vibroTypeArrayList = new ArrayList<>();

    public Constants() {

        //Pattern names and hex strings

        patternArrayList.add(new Pattern("Custom",                 "A3FF0203A00000"));
        // The Custom entry added just before this is index 0, the fallback that every pattern
        // lookup returns on a miss. Every hex string here has 14 hex digits, two per byte for the
        // seven pattern bytes that TimerSetting reads and writes.
        patternArrayList.add(new Pattern("Pomodoro",               "A6060100000000"));
        patternArrayList.add(new Pattern("Police",                 "A6050100000000"));
        patternArrayList.add(new Pattern("Blue and white flashes", "A6040100000000"));
        patternArrayList.add(new Pattern("Flowers",                "A6030100000000"));
        patternArrayList.add(new Pattern("Groovy",                 "A6070100000000"));

        patternArrayList.add(new Pattern("Red pulse x 2",    "A3FF0204A00000"));
        patternArrayList.add(new Pattern("Green pulse x 2",  "A3FF020400A000"));
        patternArrayList.add(new Pattern("Blue pulse x 2",   "A3FF0204002FA0"));
        patternArrayList.add(new Pattern("Yellow pulse x 2", "A3FF0204AFA000"));
        patternArrayList.add(new Pattern("Navy pulse x 2",   "A3FF020460F0F0"));
        patternArrayList.add(new Pattern("Magenta pulse x 2","A3FF0204F000F0"));

        patternArrayList.add(new Pattern("Red pulse x 3",    "A3FF0304A00000"));
        patternArrayList.add(new Pattern("Green pulse x 3",  "A3FF030400A000"));
        patternArrayList.add(new Pattern("Blue pulse x 3",   "A3FF0304002FA0"));
        patternArrayList.add(new Pattern("Yellow pulse x 3", "A3FF0304AFA000"));
        patternArrayList.add(new Pattern("Navy pulse x 3",   "A3FF030460F0F0"));
        patternArrayList.add(new Pattern("Magenta pulse x 3","A3FF0304F000F0"));

        patternArrayList.add(new Pattern("Red pulse x 6",    "A3FF0604A00000"));
        patternArrayList.add(new Pattern("Green pulse x 6",  "A3FF060400A000"));
        patternArrayList.add(new Pattern("Blue pulse x 6",   "A3FF0604002FA0"));
        patternArrayList.add(new Pattern("Yellow pulse x 6", "A3FF0604AFA000"));
        patternArrayList.add(new Pattern("Navy pulse x 6",   "A3FF060460F0F0"));
        patternArrayList.add(new Pattern("Magenta pulse x 6","A3FF0604F000F0"));

        patternArrayList.add(new Pattern("Red wave",         "A4050406A00000"));
        patternArrayList.add(new Pattern("Green wave",       "A405040600A000"));
        patternArrayList.add(new Pattern("Blue wave",        "A4050406002FA0"));
        patternArrayList.add(new Pattern("Yellow wave",      "A4050406AFA000"));
        patternArrayList.add(new Pattern("Navy wave",        "A405040660F0F0"));
        patternArrayList.add(new Pattern("Magenta wave",     "A4050406F000F0"));

        IntStream.range(0, patternArrayList.size()).forEach(i ->patternNames.add(patternArrayList.get(i).getName()));


        //Vibro type names and types

        vibroTypeArrayList.add(new VibroType("None", 0));
        vibroTypeArrayList.add(new VibroType("Type 1", 1));
        vibroTypeArrayList.add(new VibroType("Type 2", 2));
        vibroTypeArrayList.add(new VibroType("Type 3", 3));

        // forEachOrdered keeps vibroNames in the same order as vibroTypeArrayList, so index i
        // names entry i, with None (type 0) first.
        IntStream.range(0, vibroTypeArrayList.size()).forEachOrdered(i -> vibroNames.add(vibroTypeArrayList.get(i).getName()));

    }

    /**
     * Returns the first pattern whose name equals the argument exactly, case included. A null or
     * unknown name gives Custom, so "Disco" returns entry 0.
     */
    public Pattern getPatternByName(String name) {

        for(int i = 0; i< patternArrayList.size(); i++) {
            if(patternArrayList.get(i).getName().equals(name)) {
                return patternArrayList.get(i);
            }
        }
        return patternArrayList.get(0);
    }

    /**
     * Matching uses String.equals, so case matters: a lower-case copy of a stored string misses
     * and yields Custom. No two entries share a hex string, so a hit is unique.
     */
    public Pattern getPatternByHexString(String hexString) {

        for(int i = 0; i< patternArrayList.size(); i++) {
            if(patternArrayList.get(i).getHexString().equals(hexString)) {
                return patternArrayList.get(i);
            }
        }
        return patternArrayList.get(0);
    }

    /**
     * Scans by vibration name in the same way; an unmatched or null name gives the None entry.
     */
    public VibroType getVibroTypeByName(String name) {

        for(int i = 0; i< vibroTypeArrayList.size(); i++) {
            if(vibroTypeArrayList.get(i).getName().equals(name)) {
                return vibroTypeArrayList.get(i);
            }
        }
        return vibroTypeArrayList.get(0);
    }

    /**
     * Looks up by numeric type. For example, 2 returns Type 2, while 9 or -1 falls back to None
     * with type 0.
     */
    public VibroType getVibroTypeByType(int type) {

        for(int i = 0; i< vibroTypeArrayList.size(); i++) {
            if(vibroTypeArrayList.get(i).getType() == type) {
                return vibroTypeArrayList.get(i);
            }
        }
        return vibroTypeArrayList.get(0);
    }
}
