/*
 * Outcomes for a halted service run, from cancellation and errors to FINISHED.
 */
package com.brisaria.sdk.service;

public enum Suspended {
    USER_CANCELLED, SERVER_ERROR, NETWORK_ERROR, SERVICE_TERMINATED, NO_NETWORK, NO_WIFI, FINISHED
}
