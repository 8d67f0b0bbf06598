/*
 * Holds the Weixin app ID and key and the AI service app ID and key as shared strings.
 */
package com.talrolio.master.Constant;

public class Constant {

    public static final String Weixin_Appid = "YOUR_WEIXIN_APP_ID";
    public static final String Weixin_AppKey = "YOUR_WEIXIN_APP_KEY";

    public static final String AiAppID = "YOUR_AI_APP_ID";
    public static final String AiAppKey = "YOUR_AI_APP_KEY";
}
