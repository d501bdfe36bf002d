/*
 * Jackson-mapped description of one banner: id, URL, link, type, orientation, version and zip,
 * plus a copy constructor.
 */
package com.torromex.sqba.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unlike Banner it lacks ignoreUnknown, so with Jackson's default settings an unexpected JSON key
 * makes deserialization fail.
 */
public class BannersInfo {
    @JsonProperty("banner_id")
    public String bannerId;

    @JsonProperty("banner_url")
    public String bannerUrl;

    @JsonProperty("link")
    public String bannerLink;

    @JsonProperty("type")
    public BannerType bannerType;

    @JsonProperty("orientation")
    public String orientation;

    @JsonProperty("version")
    public String version;

    @JsonProperty("zip")
    public String zip;

    /**
     * Copies every field by reference, a shallow copy.
     */
    public BannersInfo(BannersInfo bi) {
        this.bannerId = bi.bannerId;
        this.bannerUrl = bi.bannerUrl;
        this.bannerLink = bi.bannerLink;
        this.bannerType = bi.bannerType;
        this.orientation = bi.orientation;
        this.version = bi.version;
        this.zip = bi.zip;
    }

    public BannersInfo() {}
}
