/*
 * Computes HMAC-SHA256 signatures, Base64-encoded and usually percent-encoded, either over a
 * request built from method, URI and parameters or over a plain message. The constructor builds
 * the default MAC from a secret key string. Each generator picks a MAC, builds the string to sign,
 * passes it to hmacSign, and then runs the result through percentEncodeRfc3986. The same Mac
 * instances are reused across calls.
 */
package esri.workflow.utils.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Signature {

	private static final String UTF8_CHARSET = "UTF-8"; // charset for encoding
	private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
	private boolean checkSignature = false;
	private String defaultSecretKeyStr;
	Mac defaultMac;
	
	/**
	 * Per-access-key MACs, checked by the request overload of generateSignature before it falls
	 * back to defaultMac.
	 */
	HashMap <String,Mac> macsMap = new HashMap<String,Mac>();
		
	public Signature(String defaultSecretKeyStr) throws NoSuchAlgorithmException, InvalidKeyException {
		this(false, defaultSecretKeyStr);
	}
	
	public Signature(boolean checkSignature, String defaultSecretKeyStr) throws NoSuchAlgorithmException, InvalidKeyException {
		this.checkSignature  = checkSignature;
			// A null or empty key leaves defaultMac null, so both generateSignature overloads then
			// return null.
			if ((defaultSecretKeyStr != null) && (defaultSecretKeyStr.length() > 0)) {
				this.defaultSecretKeyStr = defaultSecretKeyStr;
				// initialize the secret key
				SecretKeySpec secretKeySpec = new SecretKeySpec(defaultSecretKeyStr.getBytes(), HMAC_SHA256_ALGORITHM);
				// instantiate HMAC_SHA256 algorithm
				defaultMac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
				// initialize the object with secret key
				defaultMac.init(secretKeySpec);		
			}
	}
	
	
	
	public String generateSignature(String method, String requestUri, String accessKey, Map <String, String> parameters) throws SignatureException {
	
		String retVal = null;
		
		Mac mac = defaultMac;
		
		// The MAC mapped to the access key is used only when one exists; otherwise the default MAC
		// stays in use.
		if ((accessKey != null) && (accessKey.length() > 0) && (macsMap.get(accessKey) != null)) {
			mac = macsMap.get(accessKey);
		}
		
		
		
		if (mac == null) {
			return null;
		}
		
		// The TreeMap sorts names in case-sensitive natural order, so the same parameters give the
		// same canonical string whatever order the caller's map iterates in.
		TreeMap<String, String> parameterTreeMap = new TreeMap<String, String>();
		
		Set<String> paramNames = parameters.keySet();
		
		for (String paramName : paramNames) {
			String paramVal = parameters.get(paramName);
			
			// Any parameter named "signature", in any letter case, is dropped so the signature is
			// never part of its own input.
			if (paramName.compareToIgnoreCase("signature") != 0) {
									
				parameterTreeMap.put(paramName, paramVal);
			}
		}
		
		// For example, GET, "/a" and {b=2, a=1} give "GET\n/a\na=1&b=2".
		retVal = method + "\n" + requestUri + "\n" + getParametersInCanonicalForm(parameterTreeMap);
				
		try {
			String hmacStr = hmacSign(retVal, mac);			
			// Base64 output can contain "+", "/" and "=", which become "%2B", "%2F" and "%3D"
			// here.
			retVal  = percentEncodeRfc3986(hmacStr);			
		} catch (NoSuchAlgorithmException nsaEx) {
			// should not happen
			throw new SignatureException("Exception caught while generating signature", nsaEx);
		}
		
		
		return retVal;
	}
	
	
	public String generateSignature(String message, boolean urlEncode) throws SignatureException {

		String retVal = null;
		
		Mac mac = defaultMac;
		
		if (mac == null) {
			return null;
		}
						
		try {
			String hmacStr = hmacSign(message, mac);			
			// When urlEncode is false the raw Base64 string is returned.
			if (urlEncode == false) {
				retVal = hmacStr;
			}
			else {
				retVal  = percentEncodeRfc3986(hmacStr);
			}
			
		} catch (NoSuchAlgorithmException nsaEx) {
			// should not happen
			throw new SignatureException("Exception caught while generating signature", nsaEx);
		}
				
		return retVal;
	}
	
	
	private String getParametersInCanonicalForm(SortedMap <String,String> sortedParamMap) {
		// With no parameters the signed string ends with the newline after the URI.
		if (sortedParamMap.isEmpty()) {
			return "";
		}
		
		StringBuilder buffer = new StringBuilder();
        Iterator<Map.Entry<String, String>> iter = sortedParamMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> kvpair = iter.next();
                        
            // Both keys and values are encoded, so "&" and "=" inside them cannot break the pairs.
            buffer.append(percentEncodeRfc3986(kvpair.getKey()));
            buffer.append("=");
            String value = kvpair.getValue();
            
            buffer.append(percentEncodeRfc3986(value));
            if (iter.hasNext()) {
                buffer.append("&");
            }
        }
		return buffer.toString();
	}
	
	/**
	 * Percent-encode values according the RFC 3986. The built-in Java
	 * URLEncoder does not encode according to the RFC, so we make the extra
	 * replacements.
	 * 
	 * @param s
	 *            decoded string
	 * @return encoded string per RFC 3986
	 */
	private String percentEncodeRfc3986(String s) {		
		
		String retVal = null;
		
		try {
			// URLEncoder does form encoding, so the replacements turn "+" (space) into "%20",
			// encode the literal "*", and restore "~". For example, "a b*~" becomes "a%20b%2A~".
			retVal = URLEncoder.encode(s, UTF8_CHARSET)
					.replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// this should never happen; UTF-8 is always supported
			retVal = s;
		}
		
		return retVal;
		
	}

	/**
	 * Computes RFC 2104-compliant HMAC signature.
	 * 
	 * @param stringToSign
	 *            The data to be signed.
	 * @param mac
	 *            The initialized MAC used for signing.
	 * @return The base64-encoded RFC 2104-compliant HMAC signature.
	 */
	private String hmacSign(String stringToSign, Mac mac) throws NoSuchAlgorithmException {
		
		String retVal = null;
		
		try {
		
			byte[] data = stringToSign.getBytes(UTF8_CHARSET);		
					
			// doFinal resets the Mac to its initialized state, which lets the same instance sign
			// the next call.
			byte[] rawHmac = mac.doFinal(data);			
			Base64 encoder = new Base64();			
			// A 32-byte HMAC-SHA256 result encodes to 44 Base64 characters, the last being "=".
			retVal = new String(encoder.encode(rawHmac));							
		
		} catch (UnsupportedEncodingException e) {				
			throw new RuntimeException(UTF8_CHARSET + " is unsupported!", e);
		}		

		return retVal;
	}	
	

	public boolean isCheckSignature() {
		return checkSignature;
	}

	public void setCheckSignature(boolean checkSignature) {
		this.checkSignature = checkSignature;
	}

	public String getDefaultSecretKeyStr() {
		return defaultSecretKeyStr;
	}

	/**
	 * Only the stored string changes; defaultMac keeps the key given to the constructor.
	 */
	public void setDefaultSecretKeyStr(String secretKeyStr) {
		this.defaultSecretKeyStr = secretKeyStr;
	}
}
