/*
 * Three outcomes; the default canPerform returns only ALLOW or PASS.
 */
package com.zalnetec.genesisvehicles.bridge;

public enum PermissionDecision {
    ALLOW,
    DENY,
    PASS
}
