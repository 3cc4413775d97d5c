/*
 * Three progress states, declared in order NEW, LEARNING, then KNOWN.
 */
package coffee.liz.rookery.algs

enum class AlgStatus { NEW, LEARNING, KNOWN }
