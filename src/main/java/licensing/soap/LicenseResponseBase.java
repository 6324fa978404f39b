package licensing.soap;

import org.ksoap2.serialization.KvmSerializable;

/**
 * Abstract base for responses. It adds nothing to KvmSerializable, so each subclass implements its members
 * itself.
 */
public abstract class LicenseResponseBase implements KvmSerializable {
}
