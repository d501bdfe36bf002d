/*
 * Jackson-mapped entry with an img string and a close int array; unknown JSON keys are ignored.
 */
package com.torromex.sqba.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Banner {
    /**
     * Copies close into a fresh array so the two objects never share it; a null close stays null.
     */
    public Banner(Banner b) {
        this.img = b.img;

        if (b.close != null) {
            this.close = Arrays.copyOf(b.close, b.close.length);
        }
    }

    public Banner() {}

    @JsonProperty("img")
    public String img;

    @JsonProperty("close")
    public int[] close;
}
