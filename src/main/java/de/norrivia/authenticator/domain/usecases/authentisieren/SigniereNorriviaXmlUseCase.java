/*
 * Downloads documents from the portal when constructed, signs exactly one of them on execute and
 * hands the upload request to a waiting caller. The constructor fetches the documents with the
 * request token. execute unpacks the single document if it is gzip-compressed, signs it with the
 * token and PIN, and turns the signature data into Base64 fields of a portal signature object. It
 * then builds the upload JSON and stores it in the shared use-case result. awaitResult blocks on
 * that result and wraps the JSON in an auto-submitting form page aimed at the portal's JSON submit
 * URL.
 */
package de.norrivia.authenticator.domain.usecases.authentisieren;

import de.norrivia.authenticator.crypto.exceptions.SignFailedException;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.AwaitUseCaseTerminationUtil;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseResult;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPageFactory;
import de.norrivia.authenticator.domain.valueobjects.NorriviaOnlinePortalUrl;
import de.norrivia.authenticator.domain.valueobjects.NorriviaXmlSignatureUploadRequest;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.token.Token;
import de.norrivia.client.shared.DsigSignatureInfo;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLenRangeException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.portal.Document;
import de.norrivia.portal.NorriviaXmlSignature;
import de.norrivia.portal.PortalFactory;
import de.norrivia.portal.RequestToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Dieser UseCase fragt zunächst ein oder mehrere Dokumente vom ElsteronlinePortal ab
 * (mittels übergebenen RequestToken). Diese Dokumente dienen als Input für die "Norrivia XML Signatur",
 * die anschließend in dieser UseCase erzeugt wird. Nach erfolgreicher Signatur der Norrivia XMLs werden
 * die Signaturdaten in einem JSON-Objekt ans NorriviaOnlinePortal übertragen
 * (mittels übergebenen RequestToken).
 * 
 *
 */
