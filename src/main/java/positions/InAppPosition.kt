/*
 * Names the two screen edges where a nudge can be placed.
 */
package positions

enum class InAppPosition { TOP, BOTTOM }
