/*
 * Two network probes. getMySubnet scans the device's interfaces for an address with a
 * private-looking prefix and returns everything before its last octet. isReachableByTcp opens a
 * TCP connection to a host and port, sends an HTTP GET and waits briefly for any reply. Neither
 * keeps state.
 */
package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

    public static final String TAG = LogUtils.makeLogTag(NetworkUtils.class);

    /**
     * 첫 번째 사설 IPv4 주소의 서브넷 접두사(예: "192.168.0.")를 반환합니다.
     * @return 서브넷 접두사, 찾지 못하면 null
     */
    public static String getMySubnet() {
        String newSubnet = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.e(TAG, "ip: " + inetAddress.getHostAddress());

                    String myAddress = inetAddress.getHostAddress();
                    if (myAddress.startsWith("192.") || myAddress.startsWith("172.") || myAddress.startsWith("10.")) {
                        String[] elements = myAddress.split("\\.");
                        newSubnet = "";
                        for (int i = 0; i < elements.length - 1; i++) {
                            newSubnet += elements[i] + ".";
                        }
                        Log.e(TAG, "getMySubnet: " + newSubnet);
                        return newSubnet;
                    }
                }
            }

        } catch (SocketException e) {
                Log.e(TAG, "checkHosts: ", e);

        }
        // Null when no address matched or the interfaces could not be listed.
        return newSubnet;
    }


    /**
     * Counts the host as reachable once a TCP connect succeeds within 300 ms, the GET is sent and
     * read() returns within 500 ms, even if read() returns -1. Any IOException, timeouts included,
     * gives false. The socket is closed either way.
     */
    public static boolean isReachableByTcp(String host, int port) {
        try (Socket socket = new Socket()) {
            // A null host, or a port outside 0 to 65535, makes InetSocketAddress throw
            // IllegalArgumentException, which is not caught. An unresolved host name makes connect
            // throw UnknownHostException, which counts as false.
            socket.connect(new InetSocketAddress(host, port), 300);
            socket.setSoTimeout(500);
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            // The request line carries an absolute URL built from host and port, while the Host
            // header is fixed text. The reply's content is never examined.
            outputStream.write(("GET http://" + host + ":" + port + "/v2/feedbacks HTTP/1.1\r\n" +
                    "Host: localhost:2006\r\n" +
                    "Connection: keep-alive\r\n" +
                    "User-Agent: Mozilla/5.0\r\n\r\n").getBytes("UTF-8"));
            outputStream.flush();
            inputStream.read();
            // Closing a socket's output stream closes the socket itself, so the later closes,
            // including the one from try-with-resources, find it already closed.
            outputStream.close();
            inputStream.close();
            socket.close();
            Log.d(TAG, "isReachableByTcp: found " + host);
            return true;
        } catch (IOException e) {
            return false;
        }
    }




}
