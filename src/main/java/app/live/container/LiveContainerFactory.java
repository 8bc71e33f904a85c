/*
 * Builds a LiveContainerFragment and packs its options into an arguments Bundle. Options are
 * stored as enum names under extra_* keys, plus finish_host_on_close, which is always written.
 */
package app.live.container;

import android.os.Bundle;

import app.bridge.NavigationMode;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveTheme;
import kotlin.jvm.internal.Intrinsics;

/**
 * Creates a [LiveContainerFragment] with its arguments; bits 8, 16 and 32 of mask select the
 * defaults for navigation mode, embed mode and secondary presentation. Only non-default values
 * are written to the arguments.
 */
public final class LiveContainerFactory {
    public static LiveContainerFragment create(LiveContainerFactory liveContainerFactory, LiveTheme theme, boolean finishHostOnClose, ContainerPage page, NavigationMode navigationMode, TabBarStyle embedMode, PresentationMode secondaryPresentation, int mask) {
        // A set bit replaces the passed value with the default even when one was given. For
        // example, mask 24 (8|16) forces HEADER_ENTRIES and BOTTOM_TABS and keeps the passed
        // secondaryPresentation.
        if ((mask & 8) != 0) {
            navigationMode = NavigationMode.HEADER_ENTRIES;
        }
        if ((mask & 16) != 0) {
            embedMode = TabBarStyle.BOTTOM_TABS;
        }
        if ((mask & 32) != 0) {
            secondaryPresentation = PresentationMode.AUTOMATIC;
        }
        liveContainerFactory.getClass();
        Intrinsics.checkNotNullParameter(navigationMode, "navigationMode");
        Intrinsics.checkNotNullParameter(embedMode, "embedMode");
        Intrinsics.checkNotNullParameter(secondaryPresentation, "secondaryPresentation");
        LiveContainerFragment fragment = new LiveContainerFragment();
        Bundle args = new Bundle();
        // A null theme writes no key. page must be non-null, because a non-HOME value is read
        // through name().
        if (theme != null) {
            args.putString("extra_theme", theme.name());
        }
        if (page != ContainerPage.HOME) {
            args.putString("extra_page", page.name());
        }
        // Values equal to a default are left out, so an absent key stands for HOME,
        // HEADER_ENTRIES, BOTTOM_TABS or AUTOMATIC respectively.
        if (navigationMode != NavigationMode.HEADER_ENTRIES) {
            args.putString("extra_navigation_mode", navigationMode.name());
        }
        if (embedMode != TabBarStyle.BOTTOM_TABS) {
            args.putString("extra_embed_mode", embedMode.name());
        }
        if (secondaryPresentation != PresentationMode.AUTOMATIC) {
            args.putString("extra_secondary_presentation", secondaryPresentation.name());
        }
        args.putBoolean("finish_host_on_close", finishHostOnClose);
        fragment.setArguments(args);
        return fragment;
    }
}
