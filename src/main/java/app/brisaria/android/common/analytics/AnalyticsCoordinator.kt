/*
 * Declares two lifecycle hooks, one for when the app opens and one for when it closes.
 */
package app.brisaria.android.common.analytics

interface AnalyticsCoordinator {

    fun appOpened()
    fun appClosed()
}
