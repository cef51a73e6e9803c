/*
 * Reads product settings from the product.properties classpath resource. Every getter reopens and
 * reparses the file on each call, and nothing is cached. Load failures are logged and rethrown as
 * a RuntimeException with a fixed message; the original exception is logged but not attached as
 * the cause. A missing property makes the plain getters return null.
 */
package com.welmenix.confluence.plugin;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductLoader {
    
    private ProductLoader() {
        throw new IllegalStateException("Utility class");
      }
    
    private static final Logger LOG = LoggerFactory.getLogger(ProductLoader.class);
    /**
     * The leading slash resolves the name from the classpath root, not from this class's package.
     */
    private static final String PRODUCT_PROPERTIES = "/product.properties";
    
    /**
     * Retrieves the Ado product from product.properties
     */
    public static final String getProduct() throws RuntimeException { 
        // If the resource is missing, getResourceAsStream returns null and load then throws
        // NullPointerException. That exception is caught below and turned into the
        // RuntimeException. try-with-resources skips close on a null resource.
        try (InputStream aInput = ProductLoader.class.getResourceAsStream(PRODUCT_PROPERTIES)) {
            Properties prop = new Properties();
            prop.load(aInput);
            // Returns null, with no exception, when the file lacks a "product" entry.
            return prop.getProperty("product");
          } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RuntimeException("[COIS] Cannot retrieve product from properties.");
          }
      
    };
    
    /**
     * Retrieves the Ado product from product.properties as enum value
     */
    public static final EAdoProduct getAdoProduct() throws RuntimeException { 
        String product = getProduct();
        // Matching is exact and case-sensitive, so "ADONIS" or " adonis" leads to the exception.
        // If the property is absent, product is null and the equals call throws
        // NullPointerException instead.
        if(product.equals("adonis")) {
            return EAdoProduct.ADONIS;
        } else if(product.equals("adoit")) {
            return EAdoProduct.ADOIT;
        } else {
            throw new RuntimeException("[COIS] Cannot retrieve product from properties.");
        }
      
    };
    
    /**
     * returns the product short name: ANP or AIT
     * @return the short string of the product
     */
    public static final String getShortProduct() throws RuntimeException { 
        // Uses the same case-sensitive mapping as getAdoProduct, but yields the short codes:
        // "adonis" gives "ANP" and "adoit" gives "AIT".
        String product = getProduct();
        if(product.equals("adonis")) {
            return "ANP";
        } else if(product.equals("adoit")) {
            return "AIT";
        } else {
            throw new RuntimeException("[COIS] Cannot retrieve product from properties.");
        }
      
    };

    /**
     * Return the CE URI from product.properties.
     */
    public static final String getCeUrl() throws RuntimeException { 
      
        try (InputStream aInput = ProductLoader.class.getResourceAsStream(PRODUCT_PROPERTIES)) {
            
            Properties prop = new Properties();
            prop.load(aInput);
            // Reads the "adoceurl" entry and returns null if it is absent.
            return prop.getProperty("adoceurl");
          } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RuntimeException("[COIS] Cannot retrieve CE URI from properties.");
          }
      
    };


    /**
     * Retrieves the version from product.properties.
     */
    public static final String getVersion() throws RuntimeException { 
      
      try (InputStream aInput = ProductLoader.class.getResourceAsStream(PRODUCT_PROPERTIES)) {
    	Properties prop = new Properties();
        prop.load(aInput);
        // Reads the "adoversion" entry and returns null if it is absent.
        return prop.getProperty("adoversion");
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
        throw new RuntimeException("[COIS] Cannot retrieve version from properties.");
      }
      
  };

    /**
     * Retrieves the plugin key from product.properties.
     */
    public static final String getPluginKey() throws RuntimeException { 
      
      try (InputStream aInput = ProductLoader.class.getResourceAsStream(PRODUCT_PROPERTIES)) {
    	Properties prop = new Properties();
        prop.load(aInput);
        // Reads the "pluginkey" entry and returns null if it is absent.
        return prop.getProperty("pluginkey");
      } catch (Exception e) {
        LOG.error(e.getMessage(), e);
        throw new RuntimeException("[COIS] Cannot retrieve pluginkey from properties.");
      }
      
  };
    
    
}
