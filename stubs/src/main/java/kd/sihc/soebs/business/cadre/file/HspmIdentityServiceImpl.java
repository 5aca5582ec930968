/*
 * Stand-in for the sibling module's identity-number check. For the mainland resident identity
 * card ("CN01") it checks the 18-character form: a six-digit region code, a real birth date not
 * in the future, a three-digit sequence and the ISO 7064 MOD 11-2 check character (0-9 or X).
 * Other card types are not known to it and give null.
 */
package kd.sihc.soebs.business.cadre.file;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

public class HspmIdentityServiceImpl {
    private static final String CN_RESIDENT_CARD = "CN01";
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CHARS = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
    private static final DateTimeFormatter BIRTH_DATE = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    /** True for a well-formed number, false for a malformed one, null for an unknown card type. */
    public Boolean validIdentityCardNo(Object context, String cardType, String number) {
        if (!CN_RESIDENT_CARD.equals(cardType)) {
            return null;
        }
        if (number == null || !number.matches("[1-9]\\d{16}[0-9Xx]")) {
            return false;
        }
        try {
            if (LocalDate.parse(number.substring(6, 14), BIRTH_DATE).isAfter(LocalDate.now())) {
                return false;
            }
        } catch (DateTimeException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CHARS[sum % 11] == Character.toUpperCase(number.charAt(17));
    }
}
