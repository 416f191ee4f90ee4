package com.example.akkurttv

private class SavedProfileRowClick(
    private val onClick: () -> Unit
) : () -> Unit {
    /**
     * Keeps no state of its own; each click forwards to onClick once.
     */
    override fun invoke() = onClick()
}
