/*
 * Empty interface, implemented by LowerCaseStringList, that requires no methods.
 */
package cn.milerio.networktestlibrary.ftp;

public interface TextSink {

}