public class SigniereNorriviaXmlUseCase extends AbstractUseCase<NorriviaXmlSignatureUploadRequest> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SigniereNorriviaXmlUseCase.class);

	private final Token token;

	private final NorriviaOnlinePortal norriviaOnlinePortal;

	private final RequestToken requestToken;

	private final NorriviaOnlinePortalUrl norriviaOnlinePortalUrl;

	/**
	 * Shared hand-off between execute, which sets the finished value, awaitResult, which waits for
	 * it, and wrongtoken, which sets the wrong-token action.
	 */
	private final UseCaseResult<NorriviaXmlSignatureUploadRequest> useCaseResult;

	/**
	 * Set once in the constructor from the download. getDocumentNames also copes with null.
	 */
	private List<Document> docs = null;

	public SigniereNorriviaXmlUseCase(Token token,
			NorriviaOnlinePortal norriviaOnlinePortal,
			RequestToken requestToken,
			NorriviaOnlinePortalUrl norriviaOnlinePortalUrl) {
		this.token = token;
		this.norriviaOnlinePortal = norriviaOnlinePortal;
		this.requestToken = requestToken;
		this.norriviaOnlinePortalUrl = norriviaOnlinePortalUrl;
		this.useCaseResult = getUseCaseResult();
		LOGGER.info("NorriviaXML wird heruntergeladen.");
		// The download runs at construction, so any failure to fetch surfaces from the constructor
		// before a PIN is ever requested.
		this.docs = this.norriviaOnlinePortal.downloadDocuments(norriviaOnlinePortalUrl, requestToken);
	}

	public void execute(char[] pin) throws IOException,
			CertificateEncodingException,
			de.norrivia.client.shared.exceptions.PinIncorrectException,
			de.norrivia.client.shared.exceptions.PinLockedException {
		byte[] dataToSign = null;
		// Only a list of exactly one document is accepted. For example, two documents raise
		// "Unsupported number of documents: 2" before the token is used.
		if (this.docs.size() == 1) {
			final Document docToSign = this.docs.get(0);
			if (docToSign.getContentEncoding() != null) {
				// nur gzip-komprimierte Daten werden unterstützt
				if (Document.ContentEncoding.gzip != docToSign.getContentEncoding()) {
					throw new IllegalArgumentException("Unsupported contentEncoding: " + docToSign.getContentEncoding());
				}
				dataToSign = ungzip(docToSign.getContent());
			}
			else {
				// Without a content encoding, the bytes are signed exactly as downloaded.
				dataToSign = docToSign.getContent();
			}
		}
		else {
			// nur genau ein Dokument wird signiert
			throw new IllegalArgumentException("Unsupported number of documents: " + this.docs.size());
		}
		// Daten ( XML ) signieren
		LOGGER.info("Daten werden signiert.");
		try {
			// The PIN goes straight to the token. Signing failures arrive as SignFailedException,
			// and its cause decides what this method throws.
			final DsigSignatureInfo sigInfo = token.signNorriviaXml(dataToSign, pin);

			final NorriviaXmlSignature result = convert(sigInfo);

			final JSONObject jsonObj = this.norriviaOnlinePortal.buildNorriviaXmlSignatureUploadRequest(result, requestToken);
			final NorriviaXmlSignatureUploadRequest uploadRequest = NorriviaXmlSignatureUploadRequest.fromJsonObject(jsonObj);
			// Completing the result releases the caller blocked in awaitResult.
			this.useCaseResult.setFinished(uploadRequest);
		} catch (final SignFailedException e) {
			if (e.getCause() instanceof PinLockedException) {
				// A locked PIN is rethrown unwrapped as the checked type this method declares.
				throw (PinLockedException) e.getCause();
			}
			else if (e.getCause() instanceof PinLenRangeException) {
				// momentan die Pin Exception reichen
				LOGGER.debug("PinLenRangeException() wrapped to a PinIncorrectException()");
				// A PIN whose length is out of range is reported as an incorrect PIN, with the
				// original exception kept as the cause.
				throw new PinIncorrectException(e);
			}
			else {
				// Any other cause propagates the SignFailedException unchanged.
				throw e;
			}
		}
	}

	@Override
	public AutoSubmitFormHtmlPage awaitResult()
			throws UseCaseTimeoutException, UseCaseCancelledByUserPressedCancelButtonException,
			UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
		// Blocks until execute has stored the upload request. Timeout and cancellation exceptions
		// propagate instead of a page being returned.
		final NorriviaXmlSignatureUploadRequest uploadRequest = AwaitUseCaseTerminationUtil
				.awaitUseCaseTerminationByRetrievingValue(
						getClass(),
						this.useCaseResult);

		final JSONObject jsonObject = uploadRequest.getJsonObject();
		final AutoSubmitFormHtmlPage autoSubmitFormHtmlPage = AutoSubmitFormHtmlPageFactory
				.createAutoSubmitFormHtmlPage(this.norriviaOnlinePortalUrl.asJsonSubmitUrl(), jsonObject);
		return autoSubmitFormHtmlPage;
	}

	@Override
	public void checkIsDepricated() {
		// Keine Aktion
	}

	@Override
	public ScreenSpec getScreenSpec() {
		return ScreenSpec.SIGN_XML;
	}

	@Override
	public boolean requiresConfiguredToken() {
		// Signing needs the token's key, so a configured token is required.
		return true;
	}

	private byte[] ungzip(byte[] content) throws IOException {
		// Decompresses in 1000-byte chunks. For example, 2500 decompressed bytes are read as 1000,
		// 1000 and 500, and then -1 ends the loop.
		final byte[] buffer = new byte[1000];
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int num = 0;
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
		final GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
		do {

			// The write comes before the read, so the first pass writes nothing (num is 0) and the
			// closing -1 is never written.
			byteArrayOutputStream.write(buffer, 0, num);
			num = gzipInputStream.read(buffer, 0, buffer.length);
		}
		while (num > -1);
		gzipInputStream.close();
		byteArrayOutputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	private NorriviaXmlSignature convert(DsigSignatureInfo sigInfo) throws CertificateEncodingException {
		// Copies the algorithm names, key data and signature ID across. Byte values become Base64
		// strings for the JSON upload.
		final NorriviaXmlSignature sig = PortalFactory.buildNorriviaXmlSignature();
		sig.setCanonicalizationMethodAlgorithm(sigInfo.getCanonicalizationMethodAlgorithm());
		sig.setDigestMethodAlgorithms(sigInfo.getDigestMethodAlgorithms());
		final LinkedList<String> encodedDigestValues = new LinkedList<>();
		for (final byte[] digestValue : sigInfo.getDigestValues()) {
			// Each digest value is encoded in the order the signature info lists them, so they
			// stay aligned with the digest method algorithms.
			encodedDigestValues.add(Base64.getEncoder().encodeToString(digestValue));
		}
		sig.setDigestValues(encodedDigestValues);
		sig.setKeyLength(sigInfo.getKeyLength());
		sig.setKeyName(sigInfo.getKeyName());
		sig.setSignature(Base64.getEncoder().encodeToString(sigInfo.getSignatureValue()));
		sig.setSignatureID(sigInfo.getSignatureId());
		sig.setSignatureMethodAlgorithm(sigInfo.getSignatureMethodAlgorithm());
		// getEncoded yields the certificate's DER form. That is where CertificateEncodingException
		// can arise.
		sig.setX509Certificate(Base64.getEncoder().encodeToString(sigInfo.getX509Certificate().getEncoded()));
		return sig;
	}

	public List<String> getDocumentNames() {
		if (this.docs == null) {
			return Collections.emptyList();
		}
		// Null or blank filenames are dropped by isNotBlank. The returned list comes from
		// Stream.toList and cannot be modified.
		return this.docs.stream().map(Document::getFilename).filter(StringUtils::isNotBlank).toList();
	}

	@Override
	public void wrongtoken() {
		// Marks the shared result so the waiting side can react to a wrong token.
		this.useCaseResult.setwrongTokenAction();
		
	}

	@Override
	public void decryptFailed() {
		
	}

	@Override
	public String getUseCaseName() {
		// Fixed display name of this use case.
		return "Signiere Norrivia XML";
	}
}
