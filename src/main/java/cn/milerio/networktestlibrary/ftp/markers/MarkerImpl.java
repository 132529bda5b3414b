/*
 * Implements the empty Marker interface and adds no state or behaviour.
 */
package cn.milerio.networktestlibrary.ftp.markers;

import cn.milerio.networktestlibrary.ftp.Marker;

public class MarkerImpl implements Marker {
}
