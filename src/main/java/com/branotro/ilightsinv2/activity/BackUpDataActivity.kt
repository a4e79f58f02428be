/*
 * Copies the app's database folder out to a storage folder the user picks, and copies a chosen
 * backup folder back over it. Each of the two buttons stores in mode which action it started, then
 * opens a FilePicker with the shared request code. onActivityResult takes the first picked path
 * and passes it to exportData or importData. Export writes every database file into a new
 * timestamped folder. Import first moves the current files into a cache folder, copies the backup
 * in, points database.db at the copied .db file and re-adds missing gateways, putting the moved
 * files back if it fails.
 */
package com.branotro.ilightsinv2.activity

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.widget.Button
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.filepicker.ListItem
import com.branotro.ilightsinv2.filepicker.core.FilePicker
import com.branotro.ilightsinv2.filepicker.core.ListFilter
import com.branotro.ilightsinv2.filepicker.model.ExtraItem
import com.branotro.ilightsinv2.g.message.FlagPacket
import com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent
import com.branotro.ilightsinv2.message.PlaceholderMessage
import com.branotro.ilightsinv2.message.DataRestoredEvent
import com.branotro.ilightsinv2.message.PositionSpecRefreshMessage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class BackUpDataActivity : BaseToolbarActivity() {
    /**
     * Records which button opened the picker, because both pickers return under one request code.
     * It starts at -1, which matches neither mode, so a result that arrives while it is still -1
     * (such as after the activity is recreated) is ignored.
     */
    private var mode = -1

    companion object {
        private const val MODE_CHOOSE_EXPORT_TARGET = 1
        private const val MODE_CHOOSE_IMPORT_SOURCE = 2
        private const val SELECT_TARGET_SOURCE_REQUEST_CODE = 9527
        /**
         * Passed to the import picker's setMaxCount; the export picker uses 1.
         */
        private const val MAX_FILE_COUNT = 3
    }

    private fun exportData(sdCardRoot: String) {
        // The timestamp suffix gives each export its own folder under the chosen root, unless two
        // exports fall in the same second.
        val toolbarName = initToolbar()
        val path = sdCardRoot + toolbarName

        val pathFile = File(path)
        if (!pathFile.exists()) {
            pathFile.mkdir()
        }

        // Path relative to the external storage root, shown to the user
        val sdCardResId = Environment.getExternalStorageDirectory().name
        val resultPath = pathFile.path.substring(pathFile.path.indexOf(sdCardResId) + 1)
        logMessage("resultPath $resultPath")
        // The folder is found as the parent of the named database's path, so every file in it is
        // copied, not only the .db file.
        val databasePath = File(myApplication.getDatabasePath("iLightsInPro.db").parent)

        if (databasePath.isDirectory) {
            logMessage(databasePath.listFiles().size.toString())
            try {
            for (databaseFile in databasePath.listFiles()) {

                val newFilePath = pathFile.path + "/" + databaseFile.name

                val newFile = File(newFilePath)

                val inputChannel = FileInputStream(databaseFile)
                val outputChannel = FileOutputStream(newFile)
                val buffer = ByteArray(2048)
                var nRead: Int

                // nRead starts at 0, so the first pass writes nothing. Each later pass writes the
                // bytes from the previous read, and the loop stops as soon as read returns -1,
                // before that -1 reaches write.
                nRead = 0
                while (nRead != -1) {

                    outputChannel.write(buffer, 0, nRead)

                    nRead = inputChannel.read(buffer)
                }
                inputChannel.close()
                outputChannel.close()
            }
            } catch (exception: Exception) {
                exception.printStackTrace()
                updateToastShort(getString(R.string.exportDataFail))
                // The success dialog is not shown after a failed copy, though files copied before
                // the failure stay in the new folder.
                return
            }
            logMessage("endPath $resultPath")
            val message = getString(R.string.exportDataSuccess, resultPath)

            showMessageDialog(message, ExportSuccessCallback())

        } else {
            val failMessage = getString(R.string.exportDataFail)
            updateToastShort(failMessage)
        }
    }

    class ExportSuccessCallback : PanelLifecycle() {
        override fun onClose() {
            super.onClose()
        }
    }

    private fun importData(selectDatabaseSource: String) {

        // The current database files wait here until the import is complete.
        val keptFolder = File(cacheDir, "importKept")
        try {
            // Keeps everything up to and including the last slash, so "/sdcard/backup/a.db" gives
            // "/sdcard/backup/". The whole folder is then imported, not just the picked file.
            val buildFolderSource = selectDatabaseSource.substring(0, selectDatabaseSource.lastIndexOf("/") + 1)

            val selectDatabaseParentFile = File(buildFolderSource)
            logMessage("pathParentDir.isDirectory ${selectDatabaseParentFile.isDirectory}")
            if(selectDatabaseParentFile.isDirectory) {

                val databaseParentFile = File(getDatabasePath("iLightsInPro.db").parent)
                if (databaseParentFile.isDirectory) {
                    // The current database folder is emptied into keptFolder before copying, so a
                    // failure partway can put the old data back.
                    keptFolder.mkdirs()
                    for (file in databaseParentFile.listFiles()) {
                        file.renameTo(File(keptFolder, file.name))
                    }
                }

                // Copying goes ahead only when every old file was moved; if any remains, the
                // import is reported as failed.
                if (databaseParentFile.listFiles().isEmpty()) {
                    logMessage(selectDatabaseParentFile.listFiles().size.toString())
                    for (selectDatabaseSourceFile in selectDatabaseParentFile.listFiles()) {

                        // Takes the text after the last dot: "a.db" gives "db" but "a.db-wal"
                        // gives "db-wal", so only names ending exactly in .db are opened below. A
                        // name with no dot yields the whole name.
                        val fileExtension = selectDatabaseSourceFile.name.substring(selectDatabaseSourceFile.name.lastIndexOf(".") + 1)
                        logMessage("newFile ${databaseParentFile.toString()}/${selectDatabaseSourceFile.name}")
                        val newFile = File("${databaseParentFile.toString()}/${selectDatabaseSourceFile.name}")

                        val outputChannel = FileOutputStream(newFile)

                        val inputChannel = FileInputStream(selectDatabaseSourceFile)
                        val buffer = ByteArray(2048)
                        var nRead: Int

                        nRead = 0
                        while (nRead != -1) {

                            outputChannel.write(buffer, 0, nRead)

                            nRead = inputChannel.read(buffer)
                        }

                        if (fileExtension == "db") {

                            logMessage("path ${newFile.absolutePath}")
                            // Flag 0 is SQLiteDatabase.OPEN_READWRITE. database.db is switched to
                            // the copy, and if the backup holds several .db files, the last one
                            // copied wins.
                            val newDatabase = SQLiteDatabase.openDatabase(newFile.absolutePath, null, 0)
                            database.db = newDatabase
                        }


                        inputChannel.close()
                        outputChannel.close()
                    }

                    // Gateways from manager2.getGateways(true) that the imported database lacks
                    // are written into it.
                    for (gateway in manager2.getGateways(true)) {

                        if (!database.hasGateway(gateway.gatewayInfo)) {
                            // A gateway read from the table holds its server address in ip1 only, and
                            // updateGatewayInfo stores the list's first entry.
                            if (gateway.gatewayInfo.domainAndIPList.isEmpty()) {
                                gateway.gatewayInfo.domainAndIPList.add(FlagPacket(0, gateway.gatewayInfo.ip1))
                            }
                            logMessage("gateway domainAndIPList ${gateway.gatewayInfo.domainAndIPList[0].content}")
                            database.updateGatewayInfo(gateway.gatewayInfo)
                        }
                    }
                    // The kept originals are deleted only once the copy and the gateway step have
                    // both finished, so the import is committed here.
                    keptFolder.deleteRecursively()
                    val successMessage = getString(R.string.importDataSuccess)
                    updateToastShort(successMessage)
                } else {
                    restoreKeptFiles(keptFolder)
                    val failMessage = getString(R.string.importDataFail)
                    updateToastShort(failMessage)
                }
            } else {
                val failMessage = getString(R.string.importDataFail)
                updateToastShort(failMessage)
            }

        } catch (exception: Exception) {

            // Any exception after the move, including one partway through copying, puts the
            // original files back before the failure toast.
            restoreKeptFiles(keptFolder)
            val failMessage = getString(R.string.importDataFail)
            updateToastShort(failMessage)

            exception.printStackTrace()
        }
    }

    /** Puts the files that importData moved aside back in place, over any partial copy. */
    private fun restoreKeptFiles(keptFolder: File) {
        val databaseFile = getDatabasePath("iLightsInPro.db")
        // A missing kept folder gives null and nothing is restored.
        val keptFiles = keptFolder.listFiles() ?: return
        for (file in keptFiles) file.renameTo(File(databaseFile.parent, file.name))
        // The database is reopened only if files were moved back and the main file now exists, so
        // database.db stops pointing at the partial copy.
        if (keptFiles.isNotEmpty() && databaseFile.exists()) database.db = SQLiteDatabase.openDatabase(databaseFile.path, null, 0)
    }

    private fun initToolbar(): String {
        // Produces a slash followed by year-month-day-hour-minute-second joined by hyphens; every
        // field is numeric, so the fixed locale only keeps the digits and separators from
        // changing.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA)
        return "/${simpleDateFormat.format(java.util.Date())}"
    }

    private fun setupClickListeners() {

        findViewById<Button>(R.id.export_data).setOnClickListener {

            mode = MODE_CHOOSE_EXPORT_TARGET

            FilePicker.from(this)
                    .setMaxCount(1)
                    .setFilter(CheckedItemsFilter())
                    .setFileSelectable(false)
                    .start(SELECT_TARGET_SOURCE_REQUEST_CODE)
        }

        findViewById<Button>(R.id.import_data).setOnClickListener {

            mode = MODE_CHOOSE_IMPORT_SOURCE

            FilePicker.from(this)
                    .setMaxCount(MAX_FILE_COUNT)
                    .setMulti(false)
                    .setFilter(CheckedOrGatewayFilter())
                    .start(SELECT_TARGET_SOURCE_REQUEST_CODE)
        }
    }

    private fun setupTitle() {
        setTitle(getString(R.string.import_export_data_title))
    }

    private fun registerDaos() {
        // Posted in this order each time the activity is destroyed, whether or not an import ran.
        postEvent(PlaceholderMessage())
        postEvent(DataRestoredEvent())
        postEvent(SceneTimerListUpdateEvent())
        postEvent(PositionSpecRefreshMessage())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and other request codes do nothing.
        if (requestCode == SELECT_TARGET_SOURCE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val path = FilePicker.selectedPaths()
            // Only the first selected path is used; an empty one is skipped.
            if (!TextUtils.isEmpty(path[0])) {

                when (mode) {
                    MODE_CHOOSE_EXPORT_TARGET -> exportData(path[0])
                    MODE_CHOOSE_IMPORT_SOURCE -> importData(path[0])
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupTitle()
        setupClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()

        registerDaos()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_import_export_data
    }

    class CheckedItemsFilter : ListFilter() {
        override fun filter(listData: ArrayList<ListItem>): ArrayList<ListItem> {
            // Keeps only items whose isChecked is true, returning a new list and leaving the input
            // unchanged.
            val newList = listData.filter { listItem -> listItem.isChecked }
            return ArrayList(newList)
        }
    }

    class CheckedOrGatewayFilter : ListFilter() {
        override fun filter(listData: ArrayList<ListItem>): ArrayList<ListItem> {
            // Keeps checked items and also any item whose extra() is an ExtraItem, even when it is
            // unchecked.
            val newList = listData.filter { listItem -> listItem.isChecked || listItem.extra() is ExtraItem }
            return ArrayList(newList)
        }
    }
}
