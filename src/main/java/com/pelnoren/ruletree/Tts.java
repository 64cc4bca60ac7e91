/*
 * Speaks text through the system TextToSpeech engine, created on first use and kept in static
 * fields shared by all callers. synchronized serialises callers so only one creates the engine and
 * waits for it.
 */
package com.pelnoren.ruletree;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 朗读。使用系统自带 TTS 引擎。 */
public class Tts {
    private static TextToSpeech engine;
    private static boolean ready;

    /** @return 是否成功朗读 */
    public static synchronized boolean speak(Context ctx, String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        Context app = ctx.getApplicationContext();
        if (engine == null) {
            CountDownLatch latch = new CountDownLatch(1);
            // The init callback sets ready and the language; if it does not arrive within 5
            // seconds, this call returns false, and the engine stays assigned so later calls skip
            // creation and speak once the late callback has set both.
            engine = new TextToSpeech(app, status -> {
                ready = (status == TextToSpeech.SUCCESS);
                if (ready) {
                    try {
                        engine.setLanguage(Locale.CHINA);
                    } catch (Exception ignored) {
                    }
                }
                latch.countDown();
            });
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        if (!ready) {
            Logx.i(app, "朗读跳过：系统里没有可用的 TTS 引擎，或引擎没能在 5 秒内就绪");
            return false;
        }
        // QUEUE_FLUSH drops speech still in progress so the newest text is spoken.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rt");
        Logx.i(app, "朗读：" + text);
        return true;
    }
}
