/*
 * Immutable record holding a device's mac, name and protocol strings.
 */
package coffee.liz.rookery.model

data class CubeDevice(val mac: String, val name: String, val protocol: String)
