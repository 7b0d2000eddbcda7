/* Stand-in for the Dropbox SDK's ProgressListener, the type getFile takes for progress reports. */
package com.dropbox.client2;

public abstract class ProgressListener {
}
