/*
 * Jackson-mapped pair of a file name and its hash string.
 */
package com.torromex.sqba.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HashFile {
    @JsonProperty("filename")
    public String fileName;

    @JsonProperty("hash")
    public String hash;
}
