package datastore;

import app.camera.CoroutineResults;

public final class SuspendStartLambda extends m6.h_2 implements t6.p_2 {
    public SuspendStartLambda(int arity, k6.c_2 continuation) {
        super(arity, continuation);
    }

    @Override
    public final k6.c_2 j(Object value, k6.c_2 completion) {
        // value is ignored. Every start builds a new instance with arity 2.
        return new SuspendStartLambda(2, completion);
    }

    @Override
    public final Object h(Object p1, Object p2) {
        SuspendStartLambda lambda = (SuspendStartLambda) j((H6.e_2) p1, (k6.c_2) p2);
        f6.k_2 unit = f6.k_2.a;
        // The body runs immediately with the unit value, and that value is returned without
        // suspending.
        lambda.m(unit);
        return unit;
    }

    @Override
    public final Object m(Object result) {
        // A failed result is rethrown here. Otherwise the body does nothing.
        CoroutineResults.throwOnFailure(result);
        return f6.k_2.a;
    }
}
