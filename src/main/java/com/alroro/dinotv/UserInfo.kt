/*
 * Account info record where every field has a default, auth is an Int and the rest are strings.
 */
package com.alroro.dinotv

data class UserInfo(
    val auth: Int = 0,
    val status: String = "",
    val username: String = "",
    val exp_date: String = "",
    val active_cons: String = "",
    val max_connections: String = "",
    val message: String = ""
)
