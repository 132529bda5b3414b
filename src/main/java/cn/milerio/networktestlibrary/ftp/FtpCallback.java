/*
 * Empty callback interface that imposes no methods on implementors.
 */
package cn.milerio.networktestlibrary.ftp;

public interface FtpCallback {

}
