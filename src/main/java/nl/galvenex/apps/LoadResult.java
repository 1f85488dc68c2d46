package nl.galvenex.apps;

/** The result of a metadata lookup; a stream's stats (ShoutcastInfo) is one. */
interface LoadResult {
}
