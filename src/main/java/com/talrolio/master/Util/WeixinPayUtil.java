/*
 * Starts a WeChat Pay app payment in three steps. First it registers the order with the app
 * server, then it builds an MD5-signed XML order, posts it to WeChat's unifiedorder endpoint and
 * reads prepay_id from the reply. Last, it signs a PayReq over that prepay id and hands it to the
 * WeChat SDK. The helpers supply random nonce strings, an upper-case hex MD5 digest and XML
 * serialization. Every failure inside payWeixin is logged and shown as a toast, so callers get
 * neither a result nor an exception.
 */
package com.talrolio.master.Util;

import android.content.Context;
import android.util.Log;

import com.talrolio.master.Constant.Urls;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class WeixinPayUtil {
    /**
     * There are 36 characters: 26 letters and 10 digits; getRandomString upper-cases its result.
     */
    private static       String   randomChars      = "abcdefghijklmnopqrstuvwxyz1234567890";
    private static final String   weixinUrl        = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    /**
     * Lower-case hex digits, indexed by nibble value from 0 to 15.
     */
    private static final String[] strDigits        = {"0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "a", "b", "c", "d", "e", "f"};

    /**
     * orderAmount goes unchanged into both total_fee and the signed text, so both must use the
     * same string.
     */
    public static void payWeixin(Context context, String orderMonth, String orderCode, String orderAmount) {
        try {

            String PayOrderUrl = Urls.CreatePayOrder();

            JsonUtil jsonUtil = new JsonUtil();


            JSONObject orderJson = new JSONObject();
            orderJson.put("UserID", SPUtils.get(context, "", "").toString());
            orderJson.put("OrderMonth", orderMonth);
            orderJson.put("OrderCode", orderCode);
            orderJson.put("OrderAmount", orderAmount);
            orderJson.put("ProductType", "识译宝");
            orderJson.put("PayType", "微信");

            // The server's Data.OrderCode replaces the caller's orderCode and becomes
            // out_trade_no.
            JSONObject createPayResult = jsonUtil.getPostJson(PayOrderUrl, orderJson);
            JSONObject orderData = createPayResult.getJSONObject("Data");
            orderCode = orderData.getString("OrderCode");

            //微信支付统一下单签名
            //创建payXml文档
            DocumentBuilderFactory payDbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder payDB = payDbf.newDocumentBuilder();
            Document payDoc = payDB.newDocument();
            payDoc.setXmlStandalone(true);
            //创建根节点
            Element payXml = payDoc.createElement("xml");

            Element appid = payDoc.createElement("appid");
            Element mch_id = payDoc.createElement("mch_id");
            Element nonce_str = payDoc.createElement("nonce_str");
            Element body = payDoc.createElement("body");
            Element out_trade_no = payDoc.createElement("out_trade_no");
            Element total_fee = payDoc.createElement("total_fee");
            Element notify_url = payDoc.createElement("notify_url");
            Element trade_type = payDoc.createElement("trade_type");
            Element sign = payDoc.createElement("sign");

            // The 12-character nonce appears both as the nonce_str element and in the signed text.
            String random = getRandomString(12);
            String notifyUrl = Urls.WxPayReturnUrl();

            appid.setTextContent("YOUR_WECHAT_APP_ID");
            mch_id.setTextContent("YOUR_WECHAT_MCH_ID");
            nonce_str.setTextContent(random);
            body.setTextContent("识译宝充值");
            out_trade_no.setTextContent(orderCode);
            total_fee.setTextContent(orderAmount);
            notify_url.setTextContent(notifyUrl);
            trade_type.setTextContent("APP");
            // The parameters are joined as key=value pairs in ascending key order, with the API
            // key appended last; any element added to the XML must also be added here in its
            // sorted place, or the signature will not match.
            String paySignText = "appid=" + "YOUR_WECHAT_APP_ID"
                    + "&body=" + "识译宝充值"
                    + "&mch_id=" + "YOUR_WECHAT_MCH_ID"
                    + "&nonce_str=" + random
                    + "&notify_url=" + notifyUrl
                    + "&out_trade_no=" + orderCode
                    + "&total_fee=" + orderAmount
                    + "&trade_type=APP&key=" + "YOUR_WECHAT_API_KEY";
            // MD5 already returns upper-case hex, so the sign element holds 32 upper-case hex
            // characters.
            sign.setTextContent(MD5(paySignText).toUpperCase());

            payXml.appendChild(appid);
            payXml.appendChild(mch_id);
            payXml.appendChild(nonce_str);
            payXml.appendChild(body);
            payXml.appendChild(out_trade_no);
            payXml.appendChild(total_fee);
            payXml.appendChild(notify_url);
            payXml.appendChild(trade_type);
            payXml.appendChild(sign);
            payDoc.appendChild(payXml);


            StringWriter payString = new StringWriter();
            Transformer payTransformer = TransformerFactory.newInstance().newTransformer();
            // Serializes the whole document, with its XML declaration, into the request string.
            payTransformer.transform(new DOMSource(payDoc), new StreamResult(payString));
            String payElemStr = payString.toString();


            //创建return_xml文档
            String returnXml = jsonUtil.getXml(weixinUrl, payElemStr);
            DocumentBuilderFactory returnDbf = DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE声明，防止外部实体注入；不支持该特性的解析器跳过
            try {
                returnDbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            returnDbf.setExpandEntityReferences(false);
            DocumentBuilder returnDB = returnDbf.newDocumentBuilder();
            // The reply is encoded as UTF-8 bytes so the parser decodes it with the same charset.
            InputSource inputSource = new InputSource(new ByteArrayInputStream(returnXml.getBytes("utf-8")));
            Document document = returnDB.parse(inputSource);
            document.getDocumentElement().normalize();

            // Takes the first element named "xml"; if the reply has none, later use of the null
            // result throws and lands in the catch below.
            Element element = (Element) document.getElementsByTagName("xml").item(0);
            // The serialized reply is used only for logging.
            String elementStr = convertElemToXml(element);
            Log.e("payWeixin", "126 elementStr: " + elementStr);


            // The app is registered with the SDK before sendReq is called.
            IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
            api.registerApp("YOUR_WECHAT_APP_ID");

            PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";
            // A fresh 16-character nonce, separate from the 12-character one used for the unified
            // order.
            req.nonceStr = getRandomString(16);
            req.packageValue = "Sign=WXPay";
            req.partnerId = "YOUR_WECHAT_MCH_ID";
            //根据返回xml中的prepay id重新签名
            req.prepayId = element.getElementsByTagName("prepay_id").item(0).getTextContent();
            req.timeStamp = new Date().getTime() + "";

            // The second signature covers appid, noncestr, package, partnerid, prepayid and
            // timestamp in ascending key order, then the API key; each value must equal the
            // matching PayReq field.
            String reqSignText = "appid=" + "YOUR_WECHAT_APP_ID" + "&noncestr=" + req.nonceStr
                    + "&package=" + req.packageValue + "&partnerid=" + req.partnerId
                    + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
                    + "&key=" + "YOUR_WECHAT_API_KEY";
            Log.e("payWeixin", "137 payWeixin: ");


            req.sign = MD5(reqSignText);

            api.sendReq(req);
        } catch (Exception e) {
            Log.e("payWeixin", "149 payWeixin: " + e.toString());
            ToastUtil.showMessage(context, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Serializes one element without an XML declaration; if the transform fails, whatever has been
     * written so far is returned, possibly an empty string.
     */
    public static String convertElemToXml(Element elem) {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = null;

        try {
            transformer = tf.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }

        StringWriter writer = new StringWriter();

        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        try {
            transformer.transform(new DOMSource(elem), new StreamResult(writer));
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Builds length characters drawn from the 36-character alphabet and upper-cases them; a length
     * of 0 gives an empty string.
     */
    private static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        int len = randomChars.length();
        for (int i = 0; i < length; i++) {
            sb.append(randomChars.charAt(getRandom(len - 1)));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Returns a value from 0 to count inclusive, because Math.random() lies in [0,1); with count
     * 35, every index of the alphabet can be chosen.
     */
    private static int getRandom(int count) {
        return (int) (Math.random() * (count + 1));
    }

    /**
     * java 自带MD5 加密类
     *
     * @param param 需要加密字符串
     * @return md5 后字符
     */
    public static String MD5(String param) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so the
            // Chinese body text is hashed as UTF-8 bytes.
            byte[] results = md.digest(param.getBytes());
            return byteToString(results);
        } catch (Exception e) {
            // Returns null when the digest cannot be computed.
            return null;
        }
    }

    /**
     * Each byte becomes two hex characters, so a 16-byte MD5 digest yields 32 upper-case
     * characters.
     */
    private static String byteToString(byte[] arr) {
        StringBuilder sb = new StringBuilder();
        for (byte anArr : arr) {
            sb.append(byteToArrayString(anArr));
        }
        return sb.toString().toUpperCase();
    }

    private static String byteToArrayString(byte b) {
        int cb = b;
        // Java bytes are signed, so negative values are shifted into 0–255; for example, -1
        // becomes 255, giving d1 = 15 and d2 = 15, which is "ff".
        if (cb < 0) {
            cb += 256;
        }
        int d1 = cb / 16;
        int d2 = cb % 16;
        return strDigits[d1] + strDigits[d2];
    }
}
