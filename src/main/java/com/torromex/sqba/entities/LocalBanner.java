/*
 * Jackson-mapped record of a banner kept on disk: portrait and landscape Banner entries, the
 * directory holding their images, and id, version, URL, link, type and a used flag. The path
 * getters join pathDir with each Banner's img, so pathDir must be set through setPathDir or read
 * from path_dir in JSON before they give usable paths. The copy constructor deep-copies both
 * Banners and copies every other field directly. Unknown JSON keys are ignored.
 */
package com.torromex.sqba.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalBanner {
    @JsonProperty("portrait")
    private Banner portrait;

    @JsonProperty("landscape")
    private Banner landscape;

    @JsonProperty("path_dir")
    private String pathDir;

    @JsonProperty("banner_d")
    private String id;

    @JsonProperty("version")
    private String version;

    @JsonProperty("banner_url")
    private String bannerUrl;

    @JsonProperty("link")
    private String link;

    @JsonProperty("banner_type")
    private BannerType type;

    @JsonProperty("used")
    private boolean used;

    public LocalBanner() {}

    public LocalBanner(LocalBanner b) {
        if (b.portrait != null)
            this.portrait = new Banner(b.portrait);

        if (b.landscape != null)
            this.landscape = new Banner(b.landscape);

        this.pathDir = b.pathDir;

        this.id = b.id;
        this.version = b.version;
        this.bannerUrl = b.bannerUrl;
        this.link = b.link;
        this.type = b.type;
        this.used = b.used;
    }

    public void setPathDir(String path) {
        this.pathDir = path;
    }

    public String getPathDir() {
        return this.pathDir;
    }

    public String getLandscapePath() {
        // Returns null only when landscape is absent; otherwise joins pathDir and img with the
        // platform separator, e.g. "b1" and "l.png" give "b1/l.png" on Unix-like systems.
        return landscape == null ? null : pathDir + File.separator + landscape.img;
    }

    public String getPortraitPath(){
        return portrait == null ? null : pathDir + File.separator + portrait.img;
    }

    public Banner getPortrait(){
        return this.portrait;
    }

    public Banner getLandscape(){
        return this.landscape;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion(){
        return this.version;
    }

    public void setBannerUrl(String url) {
        this.bannerUrl = url;
    }

    public String getBannerUrl() {
        return this.bannerUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return this.link;
    }

    public void setType(BannerType type) {
        this.type = type;
    }

    public BannerType getType() {
        return this.type;
    }

    /**
     * One-way: nothing here clears used, so once set it stays true, including in copies made
     * afterwards.
     */
    public void setUsedFlag() {
        this.used = true;
    }

    public boolean isUsed() {
        return this.used;
    }


}
