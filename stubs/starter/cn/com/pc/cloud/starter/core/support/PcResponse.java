// Stand-in for the maker's starter library, which no registry serves: only what the gateway calls.
package cn.com.pc.cloud.starter.core.support;

import cn.com.pc.cloud.starter.core.exception.BaseException;
import cn.com.pc.cloud.starter.core.exception.PcSystemError;

/**
 * The JSON reply body: {"code":…,"msg":…}.
 */
public class PcResponse {
    private final int code;
    private final String msg;

    private PcResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static PcResponse ok() {
        return new PcResponse(PcSystemError.SUCCESS.getCode(), PcSystemError.SUCCESS.getMsg());
    }

    public static PcResponse fail(PcSystemError error, String msg) {
        return new PcResponse(error.getCode(), msg);
    }

    public static PcResponse fail(BaseException ex) {
        return fail(ex.getError(), ex.getMessage());
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
