/*
 * Holds the plugin's admin settings as a JAXB-bound bean whose values are mostly strings, together
 * with the settings keys derived from the class name. Each setter checks its value as it arrives
 * and throws AdoAdminResourceException for overlong text, unknown time zones, values below the
 * minimums or flags other than "true" and "false"; depending on the field, empty input keeps,
 * defaults or stores the value. The mode comes from content: a non-empty basic-auth user means CE
 * and a non-empty web URL means on-prem. validateConfig re-checks the combined state, including
 * the language codes and the upper connection limits that the setters leave alone.
 */
package com.welmenix.confluence.plugin.config;

import com.atlassian.confluence.core.TimeZone;
import com.welmenix.confluence.plugin.rest.admin.AdoAdminResourceException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AdoPluginConfig {

	/**
	 * Prefix for every settings key below, so each key is the fully qualified class name, a dot
	 * and the field name, for example the class name followed by ".adoPoolSize".
	 */
	public static final String NAMESPACE = AdoPluginConfig.class.getName();
	
	/**
	 * Upper length bound applied by the string setters and checked again in validateConfig.
	 */
	private static final int INPUT_FIELD_MAX_LENGTH = 10000;
	/**
	 * Pool size must lie within 1..35 and threshold within 2..40. The setters enforce only the
	 * minimums; validateConnectionSettings adds the maximums and the rule that the threshold must
	 * exceed the pool size.
	 */
	public static final int MIN_POOL_SIZE = 1;
	public static final int MIN_THRESHOLD = 2;
	public static final int MAX_POOL_SIZE = 35;
	public static final int MAX_THRESHOLD = 40;
	/**
	 * The defaults are strings because every connection setting is stored as text, and the pool
	 * and threshold getters and setters fall back to them on empty input.
	 */
	private static final String DEFAULT_POOL_SIZE = "20";
	private static final String DEFAULT_THRESHOLD = "25";

	/* web page server configuration */
	public static final String ADO_WEB_URL = NAMESPACE + ".adoWebBaseUrl";
	public static final String ADO_REST_ID = NAMESPACE + ".adoWebRestId";
	public static final String ADO_REST_SECRET = NAMESPACE + ".adoWebRestSecret";
	public static final String ADO_LANGUAGES = NAMESPACE + ".adoLanguages";
	public static final String ADO_TIMEZONE = NAMESPACE + ".adoTimeZone";
	public static final String ADO_CACHE = NAMESPACE + ".adoCache";

	/* ce server configuration */
	public static final String ADO_REST_BASIC_AUTH_USER = NAMESPACE + ".adoBasicUser";
	public static final String ADO_REST_BASIC_AUTH_PASSWORD = NAMESPACE + ".adoBasicPassword";

	/* connection pool configuration */
	public static final String ADO_POOL_SIZE = NAMESPACE + ".adoPoolSize";
	public static final String ADO_THRESHOLD = NAMESPACE + ".adoThreshold";

	/* access configuration */
	public static final String ADO_ALLOW_ANON = NAMESPACE + ".allowAnon";
	public static final String ADO_RESTRICTED_RIGHTS = NAMESPACE + ".restrictedRightsGroup";
	public static final String ADO_IS_RESTRICTED_RIGHTS = NAMESPACE + ".adoIsRestrictedRightsGroup";
	public static final String ADO_IS_GLOBAL_RIGHTS = NAMESPACE + ".adoIsGlobalRightsGroup";

	/**
	 * An empty string means unset: isOnPrem and isCe choose the mode only by whether adoWebBaseUrl
	 * or adoBasicUser is non-empty.
	 */
	private String adoWebBaseUrl = "";
	private String adoWebRestId = "";
	private String adoWebRestSecret = "";
	private String adoLanguages = "en,de";
	private String adoTimeZone = "";
	private String adoCache = "false";
	private String adoBasicUser = "";
	private String adoBasicPassword = "";
	private String adoPoolSize = DEFAULT_POOL_SIZE;
	private String adoThreshold = DEFAULT_THRESHOLD;
	private String allowAnon = "false";

	/* is the secret set in DC? */
	private boolean isSecretSet = false;
	/* is the secret set for restricted rights in DC? */
	private boolean isRestrictedSecretSet = false;
	/* is the password set in CE? */
	private boolean isPasswordSet = false;
	/**
	 * The getter returns "[]" whenever this is empty, so callers never see an empty string for the
	 * group.
	 */
	private String restrictedRightsGroup = "[]";
	private String adoIsRestrictedRightsGroup = "false";
	private String adoIsGlobalRightsGroup = "false";



    @XmlElement
    public String getAdoWebBaseUrl() {
        return adoWebBaseUrl;
    }

    @XmlElement
    public void setAdoWebBaseUrl(final String adoWebUrl) throws MalformedURLException, URISyntaxException, AdoAdminResourceException {
    	// Length is checked before the empty test, so an oversized value throws even though empty
    	// input is ignored. new URL rejects unknown protocols and toURI rejects strings that are
    	// not valid URIs, such as ones with spaces; both exceptions reach the caller unchanged.
    	if (adoWebUrl.length() > INPUT_FIELD_MAX_LENGTH) {
            throw new AdoAdminResourceException("Value for [adoWebUrl] cannot be longer than " + INPUT_FIELD_MAX_LENGTH + " characters!");
        }
		// An empty URL leaves the current value unchanged
		if (adoWebUrl.isEmpty()) {
			return;
		}
		// Validate URL
		URL url = new URL(adoWebUrl);
		url.toURI();
        this.adoWebBaseUrl = adoWebUrl;
    }

    @XmlElement
    public String getAdoWebRestId() {
        return adoWebRestId;
    }

    @XmlElement
    public void setAdoWebRestId(final String adoRestId) throws AdoAdminResourceException {
    	// Only the length is checked, so empty is accepted here; in on-prem mode an empty ID then
    	// makes isNotSetup return true.
    	if (adoRestId.length() > INPUT_FIELD_MAX_LENGTH) {
            throw new AdoAdminResourceException("Value for [adoRestId] cannot be longer than " + INPUT_FIELD_MAX_LENGTH + " characters!");
        }
        
        this.adoWebRestId = adoRestId;
    }

    @XmlElement
    public String getAdoWebRestSecret() {
        return adoWebRestSecret;
    }

    @XmlElement
    public void setAdoWebRestSecret(final String adoRestSecret) throws AdoAdminResourceException {
    	if (adoRestSecret.length() > INPUT_FIELD_MAX_LENGTH) {
            throw new AdoAdminResourceException("Value for [adoRestSecret] cannot be longer than " + INPUT_FIELD_MAX_LENGTH + " characters!");
        }
    	
        this.adoWebRestSecret = adoRestSecret;
    }

    @XmlElement
	public String getAdoLanguages() {
		return adoLanguages;
	}

    @XmlElement
	public void setAdoLanguages(String languages) throws AdoAdminResourceException {
    	// The codes are stored without checking them; _validateLanguages, called from
    	// validateConfig, is what rejects unknown codes.
    	if (languages.length() > INPUT_FIELD_MAX_LENGTH) {
            throw new AdoAdminResourceException("Value for [languages] cannot be longer than " + INPUT_FIELD_MAX_LENGTH + " characters!");
        }
		this.adoLanguages = languages;
	}

    @XmlElement
	public String getAdoTimeZone() {
		return adoTimeZone;
	}

    @XmlElement
	public void setAdoTimeZone(final String sTimezoneID) throws AdoAdminResourceException {
		// An empty ID keeps the previous zone rather than clearing it. Any other ID must exactly
		// match the getID of one of Confluence's sorted time zones, which is found by a linear
		// scan.
		if (sTimezoneID.isEmpty()) {
			return;
		}


		List<TimeZone> aTimezonelist = TimeZone.getSortedTimeZones();
		TimeZone  aSearchedTimezone = aTimezonelist.stream().filter(aTimezone->sTimezoneID.equals(aTimezone.getID())).findAny().orElse(null);
		if (aSearchedTimezone == null) {
			throw new AdoAdminResourceException("Value of passed time zone ID is not among supported timezones");
		}
		this.adoTimeZone = sTimezoneID;
	}

	@XmlElement
	public String getAdoPoolSize() {
		return (!adoPoolSize.isEmpty()) ? adoPoolSize : DEFAULT_POOL_SIZE;
	}

	@XmlElement
	public void setAdoPoolSize(final String poolSize) throws AdoAdminResourceException {
		// Empty input resets to "20". Integer.parseInt throws an unchecked NumberFormatException
		// for non-numeric text. Values above MAX_POOL_SIZE pass here, and only validateConfig
		// catches them.
		if (poolSize.isEmpty()) {
			this.adoPoolSize = DEFAULT_POOL_SIZE;
			return;
        }
		if (Integer.parseInt(poolSize) < MIN_POOL_SIZE) {
            throw new AdoAdminResourceException("Value for [poolSize] must be " + MIN_POOL_SIZE + " or higher!");
		}
		
        this.adoPoolSize = poolSize;
	}
	
	@XmlElement
	public String getRestrictedRightsGroup() {
		return (!restrictedRightsGroup.isEmpty()) ? restrictedRightsGroup : "[]";
	}

	@XmlElement
	public void setAdoRestrictedRightsGroup(final String restrictedRightsGroup) {
        this.restrictedRightsGroup = restrictedRightsGroup;
	}
	
	@XmlElement
	public String getAdoIsRestrictedRightsGroup() {
		return (!adoIsRestrictedRightsGroup.isEmpty()) ? adoIsRestrictedRightsGroup : "false";
	}

	@XmlElement
	public void setAdoIsRestrictedRightsGroup(final String adoIsRestrictedRightsGroup) {
        this.adoIsRestrictedRightsGroup = adoIsRestrictedRightsGroup;
	}
	
	@XmlElement
	public String getAdoIsGlobalRightsGroup() {
		return (!adoIsGlobalRightsGroup.isEmpty()) ? adoIsGlobalRightsGroup : "false";
	}

	@XmlElement
	public void setAdoIsGlobalRightsGroup(final String adoIsGlobalRightsGroup) {
        this.adoIsGlobalRightsGroup = adoIsGlobalRightsGroup;
	}

	@XmlElement
	public String getAdoThreshold() {
		return (!adoThreshold.isEmpty()) ? adoThreshold : DEFAULT_THRESHOLD;
	}

	@XmlElement
	public void setAdoThreshold(final String threshold) throws AdoAdminResourceException {
		// Same rules as setAdoPoolSize: empty resets to "25" and values below 2 throw. The upper
		// bound and the threshold-above-pool-size rule are checked only by validateConfig.
		if (threshold.isEmpty()) {
			this.adoThreshold = DEFAULT_THRESHOLD;
			return;
        }
		if (Integer.parseInt(threshold) < MIN_THRESHOLD) {
            throw new AdoAdminResourceException("Value for [threshold] must be " + MIN_THRESHOLD + " or higher!");
		}

        this.adoThreshold = threshold;
	}

	@XmlElement
	public String getAllowAnon() {
		return allowAnon;
	}

	@XmlElement
	public void setAllowAnon(final String allowAnon) throws AdoAdminResourceException {
		// The comparison is exact and case-sensitive, so "TRUE" throws, and empty input is stored
		// as "false".
		if ((!allowAnon.equals("true") && !allowAnon.equals("false")) && !allowAnon.isEmpty()) {
            throw new AdoAdminResourceException("Value for [allowAnon] is invalid!");
        }

		if (allowAnon.isEmpty()) {
			this.allowAnon = "false";
			return;
        }

		this.allowAnon = allowAnon;
  }

  @XmlElement
  public String getAdoCache() {
    return adoCache;
  }

  @XmlElement
  public void setAdoCache(final String adoCache) throws AdoAdminResourceException {

    // Unlike setAllowAnon, empty input gets no default and throws.
    if (!adoCache.equals("true") && !adoCache.equals("false")) {
      throw new AdoAdminResourceException("Value for [adoCache] is invalid!");
    }

    this.adoCache = adoCache;
  }
	
    @XmlElement
    public String getAdoBasicUser() {
        return adoBasicUser;
    }

    @XmlElement
    public void setAdoBasicUser(final String adoBasicUser) throws AdoAdminResourceException {
    	if (adoBasicUser.length() > INPUT_FIELD_MAX_LENGTH) {
            throw new AdoAdminResourceException("Value for [adoBasicUser] cannot be longer than " + INPUT_FIELD_MAX_LENGTH + " characters!");
        }

        this.adoBasicUser = adoBasicUser;
    }

    @XmlElement
    public String getAdoBasicPassword() {
        return adoBasicPassword;
    }
	
    @XmlElement
    public void setAdoBasicPassword(final String adoBasicPassword) throws AdoAdminResourceException {
    	if (adoBasicPassword.length() > INPUT_FIELD_MAX_LENGTH) {
            throw new AdoAdminResourceException("Value for [adoBasicPassword] cannot be longer than " + INPUT_FIELD_MAX_LENGTH + " characters!");
        }
    	
        this.adoBasicPassword = adoBasicPassword;
    }
    
  @XmlElement
  public boolean getIsPasswordSet() {
    return this.isPasswordSet;
  }

  @XmlElement
  public void setIsPasswordSet(final boolean isPasswordSet) {
    this.isPasswordSet = isPasswordSet;
  }
    
  @XmlElement
	public boolean getIsSecretSet() {
    return this.isSecretSet;
  }

	@XmlElement
  public void setIsSecretSet(final boolean isSecretSet) {
    this.isSecretSet = isSecretSet;
  }

	@XmlElement
  public boolean getIsRestrictedSecretSet() {
    return this.isRestrictedSecretSet;
  }

  @XmlElement
  public void setIsRestrictedSecretSet(final boolean isRestrictedSecretSet) {
    this.isRestrictedSecretSet = isRestrictedSecretSet;
  }

  public boolean isCe() {
    // CE mode is signalled only by a non-empty basic-auth user, whatever the password is.
    return this.adoBasicUser != null && !this.adoBasicUser.isEmpty();
  }

  public boolean isOnPrem() {
    return this.adoWebBaseUrl != null && !this.adoWebBaseUrl.isEmpty();
  }

  	public boolean isNotSetup() {

		String adoWebBaseUrl = getAdoWebBaseUrl();
    String adoWebRestId = getAdoWebRestId();
    String adoWebRestSecret = getAdoWebRestSecret();
		String adoBasicUser = getAdoBasicUser();
    String adoBasicPassword = getAdoBasicPassword();

    // isCe already requires a non-empty user, so in this branch the method reports not set up only
    // when the password is empty. Outside CE, all three on-prem fields must be non-empty; with no
    // user and no URL the result is true.
    if (isCe()) {
      return (adoBasicUser == null || adoBasicUser.isEmpty()) || (adoBasicPassword == null || adoBasicPassword.isEmpty());
    }
    
    return (adoWebBaseUrl == null || adoWebBaseUrl.isEmpty()) 
      || (adoWebRestId == null || adoWebRestId.isEmpty()) 
      || (adoWebRestSecret == null || adoWebRestSecret.isEmpty());
  }

  public boolean isSetup() {
    return !isNotSetup();
  }  

  public boolean isCacheEnabled() {
  	return adoCache.equals("true");
  }

  public boolean isAllowAnonymousEnabled() {
  	return allowAnon.equals("true");
  }

	private boolean _validateURL (String url) {
		// Skip validation if url is empty.
		if (url.equals("")) {
			return true;
		}

		// Validate URL
		try {
			URL aUrl = new URL(url);
			aUrl.toURI();
			return true;
		} catch(MalformedURLException | URISyntaxException e) {
			return false;
		}
	}

  private boolean _validateLanguages (String adolanguages) {
		
		// Each comma-separated part must be a code returned by Locale.getISOLanguages. Parts are
		// not trimmed, so "en,de" passes but "en, de" fails on " de"; an empty string is valid.
		if (adolanguages.length() == 0) {
			return true;
		}
    try {
      List<String> validLanguages = Arrays.asList(Locale.getISOLanguages());
      String[] passedLanguages = adolanguages.split(",");

      for(String language: passedLanguages) {
				if (!validLanguages.contains(language)) {
					return false;
				}
			}

			return true;

    } catch (Exception e) {
      return false;
    }
  }

  public boolean validateConfig () {
    
    // Having both a basic-auth user and a web URL is rejected at once. The checks below accumulate
    // with &=, so every check runs; when neither mode is configured, neither block runs and the
    // result is true.
    if (isCe() && isOnPrem())
    {
      return false;
    }

		boolean valid = true;
    if (isOnPrem()) {
      valid &= this.adoWebBaseUrl instanceof String;
      valid &= this._validateURL(this.adoWebBaseUrl);
			valid &= this.adoWebBaseUrl.length() <= INPUT_FIELD_MAX_LENGTH;
      valid &= this.adoWebRestId instanceof String;
      valid &= this.adoWebRestId.length() <= INPUT_FIELD_MAX_LENGTH;
      valid &= this.adoWebRestSecret instanceof String;
      valid &= this.adoWebRestSecret.length() <= INPUT_FIELD_MAX_LENGTH;
      valid &= this.adoLanguages instanceof String;
			valid &= this.adoLanguages.length() <= INPUT_FIELD_MAX_LENGTH;
      valid &= this.adoTimeZone instanceof String;
      valid &= this.adoCache.equals("true") || this.adoCache.equals("false");
      valid &= this.allowAnon.equals("true") || this.allowAnon.equals("false");
      valid &= this._validateLanguages(this.adoLanguages);
			// Parses the stored strings, which the setters keep numeric or at their defaults. This
			// is where an out-of-range pair is caught, for example pool 36 or threshold 41, or
			// pool 25 with threshold 20.
			valid &= AdoPluginConfig.validateConnectionSettings(Integer.parseInt(this.adoPoolSize), Integer.parseInt(this.adoThreshold));

		}


		if (isCe()) {
			valid &= this.adoBasicUser instanceof String;
			valid &= this.adoBasicUser.length() <= INPUT_FIELD_MAX_LENGTH;
			valid &= this.adoBasicPassword instanceof String;
			valid &= this.adoBasicPassword.length() <= INPUT_FIELD_MAX_LENGTH;
      valid &= this.adoTimeZone instanceof String;
      valid &= this.adoCache.equals("true") || this.adoCache.equals("false");
			valid &= this.allowAnon.equals("true") || this.allowAnon.equals("false");
			valid &= AdoPluginConfig.validateConnectionSettings(Integer.parseInt(this.adoPoolSize), Integer.parseInt(this.adoThreshold));
    }

    return valid;
  }


  /**
   * Emptying the URL makes isOnPrem false, so a config switched to CE then passes the both-modes
   * check in validateConfig.
   */
  public void clearOnPremConfig () {

    this.adoWebBaseUrl = "";
    this.adoWebRestId = "";
    this.adoWebRestSecret = ""; 
  }

  /**
   * Emptying the user makes isCe false, so the CE checks are skipped and the on-prem rules decide
   * isNotSetup and validateConfig.
   */
  public void clearCEConfig () {

    this.adoBasicUser = "";
    this.adoBasicPassword = "";

  }

	/**
	 * Worked examples: pool 20 with threshold 25 is valid; pool 35 with threshold 35 is invalid
	 * because the threshold must be strictly greater; pool 0 fails the range check whatever the
	 * threshold is.
	 */
	public static boolean validateConnectionSettings (int poolSize, int threshold) {

		boolean isNotValid = !(poolSize >= MIN_POOL_SIZE && poolSize <= MAX_POOL_SIZE);
		// checks if threshold is in range
		isNotValid = isNotValid || !(threshold >= MIN_THRESHOLD && threshold <= MAX_THRESHOLD);
		// checks if threshold is indeed higher than pool size
		isNotValid = isNotValid || !(threshold > poolSize);

		return !isNotValid;

	}

}
