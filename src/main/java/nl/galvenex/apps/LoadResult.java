package nl.galvenex.apps;

/** The result of a metadata lookup. */
interface LoadResult {
}
