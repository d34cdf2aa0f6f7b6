/*
 * Holds the fields of a license request in a string array indexed by each Elements constant's
 * ordinal, and converts them to a text token and back. Setters trim input and store blank values
 * as null, and language packs share one comma-joined entry. toEncodedString serializes every slot
 * in ordinal order, then gzips, Base64-encodes and URL-encodes the result; fromEncodedString
 * reverses this and also accepts input without the URL step. The slot order is thus the token
 * format.
 */
package com.lanrira.studio.core.system;

import com.lanrira.studio.core.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncodedLicenseRequest implements Serializable {
	
	/**
	 * Declaration order fixes each field's array index and its position in a token, which holds
	 * values but no names.
	 */
	public enum Elements {version, macAddress, hdId, licenseCode, firstName, lastName, organization, 
		email, langPacks };
	private final static String VALUE_SEPARATOR = ",";
	private final static String ENCODING = "UTF-8";
	
	private static final URLCodec urlCodec = new URLCodec();
	private final static Log logger = LogFactory.getLog(EncodedLicenseRequest.class);

	private static final long serialVersionUID = 8213366978878150616L;
    /**
     * One slot per Elements constant, indexed by ordinal, with null for an unset field; the
     * decoder writes it directly.
     */
    String[] data = null;
    
    public EncodedLicenseRequest() {
    	// The version default is set after sizing and is replaced when a decoded stream supplies a
    	// version.
    	data = new String[Elements.values().length];
    	this.setVersion("13final");
    }

    /**
     * Normalises before storing: "  a@b " is kept as "a@b", while "" or "   " becomes null, so
     * setters never store blank text.
     */
    private void setElementData(Elements element, String value) {
		String newValue = value;
		if(newValue != null) {
			newValue = newValue.trim();
			if(newValue.length() == 0)
				newValue = null;
		}
    	data[element.ordinal()] = newValue;
    }
    
    private String getElementData(Elements element) {
    	return data[element.ordinal()];
    }
	
	public String getVersion() {
		return getElementData(Elements.version);
	}

	public void setVersion(String version) {
		setElementData(Elements.version, version);
	}

	public String getMacAddress() {
		return getElementData(Elements.macAddress);
	}
	
	public void setMacAddress(String macAddress) {
		setElementData(Elements.macAddress, macAddress);
	}
	
	public String getHdId() {
		return getElementData(Elements.hdId);
	}
	
	public void setHdId(String hdId) {
		setElementData(Elements.hdId, hdId);
	}
	
	public String getLicenseCode() {
		return getElementData(Elements.licenseCode);
	}
	
	public void setLicenseCode(String licenseCode) {
		setElementData(Elements.licenseCode, licenseCode);
	}
	
	public String getFirstName() {
		return getElementData(Elements.firstName);
	}
	
	public void setFirstName(String firstName) {
		setElementData(Elements.firstName, firstName);
	}
	
	public String getLastName() {
		return getElementData(Elements.lastName);
	}	
	
	public void setLastName(String lastName) {
		setElementData(Elements.lastName, lastName);
	}
	
	public String getOrganization() {
		return getElementData(Elements.organization);
	}
	
	public void setOrganization(String lastName) {
		setElementData(Elements.organization, lastName);
	}
	
	public String getEmail() {
		return getElementData(Elements.email);
	}
	
	public void setEmail(String email) {
		setElementData(Elements.email, email);
	}
	
	/**
	 * Adding "p1" then "p2" stores "p1,p2"; the combined value also passes through the trimming
	 * setter.
	 */
	public void addLangPack(String packageId) {
		String elementData = getElementData(Elements.langPacks);
		if(elementData == null)
			setElementData(Elements.langPacks, packageId);
		else
			setElementData(Elements.langPacks, elementData + VALUE_SEPARATOR + packageId);
	}
	
	/**
	 * Returns null, not an empty array, when no pack was added; StringUtils.split skips empty
	 * pieces, so "p1,,p2" yields two ids.
	 */
	public String[] getLangPacks() {
		String[] result = (String[])null;
		
		String elementData = getElementData(Elements.langPacks);
		if(elementData != null) {
			result = StringUtils.split(elementData, VALUE_SEPARATOR);
		}
		
		return result;
	}
	
    public String toEncodedString() {
    	String result = null;
    	
    	ObjectOutputStream objectOutputStream = null;
    	try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Outermost first: serialization, gzip, then Base64 into baos. All slots, nulls
            // included, are written so each value keeps its ordinal position.
            objectOutputStream = new ObjectOutputStream(new GZIPOutputStream(new Base64.OutputStream(baos, 1)));
            for(String value : data) {
                objectOutputStream.writeObject(value);
            }
            // Closing flushes the gzip trailer and Base64 tail into baos before it is read;
            // nulling the reference stops the finally block closing it again.
            objectOutputStream.close();
            objectOutputStream = null;
            
            String encodedOutput = baos.toString(ENCODING);
            result = urlCodec.encode(encodedOutput);
        } catch(Throwable t) {
        	// Any failure is logged and yields null rather than an exception.
        	logger.error("Failed to encode license request", t);
        	return null;
        } finally {
        	if(objectOutputStream != null) {
        		try {
					objectOutputStream.close();
				} catch (IOException e) {
		        	logger.trace("Failed to close objectOutputStream", e);
				}
        	}
        }

    	
    	return result;
    } 

    /**
     * Throws IllegalArgumentException only for null input; decoding failures yield null. The
     * URL-decoded form is tried first, then the raw string.
     */
    public static EncodedLicenseRequest fromEncodedString(String encodedString) {
    	EncodedLicenseRequest result = null;
    	Throwable firstError = null;
    	
        if(encodedString == null)
            throw new IllegalArgumentException("Input is null");

        try {
        	String decodedString = urlCodec.decode(encodedString);
        	result = doFromEncodedString(decodedString);
        } catch(Throwable t) {
        	logger.debug("Failed to decode ELR using URL encoding, trying without");
        	firstError = t;
        	result = null;
        }
        
        // doFromEncodedString gives null only by throwing, so this fallback runs exactly when the
        // first attempt failed.
        if(result == null) {
        	// try to decode without URL decoding
	        try {
	        	result = doFromEncodedString(encodedString);
	        } catch(Throwable t) {
	        	logger.error("ELR decoding failed w/o URL decoding, original contents: {" + encodedString + "}");
	        	logger.error("ELR decoding with URL decoding error: ", firstError);
	        	logger.error("ELR decoding without URL decoding error: ", t);
	        	result = null;
	        }
        }
        
        return result;
    }

    private static EncodedLicenseRequest doFromEncodedString(String encodedString) throws DecoderException, IOException, ClassNotFoundException {
    	EncodedLicenseRequest result = null;
		ObjectInputStream objectInputStream = null;
		
		try {
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedString.getBytes(ENCODING));
            // These hooks resolve java.lang.String and nothing else and reject all proxy classes,
            // so any other serialized type fails with InvalidClassException.
            objectInputStream = new ObjectInputStream(new GZIPInputStream(new Base64.InputStream(bais, 0))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if(!String.class.getName().equals(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in license request");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in license request");
                }
            };
            // Values go straight into the array, bypassing the trimming setter, so decoded fields
            // keep their encoded text.
            result = new EncodedLicenseRequest();
            int i = 0;
            // A shorter stream ends in EOFException, treated as success: after three reads, slots
            // 0 to 2 are filled and later slots stay null.
            try {                       
	            for(; i < result.data.length; i++) {
	                result.data[i] = (String)objectInputStream.readObject();
	            }
            } catch(EOFException eofException) {
            	logger.trace("Ignoreing EOF on decode: probably an older request, objects read: " + i);
            }
		} finally {
			if(objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
		        	if(logger.isTraceEnabled())
		        		logger.trace("Failed to close objectInputStream", e);
				}
			}
		}
    	return result;
	}

	/**
	 * Lists only set fields in enum order; with version "v" and email "e" set, the result is
	 * {version: v, email: e}.
	 */
	public String toConciseString() {
		StringBuilder sb = new StringBuilder("{");
		
		boolean first = true;
		for(Elements element : Elements.values()) {
			String elementData = getElementData(element);
			if(elementData != null) {
				if(first)
					first = false;
				else
					sb.append(", ");
				
				sb.append(element.name()).append(": ").append(elementData);
			}
		}
		
		sb.append("}");
    	
    	return sb.toString();
	}
	
	@Override
	public String toString() {
		// Every field appears, unset ones as null; the check against the last constant keeps a
		// comma from trailing the final entry.
		StringBuilder sb = new StringBuilder("{ELR: ");
		
		for(Elements element : Elements.values()) {
			sb.append(element.name()).append(": ").append(getElementData(element));
			if(element != Elements.values()[Elements.values().length - 1])
				sb.append(", ");
		}
		
		sb.append("}");
    	
    	return sb.toString();
	}
}
