/*
 * Shows a list of FileItem objects as rows, each holding one button labelled with the file name.
 * Rows are inflated from row_file_picker using the activity as context. A button tap is sent, with
 * this adapter, the button and the row's bound position, to the side-click callback of whatever
 * RecyclerTouchListener is stored in itemClickListener. While no listener is stored, taps do
 * nothing.
 */
package com.branotro.ilightsinv2.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.activity.FilePickerActivity
import com.branotro.ilightsinv2.filepicker.model.FileItem

/**
 * FilePicker adapter.
 *
 */
class FilePickerAdapter(private val activity: FilePickerActivity, val files: List<FileItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set from outside after construction; while it is null, button clicks are dropped.
     */
    var itemClickListener: RecyclerTouchListener? = null

    /**
     * Returns null instead of throwing for an out-of-range index, e.g. position 3 or -1 with three
     * files.
     */
    fun getFile(position: Int): FileItem? {
        if (position >= 0 && position < files.size)
            return files[position]
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to itself later.
        val view = LayoutInflater.from(activity).inflate(R.layout.row_file_picker, parent, false)//Inflate view from xml
        return FileViewHolder(view)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast holds because onCreateViewHolder only ever creates FileViewHolder.
        val fileViewHolder = holder as FileViewHolder
        val file = files[position]
        fileViewHolder.bind(file, position)
    }

    /**
     * ViewHolder.
     *
     */
    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private lateinit var button: Button
        /**
         * Set in bind and read with !! in onClick, so bind must run before any click.
         */
        private var position: Int? = null //Current row/item position.

        /**
         * Bind FileItem to viewHolder.
         * @param file the file of interest.
         * @param position the index of the file.
         */
        fun bind(file: FileItem, position: Int) {
            this.position = position
            // Looked up again on every bind, including when a recycled holder is reused.
            button = itemView.findViewById(R.id.btn_nav_file_picker) as Button

            //Show text in button.
            button.text = file.name

            button.setOnClickListener(this)
        }

        /**
         * Row button clicked.
         */
        override fun onClick(view: View?) {
            // The listener is read at click time, so one assigned after binding still gets clicks.
            val rv = itemClickListener
            if (rv != null)
                // Every button tap is reported as a side click, never as onItemClick.
                rv.itemClickListener.onItemSideClick(this@FilePickerAdapter, button,
                        position!!)
        }


    }


}
