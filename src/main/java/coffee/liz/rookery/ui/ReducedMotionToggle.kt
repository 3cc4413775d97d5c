/*
 * Callable as a (Boolean) -> Unit, forwarding each value to model.changeReducedMotion.
 */
package coffee.liz.rookery.ui

class ReducedMotionToggle(private val model: AppModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { model.changeReducedMotion(value) }
}
