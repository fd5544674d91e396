/*
 * Parses pipe-separated applet ID strings and decides whether a token's applet ID is outdated
 * against such a list. Each ID is a letter plus nine digits (the RID, group 1) followed by seven
 * two-digit groups 2 to 8; group 5 is the package, 6 the applet, and 7 plus 8 the version. Parsing
 * writes into one static list shared by all instances, so each constructor call replaces what
 * every instance sees through getApplet. Comparison runs through checkIfAppletIDIsHigher, which
 * splits the token's ID with the static getters and tests each listed ID with
 * pruefeObAppletVersionUnterstuetzt.
 */
package de.norrivia.authenticator.updater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Applet2
{
	/**
	 * Shared by every instance and rewritten by each parse; it becomes null after an empty input
	 * string.
	 */
	public static ArrayList applet = new ArrayList();
    private static final Logger LOGGER = LoggerFactory.getLogger(Applet2.class);

    /** RegEx */
    private static final String REGEX = "([A-Z][0-9]{23})";
    /**
     * Example: A12345678901020304050607 gives RID A123456789, groups 2 to 8 as 01 to 07, package
     * 04, applet 05 and version 0607.
     */
    private static final String APPLETID_REGEX = "([A-Za-z][0-9]{9})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})";

    /**
     * @param applet_string vom Applet 2
     */
    public Applet2(String applet_string)
    {
        // Only fills the shared static list; a malformed part throws IllegalArgumentException out
        // of the constructor.
        parseAppletIDs(applet_string);
    }
    
    /**
     * Returns the shared list itself, not a copy; a null argument throws NullPointerException at
     * isEmpty.
     */
    static ArrayList parseAppletIDs(String applet_string) throws IllegalArgumentException
    {
      if (applet == null)
      {
        applet = new ArrayList();
      }
      // Clearing first means earlier IDs never survive a new parse; an empty input then replaces
      // the list with null.
      applet.clear();
      
      if (applet_string.isEmpty())
      {
        applet = null; 
      }
      else
      {

        // The bar is quoted because in a regex it means alternation; unquoted, split would cut
        // between every character.
        String[] applet_list = applet_string.split(Pattern.quote("|"));
        if (applet_list == null)
        {
          applet=null;
          throw new IllegalArgumentException("Ungültige Applet 2 Struktur: [" + applet_string + "]");
        }
        
        LOGGER.debug("{} Applet IDs erhalten", applet_list.length);

        // REGEX wants an uppercase letter and 23 digits found anywhere in the part, so surrounding
        // text is dropped and only the 24-character match is kept.
        Pattern pattern = Pattern.compile(REGEX, Pattern.DOTALL);
        for (int i = 0; i < applet_list.length; i++) // zerlegt die Liste in seine einzelnen AppletIDs
        {
          String appltID = applet_list[i];
          
          Matcher matcher = pattern.matcher(appltID);
          
          // A bad part aborts the whole parse, but IDs added before it remain in the shared list.
          if (!matcher.find())
          {
            LOGGER.debug("AppletID [" + appltID + "] fehlerhaft kodiert");
  
            throw new IllegalArgumentException("Ungültige AppletID Struktur: [" + appltID + "]");
          }
          String specificApplet = matcher.group(1);
          LOGGER.debug("AppletID: " + specificApplet);
          // Index i always equals the current size, so this is a plain append in input order.
          applet.add(i,specificApplet);
        } 
      }


      return applet;
    }

    /**
     * @param referenceID Applet-ID des Tokens
     * @param appletIDList erhaltene Applet-IDs
     * @return true, wenn eine der erhaltenen ID's höher ist
     */
    public boolean isAppletIDHigher(String referenceID, ArrayList appletIDList)
    {
        return checkIfAppletIDIsHigher(referenceID, appletIDList);
    }

    /**
     * @param currentAppletID
     * @param appletIDList
     * @return true, wenn eine der erhaltenen ID's höher ist oder nicht geparst werden konnte
     */
    static boolean checkIfAppletIDIsHigher(String currentAppletID, ArrayList appletIDList)
    {
    	LOGGER.debug("real Applet-ID=" + currentAppletID);
    	LOGGER.debug("AppletList from Web = " + appletIDList.toString());

    	// If the token's own ID does not parse, its RID is empty and no parsed listed entry can
    	// match it.
    	String RID_TOKEN = getRIDFromAppletID(currentAppletID);  // to be compared with
        String PACKAGE_TOKEN = getPackage(currentAppletID);
        String APPLET_TOKEN = getApplet(currentAppletID);
        String VERSION_TOKEN = getAppletVersion(currentAppletID);
  
    	// Returns true at the first listed ID sharing the RID and package plus applet but with a
    	// higher version, or at the first entry that does not parse; elements must be Strings or
    	// the cast throws. Example: token version 0607 (607) against listed 0610 (610) returns
    	// true.
    	Iterator iter = appletIDList.iterator();
    	while(iter.hasNext()) 
    	{
    		String id = (String) iter.next();
      		  Pattern p = Pattern.compile(APPLETID_REGEX, Pattern.DOTALL);
      	      Matcher ma = p.matcher(id);
      	      if (ma.find())
      	      {
      	    	  String RID_WEB = ma.group(1);
          LOGGER.debug(" - - - -");
          LOGGER.debug("RID="+RID_WEB);
	        	  if ( RID_WEB.equals (RID_TOKEN) )
	        	  {
	        		  // Gruppe 5 + 6: Package und Applet, Gruppe 7 + 8: Version
	        		  String x = ma.group(5) + ma.group(6);
	        		  String y = ma.group(7) + ma.group(8);
	        		  // Versions are compared as integers, so leading zeros do not matter.
	        		  if ( pruefeObAppletVersionUnterstuetzt(x, y, PACKAGE_TOKEN + APPLET_TOKEN, VERSION_TOKEN) )
	        		  {
	        	    return true;  	 	  
	      	      }
	        	  }
	          }
	          else
	          {
	            LOGGER.warn("AppletID [" + id + "] konnte nicht geparst werden. Applet-Struktur defekt");
	            // An unparsable entry counts as higher and ends the scan, even if later entries
	            // would not.
	            return true;
	          }
        }
    	return false;
    }
    
    /**
     * A differing package plus applet means this entry does not apply, giving false.
     */
    private static boolean pruefeObAppletVersionUnterstuetzt(String packageAppletAusDemWeb, String versionAusDemWeb, String packageAppletForCurrentApplet, String versionForCurrentApplet)
    {
    	LOGGER.debug("Package und Applet=" + packageAppletAusDemWeb);
    	if ( packageAppletAusDemWeb.equals(packageAppletForCurrentApplet) )
    	{
    		LOGGER.debug("Applet Version=" + versionAusDemWeb);
    		return pruefeObAppletVersionUnterstuetzt( versionAusDemWeb, versionForCurrentApplet );
    	}
    	else 
    	{
    		LOGGER.debug("Applet Package + Applet passt nicht zur RID der AppletID" );
    	  return false;
    	  
      }
    }

    /**
     * True only when the listed version is strictly greater or either string is not an integer;
     * equal versions such as 0607 and 0607 give false.
     */
    static boolean pruefeObAppletVersionUnterstuetzt(String versionAppletFromWeb, String versionAppletFromCurrentToken)
    {
    	try{
        int versionAppletFromWeb_int = Integer.parseInt(versionAppletFromWeb);
        int versionAppletFromCurrentToken_int = Integer.parseInt(versionAppletFromCurrentToken);
        
    	if ( versionAppletFromWeb_int <= versionAppletFromCurrentToken_int )
    	  return false;
    	else
    	{
    		LOGGER.warn("Dieses Applet entspricht nicht der Minimalanforderung für ein Applet");
    	    return true;	
    	}
     }catch (NumberFormatException ex){
         LOGGER.error("ParseInt failed with [" + versionAppletFromWeb + "] or [" + versionAppletFromCurrentToken + "]" + "\n" + ex.getMessage());
         return true;
     }
    }

    /**
     * @param appletID
     * @return version String
     */
    static String getAppletVersion(String appletID)
    {
        // Each getter recompiles the pattern, uses find so the ID may sit inside a longer string,
        // and returns an empty string when nothing matches.
        Pattern p = Pattern.compile(APPLETID_REGEX, Pattern.DOTALL);
        Matcher ma = p.matcher(appletID);
        if (ma.find())
        {
            String Version_tag1 = ma.group(7);
            String Version_tag2 = ma.group(8);
        	String version = Version_tag1 + Version_tag2;
        	LOGGER.debug("Applet=" + version);
        	return version;
        }
        else
          return "";
    }

    /**
     * @param appletID
     * @return Applet String
     */
    static String getApplet(String appletID)
    {
      Pattern p = Pattern.compile(APPLETID_REGEX, Pattern.DOTALL);
      Matcher ma = p.matcher(appletID);
      if(ma.find())
      {
          String Package = ma.group(6);
          LOGGER.debug("Applet=" + Package);
          return Package;
      }
      else
        return "";
    }
    
    /**
     * @param appletID
     * @return Package String
     */
    static String getPackage(String appletID) 
    {
      Pattern p = Pattern.compile(APPLETID_REGEX, Pattern.DOTALL);
      Matcher ma = p.matcher(appletID);
      if(ma.find())
      {
          String Package = ma.group(5);
          LOGGER.debug("Package=" + Package);
          return Package;
      }
      else
        return "";
    }
    
    /**
     * @param appletID
     * @return Abteilung2 String
     */
    static String getAbteilung2(String appletID) 
    {
        Pattern p = Pattern.compile(APPLETID_REGEX, Pattern.DOTALL);
        Matcher ma = p.matcher(appletID);
        if(ma.find())
        {
            String Abteilung2 = ma.group(4);
            LOGGER.debug("Abteilung2=" + Abteilung2);
            return Abteilung2;
        }
        else
          return "";
    }
    
    /**
     * @param appletID
     * @return Abteilung String
     */
    static String getAbteilung(String appletID) 
    {
        Pattern p = Pattern.compile(APPLETID_REGEX, Pattern.DOTALL);
        Matcher ma = p.matcher(appletID);
        if(ma.find())
        {
            String Abteilung = ma.group(3);
            LOGGER.debug("Abteilung=" + Abteilung);
            return Abteilung;
        }
        else
          return "";
    }

    static String getStartkodierungFromAppletID(String appletID) 
    {
        Pattern p = Pattern.compile(APPLETID_REGEX, Pattern.DOTALL);
        Matcher ma = p.matcher(appletID);
        if(ma.find())
        {
            String Startkodierung = ma.group(2);
            LOGGER.debug("Startkodierung=" + Startkodierung);
            return Startkodierung;
        }
        else
          return "";
    }
    
    /**
     * @param appletID
     * @param appletID2
     * @return true is same RID
     */
    static boolean isSameRID(String appletID, String appletID2)
    {
        // Compared ignoring case; two IDs that both fail to parse give empty RIDs and so count as
        // the same.
        String rid1 = getRIDFromAppletID(appletID);
        String rid2 = getRIDFromAppletID(appletID2);
        return rid1.equalsIgnoreCase(rid2);
    }

    /**
     * @param appletID
     * @return RID String
     */
    static String getRIDFromAppletID(String appletID) 
   {
     Pattern p = Pattern.compile(APPLETID_REGEX, Pattern.DOTALL);
     Matcher ma = p.matcher(appletID);
     if(ma.find())
     {
         String RID = ma.group(1);
         LOGGER.debug("RID=" + RID);
         return RID;
     }
     else
       return "";
   }
    
	/**
	 * Returns the shared static list, which may be null after an empty parse; it overloads the
	 * static getApplet(String).
	 */
	public ArrayList getApplet()
	{
		return applet;
	}
}
