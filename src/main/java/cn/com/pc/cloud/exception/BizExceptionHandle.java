/*
 * Turns a GatewayException raised while handling a request into a PcResponse failure, which is
 * written directly as the response body through Spring controller advice.
 */
package cn.com.pc.cloud.exception;

import cn.com.pc.cloud.starter.core.support.PcResponse;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerAdvice
public class BizExceptionHandle
{
    /**异常捕捉*/
    @ResponseBody
    @ExceptionHandler(value = GatewayException.class)
    PcResponse exception(GatewayException ex) {
        return PcResponse.fail(ex);
    }
}
