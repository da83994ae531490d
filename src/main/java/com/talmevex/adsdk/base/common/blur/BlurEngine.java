/*
 * Keeps a RenderScript context and a blur intrinsic for four-byte-per-pixel (U8_4) images, plus
 * public input and output allocation slots. init builds the pair only when either one is missing
 * and then sets a radius of 10. release destroys each held object and nulls it, so init can
 * rebuild afterwards.
 */
package com.talmevex.adsdk.base.common.blur;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Desfoque de bitmap local usando RenderScript.
 */
public final class BlurEngine {

    private final Context context;

    public BlurEngine(final Context context) {
        this.context = context;
    }

    public RenderScript renderScript;
    public ScriptIntrinsicBlur blurScript;
    public Allocation input;
    public Allocation output;

    /**
     *
     * @return true, Se o dispositivo tiver suporte, false cc.
     */
    public boolean init() {
        // 验证
        if (!isReady()) {
            try {
                renderScript = RenderScript.create(context);
                blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            } catch (final Exception e) {
                // Destroys whichever part was already created, leaving isReady false so that a
                // later init tries again.
                release();
                return false;
            }
        }
        // Runs on every successful call, including when the engine was already ready.
        blurScript.setRadius(10F);

        return true;
    }

    public void release() {
        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }

        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }

        if (input != null) {
            input.destroy();
            input = null;
        }

        if (output != null){
            output.destroy();
            output = null;
        }
    }

    /**
     *
     * @return true, Já configurado, false cc.
     */
    public final boolean isReady() {
        return renderScript != null && blurScript != null;
    }
}
