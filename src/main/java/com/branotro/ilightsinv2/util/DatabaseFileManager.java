/*
 * Manages database and device files under the app's external Downloads directory. openDatabase,
 * deleteDatabaseIfSizeMismatch, createDbFile and clearDatabases all work in a DB subfolder, and
 * the first two name a file by the hex of its identifier bytes plus ".db". createDeviceFile builds
 * a folder tree from the device type and group numbers. The create methods compare an existing
 * file's length with the expected total size and replace a mismatched file with a new empty one
 * for the caller to fill. getInstance hands out one lazily created instance.
 */
package com.branotro.ilightsinv2.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class DatabaseFileManager {
    /**
     * These paths are built once, at class load, from the shared external storage root, which is
     * not the per-app directory the methods below use.
     */
    private static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iLightsInPro";
    private static final String otaDir = baseDir + "/OTA";
    private static final String databaseDir = baseDir + "/DB";

    private static DatabaseFileManager instance;

    private DatabaseFileManager() {
    }

    public static DatabaseFileManager getInstance() {
        if (instance == null) {
            instance = new DatabaseFileManager();
        }
        return instance;
    }

    /**
     * The result is null when either the DB folder or the file is missing, and nothing is created.
     * {0x0A,0xFF} opens "0aff.db", and null or empty bytes give the name "null.db" through
     * bytesToHex.
     */
    public com.branotro.ilightsinv2.data.GatewayLogDatabase openDatabase(byte[] nameInBytes, Context context) {
        File fileRoot = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File parentName = new File(fileRoot + "/DB");
        if (parentName.exists()) {
            String fileName = ByteUtils.bytesToHex(nameInBytes);
            String path = parentName.getAbsoluteFile() + "/" + fileName + ".db";
            File file = new File(path);
            if (file.exists()) {
                return new com.branotro.ilightsinv2.data.GatewayLogDatabase(context, path, null, 1);
            }
        }
        return null;
    }

    /**
     * Only files are removed. The DB folder and any subfolders remain, left empty.
     */
    public void clearDatabases(Context context) {
        File fileRoot = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        deleteRecursive(new File(fileRoot + "/DB"));
    }

    /**
     * Folders are walked depth-first and only non-directories are deleted. A null listing and
     * failed deletes are silently ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursive(files[i]);
                }
            }
        } else {
            if (fileOrDirectory.exists()) {
                fileOrDirectory.delete();
            }
        }
    }


    public void deleteDatabaseIfSizeMismatch(Context context, byte[] nameInBytes, int totalSize) {
        File fileRoot = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File parentName = new File(fileRoot + "/DB");
        if (parentName.exists()) {
            String fileName = ByteUtils.bytesToHex(nameInBytes);
            String path = parentName.getAbsoluteFile() + "/" + fileName + ".db";
            File file = new File(path);
            // The file is deleted when totalSize is 0 or its length differs. A 4096-byte file is
            // kept for totalSize 4096 and deleted for 4000. A missing folder or file is a no-op.
            if (file.exists() && (totalSize == 0 || file.length() != totalSize)) {
                file.delete();
            }
        }
    }

    /**
     * 当存在且需要写入时创建，不存在创建
     * 当不存在时创建
     */
    public File createDbFile(String fileName, int totalSize, Context context) {
        // The file is <Downloads>/DB/<fileName>.db, and the DB folder is created with mkdirs if it
        // is absent. A null return means there is nothing to write or the file could not be
        // prepared.
        File fileRoot = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File parentName = new File(fileRoot + "/DB");
        if (!parentName.exists()) {
            boolean mkdir = parentName.mkdirs();
            if (!mkdir) {
                logMessage("父文件夹创建失败 " + parentName.getAbsolutePath());
                return null;
            }
        }
        logMessage("父文件夹创建 " + parentName.getAbsolutePath());

        String path = parentName.getAbsoluteFile() + "/" + fileName + ".db";
        File file = new File(path);

        // A totalSize of 0 means nothing is to be stored: any existing file is deleted and null is
        // returned. A failed delete is only logged.
        if (totalSize==0){
            if (file.exists() && !file.delete()){
                logMessage("文件创建失败");
            }
            return null;
        }

        // An existing file whose length matches is returned untouched and is assumed complete.
        // Otherwise it is recreated empty, and the caller must write totalSize bytes.
        if (file.exists()) {
            if (file.length() != totalSize) { //不存在或不完整
                try {
                    if (file.delete()) {
                        if (!file.createNewFile()) return null;
                    } else {
                        logMessage("文件创建失败");
                        return null;
                    }
                } catch (IOException e) {
                    // After an IOException the File is still returned even though it may not exist
                    // on disk.
                    logMessage("创建文件失败，路径为 " + file.getAbsolutePath());
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // A missing file is created empty, and createNewFile returning false yields null.
                if (!file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public File createDeviceFile(byte[] deviceType, byte[] groupBytes, byte[] idBytes, byte protocol, int totalSize, Context context) {
        File fileRoot = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The folders are named by the big-endian short values. Device type {0,5}, group {0,1}, id
        // {0,0,0,7} and protocol 1 give <Downloads>/5/1/7.zigbee.
        File parentName = new File(fileRoot + "/" + ByteUtils.bytesToShort(deviceType) + "/" + ByteUtils.bytesToShort(groupBytes));
        if (!parentName.exists()) {
            boolean mkdir = parentName.mkdirs();
            if (!mkdir) {
                logMessage("父文件夹创建失败 " + parentName.getAbsolutePath());
                return null;
            }
        }

        // idBytes are read big-endian. Protocol 1 gives the .zigbee extension and any other value
        // gives .bin.
        String path = parentName.getAbsoluteFile() + "/" + ByteUtils.bytesToIntBigEndian(idBytes) + "." + (protocol==1?"zigbee":"bin");
        File file = new File(path);
        if (file.exists()) {
            // With totalSize 0 or negative, an existing file is kept whatever its length.
            if (file.length() != totalSize && totalSize > 0) { //不存在或不完整
                try {
                    if (file.delete()) {
                        if (!file.createNewFile()) return null;
                    } else {
                        logMessage("文件创建失败");
                        return null;
                    }
                } catch (IOException e) {
                    logMessage("创建文件失败，路径为 " + file.getAbsolutePath());
                    e.printStackTrace();
                }
            }
        } else {
            try {
                if (!file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    private void logMessage(String message) {
        Log.i(DatabaseFileManager.class.getSimpleName(), message);
    }

}
