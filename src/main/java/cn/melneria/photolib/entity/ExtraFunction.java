package cn.melneria.photolib.entity;

/**
 * 功能：极图额外功能
 */
public class ExtraFunction {
	
}
