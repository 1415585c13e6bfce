package com.jallavik.playband;

/**
 * 操作控制数据类
 */
public class OperationData {

	public int powerMode = 0; ///<	运行传感器模式控制标记

	public int operationMode = 0;//0：正常模式，1：仅采集，2：仅绘制, 3: 电池模式

	/**
	 * Defaults to 20; nothing here checks the range of any field.
	 */
	public int dataPerSecond = 20;;  ///<	数据采集频率控制
}
