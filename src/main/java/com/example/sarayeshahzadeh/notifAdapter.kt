/*
 * Shows a fixed list of notifications in a RecyclerView, one item_notif row each. Each row gets
 * its message text and its created_at_str date string. The adapter shows the list it was given,
 * and the item count always equals that list's size.
 */
package com.example.sarayeshahzadeh

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class notifAdapter(private val mList: List<notifList>) : RecyclerView.Adapter<notifAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notif, parent, false)

        return ViewHolder(view)
    }

    /**
     * Recycled holders get both text views overwritten each bind, so no stale text from an earlier
     * row remains.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dataModel: notifList = mList.get(position)

        holder.date.text = dataModel.created_at_str
        holder.message.text = dataModel.message
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * The two TextViews are looked up once per holder rather than on every bind.
     */
    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        val message: TextView = itemView.findViewById(R.id.message)
        val date: TextView = itemView.findViewById(R.id.date)
    }
}
