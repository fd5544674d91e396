/*
 * Wraps a lazily created security device behind the token interface, choosing the device by
 * parsing the driver filename into parameter specs and keeping the first candidate whose init
 * succeeds. Signing, decryption, certificate requests, certificate import and PIN changes run
 * under securityDeviceLock. Most of them first clear the cached PIN and PUK state, then reset or
 * increment the PIN error counter depending on whether a PinErrorException arises. The serial
 * number of the signature certificate keys the status caches and a static map of blacklist
 * managers shared by all instances. An optional cached PIN with a timer-driven expiry lets a UI
 * password field be filled automatically.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.ConfigNotFoundException;
import de.norrivia.authenticator.conf.FailedToLoadConfigurationException;
import de.norrivia.authenticator.crypto.EsiclCSRInfo;
import de.norrivia.authenticator.crypto.exceptions.CertificateExistsException;
import de.norrivia.authenticator.crypto.exceptions.CertificateRetrievalFailedException;
import de.norrivia.authenticator.crypto.exceptions.CertificateSigningRequestGenerationFailedException;
import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.authenticator.crypto.exceptions.FailedToSaveCertificatesException;
import de.norrivia.authenticator.crypto.exceptions.SignFailedException;
import de.norrivia.authenticator.token.exceptions.DeviceInitializationFailedException;
import de.norrivia.authenticator.token.exceptions.NoDeviceDriverConfiguredException;
import de.norrivia.authenticator.util.Cache;
import de.norrivia.authenticator.utils.EaFeatures;
import de.norrivia.authenticator.utils.StringHelper;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.DsigSignatureInfo;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.client.shared.RegistrationStepListener;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.cardlayer.CardException;
import de.norrivia.client.shared.cuts.NorriviaStick2;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs10.CertificateRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.Node;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.StackPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractToken implements Token
{
  /**
   * Static, so every token instance writes to the same logger.
   */
  private static Logger LOGGER = LoggerFactory.getLogger(AbstractToken.class);

  private final String name;

  private final String description;

  private final String type;

  private final String displayType;

  private final String subtype;

  private DriverConfiguration driverConfiguration;

  private String image;

  protected TokenParamSpec paramSpec = null;

  private SecurityDevice securityDevice;

  private boolean deprecated;

  protected String subtypeExtension = null;

  private String hint;

  /**
   * Decimal serial number of the signature certificate, filled lazily by getUniqueIdentifier and
   * set back to null by clearCachedUniqueIdentifier; it stays null while reading the certificate
   * fails.
   */
  private String uniqueIdentifier;
  /**
   * Returned instead of a real identifier when the certificate cannot be read; it is not stored,
   * so the next call tries again, but meanwhile status caches and blacklists use this shared key.
   */
  private static final String NO_IDENTIFIER = "noIdentifier";

  /**
   * Set to true only for the duration of createSecurityDevice_internal, and exposed read-only
   * through getInitializingProperty.
   */
  private final ReadOnlyBooleanWrapper initializing = new ReadOnlyBooleanWrapper(false);

  /**
   * Expiry timer for the cached PIN; updatePin replaces it and clearPinCache cancels it and sets
   * it to null.
   */
  private Timer timer = null;

  /**
   * Cached PIN, at most 15 characters as written by updatePin; clearing sets it to the empty
   * string, not null.
   */
  private AtomicReference<String> CachedPin = new AtomicReference<>();

  /**
   * Guards reads and writes of CachedPin in setPin, updatePin and clearPinCache, separately from
   * device access.
   */
  private final Object pinCacheLock = new Object();

  /**
   * Serializes all device access; protected so subclasses can use the same monitor. Java monitors
   * are reentrant, so methods holding it may call each other, as most of the methods below do.
   */
  protected final Object securityDeviceLock = new Object();

  /**
   * PIN state per unique identifier; its loader runs getPinStatus_internal and converts the int
   * through PinState.valueOf.
   */
  private final Cache<String, Constants.PinState, SecurityDeviceException> pinStatusCache;
  /**
   * Same as pinStatusCache but loaded from the device's SO PIN status, which getPukStatus reports
   * as the PUK state.
   */
  private final Cache<String, Constants.PinState, SecurityDeviceException> pukStatusCache;

  /**
   * Starts true and is overwritten by handleNeedsPinDialog once a device reports its needs.
   */
  private boolean requiresPinField = true;

  private boolean requiresPinFieldForSignature;

  private boolean requiresPinFieldForDecryption;

  /**
   * All-zero reference used to tell whether a 16-byte hash buffer was ever filled.
   */
  private byte[] nullHash = new byte[16];

  /**
   * First 16 bytes of the SHA-1 of the encryption certificate of the device last loaded;
   * checkPinCache compares new devices against it to drop a PIN cached for another device.
   */
  private byte[] certHash = new byte[16];

  /**
   * Static and keyed by unique identifier, so blacklists outlive single token instances and are
   * shared by instances that report the same certificate serial.
   */
  private static final Map<String, BlacklistManager> blackListManagers = new ConcurrentHashMap<>();

  /**
   * Consecutive PIN failures: incremented on PinErrorException, set to 0 after any successful PIN
   * operation.
   */
  private int errorCounter;

  protected AbstractToken(String type, String subtype, String name, String description,
      String displayType)
  {
    // The caches are built before the other fields; their loaders only run on the first get, when
    // the device and identifier are actually needed.
    this.pinStatusCache = new Cache<>(this, "pinStatus",
        BaseConfiguration::getConfig,
        this::getUniqueIdentifier,
        id -> Constants.PinState.valueOf(getPinStatus_internal()));

    this.pukStatusCache = new Cache<>(this, "pukStatus",
        BaseConfiguration::getConfig,
        this::getUniqueIdentifier,
        id -> Constants.PinState.valueOf(getSecurityDevice().getSoPinStatus()));

    this.type = type;
    this.subtype = subtype;
    this.name = name;
    this.description = description;
    this.displayType = displayType;

    // Only logs here in effect, because the next line overwrites the counter with the configured
    // start value from EaFeatures.
    resetPinErrorCounter();

    this.errorCounter = EaFeatures.getTokenErrorCounter();
  }

  @Override
  public String getDisplayType()
  {
    return displayType;
  }

  public void setDriverConfiguration(DriverConfiguration driverConfiguration)
  {
    this.driverConfiguration = driverConfiguration;
  }

  public void setImage(String image)
  {
    this.image = image;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getDescription(Config config)
  {
    return description;
  }

  @Override
  public Driver getDriver(OS os, JvmArc jvmArc)
  {
    // Without a driver configuration there is no driver; initSecurityDevice_internal turns this
    // null into NoDeviceDriverConfiguredException.
    if (driverConfiguration == null)
    {
      return null;
    }
    return driverConfiguration.get(os, jvmArc);
  }

  /**
   * Position in the spec list where the device search starts; always 0 here, and subclasses may
   * override it.
   */
  public int getIndex()
  {
    return 0;
  }

  @Override
  public String getType()
  {
    return type;
  }

  @Override
  public String setSubType(String subType)
  {
    return subtype;
  }

  @Override
  public String getSubType()
  {
    // Example: subtype "X" becomes "X_S" once a NorriviaStick2 was initialized, because
    // initSecurityDevice_internal sets subtypeExtension to "_S" for that device class.
    if (StringUtils.isNotBlank(subtypeExtension))
    {
      return subtype + subtypeExtension;
    }
    else
    {
      return subtype;
    }
  }

  protected void releaseSecurityDevice()
  {
    // Cleared first so the next init cannot take the reuse path for a device that is being
    // released.
    paramSpec = null;
    if (hasSecurityDevice())
    {
      LOGGER.info("Release Token ...");
      // If release throws, setSecurityDevice(null) is skipped, so the old device stays set and the
      // failure is only logged.
      try
      {
        getSecurityDevice().release();
        setSecurityDevice(null);
      }
      catch (SecurityDeviceException e)
      {
        LOGGER.error("Token-Release fehlgeschlagen: " + e.getMessage());
      }
    }
  }

  private boolean hasSecurityDevice()
  {
    return securityDevice != null;
  }

  /**
   * Opens or creates one candidate device per parameter spec and initializes the first one that
   * works, or returns the current device unchanged when it still answers. The certHash argument is
   * an output buffer of at least 16 bytes, or null when the caller does not need the hash.
   */
  protected SecurityDevice initSecurityDevice_internal(boolean create, boolean reset, byte[] certHash)
      throws DeviceInitializationFailedException
  {
    synchronized (securityDeviceLock)
    {

      LOGGER.debug("++initSecurityDevice f\u00fcr {}", this);
      // The driver is chosen for the detected operating system and JVM architecture.
      Driver driver = getDriver(OS.detect(), JvmArc.detect());

      if (driver == null)
      {
        throw new NoDeviceDriverConfiguredException("Kein Treiber konfiguriert!");
      }

      LOGGER.debug("Treiber: " + driver.getFilename());

      String s = driver.getFilename();

      String message = "";

      // Example: filename "pcsc:Reader A:lib.so" tokenizes to "pcsc", "Reader A", "lib.so"; the
      // first entry joins its successor as "pcsc:Reader A", the rest becomes "lib.so", giving two
      // specs.
      TokenParamSpec tokenParamSpec[] = getTokenParamSpec(s);

      // An empty filename yields no tokens and therefore no specs.
      if (tokenParamSpec.length == 0)
      {
        throw new NoDeviceDriverConfiguredException("Leerer Treiber, keine Konfiguration m\u00f6glich!");
      }

      SecurityDevice[] secDev;

      try
      {
        // Any failure of the subclass factory, including NotImplementedException from the base
        // versions, is wrapped so callers see one exception type.
        secDev = create ? createSecurityDevice(tokenParamSpec) : openSecurityDevice(tokenParamSpec);
      }
      catch (Exception e)
      {
        LOGGER.error(e.getMessage());
        throw new DeviceInitializationFailedException(e.getMessage(), e);
      }

      LOGGER.info("Security Device wird initialisiert (" + secDev.length + ").");

      int securityDeviceIndex = getIndex();

      // Reuse path: when not resetting and a device with a known spec exists, the current device
      // is probed with getPinStatus; an answer returns it as is, a failure releases it and
      // restarts the search at that spec's index.
      if (!reset && hasSecurityDevice() && paramSpec != null)
      {
        for (int i = 0; i < tokenParamSpec.length; i++)
        {
          if (paramSpec.getData().equals(tokenParamSpec[i].getData()))
          {
            try
            {
              securityDevice.getPinStatus();
              LOGGER.info("SecurityDevice wurde initialisiert: [" + paramSpec.getData() + "]");
              handleNeedsPinDialog(securityDevice);
              return securityDevice;
            }
            catch (SecurityDeviceException x)
            {
              releaseSecurityDevice();
              securityDeviceIndex = i;
              break;
            }
          }
        }
      }
      else
      {
        // On reset, or without a usable previous device, the old device is released before new
        // candidates are tried.
        releaseSecurityDevice();
      }

      // Holds the wrapped failure of the most recent attempt and is thrown when no candidate
      // succeeds.
      DeviceInitializationFailedException lastEx = null;

      // try each device once, starting at securityDeviceIndex
      for (int i = 0; i < secDev.length; i++)
      {
        SecurityDevice sdTmp = null;
        try
        {
          // tokenParamSpec and secDev share the same index, so the factory methods must return
          // exactly one device per spec.
          message = tokenParamSpec[securityDeviceIndex].getData();
          LOGGER.info("securityDevice[{}].init({})", securityDeviceIndex, message);
          sdTmp = secDev[securityDeviceIndex];
          LOGGER.info("init auf SecurityDevice: {}", sdTmp);

          // Only after init succeeds are the PIN flags read, the device stored (which also reads
          // the applet version) and its spec remembered for the reuse path.
          sdTmp.init(tokenParamSpec[securityDeviceIndex]);

          handleNeedsPinDialog(sdTmp);

          setSecurityDevice(sdTmp);

          paramSpec = tokenParamSpec[securityDeviceIndex];

          break;
        }
        catch (InitializationErrorException e)
        {
          lastEx = new DeviceInitializationFailedException(e.getCause().getMessage(), e);

          // For NorriviaStick2 the cause chain is unwrapped down to the smartcardio exception so
          // the log shows the reader-level reason.
          if (sdTmp instanceof NorriviaStick2)
          {
            if (e.getCause() instanceof CardException)
            {
              CardException cardException = (CardException) e.getCause();

              if (cardException.getCause() instanceof javax.smartcardio.CardException)
              {
                javax.smartcardio.CardException cex = (javax.smartcardio.CardException) cardException.getCause();

                LOGGER.warn("securityDevice[{}].init({}) failed with : {} : {}",
                    securityDeviceIndex, message, cex.getMessage(),
                    cex.getCause() == null ? "" : cex.getCause().getMessage());
              }
              else
              {
                LOGGER.warn("securityDevice[{}].init({}) failed with : {}",
                    securityDeviceIndex, message, cardException.getMessage());
              }
            }
            else
            {
              LOGGER.warn("securityDevice[{}].init({}) failed with : {} : {}",
                  securityDeviceIndex, message, e.getMessage(), e.getCause());
            }
          }
          else
          {
            LOGGER.warn("securityDevice[{}].init({}) failed with : {}",
                securityDeviceIndex, message, e.getMessage());

            // Link errors point to a native PKCS#11 wrapper mismatch, so the pkcs11 entries of the
            // classpath are logged.
            if (e.getCause() instanceof UnsatisfiedLinkError ||
                e.getCause() instanceof NoSuchMethodError)
            {
              checkPKCSLibrayInClasspathClasspath(e);
            }
          }

        }
        catch (SecurityDeviceException e)
        {
          lastEx = new DeviceInitializationFailedException(message + " " + e.getMessage(), e);
        }
        catch (IOException e)
        {
          lastEx = new DeviceInitializationFailedException(message + " " + e.getMessage(), e);
        }
        catch (Throwable e)
        {
          // Catching Throwable also covers RuntimeExceptions such as the one setSecurityDevice
          // throws when reading the applet version fails.
          lastEx = new DeviceInitializationFailedException(message + " " + e.getMessage(), e);

          checkPKCSLibrayInClasspathClasspath(e);
        }
        // The index wraps around; with 3 devices and start index 2 the attempts are 2, 0, 1, each
        // tried once.
        securityDeviceIndex++;
        securityDeviceIndex %= secDev.length;
      }

      if (securityDevice == null)
      {
        throw lastEx;
      }

      LOGGER.info("Security Device wurde initialisiert.");

      // The subtype extension follows the device class, so getSubType changes with the device that
      // was found.
      if (securityDevice instanceof NorriviaStick2)
      {
        subtypeExtension = "_S";
      }
      else
      {
        subtypeExtension = null;
      }

      // Failures while reading the encryption certificate are ignored and leave the caller's
      // buffer untouched; createSecurityDevice_internal then sees an all-zero hash and skips
      // checkPinCache.
      if (certHash != null)
      {
        try
        {
          byte[] cert;
          cert = securityDevice.getEncrCert(null);

          System.arraycopy(DigestUtils.sha1(cert), 0, certHash, 0, 16);
        }
        catch (Exception e)
        {
          // do nothing
        }
      }

      LOGGER.debug("--initSecurityDevice");

      return securityDevice;
    }
  }

  /**
   * Initialize Security Device
   *
   * @param create : TRUE if a new Device must be created
   * @param reset : TRUE if an already initialized Device must not be reused
   * @param certHash : receives the first 16 bytes of the SHA-1 hash of the encryption certificate (may be null)
   * @return a Security Device
   * @throws DeviceInitializationFailedException
   */
  @Override
  public SecurityDevice initSecurityDevice(boolean create, boolean reset, byte[] certHash)
      throws DeviceInitializationFailedException, SecurityDeviceException
  {
    return initSecurityDevice_internal(create, reset, certHash);
  }

  /**
   * Unique ID is the Signature Certificates Serial Number.
   *
   * @return signature certificate serial number
   */
  @Override
  public String getUniqueIdentifier()
  {
    // Computed once under the device lock: the device is opened or reused (create and reset false,
    // no hash), the signature certificate is read and parsed as X.509, and its serial number is
    // stored as a decimal string.
    synchronized (securityDeviceLock)
    {
      if (uniqueIdentifier == null)
      {
        try
        {
          SecurityDevice localSecurityDevice = initSecurityDevice(false, false, null);

          byte[] certBytes = localSecurityDevice.getSignCert(null);

          CertificateFactory cf = CertificateFactory.getInstance("X509");
          X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));

          uniqueIdentifier = cert.getSerialNumber().toString();
        }
        catch (Exception e)
        {
          LOGGER.warn("Fehler bei der Ermittlung des Signaturzertifikats", e);
          return NO_IDENTIFIER;
        }

      }
      return uniqueIdentifier;
    }
  }

  /**
   * Drops the device reference without releasing it, so the next getSecurityDevice builds a new
   * one. setSecurityDevice(null) also runs getAppletVersion(null), which stores an empty applet
   * version in the configuration.
   */
  public void prepareNewUsecase()
  {
    clearCachedUniqueIdentifier();
    setSecurityDevice(null);
    clearPasswordStatusCaches();
  }

  public void clearCachedUniqueIdentifier()
  {
    this.uniqueIdentifier = null;
  }

  private void checkPKCSLibrayInClasspathClasspath(Throwable e)
  {

    // Splits the classpath with the platform separator; matching is case-insensitive on each
    // entry.
    String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);

    // log the error and the pkcs11 entries of the classpath
    LOGGER.error(e.toString());
    for (String path : classPath)
    {
      if (path.toLowerCase().contains("pkcs11"))
      {
        LOGGER.debug("Classpath of pkcs11-wrapper : \"{}\"", path);
      }
    }
  }

  /**
   * Base version always throws; token classes that support opening override it to return one
   * device per spec.
   */
  public SecurityDevice[] openSecurityDevice(TokenParamSpec[] tokenParamSpec) throws SecurityDeviceException
  {
    throw new NotImplementedException("not implemented");
  }

  /**
   * Base version always throws, like openSecurityDevice; initSecurityDevice_internal wraps the
   * exception as DeviceInitializationFailedException.
   */
  public SecurityDevice[] createSecurityDevice(TokenParamSpec[] tokenParamSpec) throws SecurityDeviceException
  {
    throw new NotImplementedException("not implemented");
  }

  /**
   * Resets the token, then registers with activation code and id; resetToken returning false
   * throws before the try block, so that InvalidDeviceException is not turned into
   * CertificateExistsException.
   */
  protected RegistrationInfo doGetCsr(String activationCode, String activationId, String commonName, String accountId, String pinString,
      RegistrationStepListener registrationStepListener)
      throws SecurityDeviceException, IOException
  {
    RegistrationInfo registrationInfo;

    synchronized (securityDeviceLock)
    {
      // reset the token before registering
      if (!getSecurityDevice().resetToken())
      {
        throw new InvalidDeviceException("Tokenreset fehlgeschlagen. Token defekt oder nicht unterst\u00fctzt");
      }

      try
      {
        registrationInfo = getSecurityDevice().registerNorriviaMemberActivationId2(activationCode, activationId, pinString, commonName,
            accountId, registrationStepListener);

        // Soft tokens are released after registration, so the next getSecurityDevice reloads them,
        // presumably with the new keys.
        if (getSecurityDevice() instanceof de.norrivia.client.shared.SoftToken)
        {
          releaseSecurityDevice();
        }

        resetPinErrorCounter();

      }
      catch (PinErrorException pee)
      {
        // The counter is raised and the same exception rethrown, so callers still see the PIN
        // error type.
        incPinErrorCounter();
        throw pee;
      }
      catch (InvalidDeviceException e)
      {
        throw new CertificateExistsException(
            "Zertifikatsantrag fehlgeschlagen.  Eventuell existiert bereits ein Zertifikat. " + e.getMessage(), e);
      }
    }

    return registrationInfo;
  }

  /**
   * Same flow as doGetCsr, but registers with a token-binding verifier instead of activation data.
   */
  @Override
  public RegistrationInfo doGetCsr_tokenBinding(String tokenBindingVerifierString, String tokenBindingChallengeDigestAlgorithm,
      String commonName,
      String accountId,
      String pinString,
      RegistrationStepListener registrationStepListener) throws SecurityDeviceException, IOException
  {
    RegistrationInfo registrationInfo;

    synchronized (securityDeviceLock)
    {
      // reset the token before registering
      if (!getSecurityDevice().resetToken())
      {
        throw new InvalidDeviceException("Tokenreset fehlgeschlagen. Token defekt oder nicht unterst\u00fctzt");
      }

      try
      {
        // Ermittle den in Esicl übergebenen Digestalgorithmus

        AlgorithmID algorithmID = PseudoEnumHelper.valueStream(AlgorithmID.class)
            .filter(aid -> aid.getAlgorithm().getID().equals(tokenBindingChallengeDigestAlgorithm))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "Der Algorithmus " + tokenBindingChallengeDigestAlgorithm + " wird nicht unterst\u00fctzt."));

        // An invalid Base64 verifier or an unknown digest algorithm OID throws
        // IllegalArgumentException, which neither catch block handles, so it reaches the caller
        // unchanged.
        byte[] tokenBindingVerifier = Base64.getDecoder().decode(tokenBindingVerifierString.getBytes(StandardCharsets.UTF_8));

        LOGGER.debug("AlgorithmID: {}", algorithmID);
        registrationInfo = getSecurityDevice().registerNorriviaMemberTokenBinding(tokenBindingVerifier, algorithmID, pinString,
            registrationStepListener);

        resetPinErrorCounter();

        if (getSecurityDevice() instanceof de.norrivia.client.shared.SoftToken)
        {
          releaseSecurityDevice();
        }

      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw pee;
      }
      catch (InvalidDeviceException e)
      {
        throw new CertificateExistsException(
            "Zertifikatsantrag fehlgeschlagen.  Eventuell existiert bereits ein Zertifikat. " + e.getMessage(), e);
      }
    }

    return registrationInfo;
  }

  /**
   * Erstellt über das Security Device einen Zertifikatsantrag.
   *
   * @param pinString
   * @param registrationStepListener - listener passed on to the security device
   * @return
   * @throws SecurityDeviceException
   * @throws IOException
   */
  protected RegistrationInfo doGetCsr2(String pinString, RegistrationStepListener registrationStepListener)
      throws SecurityDeviceException, IOException
  {
    RegistrationInfo reginfo;

    synchronized (securityDeviceLock)
    {
      if (!securityDevice.resetToken())
      {
        throw new InvalidDeviceException("Tokenreset fehlgeschlagen. Token defekt oder nicht unterst\u00fctzt");
      }

      try
      {
        reginfo = securityDevice.registerNorriviaMember2(pinString, registrationStepListener);
        resetPinErrorCounter();
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw pee;
      }
      catch (InvalidDeviceException e)
      {
        throw new CertificateExistsException(
            "Zertifikatsantrag fehlgeschlagen.  Eventuell existiert bereits ein Zertifikat. " + e.getMessage(), e);
      }
    }

    return reginfo;
  }

  public void setDeprecated(boolean deprecated)
  {
    this.deprecated = deprecated;

  }

  @Override
  public boolean isDeprecated()
  {
    return deprecated;
  }

  public void setHint(String hint)
  {
    this.hint = hint;
  }

  @Override
  public String getHint()
  {
    // The stored hint is passed through StringHelper.messageFormat on every call.
    return StringHelper.messageFormat(hint);
  }

  private TokenParamSpec[] getTokenParamSpec(String s)
  {
    Collection<TokenParamSpec> tps = new LinkedList<>();
    StringTokenizer st = new StringTokenizer(s, ":");
    TokenParamSpec tokenParamSpec;

    // Ends when getNextTokenParamSpec returns null, which happens only when the tokenizer is
    // exhausted.
    while ((tokenParamSpec = getNextTokenParamSpec(st)) != null)
    {
      tps.add(tokenParamSpec);
    }

    return tps.toArray(new TokenParamSpec[0]);
  }

  /*
   * Entries starting with "pc" and ending with "sc", as well as "ctk2c", are joined with the
   * following colon-separated token; any other entry takes all remaining tokens.
   */
  private TokenParamSpec getNextTokenParamSpec(StringTokenizer st)
  {
    TokenParamSpec tps = null;
    if (st.hasMoreTokens())
    {
      StringBuilder sb = new StringBuilder();
      sb.append(st.nextToken());

      if (sb.toString().trim().toLowerCase().startsWith("pc") && sb.toString().trim().toLowerCase().endsWith("sc"))
      {
        tps = new TokenParamSpec(
            sb.toString().trim() + ":" + (st.hasMoreTokens() ? st.nextToken() : ""));
      }
      else if (sb.toString().trim().toLowerCase().equals("ctk2c"))
      {
        tps = new TokenParamSpec(
            sb.toString().trim() + ":" + (st.hasMoreTokens() ? st.nextToken() : ""));
      }
      else
      {
        while (st.hasMoreTokens())
        {
          sb.append(":" + st.nextToken());
        }
        tps = new TokenParamSpec(sb.toString().trim());
      }

    }

    return tps;
  }

  /*
   * Pin-Wiederverwendung wird standardmäßig nicht unterstützt.
   */
  @Override
  public boolean supportsPinCaching()
  {
    return false;
  }

  /**
   * Simulated tokens are checked for a locked PIN first, so a locked simulation fails without
   * calling the device. Every failure, PIN errors included, is wrapped in SignFailedException.
   */
  @Override
  public byte[] sign(byte[] challengeB64Bytes, char[] pin)
  {
    byte[] bytes;
    synchronized (securityDeviceLock)
    {

      LOGGER.info("Daten werden signiert...");

      try
      {
        checkSimulatedPinState();

        clearPasswordStatusCaches();

        SecurityDevice securityDevice = getSecurityDevice();

        bytes = securityDevice.pkcs7Sign(challengeB64Bytes, String.valueOf(pin));

        resetPinErrorCounter();
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw new SignFailedException(pee.getMessage(), pee);
      }
      catch (Exception e)
      {
        throw new SignFailedException(e.getMessage(), e);
      }
    }

    return bytes;
  }

  /**
   * Called after each successful PIN-protected device call.
   */
  public void resetPinErrorCounter()
  {
    this.errorCounter = 0;
    LOGGER.trace("Setze Fehlbedienz\u00e4hler zur\u00fcck");
  }

  public void incPinErrorCounter()
  {
    this.errorCounter++;
    LOGGER.trace("Erh\u00f6he Fehlbedienz\u00e4hler auf {}", errorCounter);
  }

  public int getPinErrorCounter()
  {
    return errorCounter;
  }
  
  
  /**
   * The status caches are cleared before and after the read, so the check reads a fresh value and
   * later queries do not reuse it.
   */
  private void checkSimulatedPinState() throws SecurityDeviceException
  {
    if (isSimulatedToken())
    {
      clearPasswordStatusCaches();
      Constants.PinState pinState = getPinStatus();
      clearPasswordStatusCaches();

      if (pinState == Constants.PinState.statusLocked)
      {
        throw new PinLockedException();
      }
    }
  }

  /**
   * Looks at the token currently selected in the global configuration, not at this instance.
   */
  private boolean isSimulatedToken()
  {
    return BaseConfiguration.getConfig().getCurrentToken() instanceof SignaturkarteSimulationToken
        || BaseConfiguration.getConfig().getCurrentToken() instanceof SoftToken;
  }


  /**
   * Delegates to the four-argument createCSR with the global configuration and no listener, and
   * returns only the registration data, rejecting null.
   */
  @Override
  public byte[] cmsAuthenticateCertificates(char[] pin, EsiclCSRInfo csrInfo)
  {
    byte[] registrationData;
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();
      RegistrationInfo result = createCSR(pin, csrInfo, BaseConfiguration.getConfig(), null);

      if (result.getRegistrationData() == null)
      {
        throw new CertificateSigningRequestGenerationFailedException("RegistrationData von Esicl ist null.");
      }

      registrationData = result.getRegistrationData();
    }
    return registrationData;
  }

  /**
   * Requires a non-empty request list; each CertificateRequest is encoded with toByteArray, and
   * Stream.toList returns an unmodifiable list.
   */
  @Override
  public List<byte[]> cmsAuthenticateCertificates_tokenBinding(char[] pin, EsiclCSRInfo csrInfo)
  {
    List<byte[]> list;
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();

      RegistrationInfo result = createCSR(pin, csrInfo, BaseConfiguration.getConfig(), null);

      if (result.getCertificateRequestList() == null)
      {
        throw new CertificateSigningRequestGenerationFailedException("CertificateRequestList von Esicl ist null.");
      }
      else if (result.getCertificateRequestList().isEmpty())
      {
        throw new CertificateSigningRequestGenerationFailedException("CertificateRequestList von Esicl ist leer.");
      }

      list = result.getCertificateRequestList()
          .stream()
          .map(CertificateRequest::toByteArray)
          .toList();
    }
    return list;
  }

  /**
   * Signs with the fixed data tag "DatenTeil" and index 1, passing a one-element certificate array
   * to the device; failures are wrapped in SignFailedException.
   */
  @Override
  public DsigSignatureInfo signNorriviaXml(byte[] dataToSign, char[] pin)
  {
    DsigSignatureInfo sig;
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();

      String tagSigData = "DatenTeil";
      int tagSigDataNum = 1;
      X509Certificate certStore[] = new X509Certificate[1];
      try
      {
        checkSimulatedPinState();
        sig = getSecurityDevice().ofdXmlSignWithSigInfoOnly(dataToSign, new String(pin), "DatenTeil", 1, certStore);

        resetPinErrorCounter();
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw new SignFailedException(pee.getMessage(), pee);
      }
      catch (Exception e)
      {
        throw new SignFailedException(e.getMessage(), e);
      }

    }

    return sig;
  }

  /**
   * Unlike sign, exceptions here are rethrown unchanged; only PIN errors also raise the counter.
   */
  @Override
  public byte[] createCertificateSigningRequest(char[] pin) throws Exception
  {
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();

      try
      {
        checkSimulatedPinState();
        SecurityDevice freshlyGottenSecurityDevice = getSecurityDevice();
        byte[] bytes = freshlyGottenSecurityDevice.generateCertRequests(new String(pin));
        resetPinErrorCounter();
        return bytes;
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw pee;
      }
      catch (Exception e)
      {
        throw e;
      }
    }
  }

  /**
   * Imports the certificate reply into the device with the PIN, then clears blacklists and the
   * cached PIN so nothing tied to the old certificates remains. Failures are wrapped in
   * FailedToSaveCertificatesException.
   */
  @Override
  public void saveCertificates(byte[] certficatesFromWiesel, char[] pin)
  {
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();

      try
      {
        LOGGER.info("Zertifikate werden gespeichert.");
        getSecurityDevice().importReply(certficatesFromWiesel, new String(pin));
        resetPinErrorCounter();

        // For one hardware token type, and only if a hash was stored earlier, the stored hash is
        // recomputed from the newly imported encryption certificate so later checkPinCache calls
        // match it.
        if (!Arrays.equals(certHash, nullHash)
            && ("ELSTERHARDTOKEN".equals(BaseConfiguration.getConfig().getCurrentToken().getType())))
        {
          System.arraycopy(DigestUtils.sha1(getEncryptionCertificate(null)), 0, certHash, 0, 16);
        }
        clearBlackList();

        clearPinCache();
        LOGGER.info("Zertifikate wurden erfolgreich gespeichert in {}",
            BaseConfiguration.getConfig().getCurrentToken().getName());
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw new FailedToSaveCertificatesException(pee.getMessage(), pee);
      }
      catch (Exception e)
      {
        throw new FailedToSaveCertificatesException(e.getMessage(), e);
      }
    }
  }

  /**
   * Reads the raw certificate through getEncryptionCertificate and decodes it as X.509; a decoding
   * error surfaces as CertificateException.
   */
  @Override
  public X509Certificate getEncryptionX509Certificate(String pin) throws CertificateException
  {
    X509Certificate certificate;
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();

      byte[] bytes = getEncryptionCertificate(pin);
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
    }
    return certificate;
  }

  /**
   * Same pattern as sign: simulation check, device call, counter update, and every failure
   * wrapped, here in DecryptFailedException.
   */
  @Override
  public byte[] decrypt(byte encryptedData[], char[] pin)
  {
    byte[] decrypted;
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();

      try
      {
        checkSimulatedPinState();
        decrypted = getSecurityDevice().decrypt(encryptedData, String.valueOf(pin));
        resetPinErrorCounter();
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw new DecryptFailedException(pee.getMessage(), pee);
      }
      catch (Exception e)
      {
        throw new DecryptFailedException(e.getMessage(), e);
      }
    }
    return decrypted;
  }

  /**
   * Like signNorriviaXml, but the device returns the complete signed XML instead of only the
   * signature info.
   */
  @Override
  public byte[] signNorriviaXmlWithXmlResult(byte[] xmlDataToSign, char[] pin)
  {
    byte[] signedXml;
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();

      String tagSigData = "DatenTeil";
      int tagSigDataNum = 1;
      X509Certificate certStore[] = new X509Certificate[1];
      try
      {
        signedXml = getSecurityDevice().ofdXmlSign(xmlDataToSign, new String(pin), "DatenTeil", 1, certStore);

        resetPinErrorCounter();
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw new SignFailedException(pee.getMessage(), pee);
      }
      catch (Exception e)
      {
        throw new SignFailedException(e.getMessage(), e);
      }
    }

    return signedXml;
  }

  /**
   * Extracts the content encryption key from PKCS#7 RecipientInfos. The simulation check lies
   * outside the try block, and only PIN errors are caught, so other exceptions reach the caller
   * unwrapped.
   */
  @Override
  public byte[] getContentEncryptionKey(byte[] recipientInfos, char[] pin) throws SecurityDeviceException, GeneralSecurityException
  {
    byte[] ceks;
    synchronized (securityDeviceLock)
    {
      clearPasswordStatusCaches();

      LOGGER.info("Extracting content encryption key from PKCS7 RecipientInfos bytes");

      LOGGER.debug("recipientInfos length: " + recipientInfos.length + " Bytes");

      checkSimulatedPinState();
      try
      {
        ceks = getSecurityDevice().getContentEncryptionKey(recipientInfos, new String(pin));
        resetPinErrorCounter();
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw pee;
      }

      // Logged in bits; a 32-byte key is reported as 256 bit.
      LOGGER.debug("CEK length: " + ceks.length * 8 + " bit");
    }

    return ceks;
  }

  @Override
  public boolean requiresPinFieldForDecryption()
  {
    // Set from bit 2 of needsPinDialog; false until a device has been loaded.
    return requiresPinFieldForDecryption;
  }

  @Override
  public boolean requiresPinField()
  {
    // True if either bit is set; stays at its initial true until a device reports otherwise.
    return requiresPinField;
  }

  @Override
  public boolean requiresPinFieldForSignature()
  {
    return Objects.requireNonNull(requiresPinFieldForSignature, "Der Token wurde noch nicht initialisiert");
  }

  /**
   * When caching is on, fills each PasswordField child of the pane with the cached PIN, or the
   * empty string if none, and returns the PIN length. Example: cached "1234" gives 4; caching off,
   * no password field or no PIN gives 0.
   */
  public int setPin(StackPane stackPane)
  {
    int i = 0;
    if (BaseConfiguration.getConfig().isPinCachingEnabled())
    {
      synchronized (pinCacheLock)
      {

        int x = stackPane.getChildren().size();
        for (int j = 0; j < x; j++)
        {

          Node node = stackPane.getChildren().get(j);

          if (node instanceof PasswordField passwordField)
          {
            passwordField.setText(StringUtils.defaultString(CachedPin.get()));
            i = CachedPin.get() == null ? 0 : CachedPin.get().length();
          }

        }
        LOGGER.info("Passwort Caching: Passwort automatisch gesetzt...");
      }
    }
    else
    {
      LOGGER.debug("Passwort Caching: deaktiviert...");
    }

    return i;
  }

  /**
   * The value comes from pinStatusCache under the device lock; only a cache miss reaches
   * getPinStatus_internal.
   */
  public Constants.PinState getPinStatus() throws SecurityDeviceException
  {
    synchronized (securityDeviceLock)
    {
      return pinStatusCache.get();
    }
  }

  /**
   * Takes both the instance monitor and the device lock, in that order.
   */
  public synchronized Constants.PinState getPukStatus() throws SecurityDeviceException
  {
    synchronized (securityDeviceLock)
    {
      return pukStatusCache.get();
    }
  }

  public SecurityDevice getSecurityDevice()
  {

    // Lazily creates the device on first use. A DeviceInitializationFailedException thrown here is
    // unchecked, since createSecurityDevice_internal declares no checked exceptions.
    if (!hasSecurityDevice())
    {
      setSecurityDevice(createSecurityDevice_internal());

    }
    return securityDevice;
  }

  /**
   * Reads and stores the applet version for the given device before assigning it; if that fails, a
   * RuntimeException is thrown and the field keeps its old value. Passing null stores an empty
   * applet version.
   */
  protected void setSecurityDevice(SecurityDevice securityDevice)
  {
    synchronized (securityDeviceLock)
    {
      try
      {
        getAppletVersion(securityDevice);
      }
      catch (SecurityDeviceException e)
      {
        throw new RuntimeException(e);
      }
      this.securityDevice = securityDevice;
    }
  }

  /**
   * Loads the device with a local hash buffer; when the encryption certificate could be hashed and
   * a PIN field is needed, checkPinCache drops a PIN cached for another device. The initializing
   * flag is reset in finally, so it also clears after a failure.
   */
  protected SecurityDevice createSecurityDevice_internal()
  {
    synchronized (securityDeviceLock)
    {

      initializing.set(true);
      try
      {
        SecurityDevice sd;
        try
        {
          LOGGER.info("Lade SecurityDevice f\u00fcr Token [{}]", getName());
          byte[] certHash = new byte[16];

          sd = initSecurityDevice_internal(false, false, certHash);

          handleNeedsPinDialog(sd);

          if (!Arrays.equals(certHash, nullHash))
          {
            LOGGER.info("Neues SecurityDevice geladen f\u00fcr Token " + getName() + ": " + securityDevice);
            if (requiresPinField)
            {
              checkPinCache(certHash);
            }
          }
        }
        catch (DeviceInitializationFailedException e)
        {
          throw e;
        }
        catch (Exception e)
        {
          // Any other exception is wrapped so callers only have to handle
          // DeviceInitializationFailedException.
          throw new DeviceInitializationFailedException(e);
        }
        return sd;
      }
      finally
      {
        initializing.set(false);
      }
    }
  }

  /**
   * Decodes the device's bit mask; example: 2 gives requiresPinField true, signature false,
   * decryption true, and 0 clears all three flags. A null device leaves the flags unchanged.
   */
  private void handleNeedsPinDialog(SecurityDevice securityDevice)
  {
    if (securityDevice == null)
    {
      return;
    }
    // bit 1: signature, bit 2: decryption
    int needsPinDialog = securityDevice.needsPinDialog();
    requiresPinField = (needsPinDialog & 3) != 0;
    requiresPinFieldForSignature = (needsPinDialog & 1) != 0;
    requiresPinFieldForDecryption = (needsPinDialog & 2) != 0;
  }

  /**
   * Only a NorriviaStick2 is asked for device info; every other device, and a stick reporting no
   * version, stores an empty applet version. An empty version is logged as an error but still
   * stored, and the application ID is stored only when non-empty.
   */
  public static void getAppletVersion(SecurityDevice securityDevice) throws SecurityDeviceException
  {
    Config config = BaseConfiguration.getConfig();

    if (securityDevice instanceof NorriviaStick2)
    {
      Map<String, String> infos = new HashMap<>();
      securityDevice.getSecurityDeviceInfo(infos);

      String appletVersion = infos.get(SecurityDevice.SecurityDeviceInfos.AppletVersion.name());

      if (appletVersion != null)
      {
        if (appletVersion.isEmpty())
        {
          LOGGER.error("Konnte keine Applet-Version ermitteln");
          config.putAppletVersion(appletVersion);
        }
        else
        {
          config.putAppletVersion(appletVersion);
          LOGGER.info("Applet-Version ist {}", appletVersion);
        }

        String appletID = AbstractToken.readAppletIDAndVersionFromToken(securityDevice);
        if (appletID != null && !appletID.isEmpty())
        {
          config.putApplicationID(appletID);
          LOGGER.info("ApplicationID ist {}", appletID);
        }
      }
      else
      {
        config.putAppletVersion("");
        LOGGER.error("F\u00fcr diesen Sicherheitstoken konnten keine Ger\u00e4teinformationen ermittelt werden.");
      }
    }
    else
    {
      config.putAppletVersion("");
    }
  }

  /**
   * Arrays.equals also compares lengths, so only a 16-byte array can match; a different hash is
   * copied in (the first 16 bytes) and the cached PIN is discarded.
   */
  public void checkPinCache(byte[] certHash)
  {
    if (!Arrays.equals(certHash, this.certHash))
    {
      System.arraycopy(certHash, 0, this.certHash, 0, 16);
      clearPinCache();
    }
  }

  public void clearPinCache()
  {
    LOGGER.info("Passwort wird verworfen");

    // The timer is cancelled outside pinCacheLock; this also runs on the timer thread through
    // TimerClearPinCache.
    if (timer != null)
    {
      timer.cancel();
      timer = null;
    }

    synchronized (pinCacheLock)
    {
      if (CachedPin != null)
      {
        CachedPin.set("");
      }
    }

    LOGGER.trace("Passwort verworfen");
  }

  /**
   * => use getPinStatus() instead
   *
   * @return security device pin state
   * @throws SecurityDeviceException
   */
  private int getPinStatus_internal() throws SecurityDeviceException
  {
    synchronized (securityDeviceLock)
    {

      if (isSimulatedToken())
      {
        getSecurityDevice();

        try
        {
          String simulatedPinStatus = Config.loadConfiguration().getSimulatedPinStatus();
          try
          {
            return Integer.parseInt(simulatedPinStatus);
          }
          catch (NumberFormatException e)
          {
            throw new SecurityDeviceException(simulatedPinStatus);
          }
        }
        catch (ConfigNotFoundException | FailedToLoadConfigurationException e)
        {
          throw new RuntimeException(e);
        }
      }
      else
      {
        return getSecurityDevice().getPinStatus();
      }

    }
  }

  public ReadOnlyBooleanProperty getInitializingProperty()
  {
    return initializing.getReadOnlyProperty();
  }

  /**
   * update pin on securityDevice
   *
   * @throws SecurityDeviceException
   * @sideEffect clear pinCache
   */
  public void changePin(String oldPin, String newPin) throws SecurityDeviceException, IOException
  {
    synchronized (securityDeviceLock)
    {

      clearPasswordStatusCaches();

      try
      {
        getSecurityDevice().changePin(oldPin, newPin);
        resetPinErrorCounter();
      }
      catch (PinErrorException pee)
      {
        incPinErrorCounter();
        throw pee;
      }
      clearPinCache();

      clearBlackList();

    }
  }

  /**
   * Simulated tokens accept only one fixed PUK, after which the simulated PIN status is set to
   * statusNone; any other PUK throws PinIncorrectException. Real devices reset the PIN with the
   * PUK, and the error counter is not touched here.
   */
  public void changePinWithPuk(String puk, String newPin) throws SecurityDeviceException, IOException
  {
    synchronized (securityDeviceLock)
    {

      clearPasswordStatusCaches();

      if (isSimulatedToken())
      {
        if ("123456789012345".equals(puk))
        {
          try
          {
            Config.loadConfiguration().setSimulatedPinStatus("" + Constants.PinState.statusNone.getValue());
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }
        else
        {
          throw new PinIncorrectException();
        }
      }
      else
      {
        getSecurityDevice().resetPin(puk, newPin);
      }

      clearPinCache();
      clearBlackList();

    }
  }

  /**
   * Run before operations that may change PIN or PUK state, so a later status query reads the
   * device again rather than a value from before the operation.
   */
  @Override
  public void clearPasswordStatusCaches()
  {
    synchronized (securityDeviceLock)
    {
      LOGGER.info("clearPasswordStatusCaches");
      pinStatusCache.invalidateCurrent();
      pukStatusCache.invalidateCurrent();
    }
  }

  /**
   * The PIN may be null, as in initSecurityDevice_internal; every failure is wrapped in
   * CertificateRetrievalFailedException, and PIN errors also raise the counter.
   */
  public byte[] getEncryptionCertificate(String pin)
  {
    byte[] encrCert;
    synchronized (securityDeviceLock)
    {

      clearPasswordStatusCaches();

      try
      {
        encrCert = getSecurityDevice().getEncrCert(pin);
        resetPinErrorCounter();
      }
      catch (PinErrorException e)
      {
        incPinErrorCounter();
        LOGGER.error("Failed to obtain the Encryption Certificate from the Token");
        throw new CertificateRetrievalFailedException(e.getMessage(), e);
      }
      catch (Exception e)
      {
        LOGGER.error("Failed to obtain the Encryption Certificate from the Token");
        throw new CertificateRetrievalFailedException(e.getMessage(), e);
      }
    }
    return encrCert;
  }

  /**
   * Unlike cmsAuthenticateCertificates, this also discards the cached PIN and passes the caller's
   * listener, returning the whole result after rejecting null registration data.
   */
  public RegistrationInfo createCSR(char[] pin, EsiclCSRInfo csrInfo, RegistrationStepListener registrationStepListener)
  {
    synchronized (securityDeviceLock)
    {

      clearPasswordStatusCaches();
      this.clearPinCache();

      RegistrationInfo result = createCSR(pin, csrInfo, BaseConfiguration.getConfig(), registrationStepListener);

      if (result.getRegistrationData() == null)
      {
        throw new CertificateSigningRequestGenerationFailedException("RegistrationData von Esicl ist null.");
      }

      return result;
    }
  }

  public String calculateFingerPrint(byte[] registrationData)
  {
    synchronized (securityDeviceLock)
    {

      // The device computes the fingerprint; a missing device is created first by
      // getSecurityDevice.
      return getSecurityDevice().getFingerPrint(registrationData);
    }
  }

  @Override
  public void updatePin(String newPin)
  {
    // PIN WIEDERVERWENDUNG
    synchronized (securityDeviceLock)
    {

      // Does nothing unless PIN caching is enabled in the configuration.
      if (BaseConfiguration.getConfig().isPinCachingEnabled())
      {
        if (timer != null)
        {
          timer.cancel();
          timer = null;
        }

        synchronized (pinCacheLock)
        {
          // StringUtils.substring keeps at most 15 characters and leaves null as null.
          CachedPin.set(StringUtils.substring(newPin, 0, 15));
        }

        timer = new Timer();
        String pin_caching_timeout = BaseConfiguration.getConfig().get(Config.Property.pin_caching_timeout);
        // The configured timeout string is turned into milliseconds; with 300000 ms the PIN is
        // cleared five minutes after this call, and each new call restarts that period.
        int timeout = de.norrivia.authenticator.conf.Constants.getPIN_CHACHE_TIMEOUT_MS(pin_caching_timeout);
        Date pinCachingEndTime = new Date(System.currentTimeMillis() + timeout);
        LOGGER.info("Passwort Caching wird um [" + pinCachingEndTime + "] zur\u00fcckgesetzt");
        timer.schedule(new TimerClearPinCache(this), pinCachingEndTime);
      }
    }
  }

  /**
   * Runs on the Timer thread and clears the cached PIN of the given token, which also cancels and
   * drops that token's timer.
   */
  public class TimerClearPinCache extends TimerTask
  {
    private final AbstractToken esiclCrypto;

    TimerClearPinCache(AbstractToken esiclCrypto)
    {
      this.esiclCrypto = Objects.requireNonNull(esiclCrypto);
    }

    @Override
    public void run()
    {
      esiclCrypto.clearPinCache();
    }
  }

  /**
   * Stores the applet ID of a NorriviaStick2; if none is found, or for any other device, both
   * applet ID and version are set to empty strings in the configuration.
   */
  public static void getAppletIDFromToken(SecurityDevice securityDevice) throws SecurityDeviceException
  {
    if (securityDevice instanceof NorriviaStick2)
    {

      String appletID = AbstractToken.readAppletIDAndVersionFromToken(securityDevice);
      if (appletID != null)
      {
        if (appletID.isEmpty())
        {
          LOGGER.error("Konnte keine Applet ID ermitteln");
          BaseConfiguration.getConfig().putApplicationID("");
          BaseConfiguration.getConfig().putAppletVersion("");
        }
        else
        {
          BaseConfiguration.getConfig().putApplicationID(appletID);
          LOGGER.info("Applet-ID ist {}", appletID);
        }
      }
      else
      {
        BaseConfiguration.getConfig().putApplicationID("");
        BaseConfiguration.getConfig().putAppletVersion("");
        LOGGER.error("F\u00fcr diesen Sicherheitstoken konnten keine Ger\u00e4teinformationen ermittelt werden.");
      }
    }
    else
    {
      BaseConfiguration.getConfig().putApplicationID("");
      BaseConfiguration.getConfig().putAppletVersion("");
      LOGGER.info("F\u00fcr diesen Sicherheitstoken ist keine Applet verf\u00fcgbar.");
    }
  }

  public static String readAppletIDAndVersionFromToken(SecurityDevice securityDevice) throws SecurityDeviceException
  {
    Map<String, String> infos = new HashMap<>();
    securityDevice.getSecurityDeviceInfo(infos);
    String appletID = infos.get(SecurityDevice.SecurityDeviceInfos.AppletId.name());
    String appletVersion = infos.get(SecurityDevice.SecurityDeviceInfos.AppletVersion.name());

    // Joins ID and version with the dots removed; example: ID "A1" and version "2.3.0" give
    // "A1230".
    return appletID + appletVersion.replace(".", "");
  }

  public void clearBlackList()
  {
    // Can open the device, because getUniqueIdentifier initializes it when no identifier is
    // cached.
    String localUniqueIdentifier = getUniqueIdentifier();
    LOGGER.trace("Blacklisten werden f\u00fcr aktuellen Token {} geleert", localUniqueIdentifier);

    if (blackListManagers.containsKey(localUniqueIdentifier))
    {
      blackListManagers.get(localUniqueIdentifier).clear();
    }
    LOGGER.trace("Blacklisten wurden f\u00fcr aktuellen Token geleert");
  }

  /**
   * Creates a manager for the current identifier on first request and returns the same one
   * afterwards; every token whose certificate cannot be read shares the manager under
   * "noIdentifier".
   */
  public BlacklistManager getBlacklistManager()
  {
    String localUniqueIdentifier = getUniqueIdentifier();

    if (!blackListManagers.containsKey(localUniqueIdentifier))
    {
      blackListManagers.put(localUniqueIdentifier, new BlacklistManager());
    }
    return blackListManagers.get(localUniqueIdentifier);
  }

  /**
   * Logs the request data at debug level with common name, activation code, activation ID and
   * token-binding verifier replaced by "****"; String.replace masks every literal occurrence.
   */
  protected void dumbCsrInfo(EsiclCSRInfo csrInfo)
  {
    String activationId = csrInfo.getActivationId();
    String activationCode = csrInfo.getActivationCode();
    String commonName = csrInfo.getCommonName();
    String tokenBindingVerifier = csrInfo.getTokenBindingVerifier();

    String csrInfoString = csrInfo.toString();
    if (commonName != null)
    {
      csrInfoString = csrInfoString.replace(commonName, "****");
    }
    if (activationCode != null)
    {
      csrInfoString = csrInfoString.replace(activationCode, "****");
    }
    if (activationId != null)
    {
      csrInfoString = csrInfoString.replace(activationId, "****");
    }

    if (tokenBindingVerifier != null)
    {
      csrInfoString = csrInfoString.replace(tokenBindingVerifier, "****");
    }

    LOGGER.debug("Creating CSR with data: " + csrInfoString);

  }

}
