package panels;

/** Stand-in for an unidentified library's task panel (only TaskRunner kind 6 names it). */
public final class TaskPanel {
}
