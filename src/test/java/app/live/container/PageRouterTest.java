/*
 * Checks PageRouter: normalizePath trims a path to its page name, with the root " /?tab=1#x"
 * giving "home". resolvePageLevel answers PRIMARY only when the path names the given entry page,
 * case aside as "Recharge" shows, and both flags are false; a path naming another page, or either
 * flag set, gives SECONDARY.
 */
package app.live.container;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageRouterTest {
    @Test
    public void entryPageIsPrimaryAndFlagsForceSecondary() {
        assertEquals("home", PageRouter.normalizePath(" /?tab=1#x"));
        assertEquals(PageLevel.PRIMARY, PageRouter.resolvePageLevel(ContainerPage.HOME, "/", false, false));
        assertEquals(PageLevel.PRIMARY, PageRouter.resolvePageLevel(ContainerPage.RECHARGE, "Recharge/?host=1", false, false));
        assertEquals(PageLevel.SECONDARY, PageRouter.resolvePageLevel(ContainerPage.HOME, "room", false, false));
        assertEquals(PageLevel.SECONDARY, PageRouter.resolvePageLevel(ContainerPage.HOME, "/", true, false));
        assertEquals(PageLevel.SECONDARY, PageRouter.resolvePageLevel(ContainerPage.HOME, "/", false, true));
    }
}
