// Stand-in for the maker's starter library, which no registry serves: only what the gateway calls.
package cn.com.pc.cloud.starter.core.exception;

/**
 * An error code with its default message.
 */
public class PcSystemError {
    public static final PcSystemError SUCCESS = new PcSystemError(200, "success");
    public static final PcSystemError FORBIDDEN = new PcSystemError(403, "forbidden");

    private final int code;
    private final String msg;

    public PcSystemError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
