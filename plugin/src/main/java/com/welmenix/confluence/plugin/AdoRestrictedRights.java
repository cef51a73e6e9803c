/*
 * Data bean for one restricted-rights entry, mapped to and from JSON by Jackson through the
 * @JsonProperty names, which match the field names. It holds an id, a numeric order, a Confluence
 * group, and a REST identifier and secret, and it keeps whether the secret is set as a String, not
 * a boolean.
 */
package com.welmenix.confluence.plugin;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdoRestrictedRights 
{

  // Variables
  
  @JsonProperty("uid")
  private String uid;
  /**
   * Being a primitive int, order stays 0 when the JSON leaves it out, while the String fields stay
   * null.
   */
  @JsonProperty("order")
  private int order;
  @JsonProperty("confluenceGroup")
  private String confluenceGroup;
  @JsonProperty("restIdentifier")
  private String restIdentifier;
  @JsonProperty("restSecret")
  private String restSecret;
  /**
   * Stored as free text, so any parsing into a flag is left to the code that reads it.
   */
  @JsonProperty("isSecretSet")
  private String isSecretSet;
  
  // Getter/Setter
  
  public String getUid() 
  {
    return uid;
  }
  
  public void setUid(String i_sUid) 
  {
    this.uid = i_sUid;
  }
  
  public int getOrder() 
  {
    return order;
  }

  public void setOrder(int i_iOrder) 
  {
    this.order = i_iOrder;
  }
  
  public String getConfluenceGroup() 
  {
    return confluenceGroup;
  }
  
  public void setConfluenceGroup(String i_sGroup) 
  {
    this.confluenceGroup = i_sGroup;
  }
  
  public String getRestIdentifier() 
  {
    return restIdentifier;
  }
  
  public void setRestIdentifier(String i_sId)
  {
    this.restIdentifier = i_sId;
  }
  
  public String getRestSecret() 
  {
    return restSecret;
  }
  
  public void setRestSecret(String i_sSecret) 
  {
    this.restSecret = i_sSecret;
  }

  public String getIsSecretSet() 
  {
    return isSecretSet;
  }
  
  public void setIsSecretSet(String i_sIsSecretSet) 
  {
    this.isSecretSet = i_sIsSecretSet;
  }  
}
