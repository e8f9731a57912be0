// Stand-in machinery for the TACZ mixin targets (TACZ), not shipped: handlers a host registers at the HEAD of a target method, run before its body; a cancel skips the body.
package com.tacz.guns;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class StandInMixinHeads {
    private static final Map<String, List<Consumer<CallbackInfo>>> HEADS = new HashMap<>();

    private StandInMixinHeads() {}

    /** Registers a HEAD handler for target class name + method name. */
    public static void register(String targetClass, String method, Consumer<CallbackInfo> handler) {
        HEADS.computeIfAbsent(targetClass + "#" + method, k -> new ArrayList<>()).add(handler);
    }

    /** Runs the handlers of a void target; true when one cancelled. */
    public static boolean run(Class<?> target, String method) {
        CallbackInfo ci = new CallbackInfo(method, true);
        for (Consumer<CallbackInfo> h : HEADS.getOrDefault(target.getName() + "#" + method, List.of())) {
            h.accept(ci);
            if (ci.isCancelled()) return true;
        }
        return false;
    }

    /** Runs the handlers of a returning target; the returned info is cancelled when one set a value. */
    public static <R> CallbackInfoReturnable<R> runReturnable(Class<?> target, String method) {
        CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, true);
        for (Consumer<CallbackInfo> h : HEADS.getOrDefault(target.getName() + "#" + method, List.of())) {
            h.accept(cir);
            if (cir.isCancelled()) break;
        }
        return cir;
    }
}
