package jp.fendatix.tompass;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordTextTest {
    @Test
    public void onlyPrintableAsciiWithoutSpacesIsAccepted() {
        assertFalse(PasswordText.CheckInvalidChar(""));
        assertFalse(PasswordText.CheckInvalidChar("!aZ9~"));
        for (String bad : new String[] {"a b", "a\tb", "a\u007fb", "pé", "ａ"}) {
            assertTrue(bad, PasswordText.CheckInvalidChar(bad));
        }
    }

    @Test
    public void createdPasswordsMixEveryClassFromTheUnambiguousSet() {
        for (int i = 0; i < 200; i++) {
            String pass = PasswordText.CreatePassword();
            assertTrue(pass, pass.matches("[!#$%&=1-9a-km-np-qw-zA-HJ-NP-Z]{12}"));
            assertTrue(pass, pass.matches(".*[a-z].*") && pass.matches(".*[A-Z].*")
                    && pass.matches(".*[0-9].*") && pass.matches(".*[!#$%&=].*"));
        }
    }
}
