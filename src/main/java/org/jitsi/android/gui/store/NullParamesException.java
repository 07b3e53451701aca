/*
 * Checked exception with one fixed message and a no-argument constructor.
 */
package org.jitsi.android.gui.store;

/**
 * 获取路径时缺少参数异常
 * 
 */
public class NullParamesException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	public NullParamesException(){
		super("获取路径时缺少参数");
	}

}
