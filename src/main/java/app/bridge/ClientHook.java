package app.bridge;

import kotlin.jvm.functions.Function0;

/**
 * A no-argument hook bound to the API client, as the H5 package runtime takes it. LiveSDK passes
 * HttpClientHook(client, 1), which answers the current API base URL, and HttpClientHook(client, 2),
 * which answers the current resource base URL; both as a String.
 */
public interface ClientHook extends Function0<Object> {
}
