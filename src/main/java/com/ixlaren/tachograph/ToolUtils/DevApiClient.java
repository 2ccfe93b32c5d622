/*
 * Sends a signed upload-status query to a fixed HTTPS endpoint. At class load an RSA public key is
 * read from a certificate in the assets. queryUploadStatus then posts a form with two fields:
 * RequestData, a JSON object holding the package name and user name, and SIG, an RSA-encrypted
 * JSON object carrying a hash of that exact RequestData string plus the account password.
 * Encryption, network and body-reading failures are printed and turned into an empty string.
 */
package com.ixlaren.tachograph.ToolUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.crypto.Cipher;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevApiClient {
    private static PublicKey publicKey;

    // 静态初始化块，用于加载公钥
    static {
        try {
            // If the certificate can't be read, the exception is only printed and publicKey stays
            // null for the life of the class.
            publicKey = loadPublicKey("dev.api.public.cer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String rsaEncrypt(String rawStr, PublicKey key) throws Exception {
        byte[] data = rawStr.getBytes();
        byte[] buffer;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // 分块加密，每块明文最多117字节
        byte[] buf = new byte[117];
        int bufl;//记录本块明文长度
        // Plain text is cut into pieces of at most 117 bytes, which for a 1024-bit key is the
        // 128-byte modulus minus the 11 bytes that PKCS#1 v1.5 padding needs. Each piece yields
        // one modulus-sized block: a 300-byte text splits into 117, 117 and 66 bytes and, with
        // such a key, gives 384 bytes before BytesEncoder.encode. An empty string skips the loop
        // and encodes an empty array.
        for (int offset = 0; offset < data.length; ) {
            bufl = data.length - offset;
            if (bufl > 117) {
                bufl = 117;
            }
            System.arraycopy(data, offset, buf, 0, bufl);
            buffer = cipher.doFinal(buf, 0, bufl);// 加密
            bao.write(buffer);
            offset = offset + bufl;
        }
        buffer = bao.toByteArray();
        bao.close();
        return BytesEncoder.encode(buffer);
    }

    public static PublicKey loadPublicKey(String assetFileName) throws Exception {
        try (InputStream inputStream = MyApplication.getContext().getAssets().open(assetFileName)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cer = (X509Certificate) cf.generateCertificate(inputStream);
            return cer.getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String queryUploadStatus(String accountEmail, String accountPsw, String packageName) throws JSONException, NoSuchAlgorithmException {
        // 创建 OkHttpClient 实例
        OkHttpClient client = new OkHttpClient();

        // 创建 JSON 对象并添加字段和值
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("packageName", packageName);
        jsonObject.put("userName", accountEmail);

        // 创建 FormBody.Builder 实例
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("RequestData", jsonObject.toString());

        // 创建 JSON 对象并添加字段和值
        JSONObject jsonSIG = new JSONObject();

        JSONArray jsonArraySig = new JSONArray();
        JSONObject jsonSigElement = new JSONObject();
        jsonSigElement.put("name", "RequestData");
        // The hash is taken over jsonObject.toString() again, which matches the RequestData value
        // added above only while jsonObject stays unchanged between the two calls.
        jsonSigElement.put("hash", HashUtils.hash(jsonObject.toString()));
        jsonArraySig.put(jsonSigElement);

        jsonSIG.put("sig", jsonArraySig);
        jsonSIG.put("password", accountPsw);

        // 加密生成 SIG 字段
        String SIG;
        try {
            SIG = rsaEncrypt(jsonSIG.toString(), publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // 添加 SIG 字段
        formBuilder.add("SIG", SIG);
        FormBody formBody = formBuilder.build();

        // 创建请求
        String url = "https://api.developer.xiaomi.com/devupload/dev/query";
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // 执行请求并获取响应
        Call call = client.newCall(request);
        String responseData;
        try {
            // execute() blocks until the response arrives, so on Android this method must run off
            // the main thread. The body is returned whatever the HTTP status code is.
            Response response = call.execute();
            responseData = Objects.requireNonNull(response.body()).string();
            return responseData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
