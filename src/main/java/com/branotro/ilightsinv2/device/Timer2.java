/*
 * Serializable timer record: a name in bytes, a repeat type and cycle, start and end hour and
 * minute, database, gateway and account indexes, a scene state array and a power byte, all reached
 * through plain getters and setters. The nested TimerDevice describes one device or group that a
 * timer acts on, and an endPoint of -1 marks a group. When forTimer is set, its full constructor
 * first remaps four type codes. It then fills the state bytes with defaults chosen by the remapped
 * type, using the factory and firmware IDs to tell two-way and three-way lights apart.
 */
package com.branotro.ilightsinv2.device;

import com.branotro.ilightsinv2.adapter2.Checkable;
import com.branotro.ilightsinv2.util.ByteBuffers;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.util.DeviceTypes;

import java.io.Serializable;

//정시데이터모델
public class Timer2 implements Serializable , Checkable {

    /**
     * These are values for repeatType; that field starts at 0, the same value as NO_REPEAT.
     */
    public static final byte NO_REPEAT = 0x00; // 不重复
    public static final byte REPEAT = 0x01; // 重复
    public static final byte ONCE = 0x02; // 一次
    /** 설비수 */
    private byte timerDeviceCount = 0;
    /** 이름 */
    private byte[] name;
    // 重复类型
    private byte repeatType = 0;
    // 重复周期
    private byte repeatCycle = 0x00;
    // 开始小时
    private byte startHour = 0x00;
    // 开始分钟
    private byte startMinute = 0x00;
    // 结束小时
    private byte endHour = 0x00;
    // 结束分钟
    private byte endMinute = 0x00;
    /** 데이터테이블 ID */
    private int databaseID = 0;
    /** 네트워크 번호 */
    private int gatewayIndex = 0;
    /** 사용자 ID */
    private int accountIndex = 0;

    private byte num = 0;
    private int params1;
    private int params2;
    private byte[] params3 = new byte[0];
    public boolean gatewayisRemote = false;
    /**
     * Starts as the shared ByteBuffers.tenBytes array, so every Timer2 left at this default holds
     * the same array object until setSceneState assigns another one.
     */
    private byte[] sceneState = ByteBuffers.tenBytes;
    private byte timerPower=0;

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getDatabaseIndex() {
        return databaseID;
    }

    public String getDisplayName() {
        // name has no initial value, so setName must be called first, because new String with a
        // null array throws NullPointerException; decoding uses the platform default charset.
        return ByteUtils.trimNul(new String(name));
    }

    public byte getEndHour() {
        return endHour;
    }

    public byte getEndMinute() {
        return endMinute;
    }

    public int getGatewayIndex() {
        return gatewayIndex;
    }

    public byte[] getName() {
        return name;
    }

    public byte getNum() {
        return num;
    }

    public int getParams1() {
        return params1;
    }

    public int getParams2() {
        return params2;
    }

    public byte[] getParams3() {
        return params3;
    }

    public byte getRepeatCycle() {
        return repeatCycle;
    }

    public byte getRepeatType() {
        return repeatType;
    }

    public byte[] getSceneState() {
        return sceneState;
    }

    public byte getStartHour() {
        return startHour;
    }

    public byte getStartMinute() {
        return startMinute;
    }


    public byte getTimerDeviceCount() {
        return timerDeviceCount;
    }

    public byte getTimerPower() {
        return timerPower;
    }

    public void setAccountIndex(int accountIndex) {
        this.accountIndex = accountIndex;
    }

    public void setDatabaseIndex(int databaseIndex) {
        // The value is stored in databaseID, the same field that getDatabaseIndex reads.
        this.databaseID = databaseIndex;
    }

    public void setEndHour(byte endHour) {
        this.endHour = endHour;
    }

    public void setEndMinute(byte endMinute) {
        this.endMinute = endMinute;
    }

