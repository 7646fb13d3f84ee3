// Stand-in for android.net.http.AndroidHttpClient (removed in API 23), handing on to httpclient's DefaultHttpClient.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private final DefaultHttpClient client = new DefaultHttpClient();

	/**
	 * Only the user agent is set here; the real newInstance also turns off redirect following,
	 * which DefaultHttpClient leaves on.
	 */
	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	/** The entity's content, un-gzipped when its Content-Encoding is gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (in != null && encoding != null && "gzip".equalsIgnoreCase(encoding.getValue()))
			return new GZIPInputStream(in);
		return in;
	}

	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
