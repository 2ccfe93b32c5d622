/*
 * Static network switches. It keeps an IP-collection flag in a field and passes an info-collection
 * flag straight to a library call. The proxy getter returns null and the proxy setter stores
 * nothing.
 */
package net.velverex;

import com.amap.api.col._3nsl.mj;

public class NetConfig {
    private static boolean collectIPEnable = true;

    public static NetProxy getNetProxy() {
    	return null;
    }

    public static void setNetProxy(NetProxy proxy) {
    }
    
    public static void setCollectIPEnable(boolean enable) {
    	collectIPEnable = enable;
    }
    
    public static boolean getCollectIPEnable() {
    	return collectIPEnable;
    }

    public static void setCollectInfoEnable(boolean enable) {
        mj.a(enable);
    }
    
}
