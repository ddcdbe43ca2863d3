/*
 * Lifecycle states for the loader; the coordinator uses only STARTING, ACTIVE and ERROR.
 */
package com.qualario.loader

enum class LoaderStatus {
    STARTING,
    READY_FOR_SIGN_IN,
    AUTHORIZING,
    RESOLVING_ENTITLEMENT,
    DOWNLOADING,
    VERIFYING,
    ACTIVE,
    OFFLINE_LEASE,
    INSTALL_RESTART_REQUIRED,
    DISABLED,
    ERROR
}
