package com.alroro.dinotv

/**
 * player_api.php without an action; user_info is null when the panel sends none.
 */
data class XtreamLoginResponse(
    val user_info: UserInfo? = null
)
