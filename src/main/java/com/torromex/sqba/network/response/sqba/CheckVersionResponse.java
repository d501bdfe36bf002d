/*
 * Binds a version check reply in which settings may arrive as top-level keys or nested inside a
 * "q" or "f" object, and banners nested inside a "b" object. Jackson fills the annotated fields
 * directly and routes the nested objects through private setters, which parse them with their own
 * ObjectMapper. Keys are applied in the order they appear, so a later key overwrites the same
 * setting written by an earlier one. The unixtime setter and the nested time_rating_reset path
 * store seconds as milliseconds.
 */
package com.torromex.sqba.network.response.sqba;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.torromex.sqba.entities.BannersInfo;
import com.torromex.sqba.entities.FilesInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckVersionResponse {

    private boolean needAppInfo;

    @JsonProperty("files")
    private FilesInfo filesInfo;

    private List<BannersInfo> bannersInfoList;

    private long unixtime;

    /**
     * Top-level keys bind these as plain JSON booleans and numbers, while the nested path turns
     * numbers into flags with a > 0 test.
     */
    @JsonProperty("need_forced_update")
    private boolean needForceUpdate;
    @JsonProperty("show_rating")
    private boolean rateEnabled;
    /**
     * A top-level value is stored unchanged; only the nested path multiplies it by 1000.
     */
    @JsonProperty("time_rating_reset")
    private long rateResetDate;
    /**
     * These defaults hold when neither a top-level key nor a nested object sets them: production
     * mode on, local files off.
     */
    @JsonProperty("is_prod")
    private boolean productionMode = true;
    @JsonProperty("use_local_files")
    private boolean useLocalFiles = false;

    public CheckVersionResponse() {
    }

    /**
     * filesInfo goes through the FilesInfo copy constructor, and the banner list becomes a new
     * list holding the same element objects; null members stay null.
     */
    public CheckVersionResponse(CheckVersionResponse checkVersionResponse) {
        needAppInfo = checkVersionResponse.needAppInfo;

        if (checkVersionResponse.filesInfo != null)
            filesInfo = new FilesInfo(checkVersionResponse.filesInfo);

        if (checkVersionResponse.bannersInfoList != null) {
            bannersInfoList = new ArrayList<>();
            bannersInfoList.addAll(checkVersionResponse.bannersInfoList);
        }

        unixtime = checkVersionResponse.unixtime;

        needForceUpdate = checkVersionResponse.needForceUpdate;
        rateEnabled = checkVersionResponse.rateEnabled;
        rateResetDate = checkVersionResponse.rateResetDate;

        productionMode = checkVersionResponse.productionMode;
        useLocalFiles = checkVersionResponse.useLocalFiles;
    }

    public FilesInfo getFilesInfo() {
        return filesInfo;
    }

    public boolean isNeedAppInfo() {
        return needAppInfo;
    }

    public List<BannersInfo> getBannersInfoList() {
        return bannersInfoList;
    }

    public long getUnixtime() {
        return unixtime;
    }

    public boolean isRateEnabled() {
        return rateEnabled;
    }

    public boolean isNeedForceUpdate() {
        return needForceUpdate;
    }

    public boolean isProductionMode() {
        return productionMode;
    }

    public boolean isUsingLocalFiles() {
        return useLocalFiles;
    }

    public long getRateResetDate() {
        return rateResetDate;
    }

    @JsonSetter("f")
    private void setF(JsonNode mainInfo) {
        // Hands the node to setMainInfo, so the "f" and "q" keys fill the same settings.
        setMainInfo(mainInfo);
    }

    @JsonSetter("q")
    private void setMainInfo(JsonNode mainInfo) {
        // A null node changes nothing, and each setting below changes only when its own key is
        // present.
        if (mainInfo == null)
            return;

        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        // Unknown keys inside "files" are skipped rather than failing the parse.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        JsonNode files = mainInfo.get("files");
        if (files != null)
            try {
                // On a parse error the stack trace is printed and filesInfo keeps its prior value.
                filesInfo = mapper.treeToValue(files, FilesInfo.class);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        JsonNode forcedUpdateNode = mainInfo.get("need_forced_update");
        if (forcedUpdateNode != null)
            needForceUpdate = forcedUpdateNode.asInt() > 0;

        JsonNode showRatingNode = mainInfo.get("show_rating");
        if (showRatingNode != null)
            rateEnabled = showRatingNode.asInt() > 0;

        JsonNode timeRatingReset = mainInfo.get("time_rating_reset");
        if (timeRatingReset != null)
            rateResetDate = timeRatingReset.asLong() * 1000; // seconds to millis

        JsonNode productionModeNode = mainInfo.get("is_prod");
        if (productionModeNode != null)
            productionMode = productionModeNode.asInt() > 0;

        JsonNode useLocalFilesNode = mainInfo.get("use_local_files");
        if (useLocalFilesNode != null)
            useLocalFiles = useLocalFilesNode.asInt() > 0;
    }

    @JsonSetter("b")
    private void setBanners(JsonNode bannersData) {
        if (bannersData == null)
            return;

        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        JsonNode banners = bannersData.get("banners");
        if (banners != null) {
            TypeReference<List<BannersInfo>> typeReference = new TypeReference<List<BannersInfo>>() {
            };
            try {
                // The "banners" array is read as a list; a missing array leaves the previous list,
                // which may be null.
                bannersInfoList = mapper.readValue(banners.traverse(), typeReference);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed read yields an empty list that rejects adds, instead of null.
                bannersInfoList = Collections.emptyList();
            }
        }
    }

    @JsonSetter("unixtime")
    private void setUnixtime(long value) {
        // Jackson calls this for the unixtime key; the value is scaled by 1000, so 5 becomes 5000.
        unixtime = value * 1000;
    }
}
