/*
 * Holds a built-in list of origin URLs and a helper that reduces an absolute URL to its path,
 * query and fragment.
 */
package app.net;

import java.net.URI;
import java.util.List;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class DomainConfig {
    /**
     * Fixed fallback origins in list order; listOf returns a read-only list.
     */
    public static final List defaultDomains = CollectionsKt.listOf(new String[]{"https://origin-one.example", "https://origin-two.example"});

    public static String toPathAndQuery(String origin) {
        try {
            URI uri = new URI(origin);
            String host = uri.getHost();
            if (host == null || StringsKt.isBlank(host)) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            String rawPath = uri.getRawPath();
            if (rawPath != null) {
                if (StringsKt.isBlank(rawPath)) {
                    rawPath = null;
                }
                if (rawPath == null) {
                    rawPath = "/";
                }
            } else {
                rawPath = "/";
            }
            sb.append(rawPath);
            String rawQuery = uri.getRawQuery();
            if (rawQuery != null) {
                sb.append('?');
                sb.append(rawQuery);
            }
            String rawFragment = uri.getRawFragment();
            if (rawFragment != null) {
                sb.append('#');
                sb.append(rawFragment);
            }
            String pathAndQuery = sb.toString();
            Intrinsics.checkNotNullExpressionValue(pathAndQuery, "toString(...)");
            return pathAndQuery;
        } catch (Throwable th) {
            // A parse failure such as URISyntaxException becomes a Result failure, which the next
            // line turns into null, so callers see null instead of an exception.
            Object failure = ResultKt.createFailure(th);
            return (String) (!(failure instanceof Failure) ? failure : null);
        }
    }

}
