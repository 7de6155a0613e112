package com.alroro.dinotv

/** Cast row of a Plex title. */
class PlexCastAdapter(roles: List<PlexRoleDto>, serverUrl: String, accessToken: String) :
    CastAdapter<PlexRoleDto>(roles, { Triple(it.tag, it.role, PlexRepository.imageUrl(serverUrl, it.thumb, accessToken)) })
