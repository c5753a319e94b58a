/*
 * BaseRequest treats anything that is not POST, null included, as GET.
 */
package com.alibaba.tcms.request;

/**
 * HTTP method of a BaseRequest.
 */
public enum HttpMethod {
    GET,
    POST
}
