/*
 * Turns a list index into a key by looking up the item at that index and passing both to the key
 * function.
 */
package com.example.akkurttv

internal class ItemKeyAt(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
