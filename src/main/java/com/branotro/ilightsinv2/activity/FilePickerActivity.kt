/*
 * Lets the user browse from external storage and hand a selection back to FilePicker.current. Each
 * time a folder is entered or the go-back button is pressed, openFolder replaces the folder, the
 * subtitle, the entry list and the adapter. Row taps go through onItemSideClick. Choices are
 * passed to picker.choose, and the screen closes with RESULT_OK only if choose accepts them.
 */
package com.branotro.ilightsinv2.activity

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.adapter.FilePickerAdapter
import com.branotro.ilightsinv2.adapter.RecyclerTouchListener
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.filepicker.ListItem
import com.branotro.ilightsinv2.filepicker.core.FilePicker
import com.branotro.ilightsinv2.filepicker.model.FileItem
import java.io.File

/**
 * The file picker screen, from external storage down: a row per entry of the folder shown (folders
 * first), a folder row opens it, a file row returns that file; the choose button returns the folder
 * shown (or, with multi, the checked files). Leaving the screen otherwise returns nothing.
 */
class FilePickerActivity : BaseToolbarActivity(), RecyclerTouchListener.ItemClickListener {
    /**
     * Read once when the activity is built. The filesSelectable and multiple switches all come
     * from this picker.
     */
    private val picker = FilePicker.current
    private lateinit var folder: File
    private lateinit var list: RecyclerView
    private var entries: List<FileItem> = emptyList()

    override fun getLayoutResId(): Int = R.layout.activity_file_picker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.filePickerTitle)
        list = findViewById(R.id.filePickerList)
        list.layoutManager = LinearLayoutManager(this)
        // At the root of the file system parentFile is null, and the button does nothing.
        findViewById<Button>(R.id.filePickerGoBack).setOnClickListener { folder.parentFile?.let { openFolder(it) } }
        val choose = findViewById<Button>(R.id.filePickerChoose)
        // The button is hidden only in single-file mode, where tapping a file already finishes the
        // screen.
        choose.visibility = if (!picker.filesSelectable || picker.multiple) View.VISIBLE else View.GONE
        choose.setOnClickListener { chooseFolder() }
        openFolder(Environment.getExternalStorageDirectory())
    }

    private fun openFolder(dir: File) {
        folder = dir
        setSubtitle(dir.path)
        // listFiles gives null for an unreadable folder, which is then shown as empty. Folders
        // come first because false sorts before true, then entries sort by case-sensitive name.
        // For example, a folder "b" and a file "a.txt" list as b, then a.txt.
        entries = (dir.listFiles() ?: arrayOf()).sortedWith(compareBy({ !it.isDirectory }, { it.name })).map { FileItem(it) }
        val adapter = FilePickerAdapter(this, entries)
        adapter.itemClickListener = RecyclerTouchListener(this, list, this)
        list.adapter = adapter
    }

    /** The folder shown counts as checked only when files can't be chosen. */
    private fun chooseFolder() {
        // The FileItems go back as ListItems, each with whatever check state its row holds.
        val items = ArrayList<ListItem>(entries)
        if (!picker.filesSelectable) {
            items.add(ListItem(folder.path).also { it.isChecked = true })
        }
        finishWith(items)
    }

    private fun finishWith(items: ArrayList<ListItem>) {
        // If choose rejects the list, the screen stays open unchanged.
        if (picker.choose(items)) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onItemSideClick(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, child: View, position: Int) {
        val item = (adapter as FilePickerAdapter).getFile(position) ?: return
        if (item.file.isDirectory) {
            openFolder(item.file)
        } else if (picker.filesSelectable) {
            item.isChecked = !item.isChecked
            // In single mode the tapped file is now checked, and the whole folder's entries go
            // back at once. In multiple mode the tap only toggles the check. When files are not
            // selectable, a file tap does nothing.
            if (!picker.multiple) finishWith(ArrayList<ListItem>(entries))
        }
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, child: View, position: Int) {
        // Plain taps and side taps behave the same.
        onItemSideClick(adapter, child, position)
    }

    override fun onItemLongClick(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, child: View, position: Int) {
    }
}
