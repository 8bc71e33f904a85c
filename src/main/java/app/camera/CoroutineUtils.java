package app.camera;

public abstract class CoroutineUtils {

    /**
     * Other continuation types are returned unchanged. The wrapped result is cached in field c, so
     * the context lookup runs only once.
     */
    public static k6.c_2 intercepted(k6.c_2 continuation) {
        u6.i.f(continuation, "<this>");
        m6.c_2 continuationImpl = continuation instanceof m6.c_2 ? (m6.c_2) continuation : null;
        if (continuationImpl != null) {
            continuation = continuationImpl.c;
            if (continuation == null) {
                k6.e_2 interceptor = (k6.e_2) continuationImpl.getContext().B(k6.d_2.a);
                k6.c_2 result;
                if (interceptor != null) {
                    E6.x_2 dispatcher = (E6.x_2) interceptor;
                    result = new J6.g_2(dispatcher, continuationImpl);
                } else {
                    // With no interceptor, the continuation itself is cached and returned.
                    result = continuationImpl;
                }
                continuationImpl.c = result;
                return result;
            }
        }
        return continuation;
    }

    public static Object startCoroutineUndispatched(t6.p_2 block, Object receiver, k6.c_2 completion) {
        u6.i.f(block, "<this>");
        k6.h_2 context = completion.getContext();
        // Only a context identical to k6.i.a takes the two-argument-free wrapper.
        m6.a restrictedContinuation = context == k6.i.a ? new l6.b_2(completion) : new l6.c_2(completion, context);
        u6.u_2.b(2, block);
        // The block runs directly on the calling thread, without dispatch.
        return block.h(receiver, restrictedContinuation);
    }
}
