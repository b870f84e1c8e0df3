/*
 * Calls the handler directly, without Spring, and checks that the PcResponse keeps the
 * GatewayErrorCode's code 5001 and its message.
 */
package cn.com.pc.cloud.exception;

import cn.com.pc.cloud.starter.core.support.PcResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BizExceptionHandleTest {
    @Test
    void gatewayExceptionAnswersFailWithItsCodeAndMessage() {
        PcResponse response = new BizExceptionHandle().exception(new GatewayException(new GatewayErrorCode(5001, "route missing")));
        assertEquals(5001, response.getCode());
        assertEquals("route missing", response.getMsg());
    }
}
