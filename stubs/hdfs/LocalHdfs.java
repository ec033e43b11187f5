package hdfs;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

/**
 * A stand-in for HDFS, for tests and tries: no cluster exists, so the FileSystem of hdfs:// URIs
 * (chosen by fs.hdfs.impl in core-site.xml) keeps the URI's scheme and host and reads and writes
 * its paths on the local disk: hdfs://hadoop.example/tmp/x is the local file /tmp/x.
 */
public class LocalHdfs extends RawLocalFileSystem {
	static {
		useStatIfAvailable();
	}

	private URI uri;

	@Override
	public void initialize(URI name, Configuration conf) throws IOException {
		uri = URI.create(name.getScheme() + "://" + (name.getAuthority() == null ? "" : name.getAuthority()));
		super.initialize(name, conf);
		// Working directory is user.dir; HDFS uses /user/<name>.
		setWorkingDirectory(makeQualified(new Path(System.getProperty("user.dir"))));
	}

	@Override
	public URI getUri() {
		return uri == null ? super.getUri() : uri;
	}

	@Override
	public String getScheme() {
		return "hdfs";
	}
}
