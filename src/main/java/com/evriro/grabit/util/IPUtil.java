/*
 * Checks for dotted IPv4 text and fills a URL template's %s slot with a host and an optional port,
 * adding an http or https prefix depending on the host form.
 */
package com.evriro.grabit.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPUtil {
    public static boolean isIp(String ipAddress){
        String ipRegex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pattern = Pattern.compile(ipRegex);
        Matcher matcher = pattern.matcher(ipAddress);
        return matcher.matches();
    }

    public static String extensionUrl(String hostName, String port, String url){
        // hostPort keeps any scheme in hostName and drops one trailing slash before adding the
        // port; an empty port leaves hostName unchanged.
        String hostPort = !"".equals(port) ? (hostName.endsWith("/") ? hostName.substring(0, hostName.length()-1) : hostName) + ":" + port : hostName;
        String portSuffix = "".equals(port) ? "" : ":" + port;
        if(hostName.contains("http:")){
            String host = hostName.split("http://")[1];
            if(isIp(host)){
                url = String.format(url, hostPort);
            }else{
                url = "http://"+String.format(url, host + portSuffix);
            }
        }else if(hostName.contains("https:")){
            String host = hostName.split("https://")[1];
            if(isIp(host)){
                url = "https://" + String.format(url, host + portSuffix);
            }else{
                url = String.format(url, hostPort);
            }
        }else{
            if(isIp(hostName)){
                url = "http://" + String.format(url, hostName + portSuffix);
            }else{
                url = "http://" + String.format(url, hostPort);
            }
        }
        return url;
    }
}
