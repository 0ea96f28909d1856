/*
 * Lets drag code cancel a drag through any view that implements it.
 */
package drag

/** A view whose finger-following drag can be called off. */
interface DragAbortable {
    fun abortDrag()
}
