package cn.com.pc.cloud.exception;

import cn.com.pc.cloud.starter.core.exception.PcSystemError;

/**
 * The gateway's own error codes, raised through GatewayException.
 */
public class GatewayErrorCode extends PcSystemError {
    public GatewayErrorCode(int code, String msg) {
        super(code, msg);
    }
}
