/*
 * Runs one protect-and-unprotect round trip on a copy of the input file, first through the static
 * helper library and then through a WSClient instance, checking after each round that the copy's
 * bytes again equal the original's. The helper library round trip sends its own requests. For the
 * instance client, the caller builds the request XML, sends it through
 * FSHelperLibrary.sendRequest, and hands each response back to the client. The server certificate
 * is installed and the library initialized before any request, a .smail file is written at the
 * end, and terminate is the last call.
 */
package com.alsavia.obdetor.example;

import com.alsavia.obdetor.FileSecureConfigBuilder;
import com.alsavia.obdetor.FileSecureProtectRequestBuilder;
import com.alsavia.obdetor.InstallCertUtil;
import com.obdetor.fs.helper.core.UnprotectedFile;
import com.obdetor.fs.helper.enums.ProtectionType;
import com.obdetor.fs.helper.env.HostDetails;
import com.obdetor.fs.helper.library.FSHelperLibrary;
import com.obdetor.fs.helper.request.FileRequests;
import com.obdetor.fs.ws.client.WSClient;
import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.config.WSClientConfig;
import com.obdetor.fs.ws.client.core.RequestType;
import com.obdetor.fs.ws.client.core.SupportedExtensions;
import com.obdetor.fs.ws.client.mail.interfaces.IMailInput;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The caller's part, against a policy server on host:port: protect and unprotect a copy of a file
 * with the helper library, then with the instance client, then write a .smail file.
 * Arguments: app folder, host, port, file, output folder.
 */
public class BackendExample {

	public static void main(String[] args) throws Throwable {
		// Argument positions: the app folder is args[0], the host args[1], the port args[2], the
		// input file args[3] and the output folder args[4]. A missing argument throws
		// ArrayIndexOutOfBoundsException before any work starts.
		String appPath = args[0], host = args[1], file = args[3];
		int port = Integer.parseInt(args[2]);
		Path original = Paths.get(file);
		// The copy keeps the input's file name but lives in the output folder, so the original
		// stays untouched as the reference for both byte comparisons below.
		Path copy = Paths.get(args[4], original.getFileName().toString());
		Files.createDirectories(copy.getParent());
		// The same hot folder request is used by the helper library protect and by the instance
		// client's protect request.
		String hotFolder = new FileSecureProtectRequestBuilder(93).toProtectRequest();

		// Runs before the library is initialized, so the trust setup is already in place when the
		// first HTTPS connection is made.
		InstallCertUtil.installCertificateIfNotExists(host, port, "changeit");
		FSHelperLibrary.initialize(new FileSecureConfigBuilder(appPath, host, port, "policyserver", 10, "PASSPHRASE", 2).toXMLConfig());

		// The helper library: protect in place, then unprotect.
		Files.copy(original, copy, StandardCopyOption.REPLACE_EXISTING);
		// Protects the copy in place and returns the file id. The protected state is then printed
		// as a check.
		String fileId = FSHelperLibrary.protect(null, copy.toString(), ProtectionType.PROTECT_WITH_HF, hotFolder, "", "example");
		System.out.println("Helper library protected " + copy + " as " + fileId + ": " + FSHelperLibrary.isProtectedFile(copy.toString()));
		FSHelperLibrary.unprotect(null, copy.toString(), "example");
		// Reads both files fully into memory. The result is true only if unprotect restored the
		// copy byte for byte.
		System.out.println("Helper library unprotected it, identical: " + Arrays.equals(Files.readAllBytes(original), Files.readAllBytes(copy)));

		// The instance client: the caller sends the requests and hands the responses to the client.
		SupportedExtensions extensions = new SupportedExtensions();
		extensions.load(appPath, WSClientLibrary.SUPPORTED_EXT_INFO_PATH);
		WSClient client = WSClient.newInstance(new WSClientConfig("https://" + host + ":" + port + "/policyserver", extensions));
		// The copy's path serves as both the file name and the display name. The file details are
		// built before protecting, while the copy is still plain.
		String protectRequest = FileRequests.buildRequest(client.getFileDetailsXML(copy.toString()), HostDetails.getEnvDetails(), hotFolder,
				XmlUtil.elementXml("activity-comments", "example"));
		// The request is sent through the helper library, and the response XML goes to the client
		// unchanged.
		String protectResponse = FSHelperLibrary.sendRequest(null, ProtectionType.PROTECT_WITH_HF.getLength(), protectRequest);
		// Returns the file id, not a path. The copy is rewritten in place as a protected file.
		System.out.println("Instance client protected it as " + client.protectAndGetFileName(copy.toString(), protectResponse, copy.toString()));

		// The file id and ps-id are read from the header of the protected copy. They must be read
		// before the unprotect call below rewrites that file.
		String unprotectRequest = FileRequests.buildRequest(FileRequests.buildFileDetails(client.getFileId(copy.toString()), copy.toString()),
				XmlUtil.elementXml("ps-id", client.getPsIdFromFile(copy.toString())), HostDetails.getEnvDetails(),
				XmlUtil.elementXml("activity-comments", "example"));
		// Passing false selects the key taken from the response's encrypted key, so the request
		// key and the CryptoHandler can be null.
		UnprotectedFile unprotected = client.unprotect(copy.toString(), FSHelperLibrary.sendRequest(null, RequestType.RT_UNPROTECT, unprotectRequest), false, null, null);
		// Compares against the returned path, because unprotect may rename the output to add the
		// extension stored in the file's metadata.
		System.out.println("Instance client unprotected it, identical: "
				+ Arrays.equals(Files.readAllBytes(original), Files.readAllBytes(Paths.get(unprotected.getFilePath()))));

		// The subject "Protected report" yields the file Email_Protected report.smail in the
		// output folder.
		System.out.println("Mail written to " + client.createSMail(new IMailInput() {
			public String getFrom() {
				return "alice@example.com";
			}

			public String getTo() {
				return "bob@example.com";
			}

			public String getSubject() {
				return "Protected report";
			}

			public String getBody() {
				return "The report is attached as " + original.getFileName() + ".";
			}
		}, args[4]).getFilePath());

		// Called after the last helper library request.
		FSHelperLibrary.terminate();
	}
}
