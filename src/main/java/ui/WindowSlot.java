package ui;

/** The window slot CallUiHandler kind 4 hands to its callback (nothing builds that kind yet). */
public final class WindowSlot {
}