    public void setGatewayIndex(int gatewayIndex) {
        this.gatewayIndex = gatewayIndex;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public void setNum(byte num) {
        this.num = num;
    }

    public void setParams1(int params1) {
        this.params1 = params1;
    }

    public void setParams2(int params2) {
        this.params2 = params2;
    }

    public void setParams3(byte[] params3) {
        this.params3 = params3;
    }

    public void setRepeatCycle(byte repeatCycle) {
        this.repeatCycle = repeatCycle;
    }

    public void setRepeatType(byte repeatType) {
        this.repeatType = repeatType;
    }

    public void setSceneState(byte[] sceneState) {
        this.sceneState = sceneState;
    }

    public void setStartHour(byte startHour) {
        this.startHour = startHour;
    }

    public void setStartMinute(byte startMinute) {
        this.startMinute = startMinute;
    }



    public void setTimerDeviceCount(byte timerDeviceCount) {
        this.timerDeviceCount = timerDeviceCount;
    }

    public void setTimerPower(byte timerPower) {
        this.timerPower = timerPower;
    }

    /**
     * 设备，또는组
     */
    public static class TimerDevice implements Serializable {

        /** 설비용주소 */
        public byte[] deviceAddress;
        /** 엔드포인트，组按-1处理 */
        public byte endPoint;
        /** 설비 데이터테이블 ID */
        public int deviceDatabaseIndex;
        /** 네트워크 번호 数据库ID */
        public int gatewayDatabaseIndex;
        /** 설비명 */
        public String name;
        /** 图标 设备图片ID，도형ID */
        public int ImageId = 0;
        /** 设备类型ID */
        public int type =0;
        /** 厂商ID */
        public byte[] factoryID = ByteBuffers.twoBytes;
        /** 固件ID */
        public byte[] firmwareID = ByteBuffers.twoBytes;
        /** 설비상태 */
        public byte[] state = new byte[10];
        /** 是否是远程网络 */
        public boolean gatewayisRemote = false;
        /** 是否选中 */
        public boolean isChoose = false;

        /**
         * Leaves every field at its default: endPoint 0 counts as a device, type is 0, and state
         * is ten zero bytes with no defaults applied.
         */
        public TimerDevice() {
        }

        // 组时按 type 14 判断是否为开关
        public boolean isSWitch() {
            // A device is judged through DeviceTypes by its factory and firmware IDs, while a
            // group is judged by type 14 alone.
            if (isDevice()){
                return DeviceTypes.isSwitch(factoryID, firmwareID);
            }else {
                return type == 14;
            }
        }

        public boolean isOneSWitch() {
            return DeviceTypes.isOneSwitch(factoryID, firmwareID);
        }

        public boolean isTwoSWitch() {
            return DeviceTypes.isTwoSwitch(factoryID, firmwareID);
        }

        public boolean isThreeSWitch() {
            return DeviceTypes.isThreeSwitch(factoryID, firmwareID);
        }


        public boolean isTwoWayLight() {
            return DeviceTypes.isTwoWayLight(factoryID, firmwareID);
        }

        public boolean isThreeWayLight() {
            return DeviceTypes.isThreeWayLight(factoryID, firmwareID);
        }

        public long getID() {
            // Packs type into the high 32 bits and deviceDatabaseIndex into the low 32, so type 3
            // with index 5 gives 0x0000000300000005. The index is sign-extended when widened, so
            // the type survives only when the index is not negative; -1 would fill all 64 bits.
            return ((long) type << 32) | deviceDatabaseIndex;
        }

        public boolean isGroup() {
            // endPoint is a signed byte, so a stored 0xFF reads as -1 and marks a group.
            return endPoint == -1;
        }

        public boolean isDevice() {
            return !isGroup();
        }

        public byte[] getDeviceAddress() {
            return deviceAddress;
        }

        public int getDeviceDatabaseIndex() {
            return deviceDatabaseIndex;
        }

        public byte getEndPoint() {
            return endPoint;
        }

        public int getGatewayDatabaseIndex() {
            return gatewayDatabaseIndex;
        }

        public String getName() {
            return name;
        }

        public int getImageId() {
            return ImageId;
        }

        public int getType() {
            return type;
        }

        public byte[] getState() {
            return state;
        }

        public boolean isGatewayisRemote() {
            return gatewayisRemote;
        }

        

        public void setDeviceAddress(byte[] deviceAddress) {
            this.deviceAddress = deviceAddress;
        }

        public void setDeviceDatabaseIndex(int deviceDatabaseIndex) {
            this.deviceDatabaseIndex = deviceDatabaseIndex;
        }

        public void setEndPoint(byte endPoint) {
            this.endPoint = endPoint;
        }

        public void setGatewayDatabaseIndex(int gatewayDatabaseIndex) {
            this.gatewayDatabaseIndex = gatewayDatabaseIndex;
        }

        public void setGatewayisRemote(boolean gatewayisRemote) {
            this.gatewayisRemote = gatewayisRemote;
        }

        public void setImageId(int imageId) {
            ImageId = imageId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setState(byte[] state) {
            this.state = state;
        }

        public void setType(int type) {
            this.type = type;
        }

        public TimerDevice(byte[] deviceAddress, byte endPoint,
                           int deviceDatabaseIndex, int gatewayDatabaseIndex,
                           String name, int imageId, int type,
                           byte[] factoryID,byte[] firmwareID, boolean forTimer){
            super();
            this.deviceAddress = deviceAddress;
            this.endPoint = endPoint;
            this.deviceDatabaseIndex = deviceDatabaseIndex;
            this.gatewayDatabaseIndex = gatewayDatabaseIndex;
            // The IDs are stored before the state defaults below, because isThreeWayLight and
            // isTwoWayLight read them.
            this.factoryID = factoryID;
            this.firmwareID = firmwareID;
            this.name = name;
            this.ImageId = imageId;
            // Applies only to timers: types 5, 13, 4 and 12 become 50001, 30001, 40001 and 20001,
            // and any other type is kept. The remapped value is the one stored, so getType and
            // getID see it.
            if(forTimer){
                if(type == 5){
                    type = 50001;
                }else if (type == 13){
                    type = 30001;
                }else if (type == 4){
                    type = 40001;
                }else if (type == 12){
                    type = 20001;
                }
            }
            this.type = type;

            // Switches on the remapped type, so with forTimer set, 5, 13, 4 and 12 never reach it
            // as themselves; a type with no case keeps all ten state bytes at zero.
            if(forTimer){//根据设备的类型，设置默认的state
                switch (type){
                    case 1:
                    case 2:
                    case 10:
                        // state is still a fresh zeroed array here, so each zero check passes. A
                        // three-way light ends with bytes 1 to 3 at 0xFF, a two-way light with
                        // bytes 1 and 2, and any other device gets only byte 0 set to 0x31. The
                        // three-way test runs first, so a device matching both tests is filled as
                        // three-way.
                        state[0]= (byte) 0x31;
                        if (isThreeWayLight()) {
                            if (state[1] == 0) {//초기값인 경우，변환
                                state[1] = (byte) 0xFF;
                            }
                            if (state[2] == 0) {//초기값인 경우，변환
                                state[2] = (byte) 0xFF;
                            }
                            if (state[3] == 0) {//초기값인 경우，변환
                                state[3] = (byte) 0xFF;
                            }
                        } else if (isTwoWayLight()) {
                            if (state[1] == 0) {//초기값인 경우，변환
                                state[1] = (byte) 0xFF;
                            }
                            if (state[2] == 0) {//초기값인 경우，변환
                                state[2] = (byte) 0xFF;
                            }
                        }
                        break;
                    case 3:
                        // Type 3 gets 0x22 and then 0x01 in its first two bytes.
                        state[0]= (byte) 0x22;
                        state[1]= (byte) 0x01;
                        break;
                    case 16:
                    case 14:
                        // Types 16 and 14 share the pair 0x31 and 7, while type 17 differs only in
                        // its second byte, which is 3.
                        state[0]= (byte) 0x31;
                        state[1]= (byte) 7;
                        break;
                    case 17:
                        state[0]= (byte) 0x31;
                        state[1]= (byte) 3;
                        break;
                    case 20001:
                        // 20001, which is reached from type 12, gets the same pair as 30001, 40001
                        // and 50001.
                        state[0]= (byte) 0x2A;
                        state[1]= (byte) 0x01;
                        break;
                    case 20002:
                        // The remap above never produces 20002, so this case only runs when 20002
                        // is passed in as the type; it is filled the same way as types 1, 2 and
                        // 10.
                        state[0]= (byte) 0x31;
                        if (isThreeWayLight()) {
                            if (state[1] == 0) {//초기값인 경우，변환
                                state[1] = (byte) 0xFF;
                            }
                            if (state[2] == 0) {//초기값인 경우，변환
                                state[2] = (byte) 0xFF;
                            }
                            if (state[3] == 0) {//초기값인 경우，변환
                                state[3] = (byte) 0xFF;
                            }
                        } else if (isTwoWayLight()) {
                            if (state[1] == 0) {//초기값인 경우，변환
                                state[1] = (byte) 0xFF;
                            }
                            if (state[2] == 0) {//초기값인 경우，변환
                                state[2] = (byte) 0xFF;
                            }
                        }
                        break;
                    case 30001:
                    case 40001:
                    case 50001:
                        // The three codes remapped from types 13, 4 and 5 all start with 0x2A and
                        // 0x01.
                        state[0]= (byte) 0x2A;
                        state[1]= (byte) 0x01;
                        break;
                    case 30002:
                    case 40002:
                    case 50002:
                        // This is the same fill as for types 1, 2 and 10: byte 0 is set to 0x31,
                        // then bytes 1 to 3 go to 0xFF for a three-way light, or bytes 1 and 2 for
                        // a two-way light.
                        state[0]= (byte) 0x31;
                        if (isThreeWayLight()) {
                            if (state[1] == 0) {//초기값인 경우，변환
                                state[1] = (byte) 0xFF;
                            }
                            if (state[2] == 0) {//초기값인 경우，변환
                                state[2] = (byte) 0xFF;
                            }
                            if (state[3] == 0) {//초기값인 경우，변환
                                state[3] = (byte) 0xFF;
                            }
                        } else if (isTwoWayLight()) {
                            if (state[1] == 0) {//초기값인 경우，변환
                                state[1] = (byte) 0xFF;
                            }
                            if (state[2] == 0) {//초기값인 경우，변환
                                state[2] = (byte) 0xFF;
                            }
                        }
                        break;

                }
            }
        }
    }

}
