/*
 * Names of the HTTP request headers the gateway reads, including X-Call-Sign, which the signature
 * filter checks.
 */
package cn.com.pc.cloud.constant;

public class RequestConstant {
    public static final String X_PLATFORM = "X-Platform"; //平台
    public static final String X_DEVICE_ID = "X-Device-Id";//设备ID
    public static final String X_API_VERSION = "X-Api-Version";//app版本号
    public static final String X_PUSH_TOKEN = "X-Push-Token";//推送token
    public static final String X_MODEL = "X-Model";//设备型号
    public static final String X_CALL_SIGN = "X-Call-Sign";//请求签名
    /**
     * This value is written with underscores, unlike the hyphenated header names around it.
     */
    public static final String X_PASSPORT_Id = "X_Passport_Id";//passportId
    public static final String X_InAppStore_Review = "X-InAppStore-Review";//是否打开审核模式
}
