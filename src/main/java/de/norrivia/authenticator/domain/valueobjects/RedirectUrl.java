/*
 * Immutable wrapper around a redirect target string, built from a UseCaseParameter and turned into
 * a java.net.URL or a lower-cased string on demand. appendErrorCode yields a new instance and
 * leaves the original unchanged.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.conf.NorriviaReturnCode;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class RedirectUrl implements Serializable {

  private static final long serialVersionUID = -4781430283259961083L;
  private final String value;

  private RedirectUrl(final String value) {
    this.value = value;
  }

  public String asString() {
    return this.value;
  }

  public RedirectUrl appendErrorCode(final NorriviaReturnCode errorCode) {
    String encodedErrorCode;
    try {
      // UTF-8 URL encoding turns, for example, a space into '+' and '&' into %26, so the code
      // stays a single query value.
      encodedErrorCode = URLEncoder.encode(errorCode.getValue(), "utf-8");
    } catch (final UnsupportedEncodingException e) {
      throw new UnsupportedOperationException("Could not encode error code string to utf-8: " + e.getMessage(), e);
    }

    // A value X becomes X?authenticatorErrorCode=E, where E is the encoded code.
    final String redirectUrlWithAuthenticatorErrorCode = String.format("%s?authenticatorErrorCode=%s", value,
        encodedErrorCode);
    return new RedirectUrl(redirectUrlWithAuthenticatorErrorCode);
  }

  public URL asUrl() {
    try {
      // A malformed value surfaces as an unchecked UnsupportedOperationException carrying the
      // value and the parser's message.
      return new URL(this.value);
    } catch (final MalformedURLException e) {
      final String message = String.format("Could not convert value %s into a java.net.Url: ", this.value);
      throw new UnsupportedOperationException(message + e.getMessage(), e);
    }
  }

  public String toLowerCaseString() {
    return value.toLowerCase();
  }

  public static RedirectUrl parseRedirectUrl(final UseCaseParameter useCaseParameter) {
    final String value = useCaseParameter.asString();
    return new RedirectUrl(value);
  }
}
