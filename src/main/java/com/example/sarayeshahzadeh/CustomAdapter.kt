package com.example.sarayeshahzadeh

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows are read from mList on each bind, so changes to the list after construction appear only
 * after a notify call.
 */
class CustomAdapter(private val mList: List<ItemsViewModel>) : RecyclerView.Adapter<CustomAdapter.ViewHolder>() {

    // create new views
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // inflates the item_asset view
        // that is used to hold list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_asset, parent, false)

        return ViewHolder(view)
    }

    // binds the list items to a view
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The position is always below getItemCount, so indexing stays in range.
        val item = mList[position]

        // sets the image to the imageview from our itemHolder class
        holder.imageView.setImageResource(item.arrow)

        // sets the text to the textview from our itemHolder class
        holder.amount.text = item.amount
        holder.time.text = item.time
        holder.date.text = item.date
        holder.total.text = item.total
        holder.action.text = item.action
    }

    // return the number of the items in the list
    override fun getItemCount(): Int {
        return mList.size
    }

    // Holds the views for adding it to image and text
    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        /**
         * Views are looked up once per holder, not on every bind.
         */
        val imageView: ImageView = itemView.findViewById(R.id.arrow)
        val time: TextView = itemView.findViewById(R.id.time)
        val date: TextView = itemView.findViewById(R.id.date)
        val amount: TextView = itemView.findViewById(R.id.amount)
        val total: TextView = itemView.findViewById(R.id.total)
        val action: TextView = itemView.findViewById(R.id.action)
    }
}
