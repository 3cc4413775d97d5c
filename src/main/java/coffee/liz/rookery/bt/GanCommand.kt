/*
 * Enumerates four request commands as plain constants with no payload or encoding attached.
 */
package coffee.liz.rookery.bt

enum class GanCommand {
    REQUEST_HARDWARE,
    REQUEST_FACELETS,
    REQUEST_BATTERY,
    REQUEST_RESET,
}
