/*
 * An exception that carries a GatewayErrorCode and uses that code's message as its own message.
 */
package cn.com.pc.cloud.exception;

import cn.com.pc.cloud.starter.core.exception.BaseException;

public class GatewayException extends BaseException {

    public GatewayException(GatewayErrorCode gatewayErrorCode) {
        super(gatewayErrorCode, gatewayErrorCode.getMsg());
    }
}
