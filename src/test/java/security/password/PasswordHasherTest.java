package security.password;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanraria.core.ContextProvider;
import com.lanraria.core.FileLicenseStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PasswordHasherTest {

	private PasswordHasher newHasher() throws Exception {
		return new PasswordHasher(new FileLicenseStore(new ContextProvider(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void storedHashVerifiesOnlyTheSamePassword() throws Exception {
		PasswordHasher hasher = newHasher();
		String hash = hasher.hashPassword("s3cret");

		assertTrue(hasher.verify(hash, "s3cret"));
		assertFalse(hasher.verify(hash, "S3cret"));
		// salted: the same password gives another hash each time
		assertNotEquals(hash, hasher.hashPassword("s3cret"));
		assertFalse(hasher.verify("no separator", "s3cret"));
	}

	@Test
	public void withoutLicenceTheLicenceCodeUnlocksNothingButTheDefaultApplies() throws Exception {
		PasswordHasher hasher = newHasher();

		assertFalse(hasher.checkLicensePassword("ABCDE-FGHIJ"));
		assertTrue(hasher.checkLicensePasswordOrDefault("anything", true));
		assertFalse(hasher.checkLicensePasswordOrDefault("anything", false));
	}
}
