// Stand-in for the Qiniu SDK's cancel check, asked before an upload starts.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
	boolean isCancelled();
}
