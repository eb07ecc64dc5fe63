/*
 * Posts user feedback as a form to a remote endpoint through OkHttp, at most once a minute.
 * feedback(version) reads the pending message, extra data, unique id and email from the default
 * MMKV store and passes them to feeback. feeback adds a token made from version plus id,
 * AES-encrypted and then Base64-encoded. A reply with JSON code 1 clears the stored message so it
 * is not sent twice.
 */
package com.valvano.matrix.util;

import com.google.gson.Gson;
import com.valvano.matrix.model.FeedbackResp;
import com.valvano.video.util.AesUtil;
import com.tencent.mmkv.MMKV;

import java.io.IOException;
import java.util.Base64;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FeedBackHttp {
    private static final String key = "REPLACE_WITH_KEY";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set before the request goes out, so a send that later fails still blocks the next one for 60
     * seconds.
     */
    public static long lastSendTime =0;

    public static void feeback(String content, String version, String data, String id, String email) {
        if (System.currentTimeMillis() - lastSendTime < 60 * 1000) {
            return;
        }
        lastSendTime = System.currentTimeMillis();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        String data1 = version + id;
        byte[] bs = data1.getBytes();
        byte[] bs1;
        // AES needs the input padded to a multiple of 16 bytes
        if (bs.length % 16 != 0) {
            // Zero-fills up to the next multiple of 16: 20 bytes become 20 + 16 - 4 = 32. A length
            // that is already a multiple, including 0, is encrypted as it is.
            bs1 = new byte[bs.length + 16 - (bs.length % 16)];
            System.arraycopy(bs, 0, bs1, 0, bs.length);
            bs1 = AesUtil.encrypt(bs1, key);
        } else {
            bs1 = AesUtil.encrypt(bs, key);
        }

        FormBody.Builder builder = new FormBody.Builder()
                .add("content", content)
                .add("version", version)
                .add("data", data)
                .add("unique_id", id)
                .add("email", email)
                .add("token", Base64.getEncoder().encodeToString(bs1));

        Request request = new Request.Builder()
                .url(System.getProperty("imms.feedback", "https://feedback.example:8888/imms/feedback"))
                .post(builder.build())
                .build();
        // The callbacks run later on OkHttp's threads, not on the caller's thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("okHttpClient onFailure:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                System.out.println("okHttpClient onResponse:" + response.code() + ". body:" + string);
                if (response.code() == 200) {
                    try {
                        Gson gson = new Gson();
                        FeedbackResp feedbackResp = gson.fromJson(string, FeedbackResp.class);
                        // Only code 1 counts as accepted. A parse failure is caught below and
                        // leaves the message stored for a later try.
                        if (feedbackResp.code == 1) {
                            MMKV.defaultMMKV().putString("feedbackmsg", "").commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    /**
     * Missing data, id or email values go out as empty strings.
     */
    public static void feedback(String version) {
        MMKV kv = MMKV.defaultMMKV();
        String content = kv.getString("feedbackmsg", "");
        if (content.isEmpty()) {
            return;
        }
        String id = kv.getString("uniqueID", "");
        feeback(content, version, kv.getString("feedbackData", ""), id, kv.getString("feedbackemail", ""));
    }
}
