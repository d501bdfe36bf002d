/*
 * Keeps the client's view of the latest version check: files info, a pending files-update flag,
 * banner lists and server flags. updateVersion copies a CheckVersionResponse into the fields, and
 * setFilesInfo raises the update flag whenever the incoming files version differs from the stored
 * one; onFilesUpdated lowers it once the caller has applied the files. Only needFilesUpdate and
 * filesInfo carry JsonProperty, and the copy constructor likewise carries over only the banners,
 * files info and update flag.
 */
package com.torromex.sqba;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torromex.sqba.entities.BannersInfo;
import com.torromex.sqba.entities.FilesInfo;
import com.torromex.sqba.entities.LocalBanner;
import com.torromex.sqba.network.response.sqba.CheckVersionResponse;

import java.util.ArrayList;
import java.util.List;

public class SqbaState implements ISqbaState {
     @JsonProperty
     private boolean needFilesUpdate;
     @JsonIgnore
     private boolean needAppInfo;
     @JsonProperty
     FilesInfo filesInfo;
     /**
      * Starts empty rather than null, so a fresh state, or a copy of a state with no banners,
      * still gives an empty list.
      */
     private List<LocalBanner> localBannerList = new ArrayList<>();

     @JsonIgnore
     List<BannersInfo> bannersInfoList;

     @JsonIgnore
     private long serverTimeUpdateVersion;
     @JsonIgnore
     private boolean rateEnabled;
     @JsonIgnore
     private boolean needForceUpdate;
     @JsonIgnore
     private boolean productionMode;
     @JsonIgnore
     private long rateResetDate;
     @JsonIgnore
     private boolean usingLocalFiles;

     @JsonIgnore
     boolean hasCurrentVersion = false;
     @JsonIgnore
     boolean onDebug = false;

     /**
      * Creates the clone of latest SqbaState without some special fields
      */
     public SqbaState(SqbaState copy) {
          // A null or empty source list is skipped and the empty list from the field initializer
          // is kept; otherwise each banner is rebuilt with new LocalBanner(banner). filesInfo
          // below is shared with the source, and hasCurrentVersion is not copied, so
          // isLatestVersion() is false until updateVersion runs.
          List<LocalBanner> copyBanners = copy.localBannerList;
          if(copyBanners != null && copyBanners.size() > 0) {
               localBannerList = new ArrayList<>(copy.localBannerList.size());
               for(LocalBanner banner : copy.localBannerList) {
                    localBannerList.add(new LocalBanner(banner));
               }
          }

          FilesInfo copyInfo = copy.filesInfo;
          if (copyInfo != null) {
               filesInfo = copyInfo;
          }

          needFilesUpdate = copy.needFilesUpdate;
     }

     public SqbaState() {
     }

     List<LocalBanner> getCopyLocalBannerList() {
          List<LocalBanner> copyList = new ArrayList<>(localBannerList.size());
          for(LocalBanner banner : localBannerList) {
               copyList.add(new LocalBanner(banner));
          }

          return copyList;
     }

     List<LocalBanner> getLocalBannerList() {
          return localBannerList;
     }

     void setLocalBannersList(List<LocalBanner> localBannerList) {
          this.localBannerList = localBannerList;
     }

     void updateVersion(CheckVersionResponse response) {
          if (response == null) {
               return;
          }
          needAppInfo = response.isNeedAppInfo();
          // Set by any non-null response, so isLatestVersion() reports that a check was applied,
          // not the result of a version comparison.
          hasCurrentVersion = true;
          setFilesInfo(response.getFilesInfo());
          bannersInfoList = response.getBannersInfoList();
          serverTimeUpdateVersion = response.getUnixtime();
          rateEnabled = response.isRateEnabled();
          needForceUpdate = response.isNeedForceUpdate();
          productionMode = response.isProductionMode();
          rateResetDate = response.getRateResetDate();
          usingLocalFiles = response.isUsingLocalFiles();
     }

     @Override
     public long getServerTimeUpdateVersion() {
          return serverTimeUpdateVersion;
     }

     @Override
     public boolean isLatestVersion() {
          return hasCurrentVersion;
     }

     @Override
     public boolean isRateEnabled() {
          return rateEnabled;
     }

     @Override
     public boolean isForceUpdateNeeded() {
          return needForceUpdate;
     }

     @Override
     public boolean isProductionMode() {
          return productionMode;
     }

     @Override
     public boolean isUsingLocalFiles() {
          return usingLocalFiles;
     }

     @Override
     public long getRateResetDate() {
          return rateResetDate;
     }

     /**
      * @return Current version of files, "0" if there is no files info
      */
     @Override
     public String getFilesVersion() {
          return filesInfo == null ? "0" : filesInfo.version;
     }

     // Ignored by serialization, so the saved flag is the field itself and not the hidden value.
     @JsonIgnore
     public boolean isNeedFilesUpdate() {
          // Local files hide the flag without clearing it, so it shows again if a later response
          // turns usingLocalFiles off.
          return !usingLocalFiles && needFilesUpdate;
     }

     public void onFilesUpdated() {
          needFilesUpdate = false;
     }

     @JsonIgnore
     private void setFilesInfo(FilesInfo filesInfo) {
          if (filesInfo == null) {
               return;
          }

          // Read before the assignment below, so the old version is compared: with no stored info
          // it is "0", and an incoming "3" sets the flag, while an equal version, ignoring case,
          // leaves the flag as it was rather than clearing it.
          String currentVersion = getFilesVersion();
          if (!currentVersion.equalsIgnoreCase(filesInfo.version)) {
               needFilesUpdate = true;
          }

          this.filesInfo = filesInfo;
     }
}
