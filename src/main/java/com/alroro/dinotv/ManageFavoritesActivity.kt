package com.alroro.dinotv

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.dinotv.databinding.ActivityManageFavoritesBinding
import com.alroro.dinotv.databinding.ItemManageFavoriteBinding

/**
 * Reorders or removes favorites. "ids" and "names" come index-aligned in FavoriteOrderStore
 * order; every change is saved at once, so the guide's Favorites category follows it on return.
 */
class ManageFavoritesActivity : AppCompatActivity() {
    private lateinit var binding: ActivityManageFavoritesBinding
    private val ids = ArrayList<Int>()
    private val names = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.apply(this)
        binding = ActivityManageFavoritesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ids.addAll(intent.getIntArrayExtra("ids")?.toList().orEmpty())
        names.addAll(intent.getStringArrayExtra("names")?.toList().orEmpty())
        binding.favoritesList.layoutManager = LinearLayoutManager(this)
        binding.favoritesList.adapter = adapter
        binding.doneButton.setOnClickListener { finish() }
    }

    /** Tap (or OK on the remote) opens the row's actions. */
    private fun showActions(position: Int) {
        AlertDialog.Builder(this)
            .setTitle(names[position])
            .setItems(arrayOf("Move Up", "Move Down", "Remove from Favorites")) { _, which ->
                when (which) {
                    0 -> move(position, position - 1)
                    1 -> move(position, position + 1)
                    // Like the guide's "Remove from Favorites", removing is behind the Pro gate.
                    else -> BillingManager.requireProOrPrompt(this, "Favorites") { remove(position) }
                }
            }
            .show()
    }

    /** Moving past either end leaves the order as it is. */
    private fun move(from: Int, to: Int) {
        if (to !in ids.indices) return
        ids.add(to, ids.removeAt(from))
        names.add(to, names.removeAt(from))
        FavoriteOrderStore.save(this, ids)
        adapter.notifyItemMoved(from, to)
        // Focus follows the moved row so the remote can keep moving it.
        binding.favoritesList.scrollToPosition(to)
        binding.favoritesList.post { binding.favoritesList.findViewHolderForAdapterPosition(to)?.itemView?.requestFocus() }
    }

    private fun remove(position: Int) {
        val id = ids.removeAt(position)
        names.removeAt(position)
        FavoritesStore.setIds(this, FavoritesStore.ids(this) - id)
        FavoriteOrderStore.save(this, ids)
        adapter.notifyItemRemoved(position)
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = ids.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                ItemManageFavoriteBinding.inflate(LayoutInflater.from(parent.context), parent, false).root
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            ItemManageFavoriteBinding.bind(holder.itemView).favName.text = names[position]
            holder.itemView.setOnClickListener { showActions(holder.bindingAdapterPosition) }
        }
    }
}
