/*
 * Only POST exists, so no caller can name another method.
 */
package com.elverio.player;

/**
 * The HTTP method handed to RESTClient. RESTClient does not store it and always posts.
 */
public enum HttpMethod {

    POST
}
