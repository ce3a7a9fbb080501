package com.jaldalor.shiftcal;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import cloudserver.CloudServer;

/**
 * The host's part of the cloud for the tests and the start (a surefire listener): before the first
 * test it starts the server replacement (stubs/cloud-server) on a free loopback port with a fresh
 * data folder, target/cloud-server, points the app's server setting (system property
 * shiftcal.server) at it and makes HttpsURLConnection trust the certificate it made.
 */
public class CloudHost extends RunListener {

	private static CloudServer server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		Path dir = Path.of("target", "cloud-server").toAbsolutePath();
		if (Files.exists(dir)) try (Stream<Path> old = Files.walk(dir)) {
			old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		server = CloudServer.start(0, dir);
		System.setProperty("shiftcal.server", "https://localhost:" + server.port() + "/");
		System.setProperty("shiftcal.cloudData", dir.toString());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(server.keyStore())) {
			keys.load(in, CloudServer.STORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	}

	@Override
	public void testRunFinished(Result result) {
		server.stop();
	}
}
