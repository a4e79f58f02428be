/*
 * Orders and reshapes lists of devices, timer entries and scene entries for display. Three
 * mode-driven comparators cast their arguments to the class the mode selects, then compare either
 * by collated name or by a hard-coded rank built from type and group flag. DeviceListBuilder wraps
 * the one caller-supplied list chosen by the factory that built it. It chains filtering, expansion
 * of selected types into cloned entries, and sorting, and each step returns the same builder. Its
 * three singleton comparators share one rule: higher sortRank first, then collated name, with
 * unlike group/device pairs ordered by endpoint.
 */
package com.branotro.ilightsinv2.util;

import android.content.Context;
import android.util.Log;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.device.AreaInfo;
import com.branotro.ilightsinv2.device.AreaInfo.DeviceItem;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.device.Gateway;
import com.branotro.ilightsinv2.device.GatewayConfig;
import com.branotro.ilightsinv2.device.Timer2;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.g.message.DeviceInfo;
import com.branotro.ilightsinv2.g.message.SceneDevice;
import com.branotro.ilightsinv2.g.message.SceneDevice.SceneDeviceDetail;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class DeviceSorter {

    /**
     * The mode picks the class both arguments are cast to and which name getter is read. Passing
     * objects of another class than the mode expects fails with ClassCastException.
     */
    public static class NameComparator implements Comparator<Object> {
        /**
         * DEVICE, AREA, TIMER, GATEWAY and GATEWAY_WITH_NAME compare byte-array names through
         * name1/name2. TIMER_FOR_CODE, EXT_DEVICE and CON compare String names through
         * code1/code2.
         */
        public static final int DEVICE = 1;
        public static final int AREA = 2;
        public static final int TIMER = 3;
        public static final int GATEWAY = 4;
        public static final int GATEWAY_WITH_NAME = 5;
        public static final int TIMER_FOR_CODE = 6;
        public static final int EXT_DEVICE = 7;
        public static final int CON=8;
        /**
         * Each NameComparator instance keeps its own mode.
         */
        private int mode = DEVICE;

        public NameComparator(int mode){
            this.mode = mode;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Both defaults point at the same shared array. In the three String modes, which never
            // overwrite them, the byte-name step therefore converts identical input and cannot
            // decide the order, leaving it to the code comparison below.
            byte[] name1 = ByteBuffers.twentyFourBytes;
            byte[] name2 = ByteBuffers.twentyFourBytes;
            // Only the three String modes fill these. In the byte-name modes they stay empty and
            // the gated code step never looks at them.
            String code1 = "";
            String code2 = "";
            if(mode==DEVICE){
                name1 = ((Device)o1).getDeviceName();
                name2 = ((Device)o2).getDeviceName();
            }else if(mode==TIMER){
                name1 = ((Timer2)o1).getName();
                name2 = ((Timer2)o2).getName();
            }else if(mode==AREA){
                name1 = ((AreaInfo)o1).getAreaName();
                name2 = ((AreaInfo)o2).getAreaName();
            }else if(mode==GATEWAY){
                name1 = ((GatewayConfig)o1).getGatewayName();
                name2 = ((GatewayConfig)o2).getGatewayName();
            }else if(mode==GATEWAY_WITH_NAME){
                name1 = ((Gateway)o1).getName();
                name2 = ((Gateway)o2).getName();
            }else if(mode==TIMER_FOR_CODE){
                code1=((Timer2.TimerDevice)o1).getName();
                code2=((Timer2.TimerDevice)o2).getName();
            }else if(mode==EXT_DEVICE){
                code1=((SceneDevice.SceneDeviceDetail)o1).name;
                code2=((SceneDevice.SceneDeviceDetail)o2).name;
            }else if(mode==CON){
                code1=((GatewayConnection)o1).getGatewayNameText();
                code2=((GatewayConnection)o2).getGatewayNameText();
            }
            String gtName1 = ByteUtils.bytesToString(name1);
            String gtName2 = ByteUtils.bytesToString(name2);

            // A Collator for Locale.CHINA is fetched again on every comparison, and names are
            // ordered by that locale's collation rules rather than by raw char values.
            Collator collator = Collator.getInstance(Locale.CHINA);

            // The collator's raw result is narrowed to -1 or 1. Names that collate as equal fall
            // through to the code step or to 0.
            if(collator.compare (gtName1, gtName2) < 0)
                return -1;

            if(collator.compare (gtName1, gtName2) > 0)
                return 1;
            // Only these modes carry a real key in code1/code2. For example, in EXT_DEVICE,
            // entries named "B" and "A" compare as 1, so "A" sorts first, and equal strings return
            // 0.
            if(mode==TIMER_FOR_CODE || mode==EXT_DEVICE||mode==CON){
                if(collator.compare (code1, code2) < 0)
                    return -1;

                if(collator.compare (code1, code2) > 0)
                    return 1;

            }
            return 0;
        }
    }

    /**
     * Orders scene members by sceneRank: ascending in CURRENT_SCENE, where the arguments are
     * Device, and descending in ONLINE_SCENE, where they are DeviceInfo.
     */
    public static class SceneComparator implements Comparator<Object>{
        public static final int CURRENT_SCENE = 1;
        public static final int ONLINE_SCENE = 2;

        /**
         * This field is static and shared across instances.
         */
        private static int mode = CURRENT_SCENE;

        public SceneComparator(int mode){
            this.mode = mode;
        }

        @Override
        public int compare(Object object1, Object object2) {
            boolean isGroup1 = false;
            boolean isGroup2 =false;
            int type1 = 0;
            int type2 = 0;
            // The default is 255 so that in ONLINE_SCENE, where no active state is read, the
            // state-dependent types in sceneRank never take the ==0 branch.
            int sceneAvtiveState=255;
            int sceneAvtiveState2=255;
            if(mode==CURRENT_SCENE){
                type1 =  ((Device)object1).getDeviceType();
                isGroup1 = ((Device)object1).isGroup();
                type2 =  ((Device)object2).getDeviceType();
                isGroup2 = ((Device)object2).isGroup();
                // Each object's own active state is applied to its own rank.
                sceneAvtiveState =((Device)object1).getSceneActiveState();
                sceneAvtiveState2 =((Device)object2).getSceneActiveState();
            }else if(mode==ONLINE_SCENE){
                type1 =  ((DeviceInfo)object1).type;
                isGroup1 = ((DeviceInfo)object1).isGroup();
                type2 =  ((DeviceInfo)object2).type;
                isGroup2 = ((DeviceInfo)object2).isGroup();
            }

            // Example in CURRENT_SCENE: a type-5 device with active state 0 ranks 25, and a type-5
            // group ranks 9. The group gets the smaller rank and comes first in the ascending
            // result.
            int rank1 = sceneRank(type1, sceneAvtiveState,  isGroup1);
            int rank2 = sceneRank(type2, sceneAvtiveState2,  isGroup2);

            // Every rank lies between 0 and 32, so the subtraction cannot overflow. ONLINE_SCENE
            // swaps the operands so that higher ranks come first.
            if(mode==ONLINE_SCENE){
                return rank2-rank1;
            }
            return rank1-rank2;
        }

        /**
         * Non-group entries of types 14/16, 17, 1, 40002, 2, 20002 and 10 rank 26 to 32, and their
         * groups 15 to 21. For 5/50001, 4/40001, 13/30001 and 12/20001, groups rank 6 to 9, and
         * single entries rank 22 to 25 when the active state is 0 or 10 to 13 otherwise. Type 3 is
         * 14 either way, and any other type is 0.
         */
        private int sceneRank(int type, int sceneAvtiveState, boolean isGroup){
            int rank=0;
            if(type==14||type==16){
                rank = isGroup?20:31;
            }else if(type==17){
                rank = isGroup?21:32;
            }else if(type==1){
                rank = isGroup?19:30;
            }else if(type==40002){
                rank = isGroup?18:29;
            }else if(type==2){
                rank = isGroup?17:28;
            }else if(type==20002){
                rank = isGroup?16:27;
            }else if(type==10){
                rank = isGroup?15:26;
            }else if(type==3){
                rank= 14;
            }else if(type==5||type==50001){
                rank = isGroup?9:sceneAvtiveState==0?25:13;
            }else if(type==4||type==40001){
                rank = isGroup?8:sceneAvtiveState==0?24:12;
            }else if(type==13||type==30001){
                rank = isGroup?7:sceneAvtiveState==0?23:11;
            }else if(type==12||type==20001){
                rank = isGroup?6:sceneAvtiveState==0?22:10;
            }

            return rank;
        }
    }

    /**
     * Orders scene details, timer entries or area device items by deviceRank, highest first, with
     * no name tie-break. Equal ranks return 0, and a stable sort such as Collections.sort keeps
     * such entries in their input order.
     */
    public static class TypeComparator implements Comparator<Object> {

        public static final int EXT_DEVICE = 1;
        public static final int TIMER = 2;
        public static final int CURRENT_DEVICE=3;

        /**
         * This field is static and shared across instances, like SceneComparator.mode.
         */
        private static int mode = EXT_DEVICE;

        public TypeComparator(int mode){
            this.mode = mode;
        }

        @Override
        public int compare(Object object1, Object object2) {
            boolean isGroup1 = false;
            boolean isGroup2 =false;
            int type1 = 0;
            int type2 = 0;
            if(mode==EXT_DEVICE){
                type1 =  ((SceneDevice.SceneDeviceDetail)object1).DeviceType;
                isGroup1 = ((SceneDevice.SceneDeviceDetail)object1).isGroup();
                type2 =  ((SceneDevice.SceneDeviceDetail)object2).DeviceType;
                isGroup2 = ((SceneDevice.SceneDeviceDetail)object2).isGroup();
            }else if(mode==TIMER){
                type1 =  ((Timer2.TimerDevice)object1).type;
                isGroup1 = ((Timer2.TimerDevice)object1).isGroup();
                type2 =  ((Timer2.TimerDevice)object2).type;
                isGroup2 = ((Timer2.TimerDevice)object2).isGroup();
            }else if(mode==CURRENT_DEVICE){
                type1 =  ((DeviceItem)object1).getType();
                isGroup1 = ((DeviceItem)object1).isGroup();
                type2 =  ((DeviceItem)object2).getType();
                isGroup2 = ((DeviceItem)object2).isGroup();
            }

            int rank1 = deviceRank(type1,  isGroup1);
            int rank2 = deviceRank(type2,  isGroup2);

            // Descending: a type-17 group (21) against a type-14 group (20) gives 20-21=-1, so the
            // type-17 group comes first.
            return rank2-rank1;
        }
    }
    /**
     * Used by TypeComparator. Groups of types 14/16, 17, 1, 40002, 2, 20002 and 10 rank 15 to 21,
     * above groups of 5, 13, 4 and 12 and their 50001/30001/40001/20001 codes (11 to 14). Type 3
     * is 10 whether grouped or not, and non-group entries rank -1 to 9. A non-group type 10 (-1)
     * therefore sorts below any unknown type (0).
     */
    static int deviceRank(int type, boolean isGroup){
        int rank=0;
        if(type==14||type==16){
            rank = isGroup?20:2;
        }else if(type==17){
            rank = isGroup?21:3;
        }else if(type==1){
            rank = isGroup?19:1;
        }else if(type==40002){
            rank = isGroup?18:6;
        }else if(type==2){
            rank = isGroup?17:0;
        }else if(type==20002){
            rank = isGroup?16:4;
        }else if(type==10){
            rank= isGroup?15:-1;
        }else if(type==3){
            rank = 10;
        }else if(type==5||type==50001){
            rank = isGroup?14:9;
        }else if(type==13||type==30001){
            rank = isGroup?13:8;
        }else if(type==4||type==40001){
            rank = isGroup?12:7;
        }else if(type==12||type==20001){
            rank = isGroup?11:5;
        }

        return rank;
    }

    /**
     * Each factory fills just one of the builder's three lists and leaves the other two null, so
     * only the matching methods may be called. A forDevices builder supports the filter, expand
     * and sortDevices steps, while sortItems or sortExtDevices on it throw NullPointerException.
     */
    public static DeviceListBuilder forDevices(ArrayList<Device> list){
        return new DeviceListBuilder(list);
    }

    public static DeviceListBuilder forExtDevices(ArrayList<SceneDeviceDetail> list){
        return new DeviceListBuilder(list,1);
    }

    public static DeviceListBuilder forItems(ArrayList<Timer2.TimerDevice> list){
        return new DeviceListBuilder(list,true);
    }

    /**
     * The builder keeps a reference to the caller's list, not a copy, so filtering and sorting
     * change that list in place. Only expandDesignatedTypes swaps in a new list, after which later
     * steps no longer touch the caller's list.
     */
    public static class DeviceListBuilder{
        private ArrayList<Device> devices;
        private ArrayList<SceneDeviceDetail> extDevices;
        private ArrayList<Timer2.TimerDevice> items;

        private DeviceListBuilder(ArrayList<Device> list) {
            this.devices=list;
        }
        /**
         * ArrayList<Device> and ArrayList<SceneDeviceDetail> erase to the same type, so the extra
         * parameter is what keeps these constructors distinct.
         */
        private DeviceListBuilder(ArrayList<SceneDeviceDetail> list,int i) {
            this.extDevices = list;
        }
        private DeviceListBuilder(ArrayList<Timer2.TimerDevice> list,boolean b) {
            this.items = list;
        }

        /**
         * 根据提供的设备类型，移除设备列表中对应类型的设备
         *
         * @param excludeSixSwitchOUtlet 是否对六场景开关做特殊处理，type=18时才有效
         *                               true 保留带有出光的六场景开关
         * @param types                  要移除的设备类型，可以是多个数据
         */
        public DeviceListBuilder sortByDeviceGroup(boolean excludeSixSwitchOUtlet, int... types) {
            Log.d("过滤！！！","sortByDeviceGroup: 来了！！！");
            // Here listed types are the ones removed, so an empty types array removes nothing.
            return filterTypes(excludeSixSwitchOUtlet, false, types);
        }

        public DeviceListBuilder excludeTypes(int[] types){
            // excludeType=true inverts the test: devices whose type is not in types are removed,
            // so only the listed types remain and an empty array empties the list. For example,
            // types {1, 2} drop a type-3 device and keep a type-1 device.
            return filterTypes(false,true,types);
        }

        private DeviceListBuilder filterTypes(boolean excludeSixSwitchOUtlet, boolean excludeType, int... types) {
            // A HashSet collapses duplicate types and gives constant-time lookups per device.
            HashSet<Integer> set = new HashSet<>();
            for (int type : types)
                set.add(type);
            // Removal goes through Iterator.remove because removing through the list inside the
            // loop would throw ConcurrentModificationException.
            Iterator<Device> it = devices.iterator();
            while (it.hasNext()) {
                Device device = it.next();
                int type = device.getDeviceType();
                boolean exclude;
                // excludeType decides which side of the set is removed: true removes types missing
                // from the set, false removes types found in it.
                if (excludeType)
                    exclude = !set.contains(type);
                else
                    exclude = set.contains(type);
                // With the six-scene flag, a marked device still survives when it is type 18 and
                // isSixSceneAndOnOff() is true. Every other marked device is removed.
                if (excludeSixSwitchOUtlet) {
                    if (exclude && (type != 18 || !device.isSixSceneAndOnOff()))
                        it.remove();
                } else if (exclude) {
                    it.remove();
                }
            }
            return this;
        }


        /**
         * 根据提供的设备类型，扩展设备
         * @param types 被扩展的设备类型
         *
         */
        public DeviceListBuilder expandDesignated(Context context, int... types) {
            // Always passes expandAll=true, so the listed types are always expanded.
            return expandDesignatedTypes(context, true, types);
        }

        /**
         * Builds a new list in input order. Each listed type becomes zero, one or two entries as
         * the switch decides, and unlisted devices are copied through unchanged. expandAll=false
         * returns the builder untouched.
         */
        public DeviceListBuilder expandDesignatedTypes(Context context, boolean expandAll, int... types) {
            if (!expandAll)
                return this;
            ArrayList<Device> expandedList = new ArrayList<>();
            HashSet<Integer> set = new HashSet<>();
            for (int type : types)
                set.add(type);
            for (Device device : devices) {
                int type = device.getDeviceType();
                if (set.contains(type)) {
                    // Type-1 groups do not stop here: they fall into case 1 below and can gain a
                    // discharge entry as well.
                    if (device.isGroup() && type != 1) {
                        expandedList.add(device);//组（单灯除外）直接加入结果集
                        continue;
                    }

                    // The switch has no default, so a listed type without a case here (2 or 10,
                    // for example) is neither added nor kept and disappears from the result.
                    switch (type) {
                        // The original always stays. A discharge-type lamp also gets a clone
                        // tagged with designation type 10001 and a title made of its display name,
                        // " - " and a string resource. If clone() throws, the exception is printed
                        // and only the original remains.
                        case 1:
                            expandedList.add(device);
                            if (device.isDischargeType()) {
                                try {
                                    Device deviceExpand = device.clone();
                                    deviceExpand.setDesignationDeviceImage(R.drawable.item_discharge_oo);
                                    deviceExpand.setDesignationDeviceType(10001);
                                    deviceExpand.setDesignationDeviceTitle(device.getDisplayName(context) + " - " + context.getString(R.string.item_discharge_electric_oo));
                                    expandedList.add(deviceExpand);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        // The original object itself, not a clone, is tagged with designation type
                        // 14, so the change also shows on the caller's Device. Type-18 devices
                        // without isSixSceneAndOnOff() are dropped.
                        case 18: {
                            if (device.isSixSceneAndOnOff()) {
                                device.setDesignationDeviceType(14);
                                expandedList.add(device);
                            }
                            break;
                        }
                        // The original is replaced by two clones. The first is tagged 50001 for
                        // type 5 or 30001 for type 13 and gets the multicheck title; the second is
                        // tagged 1 or 2 and gets the other title. For example, a type-5 device
                        // "Hall" becomes two entries with designation types 50001 and 1. If the
                        // second clone throws, only the first is kept.
                        case 5:
                        case 13: {
                            try {
                                Device device1 = device.clone();
                                device1.setDesignationDeviceImage(R.drawable.device_microwave_bind);
                                if (type == 13) {
                                    device1.setDesignationDeviceType(30001);
                                } else {
                                    device1.setDesignationDeviceType(50001);
                                }
                                device1.setDesignationDeviceTitle(device.getDisplayName(context) + " - " + context.getString(R.string.item_tg_multicheck));
                                expandedList.add(device1);

                                Device device2 = device.clone();
                                if (type == 13) {
                                    device2.setDesignationDeviceImage(R.drawable.item_light_o);
                                    device2.setDesignationDeviceType(2);
                                } else {
                                    device2.setDesignationDeviceImage(R.drawable.item_light);
                                    device2.setDesignationDeviceType(1);
                                }
                                device2.setDesignationDeviceTitle(device.getDisplayName(context) + " - " + context.getString(R.string.item_tg_oo));
                                expandedList.add(device2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // Same pattern: type 4 yields clones tagged 40001 and 40002, type 12
                        // yields 20001 and 20002, and these codes appear alongside their base
                        // types in the rank tables.
                        case 4:
                        case 12: {
                            try {
                                Device device1 = device.clone();
                                device1.setDesignationDeviceImage(R.drawable.device_microwave_2in1);
                                if (type == 12) {
                                    device1.setDesignationDeviceType(20001);
                                } else {
                                    device1.setDesignationDeviceType(40001);
                                }
                                device1.setDesignationDeviceTitle(device.getDisplayName(context) + " - " + context.getString(R.string.item_tg_multicheck));
                                expandedList.add(device1);

                                Device device2 = device.clone();
                                if (type == 12) {
                                    device2.setDesignationDeviceImage(R.drawable.item_light_o);
                                    device2.setDesignationDeviceType(20002);
                                } else {
                                    device2.setDesignationDeviceImage(R.drawable.item_light);
                                    device2.setDesignationDeviceType(40002);
                                }
                                device2.setDesignationDeviceTitle(device.getDisplayName(context) + " - " + context.getString(R.string.item_tg_oo));
                                expandedList.add(device2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                } else {
                    expandedList.add(device);//不在types中的，都直接加入结果集
                }
            }
            // From here on getDevices() returns the expanded list, and the caller's original list
            // keeps its own elements.
            devices = expandedList;
            return this;
        }

        /**
         * Sorts the device list in place with the shared DeviceComparator, so it needs a builder
         * from forDevices.
         */
        public DeviceListBuilder sortDevices(){
            Collections.sort(devices,DeviceComparator.getInstance());
            return this;
        }

        /**
         * Needs a builder from forItems; sortExtDevices likewise needs one from forExtDevices.
         */
        public DeviceListBuilder sortItems(){
            Collections.sort(items,ItemComparator.getInstance());
            return this;
        }

        public DeviceListBuilder sortExtDevices(){
            Collections.sort(extDevices,ExtDeviceComparator.getInstance());
            return this;
        }

        /**
         * Returns the builder's live list, so changes made to it later through the builder remain
         * visible to the caller.
         */
        public ArrayList<Device> getDevices(){
            return devices;
        }

        public ArrayList<SceneDeviceDetail> getExtDevices(){
            return extDevices;
        }

        public ArrayList<Timer2.TimerDevice> getItems(){return items;}

        /**
         * A lazily created singleton using double-checked locking on a volatile field, so every
         * caller shares one stateless instance.
         */
        private static class ItemComparator implements Comparator<Timer2.TimerDevice>{
            private static volatile ItemComparator instance;

            private static ItemComparator getInstance(){
                if(instance==null){
                    synchronized (ExtDeviceComparator.class) {
                        if(instance==null){
                            instance=new ItemComparator();
                        }
                    }
                }
                return instance;
            }
            @Override
            public int compare(Timer2.TimerDevice o1, Timer2.TimerDevice o2) {
                // Only like pairs, where both isGroup() or both isDevice() hold, are ranked. Any
                // other pair is ordered by endpoint, larger endpoint first.
                if((o1.isGroup()&&o2.isGroup())||(o1.isDevice()&&o2.isDevice())){
                    int rank1 = sortRank(o1.type, o1.isGroup());
                    int rank2 = sortRank(o2.type, o2.isGroup());
                    // Equal ranks fall back to ascending collated name, returning only -1, 0 or 1.
                    if(rank1==rank2){
                        String deviceName1 = o1.name;
                        String deviceName2 = o2.name;
                        Collator collator = Collator.getInstance(Locale.CHINA);
                        if(collator.compare (deviceName1, deviceName2) < 0)
                            return -1  ;
                        else if(collator.compare (deviceName1, deviceName2) > 0)
                            return 1  ;
                        else
                            return 0  ;
                    }
                    // Higher sortRank comes first: a type-5 group (31) against a type-17 group
                    // (27) gives 27-31=-4, placing the type-5 group first.
                    return rank2-rank1;
                }
                // Unlike pairs compare by the values ByteUtils.unsignedByte returns for the
                // endpoints, the higher value first.
                return ByteUtils.unsignedByte(o2.endPoint)- ByteUtils.unsignedByte(o1.endPoint);
            }
        }

        /**
         * Same ordering as ItemComparator, but it reads the type through getDeviceType() and
         * converts the byte-array name with ByteUtils.bytesToString before collating.
         */
        private static class DeviceComparator implements Comparator<Device>{
            private static volatile DeviceComparator instance;

            private static DeviceComparator getInstance(){
                if(instance==null){
                    synchronized (DeviceComparator.class) {
                        if(instance==null){
                            instance=new DeviceComparator();
                        }
                    }
                }
                return instance;
            }
            @Override
            public int compare(Device o1, Device o2) {
                if((o1.isGroup()&&o2.isGroup())||(o1.isDevice()&&o2.isDevice())){
                    int rank1 = sortRank(o1.getDeviceType(), o1.isGroup());
                    int rank2 = sortRank(o2.getDeviceType(), o2.isGroup());
                    if(rank1==rank2){
                        String deviceName1 = ByteUtils.bytesToString(o1.getDeviceName());
                        String deviceName2 = ByteUtils.bytesToString(o2.getDeviceName());
                        Collator collator = Collator.getInstance(Locale.CHINA);
                        if(collator.compare (deviceName1, deviceName2) < 0)
                            return -1  ;
                        else if(collator.compare (deviceName1, deviceName2) > 0)
                            return 1  ;
                        else
                            return 0  ;
                    }
                    return rank2-rank1;
                }
                return ByteUtils.unsignedByte(o2.getEndPoint())- ByteUtils.unsignedByte(o1.getEndPoint());
            }
        }

        /**
         * Same ordering as ItemComparator for scene details, using the DeviceType field and the
         * String name.
         */
        private static class ExtDeviceComparator implements Comparator<SceneDeviceDetail>{
            private static volatile ExtDeviceComparator instance;

            private static ExtDeviceComparator getInstance(){
                if(instance==null){
                    synchronized (ExtDeviceComparator.class) {
                        if(instance==null){
                            instance=new ExtDeviceComparator();
                        }
                    }
                }
                return instance;
            }
            @Override
            public int compare(SceneDeviceDetail o1, SceneDeviceDetail o2) {
                if((o1.isGroup()&&o2.isGroup())||(o1.isDevice()&&o2.isDevice())){
                    int rank1 = sortRank(o1.DeviceType, o1.isGroup());
                    int rank2 = sortRank(o2.DeviceType, o2.isGroup());
                    if(rank1==rank2){
                        String deviceName1 = o1.name;
                        String deviceName2 = o2.name;
                        Collator collator = Collator.getInstance(Locale.CHINA);
                        if(collator.compare (deviceName1, deviceName2) < 0)
                            return -1  ;
                        else if(collator.compare (deviceName1, deviceName2) > 0)
                            return 1  ;
                        else
                            return 0  ;
                    }
                    return rank2-rank1;
                }
                return ByteUtils.unsignedByte(o2.endPoint)- ByteUtils.unsignedByte(o1.endPoint);
            }
        }
        // 排序权重：值越大越靠前
        private static int sortRank(int type, boolean isGroup){
            // For the group-sensitive types, groups rank 21 to 31 and single devices 4 to 14.
            // Types 3, 6 to 9, 11, 15, 18 and 19 get a fixed 15 to 20 either way. Any other type
            // gets 0 and sorts last under these descending comparators.
            int rank=0;

            if(type==17){
                rank = isGroup?27:9;
            }else if(type==14||type==16){
                rank = isGroup?26:7;
            }else if(type==1){
                rank = isGroup?25:6;
            }else if(type==40002){
                rank = isGroup?24:11;
            }else if(type==2){
                rank = isGroup?23:5;
            }else if(type==20002){
                rank = isGroup?22:8;
            }else if(type==10){
                rank = isGroup?21:4;
            }else if(type==3){
                rank = 15;
            }else if(type==5||type==50001){
                rank = isGroup?31:14;
            }else if(type==13||type==30001){
                rank = isGroup?30:13;
            }else if(type==4||type==40001){
                rank = isGroup?29:12;
            }else if(type==12||type==20001){
                rank = isGroup?28:10;
            }else if(type==11||type==15||type==18||type==19){
                rank = 20;
            }else if(type==9){
                rank = 19;
            }else if(type==8){
                rank = 18;
            }else if(type==7){
                rank = 17;
            }else if(type==6){
                rank = 16;
            }



            return rank;
        }
    }
}
