/*
 * Gathers the machine's hardware addresses from command-line output and from NetworkInterface, and
 * builds one Code per address by prefixing the last five characters of appCode. getValue() reads a
 * stored key from an ini file in the user working directory. It reports whether that key equals
 * the check code derived from any of the address codes. getValue(Code) tests a candidate the same
 * way, writes it to the ini file only on a match, and then rereads the file to confirm. The
 * constructor must fill macs before codes, because getCodesFromMacs iterates macs.
 */
package net.dalledor.testcode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalledor.fileutils.FileUtils;

public class TestCode {
    
    private final Map<String,String> macs;
    private final Map<String,Code> codes;
    private final String appCode;

    public TestCode(String appCode) {
        this.appCode = appCode;
        this.macs = getAllMacs();
        // Must run after macs is assigned. Called earlier, the loop in getCodesFromMacs would read
        // a null map.
        this.codes = getCodesFromMacs();
    }
    
//--------------------------VERIFY THE KEY OF PRODUCT-----------------------------------------------------------------
    public boolean getValue() {
        // Reads the file on every call, so a key written by saveCodeCheckIni is seen at once. With
        // no addresses found, codes is empty and anyMatch returns false.
        Code code = getCodeCheckFromIni();
        return (codes.values().stream().anyMatch(o -> o.createCodeCheck("18538").isValidAndEquals(code)));
    }
    public boolean getValue(Code code) {
        boolean rst = false;
        if(codes.values().stream().anyMatch(o -> o.createCodeCheck("18538").isValidAndEquals(code))) {
            // Only a matching candidate is written. The result then comes from rereading the file,
            // so a write that fails yields false even though the candidate matched.
            saveCodeCheckIni(code);
            rst = getValue();
        }
        return rst;
    }

    public Code getFirstValidCode() {
        // Throws NoSuchElementException when no valid code exists, for example when no address was
        // found. With several valid codes, "first" follows HashMap iteration order, which is
        // unspecified.
        return codes.values().stream().filter(o -> o.isValid()).findFirst().get();
    }
   
    
    
//--------------------------GET INFO NETWORK--------------------------------------------------------------------------
    private Map<String,String> getAllMacs() {
        // Keys are address strings, so an address reported by both sources is stored once. The
        // NetworkInterface loop runs second, so its display name replaces the "Generic i" label.
        Map<String,String> rst = new HashMap<>();
        try {
            ArrayList<String> cmdMacs = getMacsFromCommandLine();
            for (int i=0; i<cmdMacs.size(); i++) {
                String code = cmdMacs.get(i);
                rst.put(code,"Generic "+i);
            }
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                byte[] mac = ni.getHardwareAddress();
                String code = "";
                if (mac != null) {
                    for (int i=0; i<mac.length; i++) {
                        // Formats each byte as two uppercase hex digits joined by dashes, for
                        // example "00-1A-2B-3C-4D-5E". Formatter treats a negative byte as
                        // unsigned, so (byte) 0xAB prints "AB".
                        code += String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "");
                    }
                    rst.put(code, ni.getDisplayName());
                }
            }
        } catch (Exception e) {
            // Addresses gathered before the exception stay in the map.
            System.out.println("Error " + getClass().getCanonicalName() + ".getAllMacs --> " + e);
        }
        // The all-zero address is dropped, so it never produces a code.
        rst.remove("00-00-00-00-00-00");
        return rst;
    }
    
    
    private ArrayList<String> getMacsFromCommandLine() {
        ArrayList<String> rst = new ArrayList<>();
        // Stays the command for any operating system not matched below, so it is still run after
        // the "not supported" message.
        String command = "/sbin/ifconfig";
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows")) {
            command = "ipconfig /all";
        } else if (osName.startsWith("Linux") || osName.startsWith("Mac") || osName.startsWith("HP-UX")) {
            command = "/sbin/ip a";
        } else {
            System.out.println("The current operating system '" + osName + "' is not supported.");
        }
        // Matches six groups of one or two hex digits separated by '-' or ':'. Groups are not
        // padded, so "a:b:c:d:e:f" becomes "A-B-C-D-E-F", a different key from the zero-padded
        // NetworkInterface form.
        Pattern p = Pattern.compile("([a-fA-F0-9]{1,2}(-|:)){5}[a-fA-F0-9]{1,2}");
        try {
            Process pa = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(pa.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                // find takes only the first address on each output line.
                if (m.find()) {
                        String code = m.group().replace(":", "-").toUpperCase();
                        rst.add(code);
                }
            }
        } catch (Exception e) {
            System.out.println("Error " + getClass().getCanonicalName() + ".getMACthroughCmd --> " + e);
        }
        return rst;
    }

    
    
    private Code getCodeCheckFromIni() {
        String iniFile = FileUtils.getUserWorkingDirectory();
        iniFile = iniFile + File.separatorChar + "DalleDor" + File.separatorChar + "HTactivationKey.ini";

        // The fallback is 17 characters long and contains letters outside hex. Derived check codes
        // hold only hex digits, so an absent or unreadable key never matches. If readIniKey
        // throws, this fallback is kept.
        String sFullCode = "ERRORERROERROERRO";
        try {
            sFullCode = FileUtils.readIniKey(iniFile, appCode, sFullCode);
        } catch (Exception e) {
            System.out.println("Error " + getClass().getCanonicalName() + ".getCodeCheckFromIni --> " + e);
        }
        return new Code(sFullCode);
    }
    private void saveCodeCheckIni(Code code) {
        String iniFile = FileUtils.getUserWorkingDirectory();
        iniFile = iniFile + File.separatorChar + "DalleDor";
        File dirHT = new File(iniFile);
        // mkdir creates only the last directory and does not create missing parents. A failure
        // there surfaces as an error from writeIniKey.
        if (!dirHT.isDirectory()) dirHT.mkdir();
        iniFile = iniFile + File.separatorChar + "HTactivationKey.ini";

        try {
            FileUtils.writeIniKey(iniFile, appCode, code.toString());
        } catch (Exception e) {
            System.out.println("Error " + getClass().getCanonicalName() + ".saveCodeCheckIni --> " + e);
        }
    }

    //--------------------------GETTER------------------------------------------------------------------------------------
    public Map<String, String> getMacs() {
        // Returns the internal map itself, so changes by callers affect this object.
        return macs;
    }

    public Map<String, Code> getCodes() {
        return codes;
    }

    
  //--------------------------PRIVATE METHOD----------------------------------------------------------------------------  
    private Map<String,Code> getCodesFromMacs() {
        Map<String,Code> rst = new HashMap<>();
        for(Map.Entry<String, String> entry : macs.entrySet()) {
            // Requires appCode to have at least five characters, or substring throws. Example:
            // suffix "12345" plus "00-1A-2B-3C-4D-5E" becomes "12345001A2B3C4D5E" once dashes are
            // removed, giving head "12345" and parts "001A", "2B3C" and "4D5E".
            Code code = new Code(appCode.substring(appCode.length()-5)+entry.getKey());
            // The key is the interface label followed by the address in parentheses, for example
            // "eth0 (00-1A-2B-3C-4D-5E)".
            rst.put(entry.getValue()+" ("+entry.getKey()+")",code);
            
        }
        return rst;
    }
}
