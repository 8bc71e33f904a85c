/*
 * Holds the suspended state of AppContainer.sendMessage, with container and room as further fields
 * kept across the suspension. On resume it stores the result, sets the sign bit of flags and calls
 * sendMessage again on service with null and zero arguments, passing itself.
 */
package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SendMessageContinuation extends ContinuationImpl {

    public final AppContainer service;

    public AppContainer container;

    public RoomInfo room;

    public Object result;

    public int flags;

    public SendMessageContinuation(AppContainer service, ContinuationImpl continuation) {
        super(continuation);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return service.sendMessage(null, null, null, null, 0, null, null, this);
    }
}
