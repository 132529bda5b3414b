/*
 * FTP client that takes its timeouts and address setting from FtpBase.
 */
package cn.milerio.networktestlibrary.ftp.client;

import cn.milerio.networktestlibrary.ftp.FtpBase;

public class FtpClient extends FtpBase {
}
