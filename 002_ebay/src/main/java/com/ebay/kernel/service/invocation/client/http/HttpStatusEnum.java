package com.ebay.kernel.service.invocation.client.http;

/**
 * Outcome of an HTTP call as a client sees it.
 */
public enum HttpStatusEnum
{
    /** 200, 201, 202 or 204. */
    SUCCESS,
    /** A redirect (301/302) that was not followed. */
    HTTP_REDIRECT,
    /** 304. */
    HTTP_NOT_MODIFIED,
    /** 400. */
    HTTP_BAD_REQUEST,
    /** 500. */
    HTTP_INTERNAL_ERROR,
    /** Any other status. */
    UNKNOWN
}
