// Stand-in for the maker's starter library, which no registry serves: only what the gateway calls.
package cn.com.pc.cloud.starter.core.exception;

/**
 * A business failure carrying its error code.
 */
public class BaseException extends RuntimeException {
    private final PcSystemError error;

    public BaseException(PcSystemError error, String msg) {
        super(msg);
        this.error = error;
    }

    public PcSystemError getError() {
        return error;
    }
}
