/*
 * Abstracts the transport of patch queries; params are the key-value pairs sent with the url.
 */
package com.teldevia.updatecenter.hotpatch;

import java.util.Map;

/**
 * Network access injected into HotPatchPackageManager: returns the body fetched from url, or
 * null.
 */
public interface DataFetcher {

    byte[] fetchData(String url, Map<String, String> params);
}
