package nl.galvenex.apps;

/** The second audio screen. Interim: waits for issue 4. */
public class Audio453935 extends Audio433531 {
}
