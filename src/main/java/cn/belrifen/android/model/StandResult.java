/*
 * A serializable holder for the outcome of a call: a success flag, a numeric code, a message and a
 * session string.
 */
package cn.belrifen.android.model;

import java.io.Serializable;

/**
 * Standard result: outcome fields shared by result objects.
 */
public class StandResult implements Serializable {
    /**
     * Fixed explicitly, so the serialized form does not depend on a UID the compiler would work
     * out from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private boolean success;
    private int code;
    private String msg;
    private String session;

    /**
     * Defaults to false, so a result whose flag was never set reads as a failure.
     */
    public boolean hasSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
