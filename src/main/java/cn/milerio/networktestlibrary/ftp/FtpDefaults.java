/*
 * Empty class that declares no fields, constants or methods.
 */
package cn.milerio.networktestlibrary.ftp;

public class FtpDefaults {

}
