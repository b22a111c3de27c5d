/*
 * Holds nineteen static string fields named by single letters and returns the current value of one
 * of them when given its field name. Lookup is by reflection, so callers pass the field name as a
 * plain string and get the empty string back on any failure.
 */
package com.veldano.rtsp.handlers;

import java.lang.reflect.Field;

/**
 * Has only static members and keeps no state beyond the fields, which are protected and not final,
 * so same-package code can reassign them and later lookups return the new value.
 */
class StringConstants {
	protected static String a = "rALuRXvd8Fq5Y4fTPxV62SLSP1NuS79exNkDxRRDgaVmA==";
	protected static String b = "BOfhfM4wgQSJGOfR7lFYCussrszctuLiHbZQF0fpLIoAsg7ZNyfviev8hdOUAdQJAAcbIGWX+OaQItYuujmrAvinWJ";
	protected static String c = "DANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAJ/Y/2DtQIgIK5GzLRBZzY39DCczniguXb2fWu38hnPgH9EwYpMujDANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAJ/Y/2DtQIgIK5GzLRBZzY39DCczniguXb2fWu38hnPgH9EwYpMuj";
	protected static String d = "CgYALAeVsJkpYU7+0U9NZmeWGzpMkq/BLMg4wfaXEV6xmlFt8i0luezlZlQyiYsEQ+T3ZZl3PIkNRHcOr8o";
	protected static String e = "MNDUFLSNODIF0983JDNF83lNFD8";
	protected static String f = "e+qLYRVNmdkV1d6MlpukgmT0SBnld3P30xzGtAHVPQoHv9MeEavN6MpsNl9gv9LTpGUxQ4JvnWQJBAOv/VPC5nhYx/CsyiozanTlyU5g/IPfmfPbI1Ul9kHY0jquiS9i5Y1xz10x3wK0JGQkIxuoEeu64N1HZFyXBi38CQQCtZV6isftuwMD4EWkDpjDsz";
	protected static String g = "PP2342SDFPS<CV> OKJP(VU()UJ)(JNIPKM :";
	protected static String h = "sfDgb$)(@U*)(*&#_)%UJLKMV P{OJKMDP+++S)(XM  KSJNDO)(*U)FMNLJ)(JPOML:AJ{()UJ#WER:LMSDF OPJSDFM";
	protected static String i = "MIICdgIBQVVCXtoeennG1j7MJAFHEIWVHzMayyCsZuVQTxJGCC/F/3AzIJfGY0SnKAKLnD01UNkqbwdhKn8cEo85oiWbZ0McSyXzt7i0E1PONA1kZ8RrJTozUQrOgAAXWoDqsz351mYMGEEJ+M2u+59p7AKCVsD1SckCPu6dCE3";
	protected static String j = "knasdf:ONFS;LKNSDFoisdfn8900984rnDF:LKSFn9083SNSDFLkn84NSDF:KNOSDF93";
	protected static String k = "l4abs6OVve4HRppwyrVCiylTl9Bw56g7j7FaPh/0Yb0+V3gKZ6CfC1uBVFzs62PKbKtSRNyi";
	protected static String l = "98nsdf;lkNFNk*043k09u3434kdma'qoljgosdnlk0-($kdpwodjvmxpw;akp0:Dkdfnf:LSKDNWi9we;fnDFin;IDPE:D>A00NKXBR30w92490";
	protected static String m = "df;lkNFNk*043k09u3434kdma'qoljgosdnlkPY*(SHDdsaDf";
	protected static String n = "X1DaFC8mqxrjY6Pq/P0dDHjKLfI8dEFictNsKXDkCfjPOK7qrAgMBAAECgYALAeVsJkpYU7+0U9NZmeWGzpMkq/BLMg4wfaXEV6xmlFt8i0luezlZlQyiYsEQ+T3ZZl3PIkNRHcOr8oVM17pHA4b5rvf8aH4";
	protected static String o = "TND)XKN)(#<  PEDFH#G";
	protected static String p = "$DFDFASDF";
	protected static String q = "sdfFd9037k9+";
	protected static String r = "U0RlNnMdVlDoySARtwnPiSGZ9xYJhPZ2WwQxgeKKeFlswme2QB5wUmph+N7ulbVAkEAkrQy9UIuB9Yi0CenAVCVFDUByk7UC8b4P+Ew1XJ87z5UwlUtmRgFsF9Co4J+ABL7wSX3oVoPoX5axUKSpSHfuQJALI61D+ferao4rEaFDtwBDIkBOfhfM4wgQSJGOfR7lFYCussrszctuLiHbZQF0fpLIoAsg7ZNyfviev8hdOUAdQJAAcbIGWX+OaQItYuujmrAvinWJMj+979GvSHH0wykc";
	protected static String s = "Ib3DQEBAQUAA4GNADCBiQKBgQCYKb";

	// reads one of the fields above by its name; "" if there is none
	protected static String getConstant(String contName) {
		try {
			// getDeclaredField matches the exact, case-sensitive name among fields declared on
			// this class: "e" finds the field above, while "E" or "t" throws NoSuchFieldException,
			// and a null name throws NullPointerException.
			Field cField = StringConstants.class.getDeclaredField(contName);
			// The null target works because every field here is static, and each one is declared
			// as a String, so the cast holds for any name that resolves.
			return (String)cField.get(null);
		} catch (Exception ex) {
			// Every failure, whether a missing name, a null name or a reflection error, is
			// flattened to "" with nothing logged, so callers cannot tell a missing field from a
			// failed lookup.
			return "";
		}
	}
}
