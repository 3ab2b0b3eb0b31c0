/*
 * Holds an application name, a country code and a device id, and counts two instances as equal
 * when all three fields match, with two nulls counting as equal.
 */
package com.belvetro.common.transform.file;

import java.util.Objects;

public class FileTransactionInfo {
	
	public String app_name;
	public String app_ccode;
	public String device_id;
	
	public FileTransactionInfo(String app_name, String app_ccode, String device_id)
	{
		this.app_name = app_name;
		this.app_ccode = app_ccode;
		this.device_id = device_id;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof FileTransactionInfo))
			return false;
		
		FileTransactionInfo obj = (FileTransactionInfo) other;
		if (Objects.equals(obj.app_name, this.app_name)
				&& Objects.equals(obj.app_ccode, this.app_ccode)
				&& Objects.equals(obj.device_id, this.device_id)
				)
			return true;
		else
			return false;
	}
}
