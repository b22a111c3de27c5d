/*
 * Holds one license reply whose fields Gson fills from the JSON names valid, connections, message,
 * type, token and signature; it has no methods, so code in this package reads the fields directly.
 */
package com.veldano.license;

import com.google.gson.annotations.SerializedName;

public class LicenseResponse {
	
	@SerializedName("valid")
    boolean valid;
	
	@SerializedName("connections")
    int connections;

	@SerializedName("message")
    String message;

	@SerializedName("type")
    String type;
    
    @SerializedName("token")
    String token;
    
    @SerializedName("signature")
    String signature;
    
}
