/*
 * Models one addressable endpoint or one group on a gateway network, keeping most protocol values
 * as raw byte arrays exactly as they were set. The type code comes from getDeviceType, which
 * prefers a designated override and otherwise asks DeviceTypes to resolve profileID and deviceID.
 * The label, icon and capability helpers switch on that type code, while finer checks pass
 * factoryID and firmwareID to DeviceTypes. An endPoint of 0xFF turns the object into a group,
 * which changes how the isDevice-guarded checks answer. Instances sort by num and clone shallowly,
 * and the nested DeviceExtra carries extra integer settings for one address, endpoint and gateway
 * index.
 */
package com.branotro.ilightsinv2.device;

import android.content.Context;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.adapter2.Checkable;
import com.branotro.ilightsinv2.util.ByteBuffers;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.util.DeviceTypes;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Every instance field is a primitive, a byte array or a String, so default Java serialization
 * writes the whole record. Setters store the caller's array reference without copying, and getters
 * return the stored array itself, so in-place writes on either side change this device (and any
 * clone sharing the array).
 */
public class Device implements Serializable, Checkable, Comparable<Device>, Cloneable {

    // 无效设备
    public static final int ID_EMPTY = 0;

    /**
     * Length of the zeroed deviceParams buffer built by the field initializer and again by the
     * constructor; after setDeviceParams the array can have any length, so readers cannot rely on
     * this size.
     */
    public static final int DEVICE_PARAMS_SIZE = 23;

    public static final int MAX_POWER = 30000;

    /**
     * Selection flag behind isChoose and setChoose; clone copies it, so a copy starts with the
     * same selection state as its source.
     */
    private boolean isChoose;
    private boolean isGatewayRemote;

    /**
     * The three private-data flags start false here and again in the constructor; no method of
     * this class sets them true, so they change through their setters alone.
     */
    private boolean privateHasTimeData = false;
    private boolean privateHasDeviceState = false;
    private boolean privateHasElectricityData = false;

    /**
     * Scratch bytes paired with tempDataType; the constructor allocates ten zero bytes, but
     * setTempData accepts an array of any length, or null.
     */
    private byte[] tempData;
    private int tempDataType;

    /**
     * Free-form text with no default, so it stays null until setDeviceStateDate is called.
     */
    private String deviceStateDate;

    public byte[] getTempData() {
        return tempData;
    }

    public void setTempData(byte[] tempData) {
        this.tempData = tempData;
    }

    public int getTempDataType() {
        return tempDataType;
    }

    public void setTempDataType(int tempDataType) {
        this.tempDataType = tempDataType;
    }

    public String getDeviceStateDate() {
        return deviceStateDate;
    }

    public void setDeviceStateDate(String deviceStateDate) {
        this.deviceStateDate = deviceStateDate;
    }

    /**
     * Sort key read by compareTo; it starts as the ByteBuffers.twoBytes array.
     */
    private byte[] num;
    /**
     * Starts as ByteBuffers.twoBytes; it feeds getAddressHexStr, getIDFromAddress, getID, toString
     * and the combined ID string below.
     */
    private byte[] deviceAddress;

    /**
     * Not set by the constructor, so it stays at Java's default 0 until setGatewayDatabaseIndex
     * runs; within this class it is read only by the combined ID string.
     */
    private int gatewayDatabaseIndex;

    /**
     * Joins three parts with no separator: the spaced hex text of deviceAddress, then endPoint,
     * which string concatenation prints as a signed decimal (0x01 gives "1", 0xFF gives "-1"),
     * then gatewayDatabaseIndex in decimal. For example, endpoint 1 with index 2 appends "12" to
     * the address text.
     */
    public String getAddressEndpointGatewayDatabaseIndexID() {
        return ByteUtils.bytesToSpacedHex(deviceAddress) + endPoint + gatewayDatabaseIndex;
    }

    public int getGatewayDatabaseIndex() {
        return gatewayDatabaseIndex;
    }

    public void setGatewayDatabaseIndex(int gatewayDatabaseIndex) {
        this.gatewayDatabaseIndex = gatewayDatabaseIndex;
    }

