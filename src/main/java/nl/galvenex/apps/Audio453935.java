package nl.galvenex.apps;

/** The second audio screen: the first one's list, controls and track info dialogs. */
public class Audio453935 extends Audio433531 {
}
