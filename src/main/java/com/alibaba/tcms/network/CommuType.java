/*
 * Lists connection kinds, each with a numeric code and a lowercase label matching the names
 * NetworkManager derives from the active connection.
 */
package com.alibaba.tcms.network;

import android.text.TextUtils;

public enum CommuType {
	COMMU_NULL(0,null),
	COMMU_WIFI(1,"wifi"),
	COMMU_NET(2, "#777"),
	COMMU_UNIWAP(3,"uniwap"),
	COMMU_CTWAP(4,"ctwap"),
	COMMU_3GWAP(5,"3gwap"),
	COMMU_CMWAP(6,"cmwap"),
	COMMU_UNKNOWN(7, "unknow"),
	COMMU_3GNET(8,"3gnet"),
	COMMU_CMNET(9,"cmnet"),
	COMMU_UNINET(10,"uninet");
	
	
	private final String type;
	private final int typeCode;
	
	private CommuType(int typeCode,String type){
		this.type = type;
		this.typeCode = typeCode;
	}
	
	public int getTypeCode() {
		return typeCode;
	}

	public String getType() {
		return type;
	}
	
	/**
	 * True for every constant except COMMU_NULL and COMMU_UNKNOWN.
	 */
	public boolean isValidNetworkStatus(){
		if(this == COMMU_WIFI
				||this == COMMU_UNIWAP
				|| this == COMMU_3GWAP
				|| this == COMMU_CTWAP
				|| this == COMMU_NET
				|| this == COMMU_CMWAP
				|| this == COMMU_3GNET
				|| this == COMMU_CMNET
				|| this == COMMU_UNINET){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Linear lookup by label; returns null when nothing matches, including for null or empty
	 * input, since COMMU_NULL has no label to compare.
	 */
	public static CommuType getCommuType(String str){
		CommuType ct = null;
		for(CommuType enu: CommuType.values()){
			String type = enu.getType();
			if(!TextUtils.isEmpty(type)){
				if(type.equals(str)){
					ct =  enu;
					break;
				}
				
			} 
		}
		return ct;
	}

}
