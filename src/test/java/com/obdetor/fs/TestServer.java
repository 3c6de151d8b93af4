package com.obdetor.fs;

import com.alsavia.obdetor.FileSecureConfigBuilder;
import com.alsavia.obdetor.InstallCertUtil;
import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.helper.library.FSHelperLibrary;
import com.obdetor.standin.PolicyServerStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.Assert;

/**
 * The policy-server stand-in, started once for the test run and trusted, and the helper
 * library's configuration that points at it. Hot folder 93 protects in basic mode, 94 in
 * advanced mode.
 */
public final class TestServer {

	public interface Call {
		void run() throws Exception;
	}

	private static PolicyServerStandIn server;

	private static String appPath;

	public static synchronized PolicyServerStandIn server() throws Exception {
		if (server == null) {
			server = new PolicyServerStandIn(new File(Files.createTempDirectory("standin").toFile(), "ps.p12"));
			server.addCabinet("10", "PASSPHRASE");
			server.addEndUser("REPO", Collections.singletonMap("user", "alice"));
			server.addHotFolder("93", false);
			server.addHotFolder("94", true);
			server.start(0);
			try {
				InstallCertUtil.installCertificateIfNotExists("localhost", server.getPort(), "changeit");
			} catch (Throwable e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** A copy of the shipped app folder, so that the run logs into a folder of its own. */
	public static synchronized String appPath() throws IOException {
		if (appPath == null) {
			Path source = Paths.get(System.getProperty("basedir", ".."), "app");
			Path target = Files.createTempDirectory("app");
			try (Stream<Path> paths = Files.walk(source)) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					Files.copy(path, target.resolve(source.relativize(path).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
			appPath = target.toString();
		}
		return appPath;
	}

	public static FileSecureConfigBuilder configBuilder(int poolSize) throws Exception {
		return new FileSecureConfigBuilder(appPath(), "localhost", server().getPort(), "policyserver", 10, "PASSPHRASE", poolSize);
	}

	public static String url() throws Exception {
		return "https://localhost:" + server().getPort() + "/policyserver";
	}

	public static void initialize() throws Exception {
		FSHelperLibrary.initialize(configBuilder(2).toXMLConfig());
	}

	public static void terminate() throws Exception {
		if (FSHelperLibrary.isInitialized()) {
			FSHelperLibrary.terminate();
		}
	}

	/** A new file in a folder of its own. */
	public static File file(String name, byte[] content) throws IOException {
		File file = new File(Files.createTempDirectory("file").toFile(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	/** Runs the call, which must fail with the code. */
	public static FSHelperException assertFails(int code, Call call) throws Exception {
		try {
			call.run();
		} catch (FSHelperException e) {
			Assert.assertEquals(e.getMessage(), code, e.getErrorCode());
			return e;
		}
		Assert.fail("no " + code);
		return null;
	}
}
