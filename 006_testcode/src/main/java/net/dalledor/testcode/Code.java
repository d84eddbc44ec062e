/*
 * Code splits a 17-character key, after uppercasing and removing dashes, into a five-character
 * head and three four-character parts. A key whose three parts are all "0000" is marked invalid.
 * createCodeCheck derives a second Code from this one: it mixes hex digits of the head and parts
 * into 17 small sums, folds each sum to a single hex digit, and passes the resulting 17-character
 * string back through the constructor. isValidAndEquals then compares such a derived code with
 * another code field by field; TestCode uses these two methods together to test a stored key
 * against codes built from network addresses.
 */
package net.dalledor.testcode;

public class Code {

    private final String head;
    private final String[] parts;
    private final boolean valid;

    public Code(String code) {


        // Default text used for any slot that parsing never fills. Slots assigned before an
        // exception keep their value: for "ABCDE12", app[0] becomes "ABCDE", substring(5, 9)
        // throws, and the three parts stay "0000". A null argument throws at toUpperCase, so every
        // slot keeps its default.
        final String[] app = {"00000", "0000", "0000", "0000"};
        try {
            // Dashes are removed so that "ABCDE-1234-5678-9ABC" and "ABCDE123456789ABC" parse the
            // same. Characters after the seventeenth are ignored by the substrings below.
            code = code.toUpperCase().replace("-", "");
            app[0] = code.substring(0, 5);
            app[1] = code.substring(5, 9);
            app[2] = code.substring(9, 13);
            app[3] = code.substring(13, 17);
        } catch (Exception e) {
        }

        this.head = app[0];
        this.parts = new String[3];
        this.parts[0] = app[1];
        this.parts[1] = app[2];
        this.parts[2] = app[3];

        // Only the three parts decide validity. A head of "00000" with any non-zero part is still
        // valid, and a short or failed parse always ends up invalid.
        boolean valid = true;
        if (this.parts[0].equals("0000") && this.parts[1].equals("0000") && this.parts[2].equals("0000")) {
            valid = false;
        }
        this.valid = valid;

    }

 
    /**
     * Joins the fields without dashes into 17 characters, so passing the result back to the
     * constructor gives equal fields.
     */
    @Override
    public String toString() {
        return head + parts[0] + parts[1] + parts[2];
    }

    public boolean isValid() {
        return valid;
    }

 
    /**
     * Both codes must be valid, so two all-zero codes never match each other. A null argument
     * throws a NullPointerException. The comparison is exact, but both sides were uppercased in
     * their constructors.
     */
    public boolean isValidAndEquals(Code code) {
        boolean ret = this.valid && code.isValid()
                && this.head.equals(code.head)
                && this.parts[0].equals(code.parts[0])
                && this.parts[1].equals(code.parts[1])
                && this.parts[2].equals(code.parts[2]);

        return ret;
    }

 
    /**
     * Builds a new four-element array on each call, in the order head, then the three parts.
     */
    public String[] split() {
        final String[] ret = {this.head, this.parts[0], this.parts[1], this.parts[2]};
        return ret;
    }

