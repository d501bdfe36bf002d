/*
 * Four module on/off switches that setAll toggles together.
 */
package com.torromex.sqba.entities;

public class Modules {
    public boolean inapps;
    public boolean codes;
    public boolean banners;
    public boolean files;

    public void setAll(boolean value){
        this.inapps = value;
        this.codes = value;
        this.banners = value;
        this.files = value;
    }

    /**
     * Letters follow a fixed i, c, b, f order; e.g. codes and files on gives "cf", and all off
     * gives an empty string.
     */
    @Override
    public String toString() {
        String result = "";

        if (inapps)
            result += 'i';

        if (codes)
            result += 'c';

        if (banners)
            result += 'b';

        if (files)
            result += 'f';

        return result;
    }
}
