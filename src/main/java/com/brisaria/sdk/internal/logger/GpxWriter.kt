/*
 * Builds the opening text of a GPX 1.0 track file once, at construction, and exposes it as header.
 * It holds the XML declaration, a gpx root with the standard and brisaria namespaces, metadata
 * whose time comes from creationDate, and an extensions block. It then opens trk and trkseg
 * without closing them, so track points and the closing tags still have to follow it.
 */
package com.brisaria.sdk.internal.logger

import java.util.Date

internal class GpxWriter(androidAppName: String, androidAppVersionName: String, creationDate: Date) {
    /**
     * Computed eagerly, but the extension values are left as %s placeholders, so the string is a
     * format template needing ten arguments in the listed order, from MAPAppNameString through
     * MAPVersionString.
     */
    val header: String = createHeader(androidAppName, androidAppVersionName, creationDate)


    companion object {
        private fun createHeader(androidAppName: String, androidAppVersionName: String, creationDate: Date): String {
            // Uses the shared UTC formatter, so the metadata time carries milliseconds and ends in
            // a literal Z.
            val formattedDate = GpxConstants.GPX_DATE_FORMAT.format(creationDate)
            // The app version and formatted date are inserted directly here, while every extension
            // element is built from NS_BRISARIA plus a tag name, for example
            // <brisaria:MAPSequenceUUID>%s</brisaria:MAPSequenceUUID>.
            val gpxHeaders = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                    "<gpx version=\"1.0\" creator=\"Brisaria Android version " + androidAppVersionName + "\"\n" +
                    "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                    "   xmlns=\"http://www.topografix.com/GPX/1/0\"\n" +
                    "  xmlns:brisaria=\"http://www.brisaria.com/GPX/1/0\"" +
                    "   xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0\n" +
                    "  http://www.topografix.com/GPX/1/0/gpx.xsd\">\n" +
                    "  <metadata>\n" +
                    "   <author>\n" +
                    "      <name>Brisaria</name>\n" +
                    "   </author>\n" +
                    "   <time>$formattedDate</time>\n" +
                    "  </metadata>\n" +
                    "  <extensions>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_APP_NAME_STRING}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_APP_NAME_STRING}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_DEVICE_MAKE}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_DEVICE_MAKE}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_DEVICE_MODEL}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_DEVICE_MODEL}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_DEVICE_UUID}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_DEVICE_UUID}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_DIRECTION_OFFSET}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_DIRECTION_OFFSET}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_RIG_SEQUENCE_UUID}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_RIG_SEQUENCE_UUID}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_RIG_UUID}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_RIG_UUID}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_SEQUENCE_UUID}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_SEQUENCE_UUID}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_TIME_OFFSET}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_TIME_OFFSET}>\n" +
                    "      <${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_VERSION_STRING}>%s</${GpxConstants.NS_BRISARIA}${GpxConstants.TAG_MAP_VERSION_STRING}>\n" +
                    "  </extensions>\n"

            // The header ends inside an open trkseg, and the src line names the host app passed to
            // the constructor.
            return gpxHeaders + "  <trk>\n" +
                    "  <src>Logged by Brisaria using $androidAppName</src>\n" +
                    "  <trkseg>\n"
        }
    }
}
