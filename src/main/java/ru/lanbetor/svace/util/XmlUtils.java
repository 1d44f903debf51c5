/*
 * Reads XML files into DOM documents, writes them back out, and offers small helpers to create,
 * navigate and check elements. Loading and writing report any parser, transformer or I/O failure
 * as XmlIOException carrying the file name. Navigation and attribute checks report unexpected
 * structure as XmlSyntaxException carrying the node name. Callers build a tree by creating an
 * empty document, adding one root with createDocumentRoot, and then adding children with addChild.
 */
package ru.lanbetor.svace.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.lanbetor.svace.util.containers.Multimap;

public class XmlUtils
{
	/**
	 * Holds the name of the node whose structure or attribute check failed, or a fixed label when
	 * no document could be created.
	 */
	public static class XmlSyntaxException extends XmlException
	{
		public XmlSyntaxException(String name)
		{
			super(name);
		}
	}
	
	/**
	 * Holds the path of the file that could not be read or written.
	 */
	public static class XmlIOException extends XmlException
	{
		public XmlIOException(String fileName)
		{
			super(fileName);
		}
	}	
	
	/**
	 * Keeps only a name, with no message or cause, so callers learn what failed only through
	 * getName.
	 */
	private static class XmlException extends Exception
	{
		private final String name;

		public XmlException(String name)
		{
			this.name = name;
		}
		
		public String getName()
		{
			return name;
		}
	}	
	
    /**
     * Every configuration, I/O and parse error ends up as the same XmlIOException, so a missing
     * file and a malformed file look alike to the caller.
     */
    public static Document loadXML(String fileName) throws XmlIOException
    {
    	try
       	{
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities from the parsed file
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	// DocumentBuilder.parse(String) treats its argument as a URI, not as an open stream.
        	return builder.parse(fileName);
       	}
       	catch(ParserConfigurationException pce)
       	{
       		throw new XmlIOException(fileName);
       	}
       	catch(IOException ioe)
       	{
       		throw new XmlIOException(fileName);
       	}
       	catch(SAXException saxe)
       	{
       		throw new XmlIOException(fileName);
       	}    	
    }
    
    /**
     * Uses a transformer with default output settings and no indentation configured, so the
     * document is written as the DOM holds it.
     */
    public static void writeXML(Document doc, File outFile) throws XmlIOException
    {
    	try
    	{
	        Transformer trnsfr = TransformerFactory.newInstance().newTransformer();
	        
	        DOMSource src       = new DOMSource(doc);
	        FileOutputStream outStream = new FileOutputStream(outFile);
	        try
	        {
	            StreamResult result = new StreamResult(outStream);
	 
	            trnsfr.transform(src, result);
	        }
	        finally
	        {
	            // The stream is closed in finally, so a failed transform still releases the file
	            // before the exception is wrapped.
	            outStream.close();
	        }
	        return;
    	}
    	catch(TransformerException te)
    	{
    		throw new XmlIOException(outFile.getAbsolutePath());
    	}
    	catch(FileNotFoundException fnfe)
    	{
    		throw new XmlIOException(outFile.getAbsolutePath());
    	}
    	catch(IOException ioe)
    	{
    		throw new XmlIOException(outFile.getAbsolutePath());
    	}
    }

    /**
     * An empty document has no root element; add one with createDocumentRoot before calling
     * addChild.
     */
    public static Document createEmptyDocument() throws XmlSyntaxException
    {
    	try
    	{
    		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    		return builder.newDocument();
    	}
    	catch(ParserConfigurationException pce)
    	{
    		throw new XmlSyntaxException("new document");
    	}
    }
    
    /**
     * Only direct element children are collected; text and comment nodes are skipped. Elements
     * that share a tag name are grouped under that one key.
     */
    public static Multimap<String, Element> getChildren(Node node)
    {
    	NodeList children = node.getChildNodes();
    	Multimap<String, Element> result = Multimap.createInstance();
    	
    	for(int idx = 0;idx < children.getLength();++idx)
    	{
    		Node child = children.item(idx);
    		if(child instanceof Element)
    			result.put(child.getNodeName(), (Element)child);
    	}    
    	
    	return result;	
    }
    
    /**
     * Counts every child node, not just elements. So <a><b/></a> returns b, while <a> <b/> </a>
     * holds whitespace text nodes as well and throws.
     */
    public static Element getOnlyChild(Node node) throws XmlSyntaxException
    {
    	NodeList children = node.getChildNodes();
    	if(children.getLength() != 1)
    		throw new XmlSyntaxException(node.getNodeName());
    	
    	Node child = children.item(0);
    	if(child instanceof Element)
    		return (Element)child;
    	
    	throw new XmlSyntaxException(node.getNodeName());
    }
        
    /**
     * DOM getAttribute returns an empty string for an absent attribute, so absent and empty values
     * both throw with the element's name.
     */
    public static String getAttribute(Element element, String name) throws XmlSyntaxException
    {
    	String result = element.getAttribute(name);
    	if(result == null || result.length() == 0)
    		throw new XmlSyntaxException(element.getNodeName());
    	
    	return result;
    }
    
    /**
     * A DOM Document accepts only one element child, so calling this a second time on the same
     * document raises a DOMException.
     */
    public static Element createDocumentRoot(Document doc, String name)
    {
    	Element elem = doc.createElement(name);
    	doc.appendChild(elem);
    	return elem;
    }
    
    /**
     * The new element is created by doc, so parent must belong to that same document or
     * appendChild rejects it.
     */
    public static Element addChild(Document doc, Element parent, String name)
    {
    	Element elem = doc.createElement(name);
    	parent.appendChild(elem);
    	return elem;
    }
}
