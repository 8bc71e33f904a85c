/*
 * Names the two entry pages the container can open and maps each one to the route path that
 * PageRouter compares with the current page.
 */
package app.live.container;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContainerPage {
    HOME,
    RECHARGE;
    private static final EnumEntries<ContainerPage> entries = EnumEntriesKt.enumEntries(values());

    public final String getPath() {
        // Switches on ordinal, so reordering the constants changes which path each one returns.
        switch (ordinal()) {
            case 0:
                return "/";
            case 1:
                return "/recharge";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
