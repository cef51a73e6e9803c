package com.welmenix.confluence.plugin.publishing;

import com.atlassian.json.jsonorg.JSONObject;
import com.welmenix.confluence.plugin.EAdoProduct;
import com.welmenix.confluence.plugin.ProductLoader;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to allow method-scoped updating of the Confluence storage format
 * publishing macros by reference to a publishing result, matched by product name and artefact type.
 *
 */
public class PublishingMacroUpdater
{
    private static final Logger LOG = LoggerFactory.getLogger(PublishingMacroUpdater.class);
    /**
     * Used to run a StAX pull parser over a piece of Storage Format for macro replacement.
     *
     ** @param sTemplateContent
     *            String templateContent to be updated if any macro's found
     * @param aProduct
     *            EAdoProduct of the artefact (not used for matching)
     * @param aPublishingJob
     *            PublishingJob configuration supplying the repository id
     * @param aRestResult
     *            PublishingResult rest service result used to echo ADO id's
     **/
    public static String performPublishingMacroUpdate(String sTemplateContent, EAdoProduct aProduct, PublishingJob aPublishingJob, JSONObject aRestResult)
    {
        LOG.info("[COIS] Starting publishing macro updater");
        String sTargetRepoId = aPublishingJob.getsRepoId();
        // The id is cut by one character at each end, so an id of length 7 yields its middle 5
        // characters, length 2 yields "", and length below 2 throws
        // StringIndexOutOfBoundsException, which the catch below does not handle.
        String sTargetModelId = aRestResult.getString("id").substring(1, aRestResult.getString("id").length()-1);
        // This derives the same value as the model id, so modelId and artefactId always receive
        // identical text.
        String sTargetArtefactId = aRestResult.getString("id").substring(1, aRestResult.getString("id").length()-1);
        // This metaName value is what gets written into the objectClass parameter of properties
        // macros.
        String sTargetMetaName = aRestResult.getString("metaName");

        //Get the only current product
        String sProduct = ProductLoader.getProduct().toUpperCase();
        // Any other artefactType leaves this empty, and then no properties macro matches and image
        // and viewer macros are left unchanged.
        String sType = "";
        if(aRestResult.getString("artefactType").equals("DIAGRAM")) {
            sType = "models";
        } else if(aRestResult.getString("artefactType").equals("REPOSITORY_OBJECT")) {
            sType = "objects";
        }
        //Wrap the content in a root element declaring the Confluence namespaces
        String sPrefix = "<?xml version=\"1.0\" standalone=\"no\"?>" +
                "<!DOCTYPE ac:confluence SYSTEM \"confluence.dtd\">" +
                "<ac:confluence " +
                "xmlns:ac=\"http://www.atlassian.com/schema/confluence/4/ac/\" " +
                "xmlns:ri=\"http://www.atlassian.com/schema/confluence/4/ri/\" " +
                "xmlns=\"http://www.atlassian.com/schema/confluence/4/\" " +
                "xmlns:at=\"http://www.atlassian.com/schema/confluence/4/at/\">";
        String sSuffix = "</ac:confluence>";
        // The wrapper gives the fragment a single root and binds the ac, ri and at prefixes so the
        // parser accepts it. The wrapper's events are copied to the output like the rest, and this
        // prolog and root are taken off the returned string.
        String sInputWithPrefixAndSuffix = sPrefix + sTemplateContent + sSuffix;

        // QName.toString() gives "{namespaceURI}localPart", so these constants match regardless of
        // the prefix used in the content.
        String sMacroMatcher = "{http://www.atlassian.com/schema/confluence/4/ac/}structured-macro";
        String sNameMatcher = "{http://www.atlassian.com/schema/confluence/4/ac/}name";
        String sIdMatcher = "{http://www.atlassian.com/schema/confluence/4/ac/}macro-id";
        String sParamMatcher = "{http://www.atlassian.com/schema/confluence/4/ac/}parameter";
        
        String sProductLowercase = sProduct.toLowerCase();
        //Only operate over our macro's
        String[] aSupportedMacroNames =
                { sProductLowercase + " model image", sProductLowercase + " model viewer",
                        sProductLowercase + " properties macro", 
                        sProduct + " Model Image", sProduct + " Model Viewer",
                        sProduct + " Properties Macro"};
        // List.contains is case-sensitive, so only these exact spellings qualify. For a product
        // "abc", sProduct is "ABC", which gives for example "abc model image" and "ABC Model
        // Image".
        List<String> aSupportedMacroNamesList = Arrays.asList(aSupportedMacroNames);
        
        try
        {
            //Create the StAX factories required
            XMLInputFactory aInFactory = XMLInputFactory.newInstance();
            // Two readers are built over the same string because a reader cannot rewind. The first
            // pass collects each macro's name, product and artefactType, which the second pass
            // needs before it reaches the macro's parameters.
            XMLEventReader aEventReaderPreProcess = null;
            XMLEventReader aEventReader = null;

            /**
             * Work around to ensure the confluence DTD is resolved and not attempted to be fetched as a URL entity
             */
            final class LocalXmlResolver implements XMLResolver {
                @Override
                public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) throws XMLStreamException {
                    // Every entity request, whatever its systemID, is answered with the bundled
                    // DTD. If the resource is absent, this returns null.
                    return getClass().getClassLoader().getResourceAsStream("confluence.dtd");
                }
              }
            
            //Setup the parsers
            aInFactory.setXMLResolver(new LocalXmlResolver());
            //Pre-processor to extract meta-data about the template macro
            aEventReaderPreProcess = aInFactory.createXMLEventReader(new StringReader(sInputWithPrefixAndSuffix));
            //Processor to perform the actual replacements in-situ
            aEventReader = aInFactory.createXMLEventReader(new StringReader(sInputWithPrefixAndSuffix));
            
            //Create output
            XMLOutputFactory aOutFactory = XMLOutputFactory.newInstance();
            //String Writer to store partial results
            StringWriter aStringWriter = new StringWriter();
            //Create the XMLEventWriter using the aStringWriter
            XMLEventWriter aXmlWriter = aOutFactory.createXMLEventWriter(aStringWriter);
            //Create the XMLEventFactory
            XMLEventFactory aEventFactory = XMLEventFactory.newInstance();
            
            // Once set, this flag drops the CHARACTERS events up to the next end tag, which
            // closes the replaced parameter, and is then cleared.
            boolean bOmitEvent = false;
            //MacroId's
            String sMacroId = "";
            String sParamToMatchName = "";
            String sIdInner = "";
            //Storage for information
            HashMap<String, MacroAttributes> aMacroAttrsMap = new HashMap<String, MacroAttributes>();
            // One instance collects a single macro's data. It is stored at the macro end tag and
            // then replaced by a fresh one.
            MacroAttributes aMacroAttrs = new MacroAttributes();
            //Process the XML from string
            while (aEventReaderPreProcess.hasNext())
            {
                XMLEvent aEvent = aEventReaderPreProcess.nextEvent();
                //Pre-processor for macro-id, name and parameter name tags
                //Macro macro-id and name extractor
                //Store this in a hashmap mapping id -> {name, product, artefactType}
                /** 
                 * Macro tags:
                 *  <ac:structured-macro ac:name="gliffy" ac:macro-id="787c453c-baad-4362-83f6-d05b6125e824" ac:schema-version="1">
                 */
                if ((aEvent.getEventType() == XMLStreamConstants.START_ELEMENT)
                        && (aEvent.asStartElement().getName().toString().equalsIgnoreCase(sMacroMatcher)))
                {
                    // A macro without macro-id is stored under "", which the second pass skips
                    sMacroId = "";
                    //Loop the attributes
                    Iterator<Attribute> aAttributeIterator = aEvent.asStartElement().getAttributes();
                    while (aAttributeIterator.hasNext())
                    {
                        Attribute aAttributeIteratorElement = aAttributeIterator.next();
                        //ac:name="MacroName"
                        if ((aAttributeIteratorElement.getName().toString().equals(sNameMatcher)))
                        {
                            aMacroAttrs.setName(aAttributeIteratorElement.getValue());
                        }
                        //ac:macro-id="MacroId"
                        if ((aAttributeIteratorElement.getName().toString().equals(sIdMatcher)))
                        {
                            // Duplicate ids keep only the last macro seen.
                            sMacroId = aAttributeIteratorElement.getValue();
                        }
                    }
                }
                /** 
                 * Parameters:
                 * <ac:parameter ac:name="Param">
                 * </ac:parameter>
                 */
                if ((aEvent.getEventType() == XMLStreamConstants.START_ELEMENT)
                        && (aEvent.asStartElement().getName().toString().equalsIgnoreCase(sParamMatcher)))
                {
                    //Loop the attributes
                    Iterator<Attribute> aAttributeIterator = aEvent.asStartElement().getAttributes();
                    while (aAttributeIterator.hasNext())
                    {
                        Attribute aAttributeIteratorElement = aAttributeIterator.next();
                        //ac:name="ParamName"
                        if ((aAttributeIteratorElement.getName().toString().equals(sNameMatcher)))
                        {
                            sParamToMatchName = aAttributeIteratorElement.getValue();
                        }
                    }
                }
                //Parameter values from the Characters branch
                if(aEvent.getEventType() == XMLStreamConstants.CHARACTERS) {
                    if(sParamToMatchName.equals("artefactType")) {
                        aMacroAttrs.setArtefactType((aEvent.asCharacters().getData()));
                    }
                    if(sParamToMatchName.equals("product")) {
                        aMacroAttrs.setProduct((aEvent.asCharacters().getData()));
                    }
                }

                //EndElement when we see the end tag for the parameter matcher
                if ((aEvent.getEventType() == XMLStreamConstants.END_ELEMENT)
                        && (aEvent.asEndElement().getName().toString().equalsIgnoreCase(sParamMatcher)))
                {
                    sParamToMatchName = "";
                }
                //Storage of name and params on macro end tag
                if ((aEvent.getEventType() == XMLStreamConstants.END_ELEMENT)
                        && (aEvent.asEndElement().getName().toString().equalsIgnoreCase(sMacroMatcher)))
                {
                    // Macros without an ac:name are not recorded, so the second pass leaves them
                    // untouched.
                    if(aMacroAttrs.getName() != null) {
                        aMacroAttrsMap.put(sMacroId, aMacroAttrs);
                    }
                    // Start afresh for the next macro walk over the XML
                    aMacroAttrs = new MacroAttributes();
                }
            }
            
            //Process the XML from string
            while (aEventReader.hasNext())
            {
                
                XMLEvent aEvent = aEventReader.nextEvent();
                // The characters replaced by the injected value are omitted
                if ((bOmitEvent) && (aEvent.getEventType() == XMLStreamConstants.CHARACTERS))
                {
                    continue;
                }
                // Anything else is copied to the output
                else
                {
                    bOmitEvent = bOmitEvent && (aEvent.getEventType() != XMLStreamConstants.END_ELEMENT);
                    // The start tag is written before the replacement text is injected below, so
                    // the new value lands inside the parameter and the original text is then
                    // skipped.
                    aXmlWriter.add(aEvent);
                }
 
                /** 
                 * Macro tags:
                 *  <ac:structured-macro ac:name="gliffy" ac:macro-id="787c453c-baad-4362-83f6-d05b6125e824" ac:schema-version="1">
                 */
                if ((aEvent.getEventType() == XMLStreamConstants.START_ELEMENT)
                        && (aEvent.asStartElement().getName().toString().equalsIgnoreCase(sMacroMatcher)))
                {
                    //Loop the attributes
                    Iterator<Attribute> aAttributeIterator = aEvent.asStartElement().getAttributes();
                    while (aAttributeIterator.hasNext())
                    {
                        Attribute aAttributeIteratorElement = aAttributeIterator.next();
                        //ac:macro-id="MacroId"
                        if ((aAttributeIteratorElement.getName().toString().equals(sIdMatcher)))
                        {
                            sIdInner = aAttributeIteratorElement.getValue();
                        }
                    }
                }
                
                //Only do this while inside one of our macro's
                if((sIdInner != null) & (!sIdInner.equals(""))) {
                    
                    MacroAttributes aLocalMacroAttributes = aMacroAttrsMap.get(sIdInner);
                    // Unknown ids and unsupported macro names pass through unchanged.
                    if((aLocalMacroAttributes != null) && aSupportedMacroNamesList.contains(aLocalMacroAttributes.getName())) {
                        
                        /**
                         * Macro parameter:
                         * <ac:parameter ac:name="Product">Magicdraw</ac:parameter>
                         */
                        if ((aEvent.getEventType() == XMLStreamConstants.START_ELEMENT))
                        {
                            
                            // Properties macros are rewritten only when their own product
                            // parameter equals the current product ignoring case and their
                            // artefactType parameter equals "models" or "objects" as derived from
                            // the result.
                            if((aLocalMacroAttributes.getName().equals(sProductLowercase + " properties macro") ||
                                        aLocalMacroAttributes.getName().equals(sProduct + " Properties Macro"))){
                                //Loop the attributes
                                Iterator<Attribute> aAttributeIterator = aEvent.asStartElement().getAttributes();
                                while (aAttributeIterator.hasNext())
                                {
                                    Attribute aAttributeIteratorElement = aAttributeIterator.next();
                                    //ac:name="ParamName"
                                    if ((aAttributeIteratorElement.getName().toString().equals(sNameMatcher)))
                                    {
                                        String sParamName = aAttributeIteratorElement.getValue();
                                        // Four parameters are replaced here: repoId, modelId,
                                        // artefactId and objectClass. Other parameters keep their
                                        // text.
                                        if((sProduct.equalsIgnoreCase(aLocalMacroAttributes.getProduct())) & (sType.equalsIgnoreCase(aLocalMacroAttributes.getArtefactType()))) {
                                            if (sParamName.equals("repoId"))
                                            {
                                                bOmitEvent = true;
                                                aXmlWriter.add(aEventFactory.createCharacters(sTargetRepoId));
                                            }
                                            if (sParamName.equals("modelId"))
                                            {
                                                bOmitEvent = true;
                                                aXmlWriter.add(aEventFactory.createCharacters(sTargetModelId));
                                            }
                                            if (sParamName.equals("artefactId"))
                                            {
                                                bOmitEvent = true;
                                                aXmlWriter.add(aEventFactory.createCharacters(sTargetArtefactId));
                                            }
                                            if (sParamName.equals("objectClass"))
                                            {
                                                bOmitEvent = true;
                                                aXmlWriter.add(aEventFactory.createCharacters(sTargetMetaName));
                                            }
                                        }
                                    }
                                }
                            } else if((aLocalMacroAttributes.getName().contains(sProductLowercase) ||
                                    aLocalMacroAttributes.getName().contains(sProduct))){
                                // Image and viewer macros take only repoId and modelId, and only
                                // for DIAGRAM results. Their product and artefactType parameters
                                // are not compared.
                                if (sType.equalsIgnoreCase("models")) {
                                    //Loop the attributes
                                    Iterator<Attribute> aAttributeIterator = aEvent.asStartElement().getAttributes();
                                    while (aAttributeIterator.hasNext())
                                    {
                                        Attribute aAttributeIteratorElement = aAttributeIterator.next();
                                        //ac:name="ParamName"
                                        if ((aAttributeIteratorElement.getName().toString().equals(sNameMatcher)))
                                        {
                                            String sParamName = aAttributeIteratorElement.getValue();
                                            if (sParamName.equals("repoId"))
                                            {
                                                bOmitEvent = true;
                                                aXmlWriter.add(aEventFactory.createCharacters(sTargetRepoId));
                                            }
                                            if (sParamName.equals("modelId"))
                                            {
                                                bOmitEvent = true;
                                                aXmlWriter.add(aEventFactory.createCharacters(sTargetModelId));
                                            }
                                        }
                                    }
                                }
                            }
                        }                                                    
                    }
                }
            
                //Reset our stored id 
                if ((aEvent.getEventType() == XMLStreamConstants.END_ELEMENT)
                        && (aEvent.asEndElement().getName().toString().equalsIgnoreCase(sMacroMatcher)))
                {
                    sIdInner = "";
                }  
                
            }
            // Close everything
            aXmlWriter.close();
            // Closing a StringWriter has no effect, but it declares IOException, which is why that
            // exception is caught below.
            aStringWriter.close();
            aEventReader.close();
            aEventReaderPreProcess.close();
            String sOutput = aStringWriter.toString();
            return sOutput.substring(sOutput.indexOf('>', sOutput.indexOf("<ac:confluence")) + 1, sOutput.lastIndexOf(sSuffix));

        }
        catch (XMLStreamException | IOException e)
        {
            LOG.error("[COIS] Error occured updating macro properties to reference artifacts contained in publishing job: " + aPublishingJob.getsPublishingJobId() + " :" +e.toString());
            // Callers receive null, not the original content, when the content cannot be parsed or
            // written.
            return null;
        }
        
    }
}
