// Small working replacement of the maker's module kd.hdtc.hrdbs: unchecked business exception
package kd.hdtc.hrdbs.common.exception;

public class HDTCBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public HDTCBizException(String message) { super(message); }
}
