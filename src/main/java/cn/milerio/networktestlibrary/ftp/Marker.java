/*
 * Empty marker interface that adds no methods to implementors.
 */
package cn.milerio.networktestlibrary.ftp;

public interface Marker {
	
}
