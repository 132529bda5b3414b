/*
 * Declares a bean with no fields, whose only constructor does nothing.
 */
package cn.milerio.networktestlibrary.bean;

/**
 * Speed figures of one test run. TestTask creates it empty once the scan is over.
 */
public class SpeedBean {

    public SpeedBean() {

    }
}
