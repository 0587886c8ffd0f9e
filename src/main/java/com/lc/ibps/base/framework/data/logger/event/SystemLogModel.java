/*
 * Pairs an HTTP servlet request with a throwable as the payload of a SystemLogEvent; both are
 * plain settable fields that stay null until set.
 */
package com.lc.ibps.base.framework.data.logger.event;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class SystemLogModel implements Serializable{

    private static final long serialVersionUID = 4798300846315373800L;

    /**
     * 请求。
     */
    private HttpServletRequest request;
    /**
     * 异常。
     */
    private Throwable thr;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public Throwable getThr() {
        return thr;
    }

    public void setThr(Throwable thr) {
        this.thr = thr;
    }
}
