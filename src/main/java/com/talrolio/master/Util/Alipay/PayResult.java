/*
 * Splits the text on ";" and keeps the values of resultStatus and result. Other fields such as
 * memo are dropped, and a null input leaves both fields null.
 */
package com.talrolio.master.Util.Alipay;

/**
 * The pay SDK's result text: resultStatus={...};result={...};memo={...}.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String param : rawResult.split(";")) {
            if (param.startsWith("resultStatus=")) {
                resultStatus = getValue(param, "resultStatus=");
            } else if (param.startsWith("result=")) {
                result = getValue(param, "result=");
            }
        }
    }

    private String getValue(String param, String key) {
        // Skips the key and the "{" after it and stops at the last "}". For "resultStatus={abc}"
        // the substring runs from 14 to 17, giving "abc".
        return param.substring(key.length() + 1, param.lastIndexOf("}"));
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
