/*
 * The two kinds of key that createKey and createKeyByPlate can produce.
 */
package com.zalnetec.genesisvehicles.api;

public enum KeyType {
    ORIGINAL,
    COPY
}
