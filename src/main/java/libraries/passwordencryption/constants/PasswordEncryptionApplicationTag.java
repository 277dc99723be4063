/*
 * Enumerates password-encryption application tags; each constant holds a fixed marker string, set
 * once by its constructor and read back through getName.
 */
package libraries.passwordencryption.constants;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public enum PasswordEncryptionApplicationTag {
    DEFAULT_PWD_ENC("#PWD_ENC"),
    PWD_FB4A("#PWD_FB4A"),
    PWD_TALK("#PWD_TALK"),
    PWD_IG4A("#PWD_INSTAGRAM"),
    PWD_WORKPLACE("#PWD_WORKPLACE"),
    PWD_MSGR("#PWD_MSGR");

    private String mName;

    private PasswordEncryptionApplicationTag(final String name) {
        mName = name;
    }

    /**
     * Returns this constant's marker string exactly as declared, including its leading hash sign.
     */
    public String getName() {
        return mName;
    }
}
