/*
 * Reads and writes Windows registry values by running the reg command through SysUtil.execCommand,
 * which collects the command's output into a StringBuilder. Reads parse the text that reg query
 * prints and return "" or 0 when the command fails. Writes use reg add and print the captured
 * output when they fail.
 */
package norderia.net;

public class RegistryUtils {
	
	public static String readRegistryString(String key, String value) {
    	StringBuilder sb = new StringBuilder();
    	if (SysUtil.execCommand(new String[] { "reg", "query", key, "/v", value }, sb)) {
    		// Each whitespace character becomes a space so that line breaks cannot stop the .*
    		// match; everything through REG_SZ and the spaces after it is then removed, leaving
    		// the data text.
    		return sb.toString().replaceAll("\\s", " ").replaceFirst("^.*REG_SZ\\s+", "").trim();
    	}
    	
    	return "";
    }
	
	public static int readRegistryDword(String key, String value) {
    	StringBuilder sb = new StringBuilder();
    	if (SysUtil.execCommand(new String[] { "reg", "query", key, "/v", value }, sb)) {
    		// The "0x" prefix is stripped after taking the text following REG_DWORD; the remaining
    		// digits are hexadecimal, as reg prints them.
    		return SysUtil.toInt(sb.toString().replaceAll("\\s", " ").replaceFirst("^.*REG_DWORD\\s+", "").trim().replaceFirst("0x", "").trim(), 16);
    	}
    	
    	return 0;
    }

	public static boolean writeRegistryString(String key, String name, String data) {
		// /f overwrites an existing value without prompting.
		String[] commands = new String[] { "reg", "add", key, "/v", name, "/t", "REG_SZ", "/d", data, "/f" };
    	
		StringBuilder out = new StringBuilder();
		if (!SysUtil.execCommand(commands, out)) {
			System.out.println(out.toString());
    		return false;
    	}
    	
    	return true;
    }
    
	public static boolean writeRegistryDword(String key, String name, int data) {
		// The int is passed to reg as decimal text.
		String[] commands = new String[] { "reg", "add", key, "/v", name, "/t", "REG_DWORD", "/d", data + "", "/f" };
		
    	StringBuilder out = new StringBuilder();
    	if (!SysUtil.execCommand(commands, out)) {
    		System.out.println(out.toString());
    		return false;
    	}
    		
    	return true;
    }
}