    public void setDeviceAddress(byte[] deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public byte[] getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * 0xFF marks a group (see isGroup); the constructor starts it at 0x00, so a new Device counts
     * as a single device until another endpoint is set.
     */
    private byte endPoint;

    public void setEndPoint(byte endPoint) {
        this.endPoint = endPoint;
    }

    public byte getEndPoint() {
        return endPoint;
    }

    /**
     * profileID and deviceID are the pair DeviceTypes.resolveType reads whenever no designated
     * type is set, so replacing either one can change getDeviceType and every switch that depends
     * on it.
     */
    private byte[] profileID;
    private byte[] deviceID;
    /**
     * Fresh eight-byte array per instance, combined with endPoint by getIDFromMacAddressEndpoint.
     */
    private byte[] macAddress;
    private byte groupNum;
    private byte[] clusterID;

    public void setClusterID(byte[] clusterID) {
        this.clusterID = clusterID;
    }

    public byte[] getClusterID() {
        return clusterID;
    }

    /**
     * The format bytes and cmdFormatLength are set by separate setters; nothing in this class
     * keeps the stored length equal to the array size.
     */
    private byte[] cmdFormat;

    private byte cmdFormatLength;
    private byte cmdID;
    private byte runningState;

    /**
     * Raw name bytes starting as ByteBuffers.twentyFourBytes; getDisplayName treats null, an empty
     * array or a zero first byte as unnamed and then builds a generated name instead.
     */
    private byte[] deviceName;

    private byte[] deviceVersion;
    /**
     * Set to -1 by the constructor, whereas gatewayDatabaseIndex is left at 0.
     */
    private int databaseIndex;

    /**
     * The timestamp parts are single bytes except year, which the constructor starts as a two-byte
     * array.
     */
    private byte month;
    private byte day;
    private byte year[];
    private byte hour;
    private byte minute;
    private byte second;

    private int PowerRating;

    private byte[] power;

    /**
     * Gets a fresh three-byte array in the constructor, so it can be written in place without
     * touching other instances, unlike the fields that start from a ByteBuffers static field and
     * hold the very same array as other instances.
     */
    private byte[] onoffState;
    private byte[] sceneState;

    private int sceneActiveState;

    /**
     * factoryID and firmwareID drive the DeviceTypes capability checks and isPrivateDevice;
     * isPrivateDevice reads indexes 0 and 1 of each directly, so both must hold at least two
     * bytes.
     */
    private byte[] factoryID;
    private byte[] firmwareID;
    /**
     * params2 is an int starting at 0, while params3 starts as ByteBuffers.tenBytes.
     */
    private int params2;
    private byte[] params3;
    private byte postfix;
    private byte rgbGradientTime;

    /**
     * Gradient times differ in width: the RGB one is a single byte, while brightness and colour
     * temperature use two-byte arrays.
     */
    private byte[] brightnessGradientTime;

    private byte[] colorTemperatureGradientTime;
    private byte RGBorTempColor;
    private byte[] XAxisValue;
    private byte[] YAxisValue;
    /**
     * brightness, brightness2, brightness3, onoff2 and onoff3 are not touched by the constructor,
     * so they start at Java's default 0.
     */
    private byte brightness;
    private byte brightness2;
    private byte onoff2;
    private byte brightness3;
    private byte onoff3;
    /**
     * Colour temperature and both colour coordinate pairs receive fresh two-byte arrays in the
     * constructor rather than a shared default.
     */
    private byte[] colorTemperature;
    private byte[] XColor;
    private byte[] YColor;

    private byte[] colorMode;
    private byte[] colorFunction;
    /**
     * The constructor sets this to 100 rather than 0.
     */
    private byte isActive;

    /**
     * Electricity readings kept as raw bytes: watt and current start as two-byte arrays, while the
     * day, yesterday and today totals start as four-byte arrays.
     */
    private byte[] watt;
    private byte[] current;
    private byte[] currentDayPower;

    private byte[] yesterdayElectricity;
    private byte[] todayElectricity;

    // 今日用电量获取开关
    private boolean hasElecInfo;

    /**
     * Today's current, voltage and power each receive a fresh two-byte array in the constructor.
     */
    private byte[] todayCurrent;

    private byte[] todayVoltage;
    private byte[] todayPower;

    /**
     * Replaced by a new array in the constructor as well, so each instance owns its own buffer
     * until setDeviceParams swaps it for the caller's array.
     */
    private byte[] deviceParams = new byte[DEVICE_PARAMS_SIZE];

    // 系统记录的设备类型
    private int designationDeviceType = -1;

    // 系统记录的设备别名
    private String designationDeviceTitle = "";

    // 系统记录的设备图标下标
    private int designationDeviceImage = 0;

    private byte saveState;

    /**
     * Light-sensor settings: one activity byte plus two-byte lux and time values, each starting as
     * the ByteBuffers.twoBytes array.
     */
    private byte lightSensorIsActive;
    private byte[] lightSensorKeepLux;
    private byte[] lightSensorOnLux;
    private byte[] lightSensorOffLux;
    private byte[] lightSensorWLux;
    private byte[] lightSensorCLux;
    private byte[] lightSensorKeepTime;
    private byte[] lightSensorCurrentLux;

    /**
     * Microwave-sensor settings are single bytes starting at 0x00, except the AD readings, run
     * count and current time, which start as two-byte arrays.
     */
    private byte microwaveSensorIsActive;
    private byte microwaveSensorMinLight;
    private byte microwaveSensorMaxLight;
    private byte microwaveSensorMaxLightKeepTime;
    private byte microwaveSensorCenterLight;
    private byte microwaveSensorCenterLightKeepTime;
    private byte microwaveSensorIsAuto;
    private byte microwaveSensorSencingDistance;

    /**
     * Exposed through getMicrowaveSensorCheckAD and setMicrowaveSensorCheckAD, whose names differ
     * from this field's name.
     */
    private byte[] microwaveSensorGetAD;

    private byte[] microwaveSensorMaxLightAD;

    private byte[] microwaveSensorCurrentAD;
    private byte microwaveSensorKeepLongTime;

    private byte[] microwaveSensorRunNum;

    private byte[] microwaveSensorCurTime;

    /**
     * Builds the generated name without looking at the designated title or the stored name bytes:
     * the type label, a space, then the address as unspaced hex. getDisplayName uses the same text
     * as its last fallback.
     */
    public static String getDefaultDisplayName(Context context, Device device) {
        return Device.getDeviceTypeName(context, device.getDeviceType()) + " " + device.getAddressHexStr();
    }


    /**
     * Maps a type code to a localized label. Codes 1 to 19 and 50001 have labels; any other code,
     * including 20001, 20002, 30001, 30002, 40001, 40002 and 50002, falls to the unknown-device
     * label.
     */
    public static String getDeviceTypeName(Context context, int type) {
        switch (type) {
            case 1:
                return context.getString(R.string.singleColorLight);
            case 2:
                return context.getString(R.string.dualColorLight);
            case 3:
                return context.getString(R.string.lightSensor);
            case 4:
                return context.getString(R.string.singleColorMicrowave2in1);
            case 5:
                return context.getString(R.string.singleColorMicrowaveBind);
            case 6:
                return context.getString(R.string.singleColorSingleChannelTouchPanel);
            case 7:
                return context.getString(R.string.singleColorQuadChannelTouchPanel);
            case 8:
                return context.getString(R.string.dualColorSingleChannelTouchPanel);
            case 9:
                return context.getString(R.string.dualColorTripleChannelTouchPanel);
            case 10:
                return context.getString(R.string.RGBLight);
            case 11:
                return context.getString(R.string.remotecontrol);
            case 12:
                return context.getString(R.string.dualColorMicrowave2in1);
            case 13:
                return context.getString(R.string.dualColorMicrowaveBind);
            case 14:
                return context.getString(R.string.switchDevice);
            case 15:
                return context.getString(R.string.inputbridge);
            case 16:
                return context.getString(R.string.RGB_Audio);
            case 17:
                return context.getString(R.string.window_covering);
            case 18:
                return context.getString(R.string.sixscene);
            case 19:
                return context.getString(R.string.showEle);
            case 50001:
                return context.getString(R.string.msensor);
            default:
                return context.getString(R.string.unknownDevice);
        }
    }

    /**
     * Maps a type code to a group label, and several codes share one label: 4, 12, 20001 and 40001
     * all give the 2-in-1 sensor group, while 5, 13, 30001 and 50001 all give the microwave bind
     * group. Codes 1 and 2 append the group suffix to the light label, and unlisted codes append
     * it to the unknown label.
     */
    public static String getGroupTypeName(Context context, int type) {
        switch (type) {
            case 1:
                return context.getString(R.string.singleColorLight) + context.getString(R.string.group);
            case 2:
                return context.getString(R.string.dualColorLight) + context.getString(R.string.group);
            case 4:
                return context.getString(R.string.sensorGroup2in1);
            case 10:
                return context.getString(R.string.rgbGroup);
            case 5:
            case 13:
                return context.getString(R.string.microwaveBindGroup);
            case 17:
                return context.getString(R.string.window_covering_group);
            case 12:
                return context.getString(R.string.sensorGroup2in1);
            case 14:
                return context.getString(R.string.switchGroup);

            case 20001:
                return context.getString(R.string.sensorGroup2in1);
            case 20002:
                return context.getString(R.string.dualColorGroup2in1);
            case 30001:
            case 50001:
                return context.getString(R.string.microwaveBindGroup);
            case 40001:
                return context.getString(R.string.sensorGroup2in1);
            case 40002:
                return context.getString(R.string.lightGroup2in1);

            default:
                return context.getString(R.string.unknown) + context.getString(R.string.group);
        }
    }

    /**
     * Returns a new four-byte array on each call, so callers may change it freely. Every listed
     * type starts with 0x01 0x04, and unlisted types give four zeros. Some codes share bytes: 5
     * and 50001 both end 0x01 0x81, 1 and 50002 both end 0x01 0x01, and 2 and 30002 both end 0x01
     * 0x02.
     */
    public static byte[] getProfileIDAndDeviceID(int type) {
        switch (type) {
            case 1:
                return new byte[]{0x01, 0x04, 0x01, 0x01};
            case 2:
                return new byte[]{0x01, 0x04, 0x01, 0x02};
            case 4:
                return new byte[]{0x01, 0x04, 0x01, 0x71};
            case 5:
                return new byte[]{0x01, 0x04, 0x01, (byte) 0x81};
            case 10:
                return new byte[]{0x01, 0x04, 0x02, 0x10};
            case 12:
                return new byte[]{0x01, 0x04, 0x01, 0x72};
            case 13:
                return new byte[]{0x01, 0x04, 0x01, (byte) 0x82};
            case 14:
                return new byte[]{0x01, 0x04, 0x01, 0x00};
            case 17:
                return new byte[]{0x01, 0x04, 0x02, 0x02};
            case 20001:
                // 114 is 0x72, which gives the same four bytes as type 12.
                return new byte[]{0x01, 0x04, 0x01, 114};
            case 20002:
                return new byte[]{0x01, 0x04, 0x01, 34};
            case 30001:
                // 128 + 2 is 130, which is 0x82 as a byte, giving the same four bytes as type 13.
                return new byte[]{0x01, 0x04, 0x01, (byte) (128 + 2)};
            case 30002:
                return new byte[]{0x01, 0x04, 0x01, 0x02};
            case 40001:
                // 113 is 0x71, which gives the same four bytes as type 4.
                return new byte[]{0x01, 0x04, 0x01, 113};
            case 40002:
                return new byte[]{0x01, 0x04, 0x01, 32};
            case 50001:
                return new byte[]{0x01, 0x04, 0x01, (byte) 0x81};
            case 50002:
                return new byte[]{0x01, 0x04, 0x01, 0x01};


            default:
                return new byte[]{0x00, 0x00, 0x00, 0x00};
        }
    }

    /**
     * Arrays taken from ByteBuffers are static-field values shared with other instances, so
     * writing into one of them in place, instead of calling a setter, changes it for every device
     * still holding that default.
     */
    public Device() {
        privateHasTimeData = false;
        privateHasDeviceState = false;
        privateHasElectricityData = false;

        // num and deviceAddress start as the same array reference, so an in-place write to one
        // shows up in the other as well.
        num = ByteBuffers.twoBytes;
        deviceAddress = ByteBuffers.twoBytes;

        endPoint = 0x00;
        profileID = ByteBuffers.twoBytes;
        deviceID = ByteBuffers.twoBytes;
        // macAddress, onoffState, the colour values, today's readings and tempData get fresh
        // arrays, so those can be written in place without affecting other instances.
        macAddress = new byte[8];
        groupNum = 0x00;
        clusterID = ByteBuffers.twoBytes;

        cmdFormat = ByteBuffers.emptyBytes;
        cmdFormatLength = 0x00;
        cmdID = 0x00;
        runningState = 0x00;
        deviceName = ByteBuffers.twentyFourBytes;
        deviceVersion = ByteBuffers.fourBytes;
        // -1 here, while gatewayDatabaseIndex keeps its default of 0.
        databaseIndex = -1;

        PowerRating = 0;
        params2 = 0;
        params3 = ByteBuffers.tenBytes;
        factoryID = ByteBuffers.twoBytes;
        firmwareID = ByteBuffers.twoBytes;

        power = ByteBuffers.twoBytes;
        postfix = 0x01;

        onoffState = new byte[3];
        sceneState = ByteBuffers.tenBytes;
        sceneActiveState = 0;
        isGatewayRemote = false;
        isChoose = false;

        //放电初始化
        dischargeTime = -1;
        // Together with dischargeTime, the discharge defaults are -1, -1, 0, 0, the same values
        // DeviceExtra gives its discharge fields.
        dischargeCurRunTime = -1;
        dischargeOnOff = 0;
        dischargeState = 0;

        // Starts at 100 rather than 0.
        isActive = 100;
        brightnessGradientTime = ByteBuffers.twoBytes;
        colorTemperature = new byte[]{0x00, 0x00};
        colorTemperatureGradientTime = ByteBuffers.twoBytes;
        RGBorTempColor = 0x00;
        XColor = new byte[]{0x00, 0x00};
        YColor = new byte[]{0x00, 0x00};
        XAxisValue = new byte[]{0x00, 0x00};
        YAxisValue = new byte[]{0x00, 0x00};
        colorMode = ByteBuffers.twoBytes;
        colorFunction = ByteBuffers.twoBytes;

        year = ByteBuffers.twoBytes;

        watt = ByteBuffers.twoBytes;
        current = ByteBuffers.twoBytes;
        currentDayPower = ByteBuffers.fourBytes;
        yesterdayElectricity = ByteBuffers.fourBytes;
        todayElectricity = ByteBuffers.fourBytes;
        hasElecInfo = false;
        todayCurrent = new byte[]{0x00, 0x00};
        todayPower = new byte[]{0x00, 0x00};
        todayVoltage = new byte[]{0x00, 0x00};

        // Allocated again even though the field initializer already made one, leaving a zeroed
        // DEVICE_PARAMS_SIZE array.
        deviceParams = new byte[DEVICE_PARAMS_SIZE];
        // -1, an empty title and image 0 mean no override, so getDeviceType, getDisplayName and
        // the image getters fall through to their computed values.
        designationDeviceType = -1;
        designationDeviceTitle = "";
        designationDeviceImage = 0;

        saveState = 0x00;

        lightSensorIsActive = 0x00;
        lightSensorKeepLux = ByteBuffers.twoBytes;
        lightSensorOnLux = ByteBuffers.twoBytes;
        lightSensorOffLux = ByteBuffers.twoBytes;
        lightSensorWLux = ByteBuffers.twoBytes;
        lightSensorCLux = ByteBuffers.twoBytes;
        lightSensorKeepTime = ByteBuffers.twoBytes;
        lightSensorCurrentLux = ByteBuffers.twoBytes;

        microwaveSensorIsActive = 0x00;
        microwaveSensorMinLight = 0x00;
        microwaveSensorMaxLight = 0x00;
        microwaveSensorMaxLightKeepTime = 0x00;
        microwaveSensorCenterLight = 0x00;
        microwaveSensorCenterLightKeepTime = 0x00;
        microwaveSensorIsAuto = 0x00;
        microwaveSensorSencingDistance = 0x00;
        microwaveSensorGetAD = ByteBuffers.twoBytes;
        microwaveSensorMaxLightAD = ByteBuffers.twoBytes;
        microwaveSensorCurrentAD = ByteBuffers.twoBytes;
        microwaveSensorKeepLongTime = 0x00;
        microwaveSensorRunNum = ByteBuffers.twoBytes;
        microwaveSensorCurTime = ByteBuffers.twoBytes;

        tempData = new byte[10];
    }

    public byte[] getNum() {
        return num;
    }

    public void setNum(byte[] num) {
        this.num = num;
    }

    public byte getRGBorTempColor() {
        return RGBorTempColor;
    }

    public void setRGBorTempColor(byte color) {
        RGBorTempColor = color;
    }

    public byte[] getXColor() {
        return XColor;
    }

    public void setXColor(byte[] xC) {
        XColor = xC;
    }

    public byte[] getYColor() {
        return YColor;
    }

    public void setYColor(byte[] yC) {
        YColor = yC;
    }

    public byte[] getColorTemperature() {
        return colorTemperature;
    }

    public void setColorTemperature(byte[] color) {
        colorTemperature = color;
    }

    public byte getBrightness() {
        return brightness;
    }

    public void setBrightness(byte brt) {
        brightness = brt;
    }

    public byte getOnoff2() {
        return onoff2;
    }

    public void setOnoff2(byte onoff) {
        this.onoff2 = onoff;
    }

    public byte getBrightness2() {
        return brightness2;
    }

    public void setBrightness2(byte brt) {
        this.brightness2 = brt;
    }

    public byte getOnoff3() {
        return onoff3;
    }

    public void setOnoff3(byte onoff) {
        this.onoff3 = onoff;
    }

    public byte getBrightness3() {
        return brightness3;
    }

    public void setBrightness3(byte brt) {
        this.brightness3 = brt;
    }

    public byte[] getXAxisValue() {
        return XAxisValue;
    }

    public void setXAxisValue(byte[] XaxisValue) {
        XAxisValue = XaxisValue;
    }

    public byte[] getYAxisValue() {
        return YAxisValue;
    }

    public void setYAxisValue(byte[] YaxisValue) {
        YAxisValue = YaxisValue;
    }

    public int getDatabaseIndex() {
        return databaseIndex;
    }

    public void setDatabaseIndex(int index) {
        this.databaseIndex = index;
    }

    public byte[] getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(byte[] id) {
        deviceID = id;
    }

    public byte[] getProfileID() {
        return profileID;
    }

    public void setProfileID(byte[] profileID) {
        this.profileID = profileID;
    }

    public byte getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(byte num) {
        groupNum = num;
    }

    /**
     * 0xFF read as a signed byte is -1. The cast gives both sides that value, whereas the int
     * literal 0xFF (255) alone would never equal a byte.
     */
    public boolean isGroup() {
        if (endPoint == (byte) 0xFF) {
            return true;
        } else
            return false;
    }

    public byte[] getCmdFormat() {
        return cmdFormat;
    }

    public void setCmdFormat(byte[] format) {
        cmdFormat = format;
    }

    public byte getCmdFormatLength() {
        return cmdFormatLength;
    }

    public void setCmdFormatLength(byte length) {
        cmdFormatLength = length;
    }

    public byte getCmdID() {
        return cmdID;
    }

    public void setCmdID(byte id) {
        cmdID = id;
    }

    public byte getRunningState() {
        return runningState;
    }

    public void setRunningState(byte state) {
        runningState = state;
    }

    public byte[] getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(byte[] name) {
        deviceName = name;
    }

    /**
     * Picks a name in order of preference: the designated title, then the stored name bytes, then
     * the generated type label plus hex address.
     */
    public String getDisplayName(Context context) {
        // designationDeviceTitle must not be null here; after setDesignationDeviceTitle(null),
        // this call throws NullPointerException.
        if (!designationDeviceTitle.equals(""))
            return designationDeviceTitle;

        // A null, empty or zero-first name counts as unnamed, which yields the same text as
        // getDefaultDisplayName.
        if (deviceName == null || deviceName.length == 0 || deviceName[0] == 0)
            return getDeviceTypeName(context, getDeviceType()) + " " + getAddressHexStr();

        // Decodes the bytes with the platform default charset (UTF-8 on Android), then passes the
        // text through ByteUtils.trimNul.
        return ByteUtils.trimNul(new String(deviceName));
    }

    public byte[] getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(byte[] version) {
        deviceVersion = version;
    }

    public byte getPostfix() {
        return postfix;
    }

    public void setPostfix(byte postfix) {
        this.postfix = postfix;
    }

    public byte getMonth() {
        return month;
    }

    public void setMonth(byte month) {
        this.month = month;
    }

    public byte getDay() {
        return day;
    }

    public void setDay(byte day) {
        this.day = day;
    }

    public byte[] getYear() {
        return year;
    }

    public void setYear(byte[] year) {
        this.year = year;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMinute() {
        return minute;
    }

    public void setMinute(byte minute) {
        this.minute = minute;
    }

    public byte getSecond() {
        return second;
    }

    public void setSecond(byte second) {
        this.second = second;
    }

    public int getPowerRating() {
        return PowerRating;
    }

    public void setPowerRating(int rating) {
        PowerRating = rating;
    }

    public byte[] getPower() {
        return power;
    }

    public void setPower(byte[] pow) {
        power = pow;
    }

    public byte[] getOnoffState() {
        return onoffState;
    }

    public void setOnoffState(byte[] state) {
        onoffState = state;
    }

    public byte[] getSceneState() {
        return sceneState;
    }

    public void setSceneState(byte[] state) {
        sceneState = state;
    }

    public int getSceneActiveState() {
        return sceneActiveState;
    }

    public void setSceneActiveState(int sceneActiveState) {
        this.sceneActiveState = sceneActiveState;
    }

    public byte[] getFactoryID() {
        return factoryID;
    }

    public void setFactoryID(byte[] factoryID) {
        this.factoryID = factoryID;
    }

    public byte[] getFirmwareID() {
        return firmwareID;
    }

    public void setFirmwareID(byte[] firmwareID) {
        this.firmwareID = firmwareID;
    }

    public int getParams2() {
        return params2;
    }

    public void setParams2(int PM) {
        params2 = PM;
    }

    public byte[] getParams3() {
        return params3;
    }

    public void setParams3(byte[] PM) {
        params3 = PM;
    }

    public byte getRgbGradientTime() {
        return rgbGradientTime;
    }

    public void setRgbGradientTime(byte value) {
        rgbGradientTime = value;
    }

    public byte[] getBrightnessGradientTime() {
        return brightnessGradientTime;
    }

    public void setBrightnessGradientTime(byte[] value) {
        brightnessGradientTime = value;
    }

    public byte[] getColorTemperatureGradientTime() {
        return colorTemperatureGradientTime;
    }

    public void setColorTemperatureGradientTime(byte[] value) {
        colorTemperatureGradientTime = value;
    }

    public byte[] getColorMode() {
        return colorMode;
    }

    public void setColorMode(byte[] cMode) {
        colorMode = cMode;
    }

    public byte[] getColorFunction() {
        return colorFunction;
    }

    public void setColorFunction(byte[] cFunction) {
        colorFunction = cFunction;
    }

    public byte getIsActive() {
        return isActive;
    }

    public void setIsActive(byte iA) {
        isActive = iA;
    }

    /**
     * Types 6 to 9 count, plus 11 and 15, whose labels come from the remotecontrol and inputbridge
     * strings. A designated type overrides the resolved one here too.
     */
    public boolean isTouchPanel() {
        switch (getDeviceType()) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 15: {
                return true;
            }
            default: {
                return false;
            }
        }

    }

    public byte[] getWatt() {
        return watt;
    }

    public void setWatt(byte[] watt) {
        this.watt = watt;
    }

    public byte[] getCurrent() {
        return current;
    }

    public void setCurrent(byte[] current) {
        this.current = current;
    }

    public byte[] getCurrentDayPower() {
        return currentDayPower;
    }

    public void setCurrentDayPower(byte[] currentDayPower) {
        this.currentDayPower = currentDayPower;
    }

    public byte[] getYesterdayElectricity() {
        return yesterdayElectricity;
    }

    public void setYesterdayElectricity(byte[] yesterdayElectricity) {
        this.yesterdayElectricity = yesterdayElectricity;
    }

    public byte[] getTodayElectricity() {
        return todayElectricity;
    }

    public void setTodayElectricity(byte[] todayElectricity) {
        this.todayElectricity = todayElectricity;
    }

    public boolean isHasElecInfo() {
        return hasElecInfo;
    }

    public void setHasElecInfo(boolean hasElecInfo) {
        this.hasElecInfo = hasElecInfo;
    }

    public byte[] getTodayCurrent() {
        return todayCurrent;
    }

    public void setTodayCurrent(byte[] todayCurrent) {
        this.todayCurrent = todayCurrent;
    }

    public byte[] getTodayVoltage() {
        return todayVoltage;
    }

    public void setTodayVoltage(byte[] todayVoltage) {
        this.todayVoltage = todayVoltage;
    }

    public byte[] getTodayPower() {
        return todayPower;
    }

    public void setTodayPower(byte[] todayPower) {
        this.todayPower = todayPower;
    }

    public byte[] getDeviceParams() {
        return deviceParams;
    }

    public void setDeviceParams(byte[] deviceParams) {
        this.deviceParams = deviceParams;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public boolean isGatewayRemote() {
        return isGatewayRemote;
    }

    public void setGatewayRemote(boolean gatewayRemote) {
        isGatewayRemote = gatewayRemote;
    }

    private int dischargeTime;
    private int dischargeCurRunTime;
    private int dischargeOnOff;
    private int dischargeState;

    public int getDischargeTime() {
        return dischargeTime;
    }

    public void setDischargeTime(int discharge) {
        dischargeTime = discharge;
    }

    public int getDischargeCurRunTime() {
        return dischargeCurRunTime;
    }

    public void setDischargeCurRunTime(int dischargeCurRunTime) {
        this.dischargeCurRunTime = dischargeCurRunTime;
    }

    public int getDischargeOnOff() {
        return dischargeOnOff;
    }

    public void setDischargeOnOff(int dischargeOnOff) {
        this.dischargeOnOff = dischargeOnOff;
    }

    public int getDischargeState() {
        return dischargeState;
    }

    public void setDischargeState(int dischargeState) {
        this.dischargeState = dischargeState;
    }

    /**
     * Decided from factoryID and firmwareID alone, with no group check; isDischargeDevice adds
     * that check.
     */
    public boolean isDischargeType() {
        return DeviceTypes.isDischargeType(factoryID, firmwareID);
    }

    // 获取今日插座的是否有今日用电量/电流等数据的标志
    public boolean isPrivateHasElectricityData() {
        return privateHasElectricityData;
    }

    // 设置今日插座的是否有今日用电量/电流等数据的标志
    public void setPrivateHasElectricityData(boolean privateHasElectricityData) {
        this.privateHasElectricityData = privateHasElectricityData;
    }

    // 获取是否有私有区域返回的设备状态信息的标志
    public boolean isPrivateHasDeviceState() {
        return privateHasDeviceState;
    }

    // 设置是否有私有区域返回的设备状态信息的标志
    public void setPrivateHasDeviceState(boolean hasDeviceState) {
        this.privateHasDeviceState = hasDeviceState;
    }

    // 获取是否有私有区域返回的时间信息的标志
    public boolean isPrivateHasTimeData() {
        return privateHasTimeData;
    }

    // 设置是否有私有区域返回的时间信息的标志
    public void setPrivateHasTimeData(boolean privateHasTimeData) {
        this.privateHasTimeData = privateHasTimeData;
    }

    /**
     * The microwave-bind codes 5, 13, 30001 and 50001 qualify, but the 2-in-1 codes 4, 12, 20001
     * and 40001 do not.
     */
    public boolean isCanBindOtherDevice() {
        switch (getDeviceType()) {
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
            case 15:
            case 16:
            case 30001:
            case 50001:
                return true;
            default: {
                return false;
            }
        }
    }

    /**
     * Passing -1 clears the override. There is no getter; the value is read back through
     * getDeviceType.
     */
    public void setDesignationDeviceType(int designationDeviceType) {
        this.designationDeviceType = designationDeviceType;
    }

    /**
     * An empty string clears the override; getDisplayName calls equals on this value, so it must
     * not be null.
     */
    public void setDesignationDeviceTitle(String designationDeviceTitle) {
        this.designationDeviceTitle = designationDeviceTitle;
    }

    /**
     * 0 clears the override; any other value is returned directly as the drawable ID by all three
     * image getters.
     */
    public void setDesignationDeviceImage(int designationDeviceImage) {
        this.designationDeviceImage = designationDeviceImage;
    }

    /**
     * Strips the spaces from the spaced hex of deviceAddress; for example, the text "12 34"
     * becomes "1234".
     */
    public String getAddressHexStr() {
        return ByteUtils.bytesToSpacedHex(deviceAddress).replace(" ", "");
    }


    /**
     * Icon for a group: a designated image wins, otherwise the type code chooses. Types 3, 6 to 9,
     * 11 and 15 to 19 reuse the device icons, and unlike getDeviceDisplayImageID, codes 30002,
     * 50001 and 50002 fall to the unknown icon here.
     */
    public int getGroupDisplayImageID() {
        if (designationDeviceImage != 0)
            return designationDeviceImage;

        switch (getDeviceType()) {
            case 1: {
                return R.drawable.group_single_color_light;
            }
            case 2: {
                return R.drawable.group_dual_color_light;
            }
            case 3: {
                return R.drawable.device_light_sensor;
            }
            case 4:
            case 12: {
                return R.drawable.group_microwave_2in1;
            }
            case 5:
            case 13: {
                return R.drawable.group_microwave_bind;
            }
            case 6: {
                return R.drawable.panel_single_color_single_channel;
            }
            case 7: {
                return R.drawable.panel_single_color_quad_channel;
            }
            case 8: {
                return R.drawable.panel_dual_color_single_channel;
            }
            case 9: {
                return R.drawable.panel_dual_color_triple_channel;
            }
            case 10: {
                return R.drawable.group_rgb_light;
            }
            case 11: {
                return R.drawable.device_remote_control;
            }
            case 14: {
                // Two-way is checked before three-way, and anything matching neither gets the
                // one-way icon. The checks use the group's own factoryID and firmwareID.
                if (isTwoSWitch()) {
                    return R.drawable.group_switch_two_way;
                }
                if (isThreeSWitch()) {
                    return R.drawable.group_switch_three_way;
                }
                return R.drawable.group_switch_one_way;
            }
            case 15: {
                return R.drawable.device_input_bridge;
            }
            case 16: {
                return R.drawable.device_rgb_audio;
            }
            case 17: {
                return R.drawable.device_window_covering;
            }
            case 18: {
                return R.drawable.device_six_scene;
            }
            case 19: {
                return R.drawable.device_power_meter;
            }

            case 20001:
                return R.drawable.group_microwave_2in1;

            case 20002:
                return R.drawable.group_dual_color_light;

            case 40001:
                return R.drawable.group_microwave_2in1;

            case 40002:
                return R.drawable.group_single_color_light;

            default: {
                return R.drawable.device_unknown;
            }
        }
    }

    /**
     * Icon for a single device, following the same order as the group version but with separate
     * device drawables. It adds cases for 30002 (which shares the dual-colour icon with 20002),
     * 50001 and 50002.
     */
    public int getDeviceDisplayImageID() {
        if (designationDeviceImage != 0)
            return designationDeviceImage;

        switch (getDeviceType()) {
            case 1: {
                return R.drawable.device_single_color_light;
            }
            case 2: {
                return R.drawable.device_dual_color_light;
            }
            case 3: {
                return R.drawable.device_light_sensor;
            }
            case 4:
            case 12: {
                return R.drawable.device_microwave_2in1;
            }
            case 5:
            case 13: {
                return R.drawable.device_microwave_bind;
            }
            case 6: {
                return R.drawable.panel_single_color_single_channel;
            }
            case 7: {
                return R.drawable.panel_single_color_quad_channel;
            }
            case 8: {
                return R.drawable.panel_dual_color_single_channel;
            }
            case 9: {
                return R.drawable.panel_dual_color_triple_channel;
            }
            case 10: {
                return R.drawable.device_rgb_light;
            }
            case 11: {
                return R.drawable.device_remote_control;
            }
            case 14: {
                if (isTwoSWitch()) {
                    return R.drawable.device_switch_two_way;
                }
                if (isThreeSWitch()) {
                    return R.drawable.device_switch_three_way;
                }
                return R.drawable.device_switch_one_way;
            }
            case 15: {
                return R.drawable.device_input_bridge;
            }
            case 16: {
                return R.drawable.device_rgb_audio;
            }
            case 17: {
                return R.drawable.device_window_covering;
            }
            case 18: {
                return R.drawable.device_six_scene;
            }
            case 19: {
                return R.drawable.device_power_meter;
            }

            case 20001: {
                return R.drawable.device_microwave_2in1;
            }

            case 20002:
            case 30002: {
                return R.drawable.device_dual_color_light;
            }

            case 40001: {
                return R.drawable.device_microwave_2in1;
            }
            case 40002: {
                return R.drawable.device_single_color_light;
            }
            case 50001: {
                return R.drawable.device_microwave_bind;
            }
            case 50002: {
                return R.drawable.device_single_color_light;
            }

            default: {
                return R.drawable.device_unknown;
            }
        }
    }

    /**
     * A device is judged by factoryID and firmwareID through DeviceTypes; a group counts only when
     * its type code is 1.
     */
    public boolean isDischargeDevice() {
        if (isDevice()) {
            return isDischargeType();
        } else {
            return getDeviceType() == 1;
        }
    }

    /**
     * The 2-in-1 codes 4, 12, 20001 and 40001 support auto mode; the bind variants do not.
     */
    public boolean isSupportAuto() {
        switch (getDeviceType()) {
            case 4:
            case 12:
            case 20001:
            case 40001:
                return true;
            default:
                return false;
        }

    }

    /**
     * Sensing distance is supported for 20001, 30001, 40001 and 50001, and for none of the codes 1
     * to 19.
     */
    public boolean isSupportMicrowaveDistance() {
        switch (getDeviceType()) {
            case 20001:
            case 30001:
            case 40001:
            case 50001:
                return true;
            default:
                return false;
        }

    }

    /**
     * Checks the designated image itself and again inside whichever getter it calls; the endpoint
     * decides between group and device icons.
     */
    public int getDisplayImageID() {
        if (designationDeviceImage != 0)
            return designationDeviceImage;

        if (isDevice()) {
            return getDeviceDisplayImageID();
        } else {
            return getGroupDisplayImageID();
        }
    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Combines macAddress and endPoint through ByteUtils, so unlike getIDFromAddress, the endpoint
     * is an input to the result.
     */
    public String getIDFromMacAddressEndpoint() {
        return ByteUtils.bytesAndByteToHex(macAddress, endPoint);
    }

    @Deprecated
    public int getID() {
        return ByteUtils.combineVersion(deviceAddress, endPoint);
    }

    /**
     * Reads deviceAddress alone, so every endpoint on one address, and a group holding that
     * address, return the same value.
     */
    public int getIDFromAddress() {
        return ByteUtils.bytesToPairValue(deviceAddress);
    }

    public boolean isDevice() {
        return !isGroup();
    }

    /**
     * Devices are judged by factoryID and firmwareID; groups count as switches only when their
     * type code is 14.
     */
    public boolean isSWitch() {
        if (isDevice()) {
            return DeviceTypes.isSwitch(factoryID, firmwareID);
        } else {
            return getDeviceType() == 14;
        }
    }

    public boolean isRGB() {
        return getDeviceType() == 10;
    }

    /**
     * Because of the isDevice guard, a group always answers false here, whatever its IDs hold; the
     * same holds for isThreeWayLight.
     */
    public boolean isTwoWayLight() {
        return isDevice() && DeviceTypes.isTwoWayLight(factoryID, firmwareID);
    }

    public boolean isThreeWayLight() {
        return isDevice() && DeviceTypes.isThreeWayLight(factoryID, firmwareID);
    }

    /**
     * Groups always answer false; devices defer to DeviceTypes with their IDs.
     */
    public boolean isNoCanUpdateSwitch() {
        if (isDevice()) {
            return DeviceTypes.isNoCanUpdateSwitch(factoryID, firmwareID);
        } else {
            return false;
        }

    }

    public boolean isLightSensor_CT() {
        if (isDevice()) {
            return DeviceTypes.isLightSensorCT(factoryID, firmwareID);
        } else {
            return false;
        }
    }

    // 判断私有设备
    public boolean isPrivateDevice() {
        // Matches a single factory ID pair with four firmware IDs that share first byte 0x65 and
        // have second byte 1 to 4; any other combination returns false. Index 0 and 1 of both
        // arrays are read directly, so a shorter array throws ArrayIndexOutOfBoundsException.
        if (factoryID[0] == (byte) 0x86 && factoryID[1] == (byte) 0x99) {
            if (firmwareID[0] == (byte) 0x65 && firmwareID[1] == (byte) 1) {
                return true;
            }
            if (firmwareID[0] == (byte) 0x65 && firmwareID[1] == (byte) 2) {
                return true;
            }
            if (firmwareID[0] == (byte) 0x65 && firmwareID[1] == (byte) 3) {
                return true;
            }
            if (firmwareID[0] == (byte) 0x65 && firmwareID[1] == (byte) 4) {
                return true;
            }
        }
        return false;
    }

    //是不是单路开关
    public boolean isOneSWitch() {
        return DeviceTypes.isOneSwitch(factoryID, firmwareID);
    }

    /**
     * Unlike isTwoWayLight, there is no isDevice guard, so for a group the answer depends on
     * whatever factoryID and firmwareID the group holds; the group icon getter calls this for type
     * 14. isOneSWitch and isThreeSWitch behave the same way.
     */
    public boolean isTwoSWitch() {
        return DeviceTypes.isTwoSwitch(factoryID, firmwareID);
    }

    public boolean isThreeSWitch() {
        return DeviceTypes.isThreeSwitch(factoryID, firmwareID);
    }

    /**
     * Compares deviceID alone, ignoring profileID, endpoint and group state; Arrays.equals returns
     * false for a null deviceID instead of throwing.
     */
    public boolean isSixSceneTouchPanelWithScreen() {
        byte[] deviceID = {0x01, (byte) 0x99};
        return Arrays.equals(this.deviceID, deviceID);
    }

    public boolean isCanSwitchDayLightMode() {
        return DeviceTypes.canSwitchDayLightMode(factoryID, firmwareID);
    }

    public boolean is721() {
        return DeviceTypes.is721(factoryID, firmwareID);
    }

    public boolean is901() {
        return DeviceTypes.is901(factoryID, firmwareID);
    }

    /**
     * A designated type other than -1 wins. Otherwise, the type is resolved from profileID and
     * deviceID on each call, so it follows later changes to either array.
     */
    public int getDeviceType() {
        if (designationDeviceType != -1)
            return designationDeviceType;

        return DeviceTypes.resolveType(profileID, deviceID);
    }

    public void setLightSensorIsActive(byte lightSensorIsActive) {
        this.lightSensorIsActive = lightSensorIsActive;
    }

    public void setSaveState(byte saveState) {
        this.saveState = saveState;
    }

    public void setMicrowaveSensorIsActive(byte microwaveSensorIsActive) {
        this.microwaveSensorIsActive = microwaveSensorIsActive;
    }

    public void setMicrowaveSensorMinLight(byte microwaveSensorMinLight) {
        this.microwaveSensorMinLight = microwaveSensorMinLight;
    }

    public void setMicrowaveSensorMaxLight(byte microwaveSensorMaxLight) {
        this.microwaveSensorMaxLight = microwaveSensorMaxLight;
    }

    public void setMicrowaveSensorMaxLightKeepTime(byte microwaveSensorMaxLightKeepTime) {
        this.microwaveSensorMaxLightKeepTime = microwaveSensorMaxLightKeepTime;
    }

    public void setMicrowaveSensorCenterLight(byte microwaveSensorCenterLight) {
        this.microwaveSensorCenterLight = microwaveSensorCenterLight;
    }

    public void setMicrowaveSensorCenterLightKeepTime(byte microwaveSensorCenterLightKeepTime) {
        this.microwaveSensorCenterLightKeepTime = microwaveSensorCenterLightKeepTime;
    }

    public void setMicrowaveSensorIsAuto(byte microwaveSensorIsAuto) {
        this.microwaveSensorIsAuto = microwaveSensorIsAuto;
    }

    public void setMicrowaveSensorSencingDistance(byte microwaveSensorSencingDistance) {
        this.microwaveSensorSencingDistance = microwaveSensorSencingDistance;
    }

    public void setMicrowaveSensorKeepLongTime(byte microwaveSensorKeepLongTime) {
        this.microwaveSensorKeepLongTime = microwaveSensorKeepLongTime;
    }

    public byte getLightSensorIsActive() {
        return lightSensorIsActive;
    }

    public byte[] getLightSensorKeepLux() {
        return lightSensorKeepLux;
    }

    public void setLightSensorKeepLux(byte[] lightSensorKeepLux) {
        this.lightSensorKeepLux = lightSensorKeepLux;
    }

    public byte[] getLightSensorOnLux() {
        return lightSensorOnLux;
    }

    public void setLightSensorOnLux(byte[] lightSensorOnLux) {
        this.lightSensorOnLux = lightSensorOnLux;
    }

    public byte[] getLightSensorOffLux() {
        return lightSensorOffLux;
    }

    public void setLightSensorOffLux(byte[] lightSensorOffLux) {
        this.lightSensorOffLux = lightSensorOffLux;
    }

    public byte[] getLightSensorWLux() {
        return lightSensorWLux;
    }

    public void setLightSensorWLux(byte[] lightSensorWLux) {
        this.lightSensorWLux = lightSensorWLux;
    }

    public byte[] getLightSensorCLux() {
        return lightSensorCLux;
    }

    public void setLightSensorCLux(byte[] lightSensorCLux) {
        this.lightSensorCLux = lightSensorCLux;
    }

    public byte[] getLightSensorKeepTime() {
        return lightSensorKeepTime;
    }

    public void setLightSensorKeepTime(byte[] lightSensorKeepTime) {
        this.lightSensorKeepTime = lightSensorKeepTime;
    }

    public byte[] getLightSensorCurrentLux() {
        return lightSensorCurrentLux;
    }

    public void setLightSensorCurrentLux(byte[] lightSensorCurrentLux) {
        this.lightSensorCurrentLux = lightSensorCurrentLux;
    }

    public byte getMicrowaveSensorIsActive() {
        return microwaveSensorIsActive;
    }

    public byte getMicrowaveSensorMinLight() {
        return microwaveSensorMinLight;
    }

    public byte getMicrowaveSensorMaxLight() {
        return microwaveSensorMaxLight;
    }

    public byte getMicrowaveSensorCenterLight() {
        return microwaveSensorCenterLight;
    }

    public byte getMicrowaveSensorIsAuto() {
        return microwaveSensorIsAuto;
    }

    public byte getMicrowaveSensorSencingDistance() {
        return microwaveSensorSencingDistance;
    }

    public byte[] getMicrowaveSensorCheckAD() {
        return microwaveSensorGetAD;
    }

    public void setMicrowaveSensorCheckAD(byte[] microwaveSensorCheckAD) {
        this.microwaveSensorGetAD = microwaveSensorCheckAD;
    }

    public byte[] getMicrowaveSensorMaxLightAD() {
        return microwaveSensorMaxLightAD;
    }

    public void setMicrowaveSensorMaxLightAD(byte[] microwaveSensorMaxLightAD) {
        this.microwaveSensorMaxLightAD = microwaveSensorMaxLightAD;
    }

    public byte[] getMicrowaveSensorCurrentAD() {
        return microwaveSensorCurrentAD;
    }

    public void setMicrowaveSensorCurrentAD(byte[] microwaveSensorCurrentAD) {
        this.microwaveSensorCurrentAD = microwaveSensorCurrentAD;
    }

    public byte getMicrowaveSensorMaxLightKeepTime() {
        return microwaveSensorMaxLightKeepTime;
    }

    public byte getMicrowaveSensorCenterLightKeepTime() {
        return microwaveSensorCenterLightKeepTime;
    }

    public byte getMicrowaveSensorKeepLongTime() {
        return microwaveSensorKeepLongTime;
    }

    public byte[] getMicrowaveSensorRunNum() {
        return microwaveSensorRunNum;
    }

    public void setMicrowaveSensorRunNum(byte[] microwaveSensorRunNum) {
        this.microwaveSensorRunNum = microwaveSensorRunNum;
    }

    public byte[] getMicrowaveSensorCurTime() {
        return microwaveSensorCurTime;
    }

    public void setMicrowaveSensorCurTime(byte[] microwaveSensorCurTime) {
        this.microwaveSensorCurTime = microwaveSensorCurTime;
    }

    public byte getSaveState() {
        return saveState;
    }

    /**
     * Groups always answer false because of the isDevice guard.
     */
    public boolean isSixSceneAndOnOff() {
        return isDevice() && DeviceTypes.isSixSceneAndOnOff(factoryID, firmwareID);
    }

    /**
     * isEmergencySwitch and isSingleMicrowave have no isDevice guard, so groups are judged by
     * their own IDs.
     */
    public boolean isEmergencySwitch() {
        return DeviceTypes.isEmergencySwitch(factoryID, firmwareID);
    }

    public boolean isSingleMicrowave() {
        return DeviceTypes.isSingleMicrowave(factoryID, firmwareID);
    }

    @Override
    public String toString() {
        // Debug text with Chinese labels for group or device, the name bytes through
        // ByteUtils.bytesToString, and the spaced hex address; the designated title is not used.
        return (isGroup() ? "群组" : "设备") + " : " + ByteUtils.bytesToString(deviceName) + "\n" +
                "地址 : " + ByteUtils.bytesToSpacedHex(deviceAddress) + "\n";
    }

    @Override
    public Device clone() {
        try {
            return (Device) super.clone();
        } catch (CloneNotSupportedException e) {
            // Device implements Cloneable, so super.clone() does not throw here. The catch is
            // required because the checked exception is declared, and sneakyThrow rethrows it
            // unchanged without a throws clause on clone.
            throw Device.<RuntimeException>sneakyThrow(e);
        }
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original Throwable is thrown as it is.
        // The RuntimeException return type lets callers write throw before the call, and the
        // method never returns normally.
        throw (T) thrown;
    }

    /**
     * Devices are ordered by their num bytes read as an unsigned 16-bit value.
     */
    @Override
    public int compareTo(Device o1) {
        // Devices with equal num compare as 0, so a TreeSet or TreeMap keyed by Device keeps just
        // one of them.
        return ByteUtils.bytesToShort(num) - ByteUtils.bytesToShort(o1.num);
    }

    /**
     * Holds extra integer settings for one address, endpoint and gateway index, linked to a Device
     * by those values rather than by a reference. Every int starts at -1 except DischargeOnOff and
     * DischargeState at 0, matching the discharge defaults in Device's constructor.
     */
    public static class DeviceExtra implements Serializable {
        private int LifeHour = -1;
        private int CurrLifeHour = -1;
        private int StateSave = -1;
        private int AutoRunSensorTime = -1;
        /**
         * This default is always replaced by the constructor, which stores the caller's array
         * without copying.
         */
        private byte[] deviceAddress = ByteBuffers.twoBytes;
        private byte endPoint = 0x00;
        private int DischargeTime = -1;
        private int DischargeCurRunTime = -1;
        private int DischargeOnOff = 0;
        private int DischargeState = 0;
        private int Baudrate = -1;
        private int TYPE1_10V = -1;
        private int Daylight_MinDim = -1;

        private int indexSce = -1;

        private int i_AllNum = -1;
        private int i_PackIndex = -1;
        private int i_DelIndex = -1;

        private int ResetNum = -1;
        private int SaveOffStatus = -1;
        private int commandTime = -1;

        /**
         * Has no initializer, but the constructor always sets it.
         */
        private int gatewayDatabaseIndex;

        public DeviceExtra(byte[] deviceAddress, byte endPoint, int gatewayDatabaseIndex) {
            this.deviceAddress = deviceAddress;
            this.endPoint = endPoint;
            this.gatewayDatabaseIndex = gatewayDatabaseIndex;
        }

        public byte[] getDeviceAddress() {
            return deviceAddress;
        }

        public void setDeviceAddress(byte[] deviceAddress) {
            this.deviceAddress = deviceAddress;
        }

        public byte getEndPoint() {
            return endPoint;
        }

        public void setEndPoint(byte endPoint) {
            this.endPoint = endPoint;
        }

        public int getGatewayDatabaseIndex() {
            return gatewayDatabaseIndex;
        }

        public void setGatewayDatabaseIndex(int gatewayDatabaseIndex) {
            this.gatewayDatabaseIndex = gatewayDatabaseIndex;
        }

        public int getLifeHour() {
            return LifeHour;
        }

        public void setLifeHour(int lifeHour) {
            LifeHour = lifeHour;
        }

        public int getCurrLifeHour() {
            return CurrLifeHour;
        }

        public void setCurrLifeHour(int currLifeHour) {
            CurrLifeHour = currLifeHour;
        }

        public int getStateSave() {
            return StateSave;
        }

        public void setStateSave(int stateSave) {
            StateSave = stateSave;
        }

        public int getAutoRunSensorTime() {
            return AutoRunSensorTime;
        }

        public void setAutoRunSensorTime(int autoRunSensorTime) {
            AutoRunSensorTime = autoRunSensorTime;
        }

        public int getDischargeTime() {
            return DischargeTime;
        }

        public void setDischargeTime(int dischargeTime) {
            DischargeTime = dischargeTime;
        }

        public int getDischargeCurRunTime() {
            return DischargeCurRunTime;
        }

        public void setDischargeCurRunTime(int dischargeCurRunTime) {
            DischargeCurRunTime = dischargeCurRunTime;
        }

        public int getDischargeOnOff() {
            return DischargeOnOff;
        }

        public void setDischargeOnOff(int dischargeOnOff) {
            DischargeOnOff = dischargeOnOff;
        }

        public int getDischargeState() {
            return DischargeState;
        }

        public void setDischargeState(int dischargeState) {
            DischargeState = dischargeState;
        }

        public int getBaudrate() {
            return Baudrate;
        }

        public void setBaudrate(int baudrate) {
            Baudrate = baudrate;
        }

        public int getTYPE1_10V() {
            return TYPE1_10V;
        }

        public void setTYPE1_10V(int TYPE1_10V) {
            this.TYPE1_10V = TYPE1_10V;
        }

        public int getDaylight_MinDim() {
            return Daylight_MinDim;
        }

        public void setDaylight_MinDim(int daylight_MinDim) {
            Daylight_MinDim = daylight_MinDim;
        }

        public int getIndexSce() {
            return indexSce;
        }

        public void setIndexSce(int indexSce) {
            this.indexSce = indexSce;
        }

        public int getI_AllNum() {
            return i_AllNum;
        }

        public void setI_AllNum(int i_AllNum) {
            this.i_AllNum = i_AllNum;
        }

        public int getI_PackIndex() {
            return i_PackIndex;
        }

        public void setI_PackIndex(int i_PackIndex) {
            this.i_PackIndex = i_PackIndex;
        }

        public int getI_DelIndex() {
            return i_DelIndex;
        }

        public void setI_DelIndex(int i_DelIndex) {
            this.i_DelIndex = i_DelIndex;
        }

        public int getResetNum() {
            return ResetNum;
        }

        public void setResetNum(int resetNum) {
            ResetNum = resetNum;
        }

        public int getSaveOffStatus() {
            return SaveOffStatus;
        }

        public void setSaveOffStatus(int saveOffStatus) {
            SaveOffStatus = saveOffStatus;
        }

        public int getCommandTime() {
            return commandTime;
        }

        public void setCommandTime(int commandTime) {
            this.commandTime = commandTime;
        }
    }

}
