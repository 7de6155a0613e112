/*
 * Reports whether an entered PIN equals a fixed constant.
 */
package com.alroro.dinotv

object DeveloperAccess {
    private const val MASTER_PIN = "6279"
    fun check(pin: String): Boolean = pin == MASTER_PIN
}
