/*
 * Retrofit interface listing the server's POST endpoints for version checks, the appcheck save,
 * bonus code creation and use, the privacy agreement and purchase verification. Every method takes
 * a multipart body and a Callback and returns void, which Retrofit runs asynchronously, delivering
 * the parsed ServerResponse envelope or an error to the callback.
 */
package com.torromex.sqba.network.api;

import com.torromex.sqba.network.response.ServerResponse;
import com.torromex.sqba.network.response.sqba.CheckBillingResponse;
import com.torromex.sqba.network.response.sqba.CheckVersionResponse;
import com.torromex.sqba.network.response.sqba.GenerateCodeResponse;
import com.torromex.sqba.network.response.sqba.PrivacyAgreementResponse;
import com.torromex.sqba.network.response.sqba.SavingResponse;
import com.torromex.sqba.network.response.sqba.UseGeneratedCodeResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.mime.MultipartTypedOutput;

public interface SqbaApi {
    /**
     * The Android and iOS variants post to the same path with the same types; any platform
     * distinction has to come from the body the caller builds.
     */
    @POST("/api/version/check")
    void checkVersionAndroid(@Body MultipartTypedOutput body, Callback<ServerResponse<CheckVersionResponse>> callback);

    @POST("/api/version/check")
    void checkVersionIos(@Body MultipartTypedOutput body, Callback<ServerResponse<CheckVersionResponse>> callback);

    @POST("/api/appcheck")
    void saveInfoAboutNewGameAndroid(@Body MultipartTypedOutput body, Callback<ServerResponse<SavingResponse>> callback);

    @POST("/api/appcheck")
    void saveInfoAboutNewGameIos(@Body MultipartTypedOutput body, Callback<ServerResponse<SavingResponse>> callback);

    @POST("/api/code/create")
    void generateCodeWithBonus(@Body MultipartTypedOutput body, Callback<ServerResponse<GenerateCodeResponse>> callback);

    @POST("/api/code/use")
    void useGeneratedCode(@Body MultipartTypedOutput body, Callback<ServerResponse<UseGeneratedCodeResponse>> callback);

    @POST("/api/privacy/agreement")
    void sendPrivacyAgreement(@Body MultipartTypedOutput body, Callback<ServerResponse<PrivacyAgreementResponse>> callback);

    //region billing
    @POST("/api/billing/ios")
    void checkBillingIos(@Body MultipartTypedOutput body, Callback<ServerResponse<CheckBillingResponse>> callback);

    /**
     * Each store has its own path here, unlike the version and appcheck calls, while all share
     * CheckBillingResponse.
     */
    @POST("/api/billing/android")
    void checkBillingAndroid(@Body MultipartTypedOutput body, Callback<ServerResponse<CheckBillingResponse>> callback);

    @POST("/api/billing/bazaar")
    void checkBillingBazaar(@Body MultipartTypedOutput body, Callback<ServerResponse<CheckBillingResponse>> callback);
    //endregion
}
