package pl.wp.player.util

import java.util.Stack

/**
 * With capacity 3, pushing a, b, c, d leaves b, c, d. Capacity must be positive.
 */
class CircularStack<T>(private val capacity: Int) : Stack<T>() {
    override fun push(item: T): T {
        // Drop the oldest element once the capacity is reached
        if (size >= capacity) {
            removeAt(0)
        }
        return super@CircularStack.push(item)
    }

    override val size: Int get() = super@CircularStack.size
    override fun removeAt(index: Int): T = super@CircularStack.removeAt(index)
}
