/*
 * Returns the first character of a name, or an empty sequence when the name is empty.
 */
package com.example.akkurttv

internal object MonogramFirstCharacter : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence = name.take(1)
}
