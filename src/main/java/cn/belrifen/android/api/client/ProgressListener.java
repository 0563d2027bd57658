package cn.belrifen.android.api.client;

/**
 * Receives the progress of a transfer and holds its state: a transfer goes on
 * while RUN, waits while WAIT and stops on CANCEL.
 */
public abstract class ProgressListener {

	public enum ProgressType {
		RUN, WAIT, CANCEL
	}

	// set from the UI thread, read by the transfer threads
	private volatile ProgressType status = ProgressType.RUN;

	/**
	 * Called with the bytes transferred so far and the total.
	 */
	public abstract void onProgress(long transferred, long total);

	/**
	 * The least time in ms between two onProgress calls.
	 */
	public long progressInterval() {
		// Subclasses override this to report more or less often.
		return 500;
	}

	public ProgressType getStatus() {
		return status;
	}

	public void setStatus(ProgressType status) {
		// Because the field is volatile, a transfer thread sees the new state on its next read.
		this.status = status;
	}
}
