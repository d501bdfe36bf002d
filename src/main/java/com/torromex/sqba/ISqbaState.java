package com.torromex.sqba;

/**
 * Read-only view of the state reported by the sqba server. Every flag is false and every number
 * zero until a version check response has been applied.
 */
public interface ISqbaState {
     /**
      * @return Current version of files
      */
     String getFilesVersion();

     /**
      * @return Date of the last rate reset
      */
     long getRateResetDate();

     /**
      * @return Unixtime of last update
      */
     long getServerTimeUpdateVersion();

     /**
      * @return True if last version for this app is used
      */
     boolean isLatestVersion();

     /**
      * @return True if rate dialog is enabled, false otherwise
      */
     boolean isRateEnabled();

     /**
      * @return True if need to force user to update for latest version
      */
     boolean isForceUpdateNeeded();

     /**
      * @return True if production mode is on
      */
     boolean isProductionMode();

     /**
      * @return True if used local DATA version, false otherwise
      */
     boolean isUsingLocalFiles();
}
