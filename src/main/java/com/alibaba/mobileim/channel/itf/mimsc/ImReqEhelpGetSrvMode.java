/*
 * Request with no fields, built on PackData. packData allocates size() bytes (1 rounded up to 8),
 * and packBody writes nothing into them. unpackData ignores its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.PackData;

public class ImReqEhelpGetSrvMode extends PackData implements ItfPacker {
	final public static int CMD_ID = 0x1000081;

	public ImReqEhelpGetSrvMode() {
	}

	// 取得 packData 后的数据长度
	public int size() {
		int len = 1;

		if(len % 8 != 0)
			len += 8 - len % 8;

		return len;
	}

	private void packBody()
	{
	}

	public byte[] packData()
	{
		int len = size();

		byte[] buff = new byte[len];

		resetOutBuff(buff);
		packBody();

		return buff;
	}

	private int unpackBody(byte[] data)
	{
		return 0;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return unpackBody(data);
	}

}
