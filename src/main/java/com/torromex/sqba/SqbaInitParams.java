/*
 * Collects the settings needed to start the library into one holder that is filled only through
 * the nested Builder and read through getters. A caller chains Builder setters and then calls
 * build(), which returns the builder's own instance rather than a copy, so later setter calls on
 * that builder keep changing the returned object until reset() replaces it. Strings that are never
 * set stay null, the OS defaults to OS.UNKNOWN and debug mode to off.
 */
package com.torromex.sqba;

import com.torromex.sqba.common.Action;
import com.torromex.sqba.common.OS;

import java.io.File;
import java.util.List;

public class SqbaInitParams {
     private String secretKey;
     private String sqbaKey;
     private String appId;
     private String appName;
     private String udid;
     /**
      * Path to files folder
      */
     private String pathDirFiles;
     private String versionOS;
     private String deviceName;
     /**
      * Url for default sqba server
      */
     private String sqbaServerUrl;
     /**
      * Url for default ref server
      */
     private String refServerUrl;

     private Action<String> stdOut;
     private Action<String> stdErr;

     private List<File> appFiles;

     /**
      * Default used when the builder's os(...) is never called; passing null to os(...) replaces
      * it with null.
      */
     private OS os = OS.UNKNOWN;

     /**
      * Stays off unless Builder.enableDebug() is called, and the builder offers no way to switch
      * it back off except reset().
      */
     private boolean debugMode = false;

     public String getSecretKey() {
          return secretKey;
     }

     public String getSqbaKey() {
          return sqbaKey;
     }

     public String getAppId() {
          return appId;
     }

     public String getAppName() {
          return appName;
     }

     public String getUdid() {
          return udid;
     }

     public String getPathDirFiles() {
          return pathDirFiles;
     }

     public String getVersionOS() {
          return versionOS;
     }

     public String getSqbaServerUrl() {
          return sqbaServerUrl;
     }

     public Action<String> getStdOut() {
          return stdOut;
     }

     public Action<String> getStdErr() {
          return stdErr;
     }

     public String getDeviceName() {
          return deviceName;
     }

     public boolean isOnDebug() {
          return debugMode;
     }

     public OS getOS() {
          return os;
     }


     public static class Builder {
          /**
           * The single instance that every setter writes into and build() hands out; only reset()
           * replaces it.
           */
          private SqbaInitParams params = new SqbaInitParams();

          public Builder secretKey(String secretKey) {
               params.secretKey = secretKey;
               return this;
          }

          public Builder sqbaKey(String sqbaKey) {
               params.sqbaKey = sqbaKey;
               return this;
          }

          public Builder appId(String appId) {
               params.appId = appId;
               return this;
          }

          public Builder appName(String appName) {
               params.appName = appName;
               return this;
          }

          public Builder udid(String udid) {
               params.udid = udid;
               return this;
          }

          public Builder pathDirFiles(String pathDirFiles) {
               params.pathDirFiles = pathDirFiles;
               return this;
          }

          public Builder versionOS(String versionOS) {
               params.versionOS = versionOS;
               return this;
          }

          public Builder deviceName(String deviceName) {
               params.deviceName = deviceName;
               return this;
          }

          public Builder sqbaServerUrl(String serverUrl) {
               params.sqbaServerUrl = serverUrl;
               return this;
          }
          public Builder refServerUrl(String serverUrl) {
               params.refServerUrl = serverUrl;
               return this;
          }

          public Builder stdOut(Action<String> action) {
               params.stdOut = action;
               return this;
          }

          public Builder stdErr(Action<String> action) {
               params.stdErr = action;
               return this;
          }

          public Builder os(OS os) {
               params.os = os;
               return this;
          }

          public Builder enableDebug() {
               params.debugMode = true;
               return this;
          }

          /**
           * Returns the live instance, not a snapshot: after build() followed by appId("b") on the
           * same builder, the earlier result also has appId "b". Call reset() before building a
           * second, independent set of params.
           */
          public SqbaInitParams build() {
               return params;
          }

          /**
           * Starts a new instance with default values, so an object already returned by build() is
           * no longer changed by later setter calls.
           */
          public void reset() {
               params = new SqbaInitParams();
          }
     }
}
