package com.norrilia.android.api;

/**
 * The HTTP verbs that API.buildConnection knows how to send.
 */
public enum HttpMethods {
    GET, POST, PUT, DELETE
}
