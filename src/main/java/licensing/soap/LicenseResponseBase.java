package licensing.soap;

import e.d.e.g;

/**
 * Abstract base for responses. It adds nothing to g, so each subclass implements g's members
 * itself.
 */
public abstract class LicenseResponseBase implements g {
}
