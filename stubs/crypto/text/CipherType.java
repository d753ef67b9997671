/*
 * Stand-in for an outside text-encryption library that no registry serves (see TextCipher).
 */
package crypto.text;

/**
 * The cipher a TextCipher uses.
 */
public enum CipherType {
    /** AES in CBC mode with PKCS#5 padding and a random IV per message. */
    AES("AES", "AES/CBC/PKCS5Padding");

    final String algorithm;
    final String transformation;

    CipherType(String algorithm, String transformation) {
        this.algorithm = algorithm;
        this.transformation = transformation;
    }
}
