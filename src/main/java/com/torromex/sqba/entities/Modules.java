package com.torromex.sqba.entities;

/**
 * Flags for four features; toString packs the enabled ones into a short code.
 */
public class Modules {
    public boolean innaps;
    public boolean codes;
    public boolean bunnesr;
    public boolean files;

    public void setAll(boolean value){
        this.innaps = value;
        this.codes = value;
        this.bunnesr = value;
        this.files = value;
    }

    /**
     * Letters are always in the order i, c, b, f, e.g. codes and files on gives "cf"; all off
     * gives an empty string.
     */
    @Override
    public String toString() {
        String result = "";

        if (innaps)
            result += 'i';

        if (codes)
            result += 'c';

        if (bunnesr)
            result += 'b';

        if (files)
            result += 'f';

        return result;
    }
}
