/*
 * Base class for XML readers built on SAX: subclasses override onStartElement and onEndElement
 * and, inside those hooks, read the current element path, the text gathered so far and typed
 * attribute values. Every parse overload ends in parse(InputSource), which builds one XMLReader on
 * first use, registers this object as its content, error, entity and lexical handler, and reuses
 * that reader on later calls. startElement and endElement keep a stack of qualified names and its
 * slash-joined form, clear the text buffer and swap the current attribute set around the hooks.
 * Most attribute getters throw SAXException when no attribute set is current and treat an empty
 * value like a missing one.
 */
package pl.eldalio.jtc.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class SaxParser extends DefaultHandler implements LexicalHandler
{
	private Locator mLocator;
	/**
	 * Stack of qualified names of the open elements, outermost first; pushNode and popNode are the
	 * only methods that change it.
	 */
	private ArrayList<String> mPath;
	/**
	 * Cached slash-joined form of mPath, rebuilt after each push or pop; it is null until
	 * startDocument sets it to "".
	 */
	private String mPathValue;

	/**
	 * Text of the current element. SAX may deliver one run of text in several characters calls, so
	 * they are appended here and the buffer is cleared at each element start and end.
	 */
	protected StringBuilder mCharacters;
	/**
	 * Attributes of the element most recently started; set to null at each element end, so it is
	 * null in onEndElement of an element that had children.
	 */
	protected Attributes	mAttributes;

	/**
	 * Created on the first parse(InputSource) call and kept, so one instance reuses one reader for
	 * all parses.
	 */
	protected XMLReader mXmlReader;
	
	public SaxParser()
	{
		mLocator = null;
		mPath = new ArrayList<String>();
		mPathValue = null;
		mCharacters = new StringBuilder();
		mAttributes = null;
		mXmlReader = null;
	}
	
	@Override
	public void setDocumentLocator(Locator pmLocator)
	{
		mLocator = pmLocator;
	}

	public Locator getDocumentLocator()
	{
		return mLocator;
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		// Resets the state at the start of each document, so a reused instance does not carry a
		// path or text over from an earlier or failed parse.
		mPath.clear();
		mPathValue = "";
		mCharacters.setLength(0);
	}
	
	@Override
	public void endDocument() throws SAXException
	{
		mPath.clear();
		mPathValue = "";
		mCharacters.setLength(0);
	}
	
	@Override
	public void startElement(String pmNamespaceURI, String pmName, String pmQName, Attributes pmAttributes) throws SAXException
	{
		// The name is pushed before the hook runs, so getPath inside onStartElement already ends
		// with this element.
		pushNode(pmQName);
		mCharacters.setLength(0);
		mAttributes = pmAttributes;
		
		onStartElement();
	}
	
	@Override
	public void endElement(String pmNamespaceURI, String pmName, String pmQName) throws SAXException
	{
		// The hook runs before popNode, so getPath still ends with the closing element and
		// mCharacters still holds its text. Because the buffer is also cleared at every start and
		// end, for <a>x<b>y</b>z</a> onEndElement of a sees only "z".
		onEndElement();
		popNode(pmQName);
		mCharacters.setLength(0);
		mAttributes = null;
	}

	@Override
	public void characters(char[] pmChars, int pmIndex, int pmCount) throws SAXException
	{
		// Appends rather than replaces because text can arrive in several chunks between two tags.
		mCharacters.append(pmChars, pmIndex, pmCount);
	}

	@Override
	public InputSource resolveEntity(String pmPublicId, String pmSystemId) throws SAXException
	{
		// Encje zewnętrzne zastępowane są pustą treścią.
		return new InputSource(new StringReader(""));
	}

	/**
	 * The lexical handler methods are required by LexicalHandler and do nothing here; the reader
	 * gets this object as its lexical handler in parse(InputSource).
	 */
	@Override
	public void startCDATA() throws SAXException
	{
	}

	@Override
	public void endCDATA() throws SAXException
	{
	}

	@Override
	public void comment(char[] pmChars, int pmIndex, int pmCount) throws SAXException
	{
	}

	@Override
	public void startEntity(String pmName) throws SAXException
	{
	}

	@Override
	public void endEntity(String pmName) throws SAXException
	{
	}

	@Override
	public void startDTD(String pmName, String pmPublicId, String pmSystemId) throws SAXException
	{
	}

	@Override
	public void endDTD() throws SAXException
	{
	}

	public boolean parse(StringBuilder pmBuffer)
	{
		// A null or empty buffer returns false without creating or touching the reader.
		if (pmBuffer != null && pmBuffer.length() != 0)
		{
			try
			{
				// Returns true only when parsing finishes; any parse, configuration or I/O
				// exception is printed and the method returns false.
				return parse(new InputSource(new StringReader(pmBuffer.toString())));
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public boolean parse(InputStream pmStream, String pmEncoding) throws IOException
	{
		// The InputStreamReader constructor throws an IOException subclass for an unknown encoding
		// name, and I/O errors during parsing also pass out through the throws clause; only
		// configuration and SAX errors are turned into false.
		Reader lvReader = new InputStreamReader(pmStream, pmEncoding);
		try
		{ 
			return parse(new InputSource(lvReader)); 
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean parse(File pmFile)
	{
		try
		{
			// Every exception, including FileNotFoundException and a null file, is caught here;
			// the message names the absolute path, or "?" when the file is null.
			return parse(new InputSource(new FileInputStream(pmFile)));
		}
		catch (Exception e)
		{
			System.err.println("B\u0142\u00b1d podczas parsowania pliku: " + (pmFile != null ? pmFile.getAbsolutePath() : "?"));
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean parse(InputSource pmInputSource) throws ParserConfigurationException, SAXException, IOException
	{
		if (mXmlReader == null)
		{ 
			mXmlReader = XMLReaderFactory.createXMLReader();
			mXmlReader.setContentHandler(this);
			mXmlReader.setErrorHandler(this);
			mXmlReader.setEntityResolver(this);
			// Setting this property under the standard SAX property name makes the reader report
			// comments, CDATA and DTD events to the empty LexicalHandler methods above.
			mXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
		}
		
		mXmlReader.parse(pmInputSource); 		
		// Reaching this line means parse raised no exception; failures leave as exceptions and
		// never as false.
		return true;
	}

	protected StringBuilder getContent()
	{
		// Returns a copy, so the caller can change it without altering the buffer that later
		// characters calls append to.
		return new StringBuilder().append(mCharacters);
	}

	protected StringBuilder getRequiredContent() throws SAXException
	{
		StringBuilder lvBuffer = new StringBuilder();
		lvBuffer.append(mCharacters);
		
		// Only a zero-length buffer fails; whitespace-only text such as "\n  " passes as content.
		if (lvBuffer.length() == 0)
		{
			throw new SAXException("Brak wymaganej zawarto\u00b6ci w znaczniku '" + getPath() + "'");
		}
		
		return lvBuffer;
	}
	
	protected String getPath()
	{
		return mPathValue;
	}
	
	protected boolean pathEquals(String pmPath)
	{
		// Compares the whole path, e.g. true for "/config/window" only while exactly that element
		// is innermost.
		return mPathValue.equals(pmPath);
	}

	protected boolean pathMatches(String pmPath)
	{
		// The argument is a regular expression matched against the whole path, so "/config/.*"
		// matches "/config/window/size" but not "/config" itself.
		return mPathValue.matches(pmPath);
	}

	
	protected void pushNode(String pmNodeName)
	{
		mPath.add(pmNodeName);
		mPathValue = getNodePath();
	}
	
	protected void popNode(String pmNodeName) throws SAXException
	{
		int lvLastIndex = mPath.size() - 1;
		// Assumes a matching pushNode came first; the name check catches an end tag that does not
		// close the innermost open element.
		String lvNodeName = mPath.get(lvLastIndex);
		
		if (!lvNodeName.equals(pmNodeName))
		{
			throw new SAXException("Expected '" + lvNodeName + "' but '" + pmNodeName + "' found.");
		}
		
		mPath.remove(lvLastIndex);
		mPathValue = getNodePath();
	}

	protected void onStartElement() throws SAXException
	{
	}

	protected void onEndElement() throws SAXException
	{
	}

	private String getNodePath()
	{
		StringBuilder lvPath = new StringBuilder();
		for (int i = 0; i < mPath.size(); ++i)
		{
			// Each name gets a leading slash: after root then item the path is "/root/item", and
			// with no open elements it is "".
			lvPath.append("/").append(mPath.get(i));
		}
		return lvPath.toString();
	}
	
	/**
	 * Pobiera wartość atrybutu pmName, null jeżeli atrybut nie istnieje.
	 * 
	 * @param pmName atrybut
	 * @return atrybut
	 * @throws SAXException jeżeli lista atrybutów nie została zainicjalizowana
	 */
	public String getString(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}
		
		return mAttributes.getValue(pmName);
	}

	
	
	/**
	 * An attribute present with an empty value gets pmDefault, because hasAttribute counts "" as
	 * missing.
	 */
	public String getString(String pmName, String pmDefault) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}
		
		return hasAttribute(pmName) ? mAttributes.getValue(pmName) : pmDefault;
	}

	/**
	 * Pobiera atrybut pmName, jeżeli nie został wyspecyfikowany ("" lub null), rzucony zostanie wyjątek.
	 * 
	 * @param pmName atrybut
	 * @return atrybut
	 * @throws SAXException
	 */
	public String getRequiredString(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}
		
		if (!hasAttribute(pmName))
		{
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'");
		}

		return mAttributes.getValue(pmName);
	}

	
	/**
	 * Sprawdza wartość atrybutu pmName, jeżeli nie został wyspecyfikowany ("" lub null), rzucony zostanie wyjątek.
	 * Jeżeli wyspecyfikowany, ale nie odpowiada żadnej z wartości z tablicy  pmStrings, rzucony zostanie wyjątek.
	 * 
	 * @param pmName atrybut
	 * @param pmStrings wartości każda z takich wartości jest poprawna
	 * @return specyficzna wartość atrybutu
	 * @throws SAXException jeżeli atrybut nie został wyspecyfikowany lub jego wartość jest niepoprawna
	 */
	public String getRequiredString(String pmName, String[] pmStrings) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów w znaczniku.");
		}
		
		if (!hasAttribute(pmName))
		{ 
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'.");
		}
		
		String lvValue = mAttributes.getValue(pmName);
		// The value is compared exactly and case-sensitively with each allowed string, and the
		// first match is returned.
		for (int i = 0; i < pmStrings.length; ++i)
		{
			if (lvValue.equals(pmStrings[i]))
			{
				return lvValue;
			}
		}
		
		throw new SAXException("Atrybut '" + pmName + "' w znaczniku '" + getPath() + "' ma nieprawid\u0142ow\u00b1 warto\u00b6\u0107.");
	}
	
	public boolean getBoolean(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}
		
		// Only "true" in any letter case gives true; "yes", "1" or a missing attribute give false.
		return hasAttribute(pmName) ? mAttributes.getValue(pmName).equalsIgnoreCase("true") : false;
	}

	public boolean getBoolean(String pmName, boolean pmDefault) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}
		
		return hasAttribute(pmName) ? mAttributes.getValue(pmName).equalsIgnoreCase("true") : pmDefault;
	}
	
	/**
	 * Pobiera wartość booleanowską z atrybutu pmName. Jeśli nie jest on zdefiniowany, rzucony zostanie wyjątek.
	 * 
	 * @param pmName nazwa atrybutu
	 * @return true jeśli wartość atrybutu brzmi "true", false w innym przypadku
	 * @throws SAXException jeśli lista atrybutów nie została zainicjalizowana lub atrybut nie został wyspecyfikowany
	 */
	public boolean getRequiredBoolean(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}
		
		if (!hasAttribute(pmName))
		{ 
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'");
		}
		
		return mAttributes.getValue(pmName).equalsIgnoreCase("true");
	}
	
	public int getInt(String pmName, int pmDefault) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}
		
		// Integer.parseInt throws NumberFormatException, not SAXException, when a present value is
		// not a whole number.
		return hasAttribute(pmName) ? Integer.parseInt(mAttributes.getValue(pmName)) : pmDefault;
	}

	
	public int getRequiredInt(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{ 
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'");
		}

		return Integer.parseInt(mAttributes.getValue(pmName));
	}

	public long getRequiredLong(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{ 
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'");
		}
		
		return Long.parseLong(mAttributes.getValue(pmName));
	}

	public Integer[] getInts(String pmName, int pmSize, Integer[] pmDefault) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{
			return pmDefault;
		}
		
		// split drops trailing empty strings and does not trim, so "1,2," gives two parts and "1,
		// 2" fails in Integer.parseInt because of " 2". For "10,20,30" with pmSize 3 the result is
		// {10, 20, 30}.
		String[] lvValues = mAttributes.getValue(pmName).split(",");
		if (lvValues.length != pmSize)
		{
			throw new SAXException("Atrybut powinien składać się z " + pmSize + " liczb całkowitch.");
		}
		
		Integer[] lvInts = new Integer[pmSize];
		for (int i = 0; i < pmSize; ++i)
		{
			lvInts[i] = Integer.parseInt(lvValues[i]);
		}
		
		return lvInts;
	}
	
	/**
	 * Pobiera ciąg liczb całkowitych rozdzielonych &quot;,&quot;.
	 * 
	 * @param pmName nazwa atrybutu
	 * @param pmSize ilość liczb
	 * @return pmSize liczb całkowitych rozdzielnych przecinkami
	 * @throws SAXException jeżeli atrybut nie został wyspecyfikowany lub jego wartość jest niepoprawna
	 */
	public Integer[] getRequiredInts(String pmName, int pmSize) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}
		
		if (!hasAttribute(pmName))
		{
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'");
		}
		
		String lvValue = mAttributes.getValue(pmName);
		String[] lvValues = lvValue.split(",");
		if (lvValues.length != pmSize)
		{
			throw new SAXException("Atrybut powinien składać się z " + pmSize + " liczb całkowitch.");
		}
		
		Integer[] lvInts = new Integer[pmSize];
		for (int i = 0; i < pmSize; ++i)
		{
			lvInts[i] = Integer.parseInt(lvValues[i]);
		}
		
		return lvInts;
	}

	
	public Dimension getDimension(String pmName, Dimension pmDefault) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{
			return pmDefault;
		}
		
		// "640,480" gives a Dimension with width 640 and height 480; any other number of parts
		// throws SAXException.
		String[] lvValues = mAttributes.getValue(pmName).split(",");
		if (lvValues.length != 2)
		{
			throw new SAXException("Atrybut powinien składać się z dwóch liczb całkowitch rozdzielonych przecinkiem.");
		}
		
		return new Dimension(Integer.parseInt(lvValues[0]), Integer.parseInt(lvValues[1]));
	}
	
	public Dimension getRequiredDimension(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{ 
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'");
		}
		
		String[] lvValues = mAttributes.getValue(pmName).split(",");
		if (lvValues.length != 2)
		{
			throw new SAXException("Atrybut powinien składać się z dwóch liczb całkowitch rozdzielonych przecinkiem.");
		}
		
		return new Dimension(Integer.parseInt(lvValues[0]), Integer.parseInt(lvValues[1]));
	}
	
	public Insets getInsets(String pmName, Insets pmDefault) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{
			return pmDefault;
		}
		
		String[] lvValues = mAttributes.getValue(pmName).split(",");
		if (lvValues.length != 4)
		{
			throw new SAXException("Atrybut powinien składać się z czterech liczb całkowitch rozdzielonych przecinkiem.");
		}
		
		// The four numbers go to the Insets constructor in its order: top, left, bottom, right.
		return new Insets(Integer.parseInt(lvValues[0]), Integer.parseInt(lvValues[1]), Integer.parseInt(lvValues[2]), Integer.parseInt(lvValues[3])); 
	}

	public Insets getRequiredInsets(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{ 
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'");
		}
		
		String[] lvValues = mAttributes.getValue(pmName).split(",");
		if (lvValues.length != 4)
		{
			throw new SAXException("Atrybut powinien składać się z czterech liczb całkowitch rozdzielonych przecinkiem.");
		}
		
		return new Insets(Integer.parseInt(lvValues[0]), Integer.parseInt(lvValues[1]), Integer.parseInt(lvValues[2]), Integer.parseInt(lvValues[3])); 
	}
	
	public Color getColor(String pmName, Color pmDefault) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{
			return pmDefault;
		}
		
		// The comma-delimited Scanner reads three ints, so "255,128,0" gives Color(255, 128, 0).
		// Values after the third are ignored, fewer than three throw NoSuchElementException, and a
		// component outside 0 to 255 makes the Color constructor throw IllegalArgumentException.
		Scanner lvScanner = new Scanner(mAttributes.getValue(pmName));
		lvScanner.useDelimiter(",");
		
		int lvR = lvScanner.nextInt(); 
		int lvG = lvScanner.nextInt(); 
		int lvB = lvScanner.nextInt(); 
		
		return new Color(lvR, lvG, lvB);
	}

	public Color getRequiredColor(String pmName) throws SAXException
	{
		if (mAttributes == null)
		{
			throw new SAXException("Brak atrybutów");
		}

		if (!hasAttribute(pmName))
		{ 
			throw new SAXException("Brak atrybutu '" + pmName + "' w znaczniku '" + getPath() + "'");
		}
		
		Scanner lvScanner = new Scanner(mAttributes.getValue(pmName));
		lvScanner.useDelimiter(",");
		
		int lvR = lvScanner.nextInt(); 
		int lvG = lvScanner.nextInt(); 
		int lvB = lvScanner.nextInt(); 
		
		return new Color(lvR, lvG, lvB);
	}
	
	/**
	 * Unlike the getters, this returns false instead of throwing when no attribute set is current;
	 * a present but empty value also counts as absent.
	 */
	public boolean hasAttribute(String pmName)
	{
		if (mAttributes != null)
		{
			String lvValue = mAttributes.getValue(pmName);
			return (lvValue != null && lvValue.length() > 0);
		}

		return false;
	}
}
