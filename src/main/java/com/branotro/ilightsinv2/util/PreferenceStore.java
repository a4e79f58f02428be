/*
 * A singleton wrapping two SharedPreferences stores. The private file "Pref" holds login state,
 * counters, versions and the AES-encrypted, Base64-encoded username and password. The default
 * preferences hold the scene name, scale factor, server address and mode setting. Each setting
 * sits under a fixed numeric string key, so a getter and its setter must share both key and store.
 * Writes use apply and reach disk asynchronously, and encryption errors are logged rather than
 * thrown.
 */
package com.branotro.ilightsinv2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PreferenceStore {
    private static PreferenceStore instance;
    private SharedPreferences privatePrefs;
    /**
     * Because this field is public, outside code can read and write the default store directly,
     * bypassing the typed accessors.
     */
    public SharedPreferences defaultPrefs;

    private PreferenceStore(Context context) {
        privatePrefs = context.getApplicationContext().getSharedPreferences("Pref", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The context is used only by the call that creates the instance, and later arguments are
     * ignored. privatePrefs is taken from the application context.
     */
    public static PreferenceStore getInstance(Context context){
        if (instance == null){
            synchronized (PreferenceStore.class){
                instance = new PreferenceStore(context);
            }
        }
        return instance;
    }

    /**
     * If encryption fails, nothing is written and any previous value stays in place.
     */
    public void putEncrypted(String key, String value){
        try {
            privatePrefs.edit().putString(key, encrypt(value)).apply();
        } catch (Exception e){
            logMessage("保存加密数据加密失败！");
        }
    }

    public String getDecryptedString(String key, String defaultValue){
        String decrypt = defaultValue;
        String value = privatePrefs.getString(key, defaultValue);
        // A missing key, or a stored value equal to defaultValue, returns defaultValue without
        // decrypting. A decryption failure also falls back to defaultValue.
        if (!value.equals(defaultValue)) {
            logMessage("获取初始账号2");
            try{
                decrypt = decrypt(value);
            } catch (Exception ex){
                logMessage("获取加密数据解密失败");
            }
        }
        return decrypt;
    }

    private String encrypt(String data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encrypt = AesCipher.encrypt(data.getBytes());
        return Base64.encodeToString(encrypt, Base64.DEFAULT);
    }

    private String decrypt(String data){
        // Malformed Base64 throws IllegalArgumentException, and a null result from AesCipher
        // becomes a NullPointerException. getDecryptedString catches both and returns its default.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        byte[] decrypt = AesCipher.decrypt(bytes);
        if (decrypt == null)
            throw new NullPointerException();
        return new String(decrypt);
    }

    public String getSceneName(String defaultValue){
        // Keys "6", "7", "8" and "11" live in defaultPrefs and every other key in privatePrefs, so
        // a value written to one store is not seen through the other.
        return defaultPrefs.getString("7",defaultValue);
    }

    public float getScaleFactor(){
        // Returns 0 when no factor has been stored.
        return defaultPrefs.getFloat("6",0);
    }

    public String getServerAddress(String defaultValue){
        return defaultPrefs.getString("8",defaultValue);
    }

    public boolean isLoggedIn(){
        return privatePrefs.getBoolean("3", false);
    }

    public int getStatusCode(int defaultValue){
        return privatePrefs.getInt("9",defaultValue);
    }

    public int getPageIndex(int defaultValue){
        return privatePrefs.getInt("10",defaultValue);
    }

    public int getGroupCount(int defaultValue){
        return privatePrefs.getInt("12",defaultValue);
    }

    public int getSyncCount(){
        return privatePrefs.getInt("15",0);
    }

    public int getVersion(){
        return privatePrefs.getInt("13", 0);
    }

    public int getSoftwareVersion(){
        return privatePrefs.getInt("14", 0);
    }

    public int getFirmwareVersion(){
        return privatePrefs.getInt("16", 0);
    }

    public Long getTimestamp(){
        // The value is boxed into a Long and is 0 when unset.
        return privatePrefs.getLong("4", 0);
    }

    public int getModeSetting(){
        return defaultPrefs.getInt("11", 0);
    }

    public void setModeSetting(int modeSetting){
        defaultPrefs.edit().putInt("11",modeSetting).apply();
    }

    public void setFirmwareVersion(int firmwareVersion){
        privatePrefs.edit().putInt("16", firmwareVersion).apply();
    }

    public void setTimestamp(Long timestamp){
        // Passing a null timestamp throws NullPointerException when it is unboxed for putLong.
        privatePrefs.edit().putLong("4", timestamp).apply();
    }

    public void setUsername(String username){
        // The username is stored encrypted under key "1" and read back through getUsername.
        putEncrypted("1",username);
    }

    public void setPassword(String password){
        putEncrypted("2", password);
    }

    public void setLoggedIn(boolean isLoggedIn){
        privatePrefs.edit().putBoolean("3", isLoggedIn).apply();
    }

    public void setStatusCode(int statusCode){
        privatePrefs.edit().putInt("9",statusCode).apply();
    }

    public void setPageIndex(int pgNumber){
        privatePrefs.edit().putInt("10",pgNumber).apply();
    }

    public void setGroupCount(int numberOfGroups){
        privatePrefs.edit().putInt("12",numberOfGroups).apply();
    }

    public void setSyncCount(int numberOfDevices){
        privatePrefs.edit().putInt("15",numberOfDevices).apply();
    }

    public void setVersion(int version){
        privatePrefs.edit().putInt("13", version).apply();
    }

    public void setSoftwareVersion(int version){
        privatePrefs.edit().putInt("14", version).apply();
    }

    public void setScaleFactor(float factor){
        defaultPrefs.edit().putFloat("6",factor).apply();
    }

    public void setServerAddress(String address){
        defaultPrefs.edit().putString("8",address).apply();
    }

    public void setSceneName(String name){
        defaultPrefs.edit().putString("7",name).apply();
    }

    public void setAutoConnect(boolean autoConnect){
        privatePrefs.edit().putBoolean("17",autoConnect).apply();
    }

    public boolean isAutoConnect(){
        return privatePrefs.getBoolean("17",false);
    }

    public void setNotificationEnabled(boolean enabled){
        privatePrefs.edit().putBoolean("18",enabled).apply();
    }

    public boolean isNotificationEnabled(){
        // Notifications default to enabled, while auto-connect defaults to disabled.
        return privatePrefs.getBoolean("18", true);
    }

    public String getPassword(){
        // Returns "" when no password is stored or it cannot be decrypted.
        return getDecryptedString("2", "");
    }

    public String getUsername(String defaultValue){
        return getDecryptedString("1", defaultValue);
    }

    private void logMessage(String message) {
        Log.i(PreferenceStore.class.getSimpleName(), message);
    }

}
