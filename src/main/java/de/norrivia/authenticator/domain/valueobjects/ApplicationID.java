/*
 * Holds a minimal applet ID and checks it against the applet ID stored in the configuration,
 * failing when the check reports the stored ID as too low. Instances come only from
 * parseMinimalAppletID, which rejects an empty value. The public check applies only to a GD
 * StarSign USB token and first asks the crypto layer for the token's applet ID. It then hands the
 * configured ID to the protected comparison.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.token.GdStarSignCryptoUsbToken;
import de.norrivia.authenticator.updater.Applet2;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationID extends Applet2 {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationID.class);
	
	
	private ApplicationID(String value) {
		super(value);
		
	}

	public void ensureCompatibleWithCurrentAppletID(ApplicationID appletList) throws MinimalAppletIDIncompatibleToCurrentAppletIDException, SecurityDeviceException {
		
		// For any other current token the method returns without checking.
		if ((Object) MainApp.getConfig().getCurrentToken() instanceof GdStarSignCryptoUsbToken) {
			MainApp.getEsiclCrypto().getAppletIDFromToken(); 
			//Applet-Id aus dem Token connfig holen
			String eopReferenceID = MainApp.getConfig().getApplicationID();
			ensureCompatibleWithCurrentAppletID(eopReferenceID, appletList);
		}
		
	}
	
protected void ensureCompatibleWithCurrentAppletID(
			String eopReferenceID_String, ApplicationID appletList) 
					throws MinimalAppletIDIncompatibleToCurrentAppletIDException 
			{
		
		//Aus dem Config die Applet-Id holen und als String ausgeben
		String eopReferenceID = MainApp.getConfig().getApplicationID();
		// Compares the configured ID with this object's applet. When isAppletIDHigher reports
		// true, the exception records the ID passed in as the current ID and the applet's string
		// form as the requested minimum.
		if(isAppletIDHigher(eopReferenceID, appletList.getApplet())){
				LOGGER.warn("Applet ID ist kleiner als die Minimal Applet ID. Aktion wird abgebrochen!");
				
				MinimalAppletIDIncompatibleToCurrentAppletIDException maID = new MinimalAppletIDIncompatibleToCurrentAppletIDException();
				maID.setCurrentID(eopReferenceID_String);
				maID.setRequestedMinimialID(appletList.getApplet().toString());
				throw maID;
			}
			
	}

	public static ApplicationID parseMinimalAppletID(UseCaseParameter useCaseParameter) {
		String value = useCaseParameter.asString();
		// An empty parameter ends the action with MinimalAppletNotSetException instead of building
		// an ID.
		if (value.isEmpty()) {
			LOGGER.warn("Leere minimal Applet ID. Aktion wird abgebrochen!");
			throw new MinimalAppletNotSetException();
		}
	
		return new ApplicationID(value);
	}

		public synchronized  String getAppletID() {
			// Returns the configured application ID, not the value held by this object.
			return MainApp.getConfig().getApplicationID();
		}


}
