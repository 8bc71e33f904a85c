package app.camera;

import app.sync.LogBuilder;

import common.LogFormat;

public final class UnsupportedEncoder3 implements t4.d_2 {
    public static final UnsupportedEncoder3 INSTANCE = new UnsupportedEncoder3();

    @Override
    public final void a(Object value, Object context) {
        // Never encodes anything: every value raises LogFormat.unsupported.
        throw LogFormat.unsupported(value);
    }

    static {
        // Runs once at class initialization and registers field tags 1 through 3.
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(1, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(2, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(3, Exposure.DEFAULT)));
    }
}
