/*
 * Marker interface with no methods; StoreJsInterface implements it.
 */
package com.briteto.p4bu.app.managers;

public interface JsBridge {
}
