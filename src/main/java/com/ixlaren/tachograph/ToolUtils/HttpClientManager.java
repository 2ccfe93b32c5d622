/*
 * Holds one lazily created, process-wide OkHttpClient with 20-second connect and write timeouts, a
 * 35-second read timeout and redirect following. GET requests are sent through it asynchronously
 * with a fixed User-Agent header, and OkHttp calls the callback on its own worker thread, not the
 * Android main thread.
 */
package com.ixlaren.tachograph.ToolUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

// 网络请求管理器 - 懒汉模式单例（双重检查锁）
public class HttpClientManager {
    private OkHttpClient client;

    // 懒汉模式 - 首次使用时创建实例
    private static volatile HttpClientManager instance;

    // 私有构造方法，防止外部实例化
    private HttpClientManager() {
        // 初始化OkHttpClient并设置超时
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .followRedirects(true)  // 允许自动重定向
                .build();
    }

    // 提供获取实例的方法
    public static HttpClientManager getInstance() {
        // The first, unlocked check skips locking once the instance exists. The second check
        // inside the lock stops two racing threads from both constructing it, and volatile makes
        // the finished object visible to other threads.
        if (instance == null) {
            // 使用同步保证线程安全
            synchronized (HttpClientManager.class) {
                if (instance == null) {
                    instance = new HttpClientManager();
                }
            }
        }
        return instance;
    }

    // 发送网络请求方法
    public void enqueueRequest(String url, Callback callback) {
        // 构建请求
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "MiracleTachograph/1.0 (contact@mail.example)")
                .build();
        // 发送异步请求
        client.newCall(request)
                .enqueue(callback);
    }
}
