/*
 * Adds no members to Capture; it only marks a capture type.
 */
package app.brisaria.android.domain.model.capture

interface ImmutableCapture : Capture {
}
