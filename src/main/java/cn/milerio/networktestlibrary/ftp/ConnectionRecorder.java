package cn.milerio.networktestlibrary.ftp;

/**
 * Holds no members; ConnectionTester keeps one for each tester.
 */
public class ConnectionRecorder {

}