    /**
     * If the argument does not match the expected value, htCodeCheck stays empty. new Code("")
     * then falls back to all defaults, so the returned code is invalid and isValidAndEquals
     * rejects it against anything.
     */
    public Code createCodeCheck(String internalHTpassWord) {
        String htCodeCheck = "";
        if (internalHTpassWord.equals("18538")) {
            // One slot for each character of the result. Slots 2 and 5 are never assigned below,
            // so they keep 0 and the result always has '0' at those positions.
            int[] iConfCode = new int[17];
            
            // Every character read here is parsed as hex. A non-hex character, such as one from an
            // appCode suffix, throws NumberFormatException. The catch below then leaves
            // htCodeCheck empty and the returned code is invalid.
            try {
                iConfCode[0] = Integer.parseInt(head.substring(0, 1), 16);
                iConfCode[0] = iConfCode[0] + Integer.parseInt(parts[0].substring(1, 2), 16);
                iConfCode[0] = iConfCode[0] + Integer.parseInt(parts[0].substring(2, 3), 16);
                iConfCode[0] = iConfCode[0] + Integer.parseInt(parts[0].substring(3, 4), 16);
                iConfCode[0] = iConfCode[0] + Integer.parseInt(parts[1].substring(0, 1), 16);
                iConfCode[0] = iConfCode[0] + Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[0] = iConfCode[0] + Integer.parseInt(parts[2].substring(2, 3), 16);
                iConfCode[0] = iConfCode[0] + Integer.parseInt(parts[1].substring(3, 4), 16);
                iConfCode[0] = iConfCode[0] - Integer.parseInt(head.substring(4, 5), 16);
                // Subtractions can make a sum negative. abs keeps every value at zero or above, so
                // the fold loop below handles it and Integer.toString never emits a '-'.
                iConfCode[0] = Math.abs(iConfCode[0]);

                // Worked example with head "ABCDE", parts[0] "1234" and parts[1] "5678": 1 + 3 +
                // 0xA (10) + 7 = 21, which the fold later turns into 2 + 1 = 3, giving the digit
                // "3".
                iConfCode[1] = Integer.parseInt(parts[0].substring(0, 1), 16);
                iConfCode[1] = iConfCode[1] + Integer.parseInt(parts[0].substring(2, 3), 16);
                iConfCode[1] = iConfCode[1] + Integer.parseInt(head.substring(0, 1), 16);
                iConfCode[1] = iConfCode[1] + Integer.parseInt(parts[1].substring(2, 3), 16);
                iConfCode[1] = Math.abs(iConfCode[1]);

                iConfCode[3] = Integer.parseInt(parts[1].substring(0, 1), 16);
                iConfCode[3] = iConfCode[3] + Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[3] = iConfCode[3] + Integer.parseInt(parts[1].substring(2, 3), 16);
                iConfCode[3] = iConfCode[3] + Integer.parseInt(head.substring(3, 4), 16);
                iConfCode[3] = iConfCode[3] + Integer.parseInt(head.substring(3, 4), 16) * 3;
                iConfCode[3] = Math.abs(iConfCode[3]);

                iConfCode[4] = Integer.parseInt(parts[0].substring(0, 1), 16);
                iConfCode[4] = iConfCode[4] + Integer.parseInt(parts[2].substring(1, 2), 16);
                iConfCode[4] = iConfCode[4] + Integer.parseInt(parts[0].substring(2, 3), 16);
                iConfCode[4] = iConfCode[4] + Integer.parseInt(parts[2].substring(3, 4), 16);
                iConfCode[4] = iConfCode[4] - Integer.parseInt(head.substring(4, 5), 16);
                // Parses the whole five-character head as one hex number, up to 0xFFFFF = 1048575,
                // so this sum can be large. The fold reduces it, for example 1048575 gives
                // 1+0+4+8+5+7+5 = 30, then 3.
                iConfCode[4] = iConfCode[4] + Integer.parseInt(head.substring(0, 5), 16);
                iConfCode[4] = Math.abs(iConfCode[4]);

                iConfCode[6] = Integer.parseInt(head.substring(4, 5), 16);
                iConfCode[6] = iConfCode[6] + Integer.parseInt(parts[0].substring(3, 4), 16);
                iConfCode[6] = iConfCode[6] + Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[6] = iConfCode[6] + Integer.parseInt(parts[1].substring(3, 4), 16);
                iConfCode[6] = iConfCode[6] + Integer.parseInt(head.substring(0, 5), 16);
                iConfCode[6] = Math.abs(iConfCode[6]);

                iConfCode[7] = Integer.parseInt(head.substring(3, 4), 16);
                iConfCode[7] = iConfCode[7] + Integer.parseInt(parts[0].substring(0, 1), 16);
                iConfCode[7] = iConfCode[7] - Integer.parseInt(parts[0].substring(1, 2), 16);
                iConfCode[7] = iConfCode[7] + Integer.parseInt(parts[0].substring(2, 3), 16);
                iConfCode[7] = iConfCode[7] + Integer.parseInt(parts[1].substring(3, 4), 16);
                iConfCode[7] = iConfCode[7] - Integer.parseInt(parts[1].substring(0, 1), 16);
                iConfCode[7] = iConfCode[7] - Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[7] = iConfCode[7] + Integer.parseInt(parts[2].substring(2, 3), 16);
                iConfCode[7] = iConfCode[7] + Integer.parseInt(parts[2].substring(3, 4), 16);
                iConfCode[7] = iConfCode[7] + Integer.parseInt(head.substring(1, 5), 16);
                iConfCode[7] = Math.abs(iConfCode[7]);

                iConfCode[8] = Integer.parseInt(head.substring(0, 1), 16);
                iConfCode[8] = iConfCode[8] + Integer.parseInt(parts[0].substring(1, 2), 16);
                iConfCode[8] = iConfCode[8] + Integer.parseInt(parts[0].substring(2, 3), 16);
                iConfCode[8] = iConfCode[8] + Integer.parseInt(parts[0].substring(3, 4), 16);
                iConfCode[8] = iConfCode[8] + Integer.parseInt(parts[1].substring(0, 1), 16);
                iConfCode[8] = iConfCode[8] + Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[8] = iConfCode[8] + Integer.parseInt(parts[2].substring(2, 3), 16);
                iConfCode[8] = iConfCode[8] + Integer.parseInt(parts[1].substring(3, 4), 16);
                iConfCode[8] = iConfCode[8] - Integer.parseInt(head.substring(0, 4), 16);
                iConfCode[8] = Math.abs(iConfCode[8]);

                iConfCode[9] = Integer.parseInt(parts[0].substring(0, 1), 16);
                iConfCode[9] = iConfCode[9] + Integer.parseInt(parts[2].substring(2, 3), 16);
                iConfCode[9] = iConfCode[9] + Integer.parseInt(head.substring(0, 1), 16);
                iConfCode[9] = iConfCode[9] + Integer.parseInt(parts[1].substring(2, 3), 16);
                iConfCode[9] = iConfCode[9] - Integer.parseInt(head.substring(3, 5), 16);
                iConfCode[9] = Math.abs(iConfCode[9]);

                iConfCode[10] = Integer.parseInt(parts[1].substring(0, 1), 16);
                iConfCode[10] = iConfCode[10] + Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[10] = iConfCode[10] + Integer.parseInt(parts[1].substring(2, 3), 16);
                iConfCode[10] = iConfCode[10] + Integer.parseInt(head.substring(3, 4), 16);
                iConfCode[10] = iConfCode[10] + Integer.parseInt(head.substring(2, 4), 16);
                iConfCode[10] = Math.abs(iConfCode[10]);

                iConfCode[11] = Integer.parseInt(parts[0].substring(0, 1), 16);
                iConfCode[11] = iConfCode[11] + Integer.parseInt(parts[2].substring(1, 2), 16);
                iConfCode[11] = iConfCode[11] + Integer.parseInt(parts[0].substring(2, 3), 16);
                iConfCode[11] = iConfCode[11] + Integer.parseInt(parts[2].substring(3, 4), 16);
                iConfCode[11] = iConfCode[11] - Integer.parseInt(head.substring(1, 2), 16);
                iConfCode[11] = iConfCode[11] + Integer.parseInt(head.substring(3, 5), 16);
                iConfCode[11] = Math.abs(iConfCode[11]);

                iConfCode[12] = Integer.parseInt(parts[2].substring(1, 2), 16);
                iConfCode[12] = iConfCode[12] + Integer.parseInt(parts[0].substring(3, 4), 16);
                iConfCode[12] = iConfCode[12] + Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[12] = iConfCode[12] + Integer.parseInt(parts[1].substring(3, 4), 16);
                iConfCode[12] = iConfCode[12] - Integer.parseInt(head.substring(4, 5), 16);
                iConfCode[12] = Math.abs(iConfCode[12]);

                iConfCode[13] = Integer.parseInt(parts[0].substring(0, 1), 16);
                iConfCode[13] = iConfCode[13] - Integer.parseInt(parts[0].substring(1, 2), 16);
                iConfCode[13] = iConfCode[13] + Integer.parseInt(parts[0].substring(2, 3), 16);
                iConfCode[13] = iConfCode[13] + Integer.parseInt(parts[1].substring(3, 4), 16);
                iConfCode[13] = iConfCode[13] - Integer.parseInt(parts[1].substring(0, 1), 16);
                iConfCode[13] = iConfCode[13] - Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[13] = iConfCode[13] + Integer.parseInt(parts[2].substring(2, 3), 16);
                iConfCode[13] = iConfCode[13] + Integer.parseInt(head.substring(2, 3), 16);
                iConfCode[13] = Math.abs(iConfCode[13]);

                iConfCode[14] = Integer.parseInt(parts[0].substring(0, 1), 16);
                iConfCode[14] = iConfCode[14] + Integer.parseInt(parts[2].substring(1, 2), 16);
                iConfCode[14] = iConfCode[14] + Integer.parseInt(parts[0].substring(2, 3), 16);
                iConfCode[14] = iConfCode[14] + Integer.parseInt(parts[2].substring(3, 4), 16);
                iConfCode[14] = iConfCode[14] + Integer.parseInt(head.substring(2, 3), 16);
                iConfCode[14] = iConfCode[14] + Integer.parseInt(head.substring(1, 5), 16);
                iConfCode[14] = Math.abs(iConfCode[14]);

                iConfCode[15] = Integer.parseInt(parts[0].substring(1, 2), 16);
                iConfCode[13] = iConfCode[15] + Integer.parseInt(parts[1].substring(3, 4), 16);
                iConfCode[15] = iConfCode[15] + Integer.parseInt(parts[2].substring(1, 2), 16);
                iConfCode[15] = iConfCode[15] + Integer.parseInt(parts[1].substring(3, 4), 16);
                iConfCode[15] = iConfCode[15] + Integer.parseInt(head.substring(3, 4), 16) * 1;
                iConfCode[15] = Math.abs(iConfCode[15]);

                iConfCode[16] = Integer.parseInt(head.substring(1, 2), 16);
                iConfCode[16] = iConfCode[16] + Integer.parseInt(parts[0].substring(3, 4), 16);
                iConfCode[16] = iConfCode[16] + Integer.parseInt(parts[1].substring(1, 2), 16);
                iConfCode[16] = iConfCode[16] + Integer.parseInt(parts[2].substring(3, 4), 16);
                iConfCode[16] = iConfCode[16] - Integer.parseInt(head.substring(4, 5), 16) * 7;
                iConfCode[16] = Math.abs(iConfCode[16]);

                // reduce every value to a single hex digit by repeatedly summing its decimal digits
                boolean changed = false;
                // The flag is set true at the start of each pass and cleared whenever a value is
                // folded. The loop therefore ends after a full pass finds nothing above 15. Each
                // fold makes a value of 16 or more strictly smaller, so the loop terminates: 99
                // becomes 18, then 9.
                while (!changed) {
                    changed = true;
                    for (int i = 0; i <= 16; i++) {
                        if (iConfCode[i] > 15) {
                            changed = false;
                            String text = Integer.toString(iConfCode[i]);
                            int sum = 0;
                            for (int k = 0; k < text.length(); k++) {
                                // The text holds only decimal digits because the value is
                                // non-negative, so parsing each digit in radix 16 gives the same
                                // digit value as radix 10.
                                sum = sum + Integer.parseInt(text.substring(k, k + 1), 16);
                            }
                            iConfCode[i] = sum;
                        }
                    }
                }

                // After folding, every value is in 0..15 and yields exactly one uppercase hex
                // character. The string is therefore 17 characters, the length the constructor
                // splits into head and parts.
                for (int i = 0; i <= 16; i++) {
                    htCodeCheck = htCodeCheck + Integer.toString(iConfCode[i], 16).toUpperCase();
                }
            } catch (Exception e) {
            }
        }
        // On a wrong argument or a parse failure this is new Code(""), which is an invalid code.
        return new Code(htCodeCheck);
    }

}
