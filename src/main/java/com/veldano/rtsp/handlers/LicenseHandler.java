package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.header.RTSPRequestHeader;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.session.ClientSessionAttributes;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * Answers a Token-request header with a Token-response header. The token is decrypted with the RSA
 * private key, and a signature of the result is returned. Only this path sets a status line.
 */
public class LicenseHandler extends RTSPMethodHandler {
	
	private boolean licenseValid = false;

	
	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {
		
		RTSPMessage message = new RTSPMessage(null);

		handleGeneralHeaders(request, message);
		handleRequestHeaders(request, message);

		String tokenRequest = (String) request.getHeaders().get(RTSPRequestHeader.TOKEN_REQUEST.toString());

		// Do we have a token?
		if (tokenRequest != null) {

			// The key is loaded on the first token request into a static field shared by all
			// instances. A load failure is only logged and leaves it null.
			if (privateKey == null) {
				try {
					loadPrivateKey();

				} catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
					log.warn("Exception", e);
				}
			}//end if
			
			// Sent unchanged if decoding, decryption or signing throws. The reply is still 200.
			String tokenResponse = "zzz";
			Cipher cipher;
			try {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, privateKey);

				// The header must be hex text of the ciphertext. The decrypted text is trimmed
				// before it is signed.
				byte[] decoded = new Hex().decode(tokenRequest.getBytes());
				byte[] decrypted = cipher.doFinal(decoded);

				tokenResponse = signToken(new String(decrypted).trim());
			} catch (Exception e) {
				log.warn("Exception", e);
			}//end try
			

			String message200 = RTSPStatusCodes.getStatusCodes().get("200");
			message.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", message200));
		
			message.addHeader("Token-response", tokenResponse);

			// mark the client's user agent
			ClientSessionAttributes attributes = ClientSessionAttributes.get(connection);
			// With no session attributes, the user agent is not marked, and the token reply is
			// unaffected.
			if (attributes != null) {
				attributes.setUserAgent("Red5-Pro");
			}//end if
			
		}//end if

		
		return message;
	}//end handle
	
	
	/**
	 * Hashes the token with SHA-1 and encrypts the 20-byte digest with the private key under RSA
	 * with no padding. Returns Base64 text, or null if that cipher mode is unavailable.
	 */
	private String signToken(String anAccessToken)
			throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException, IllegalBlockSizeException,
			BadPaddingException {
		Cipher thisCipher;

		byte[] signedToken = null;
		byte[] accessToken = null;

		// get message digest
		MessageDigest digester = MessageDigest.getInstance("SHA1");
		accessToken = digester.digest(anAccessToken.getBytes());

		try {
			thisCipher = Cipher.getInstance("RSA/ECB/NoPadding");
			thisCipher.init(Cipher.ENCRYPT_MODE, privateKey);
			signedToken = thisCipher.doFinal(accessToken);
			signedToken = Base64.encodeBase64(signedToken);

		} catch (NoSuchPaddingException e) {

			log.warn("Exception", e);
			return null;
		}

		return new String(signedToken);
	}//end signToken
	
	
	/**
	 * Shared by every instance and only written by loadPrivateKey.
	 */
	public static PrivateKey privateKey;

	/**
	 * Joins the StringConstants parts in the order shown, then decodes the result from Base64 as a
	 * PKCS#8 RSA key. Reordering the parts breaks the key.
	 */
	private void loadPrivateKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		String key = StringConstants.getConstant("i") + StringConstants.getConstant("n") +
			     StringConstants.getConstant("f") + StringConstants.getConstant("r") +
			     StringConstants.getConstant("a");
		byte[] data = key.getBytes();
		Base64 decoder = new Base64();
		data = decoder.decode(data);
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
		KeyFactory fact = KeyFactory.getInstance("RSA");
		privateKey = fact.generatePrivate(spec);
	}
	

}//END class LicenseHandler
