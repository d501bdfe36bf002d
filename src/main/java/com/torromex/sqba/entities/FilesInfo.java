/*
 * Jackson-mapped description of a file bundle: version, player group, hash and zip, with a shallow
 * copy constructor.
 */
package com.torromex.sqba.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FilesInfo {
    @JsonProperty("version")
    public String version;

    /**
     * A primitive int, so a missing player_group key leaves it 0 rather than null.
     */
    @JsonProperty("player_group")
    public int playerGroup;

    @JsonProperty("hash")
    public String hash;

    @JsonProperty("zip")
    public String zip;

    public FilesInfo(FilesInfo fi) {
        this.version = fi.version;
        this.playerGroup = fi.playerGroup;
        this.hash = fi.hash;
        this.zip = fi.zip;
    }

    public FilesInfo() {}
}
