/*
 * Builds the server endpoint URLs used by the app, each by appending a fixed path to baseUrl.
 * baseUrl is taken from the talrolio.baseUrl system property when set, otherwise from a built-in
 * default. It is read once when the class initializes, so setting the property afterwards has no
 * effect.
 */
package com.talrolio.master.Constant;

public class Urls {

    public static final String baseUrl = System.getProperty("talrolio.baseUrl", "http://203.0.113.10:86/");
    /**
     * The methods below add "api/" to baseUrl themselves, so UserLogin() equals baseApiUrl +
     * "Discover/UserLogin".
     */
    public static final String baseApiUrl = baseUrl + "api/";

    public static String Help() {
        return baseUrl + "DiscoverMobile/Help";
    }

    public static String AboutUs() {
        return baseUrl + "DiscoverMobile/AboutUs";
    }

    public static String GetEndTime() {
        return baseUrl + "api/Discover/GetEndTime";
    }

    public static String LoginIdCheck() {
        return baseUrl + "api/Discover/LoginIdCheck";
    }

    public static String UserRegister() {
        return baseUrl + "api/Discover/UserReg";
    }

    public static String UserLogin() {
        return baseUrl + "api/Discover/UserLogin";
    }

    public static String UserEdit() {
        return baseUrl + "api/Discover/UserEdit";
    }

    public static String GetUserInfo() {
        return baseUrl + "api/Discover/GetUserInfo";
    }

    public static String GetQQGroup() {
        return baseUrl + "api/Discover/GetQQGroup";
    }

    public static String DelRecord() {
        return baseUrl + "api/Discover/DelRecord";
    }

    public static String AddRecord() {
        return baseUrl + "api/Discover/AddRecord";
    }

    public static String EditRecord() {
        return baseUrl + "api/Discover/EditRecord";
    }

    public static String CreatePayOrder() {
        return baseUrl + "api/Discover/CreatePayOrder";
    }

    /**
     * Both payment return addresses sit under Home/ instead of the api/ prefix.
     */
    public static String AliPayReturnUrl() {
        return baseUrl + "Home/AliPayReturnUrl";
    }

    public static String WxPayReturnUrl() {
        return baseUrl + "Home/WxPayReturnUrl";
    }

    /**
     * The upload goes to the api/Ai path, not api/Discover like the other API calls.
     */
    public static String UploadVideo() {
        return baseUrl + "api/Ai/UploadVideoPost";
    }

    public static String GetAiResultInfo() {
        return baseUrl + "api/Discover/GetAiResultInfo";
    }

}
