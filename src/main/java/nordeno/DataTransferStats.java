/*
 * A serializable pair of downloaded and uploaded byte counts, set only through the constructor and
 * printed by toString.
 */
package nordeno;

import java.io.Serializable;

public class DataTransferStats implements Serializable {

	private long bytesDownloaded;
	private long bytesUploaded;

	public DataTransferStats(long bytesDownloaded, long bytesUploaded) {
		this.bytesDownloaded = bytesDownloaded;
		this.bytesUploaded = bytesUploaded;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public long getBytesUploaded() {
		return bytesUploaded;
	}

	@Override
	public String toString() {
		return "DataTransferStats{" +
						"bytesDownloaded=" + bytesDownloaded +
						", bytesUploaded=" + bytesUploaded +
						'}';
	}
}
