/*
 * Binds a list of people of any type to cast-member rows through a describe function that gives
 * each entry's name, role and photo URL. MediaCastAdapter supplies that function for Jellyfin/Emby
 * people, building each photo URL from the server URL, person id, token and image tag.
 */
package com.alroro.dinotv

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.alroro.dinotv.databinding.RowPlexCastMemberBinding

/** A horizontal cast row; [describe] gives each entry's name, role and photo URL. */
open class CastAdapter<T>(
    private val people: List<T>,
    private val describe: (T) -> Triple<String, String?, String?>,
) : RecyclerView.Adapter<CastAdapter.Holder>() {

    class Holder(val binding: RowPlexCastMemberBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(RowPlexCastMemberBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = people.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The destructured order matches the Triple: the name, then the role, then the photo URL.
        val (name, role, photoUrl) = describe(people[position])
        holder.binding.name.text = name
        // A null role shows as blank text rather than the text "null".
        holder.binding.role.text = role.orEmpty()
        holder.binding.photo.load(photoUrl)
    }
}

/** Cast row of a Jellyfin/Emby title. */
class MediaCastAdapter(cast: List<MediaPersonDto>, serverUrl: String, accessToken: String) :
    CastAdapter<MediaPersonDto>(cast, {
        /**
         * The photo URL is built for every entry, whether or not primaryImageTag is set.
         */
        Triple(it.name, it.role, JellyfinEmbyRepository.imageUrl(serverUrl, it.id, accessToken, it.primaryImageTag))
    })
