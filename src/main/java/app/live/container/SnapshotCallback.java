/*
 * Receives the window snapshot bitmap, shows it on the cover and runs the
 * SecondaryDialogPresenter, provided the cover is still open and its generation is unchanged.
 */
package app.live.container;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SnapshotCallback extends Lambda<Object> implements Function1<Object, Object> {
    public final WindowSnapshotCover controller;
    public final int generation;
    public final SecondaryDialogPresenter onReady;
    public SnapshotCallback(WindowSnapshotCover windowSnapshotCover, int generation, SecondaryDialogPresenter secondaryDialogPresenter) {
        super(1);
        controller = windowSnapshotCover;
        this.generation = generation;
        onReady = secondaryDialogPresenter;
    }

    @Override
    public final Object invoke(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        WindowSnapshotCover windowSnapshotCover = controller;
        // A closed cover or a changed generation marks this capture as outdated, so both the
        // snapshot and the presenter are skipped. A null bitmap still runs the presenter, only
        // without a snapshot.
        if (!windowSnapshotCover.closed && generation == windowSnapshotCover.generation) {
            if (bitmap != null) {
                windowSnapshotCover.cover.setSnapshot(bitmap);
            }
            onReady.invoke();
        }
        return Unit.INSTANCE;
    }
}
