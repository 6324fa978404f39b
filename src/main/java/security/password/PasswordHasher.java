package security.password;

import android.util.Base64;

import com.google.inject.Inject;
import com.lanraria.core.FileLicenseStore;
import com.lanraria.licensing.LicenseDocument;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * This class hashes passwords using a strong hash (SHA-512),
 * a salt and additional iterations. The salt consists of random bytes to make
 * the string-to-hash unique so that the same phrases does not generate the
 * same hash values.
 */
public class PasswordHasher {
	// number of hash rounds
	public static int iterations = 5000;
	// salt length in bytes
	public static int saltLength = 16;
	/**
	 * None of these settings are stored in the hash string. Changing iterations or algorithm makes
	 * every earlier hash fail verify, while saltLength can change safely because the salt itself
	 * is stored.
	 */
	public static String algorithm = "SHA-512";

	MessageDigest digest;
	SecureRandom random;

    FileLicenseStore licenseProvider;

	@Inject
	public PasswordHasher(FileLicenseStore licenseProvider) throws NoSuchAlgorithmException {
		digest = MessageDigest.getInstance(algorithm);
		random = new SecureRandom();
        this.licenseProvider = licenseProvider;
	}

	/**
	 * Synchronized because the shared MessageDigest holds state between update and digest.
	 * Concurrent calls would mix their inputs.
	 */
	private synchronized byte[] hashIterated(byte[] data, byte[] salt) {
		byte[] hashedData = digestWithSalt(data, salt);
		// Total rounds equal iterations: one above plus iterations-1 here, so 5000 digests by
		// default.
		for (int i = 0; i < iterations-1; i++) {
			hashedData = digestWithSalt(hashedData, salt);
		}
		return hashedData;
	}

	/**
	 * Each round hashes the data followed by the salt. digest() also resets the MessageDigest for
	 * the next round.
	 */
	private byte[] digestWithSalt(byte[] data, byte[] salt) {
		digest.update(data);
		return digest.digest(salt);
	}

	/**
	 * Hashes a password using a strong hash function and a salt.
	 * Returns "hash:salt", both Base64 encoded.
	 */
	public String hashPassword(String password) {
		// verify encodes the candidate the same way, so both methods must keep using the same
		// conversion.
		byte[] passwordBytes = password.getBytes();

		byte[] salt = new byte[saltLength];
		random.nextBytes(salt);

		byte[] hashedPassword = hashIterated(passwordBytes, salt);

		String hashedPasswordString = Base64.encodeToString(hashedPassword,Base64.DEFAULT);
		String saltString = Base64.encodeToString(salt, Base64.DEFAULT);

		// Format is "hash:salt". Base64 never produces ':', so verify can split on it.
		return hashedPasswordString + ":" + saltString;
	}

	/**
	 * Verifies the candidate against correctHash ("hash:salt"). It hashes the
	 * candidate with the stored salt and runs it the given number of iterations.
	 * At last it compares the result to the stored hash.
	 */
	public boolean verify(String correctHash, String candidate) {
		byte[] candidateData = candidate.getBytes();

		String[] parts = correctHash.split(":");
		// A stored value without ':' never matches.
		if (parts.length < 2) {
			return false;
		}

		byte[] correctHashBytes = Base64.decode(parts[0], Base64.DEFAULT);
		byte[] salt = Base64.decode(parts[1], Base64.DEFAULT);

		byte[] hashedCandidate = hashIterated(candidateData, salt);

		return Arrays.equals(correctHashBytes,hashedCandidate);
	}

    /**
     * Checks if password matches the license code.
     */
    public boolean checkLicensePassword(String password) {
        return checkLicensePasswordOrDefault(password, false);
    }
    /**
     * Checks if password matches the license code; returns defaultValue
     * if there is no valid license.
     */
    public boolean checkLicensePasswordOrDefault(String password, boolean defaultValue) {
        // Checking license code password
        LicenseDocument license = licenseProvider.getLicense();
        if (license!=null && license.isValid()) {
            String licenseCode = license.getLicenseCode();
            // Only the first 11 characters of the license code act as the password, compared
            // case-insensitively.
            String passwordPattern = licenseCode.substring(0, 11);
            return passwordPattern.equalsIgnoreCase(password);
        } else {
            return defaultValue;
        }
    }
}
