/*
 * Marks analytics backends; it adds no members beyond those of Analytics.
 */
package app.brisaria.android.common.analytics.providers

import app.brisaria.android.common.analytics.Analytics

interface AnalyticsProvider : Analytics {

}
