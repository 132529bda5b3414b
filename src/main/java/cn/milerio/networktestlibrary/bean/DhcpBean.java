/*
 * Holds DHCP network settings as strings: IP address, gateway, netmask, two DNS servers and the
 * server address. Every field starts as an empty string rather than null.
 */
package cn.milerio.networktestlibrary.bean;

public class DhcpBean {

    private String ipAddress = "";
    private String gateway = "";
    private String netmask = "";
    private String dns1 = "";
    private String dns2 = "";
    private String serverAddress = "";

    public DhcpBean() {

    }

    /**
     * Setters store whatever they receive, so passing null replaces the empty default.
     */
    public void setIpAddress(String ip) {
        ipAddress = ip;
    }

    public void setGateway(String s) {
        gateway = s;
    }

    public void setNetmask(String s) {
        netmask = s;
    }

    public void setDns1(String dns) {
        dns1 = dns;
    }

    public void setDns2(String dns) {
        dns2 = dns;
    }

    public void setServerAddress(String s) {
        serverAddress = s;
    }
}
