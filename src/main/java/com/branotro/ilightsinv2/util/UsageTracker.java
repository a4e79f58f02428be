/*
 * Decodes raw byte blocks into per-device, per-slot usage pairs and reports one slot or the sum of
 * slots 1 to 31, optionally with a surplus derived from scale. loadSlots must run first, and the
 * getters return an all-zero record for any device or slot not yet loaded.
 */
package com.branotro.ilightsinv2.util;

import java.util.HashMap;
import java.util.Map;

public class UsageTracker {


    /**
     * Maps a device id (1 to 12 via loadSlots) to a map from 1-based slot number to its record.
     */
    public Map<Integer, Map<Integer, UsageRecord>> usageByDevice = new HashMap<>();
    public int scale = 0;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void loadSlots(int deviceId, byte[] data) {
        // Out-of-range ids and null or empty data leave the stored state unchanged.
        if(deviceId<1||deviceId>12) {
            return;
        }
        if(data==null || data.length<=0) {
            return;
        }

        Map<Integer, UsageRecord> slots = new HashMap<>();
        int index = 1;

        // Each 4-byte chunk holds two big-endian unsigned 16-bit values, and bytes after the last
        // whole chunk are ignored. For example, 01 02 00 0A stores slot 1 with value1 258 and
        // value2 10.
        for(int i=0; i+3<data.length; i+=4) {
            UsageRecord u = new UsageRecord();
            u.value1 = ((data[i] & 0xff) << 8) | (data[i +1] & 0xff);
            u.value2 = ((data[i +2] & 0xff) << 8) | (data[i + 3] & 0xff);
            slots.put(index++, u);
        }

        // Data shorter than 4 bytes keeps any earlier map, and otherwise the device's previous map
        // is replaced as a whole.
        if(slots.size() > 0) {
            usageByDevice.put(deviceId, slots);
        }
    }

    public UsageRecord getUsage(int deviceId, int slot) {
        UsageRecord usage = new UsageRecord();

        if (usageByDevice == null || usageByDevice.size() <= 0) {
            return usage;
        }

        Map<Integer, UsageRecord> slots = usageByDevice.get(deviceId);
        if(slots == null) {
            return usage;
        }

        UsageRecord u = slots.get(slot);
        if(u == null) {
            return usage;
        }

        usage.totalUsage += u.value1;
        usage.totalCount += u.value2;

        // 按比例换算 totalUsage 后减去 totalCount，仅保留正值
        if(scale > 0 && usage.totalUsage > 0) {
            // Example: scale 1000 and totalUsage 600 give 600 and then 10, and with totalCount 4
            // the surplus is 6, truncated toward zero.
            float surplusH = usage.totalUsage * (scale / 1000f);
            float surplusM = surplusH / 60f;
            float sur = surplusM - usage.totalCount;

            if(sur > 0) {
                usage.surplus = (long)sur;
            }
        }

        return usage;
    }

    public UsageRecord getDailyUsage(int deviceId) {
        UsageRecord usageRecord = new UsageRecord();

        if (usageByDevice == null || usageByDevice.size() <= 0) {
            return usageRecord;
        }

        Map<Integer, UsageRecord> slots = usageByDevice.get(deviceId);
        if(slots == null) {
            return usageRecord;
        }

        // Slots numbered above 31 are left out of the sum.
        for(int i=1; i<32; ++i) {
            UsageRecord u = slots.get(i);
            if(u == null) {
                continue;
            }

            usageRecord.totalUsage += u.value1;
            usageRecord.totalCount += u.value2;
        }

        if(scale > 0 && usageRecord.totalUsage > 0) {
            float surplusH = usageRecord.totalUsage * (scale / 1000f);
            float surplusM = surplusH / 60f;
            float sur = surplusM - usageRecord.totalCount;

            if(sur > 0) {
                usageRecord.surplus = (long)sur;
            }
        }

        return usageRecord;
    }

    public static class UsageRecord {
        int value1 = 0;
        int value2 = 0;

        public long totalUsage = 0;
        public long totalCount = 0;
        public long surplus = 0;
    }

    public int count = 0;
    public byte[] buffer = new byte[8];
}
