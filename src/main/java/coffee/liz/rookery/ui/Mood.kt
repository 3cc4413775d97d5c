/*
 * Declares six mood values as a plain enum with no behaviour.
 */
package coffee.liz.rookery.ui

enum class Mood { FREE, WATCHING, READY, SOLVING, HAPPY, SAD }
