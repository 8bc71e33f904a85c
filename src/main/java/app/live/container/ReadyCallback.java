/*
 * One-argument function that receives a ready callback and passes it, together with the cover's
 * host, to the cover's windowFrameHook. Every kind takes the same path: it checks that the
 * argument is not null and then calls the hook. SecondaryDialogPresenter passes kind 1 to
 * awaitFrame, so readiness in that flow goes through windowFrameHook.
 */
package app.live.container;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ReadyCallback extends Lambda<Object> implements Function1<Object, Object> {
    public final int kind;
    public final WindowSnapshotCover controller;
    public ReadyCallback(WindowSnapshotCover windowSnapshotCover, int kind) {
        super(1);
        this.kind = kind;
        controller = windowSnapshotCover;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Function0<Unit> function0 = (Function0<Unit>) obj;
                // A null argument fails this parameter check before the hook is reached.
                Intrinsics.checkNotNullParameter(function0, "ready");
                controller.windowFrameHook.invoke(controller.host, function0);
                break;
            case 1:
                Function0<Unit> function02 = (Function0<Unit>) obj;
                Intrinsics.checkNotNullParameter(function02, "ready");
                controller.windowFrameHook.invoke(controller.host, function02);
                break;
            default:
                Function0<Unit> function03 = (Function0<Unit>) obj;
                Intrinsics.checkNotNullParameter(function03, "ready");
                controller.windowFrameHook.invoke(controller.host, function03);
                break;
        }
        return Unit.INSTANCE;
    }
}
