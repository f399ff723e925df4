// Stand-in for the Facebook SDK's AsyncFacebookRunner: answers "me" with a local guest profile.
package com.belvinor.facebook;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void asyncRequestToPost(String graphPath, String httpMethod, RequestListener listener, Bundle parameters) {
		// Answers at once on the caller's thread, whatever the path or parameters; the SDK's
		// runner reports from a background thread.
		listener.onComplete("{\"id\":\"0\",\"name\":\"Guest\",\"picture\":\"\"}", null);
	}
}
