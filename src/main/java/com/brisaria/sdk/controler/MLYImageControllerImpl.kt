package com.brisaria.sdk.controler

/**
 * What is the period of time after which the file system and database
 * are allowed to be inconsistent.
 * E.g If we check to delete deleted images older than 6 months, this
 * is the period of time that we allow them to be inconsistent.
 */
private const val DATABASE_FILESYSTEM_EXPIRATION_PERIOD_IN_MILLISECONDS =
    1_000L * 60 * 60 * 24 * 183
