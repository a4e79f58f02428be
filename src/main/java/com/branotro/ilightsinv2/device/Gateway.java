/*
 * Serializable record of one gateway that sorts by gateway number, with its name and password held
 * as raw bytes. clone is Object.clone, so a copy shares the same byte arrays, and the default
 * arrays are shared from ByteBuffers until they are replaced.
 */
package com.branotro.ilightsinv2.device;

import com.branotro.ilightsinv2.util.ByteBuffers;
import com.branotro.ilightsinv2.util.ByteUtils;

import java.io.Serializable;

public class Gateway implements Serializable, Comparable<Gateway>, Cloneable {
	 public byte[] name = ByteBuffers.twentyFourBytes; // 网关名字
	    public byte[] password = ByteBuffers.sixteenBytes; // 网关密码
	    public byte permission = 0x00;
		public byte num = 0x00; // 网关号
	    public int gatewayDatabaseIndex = 0; // 数据库ID
	    public int databaseIndex = 0; // 数据库ID
	    public int params1 = 0;
	    public int params2 = 0;
	    public byte[] params3 = ByteBuffers.emptyBytes;
	    public boolean gatewayisRemote = false;

	    public byte[] getName() {
	        return name;
	    }

	    public String getNameStr() {
	        return ByteUtils.bytesToString(name);
	    }

	    public void setName(byte[] name) {
	        this.name = name;
	    }

	    @Override
	    public Gateway clone() throws CloneNotSupportedException {
	        return (Gateway) super.clone();
	    }

	    @Override
	    public int compareTo(Gateway other) {
	        // Compares num as unsigned bytes, so 0x80 (128) sorts after 0x7F (127); both values
	        // lie between 0 and 255, so the subtraction cannot overflow.
	        return ByteUtils.unsignedByte(num) - ByteUtils.unsignedByte(other.num);
	    }
}
