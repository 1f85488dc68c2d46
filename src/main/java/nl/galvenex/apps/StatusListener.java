/*
 * Callback that receives a key and the cache state it now has.
 */
package nl.galvenex.apps;

interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
