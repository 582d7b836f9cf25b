package com.briteto.p4bu.common.http;

/**
 * The server's reply envelope: Code 200 is success, Message tells why otherwise.
 */
public class FdResponse {
    public int Code;
    public String Message;
}
