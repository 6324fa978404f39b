/*
 * Adds HTTP Digest authentication to HttpURLConnection requests in two steps that share one static
 * session store. readAuthenticateHeaders parses a Digest challenge from a response's
 * WWW-Authenticate headers and asks the default Authenticator for credentials. It then computes
 * HA1 = MD5(user:realm:password) and stores it with the challenge's nonce, opaque, algorithm and
 * qop, keyed by the URL's scheme plus authority and by realm name. On a later request to the same
 * root, addAuthorizationHeaders reads every stored realm for that root and adds one Authorization
 * header per realm, each carrying a freshly computed response hash. Until a challenge has been
 * read for a root, no header is added for it, and every store access happens while holding the
 * store's lock.
 */
package com.lanraria.siteremote.webdav;

import android.util.Log;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static methods to handle HTTP Digest Authentication (RFC2617).
 */
public class DigestUtils
{
    /**
     * Lowercase hex digits indexed by nibble value, so index 10 gives 'a'; used by buildHexString.
     */
    private static final String HEX_LOOKUP = "0123456789abcdef";

    /**
     * Process-wide state shared by both public methods; its HashMaps and each Realm's nc counter
     * are changed without their own locking, so every access synchronizes on this object.
     */
    private static final SessionStore sessionStore = new SessionStore();

    public static void addAuthorizationHeaders(HttpURLConnection urlConnection, SecureRandom rng)
    {
        final URL url = urlConnection.getURL();
        synchronized (sessionStore)
        {
            // Only realms stored under this request's scheme and authority are used; an unknown
            // root yields an empty list and the loop adds nothing.
            Collection<Realm> realms = sessionStore.getRealms(getCanonicalRootUrl(url));
            for (Realm realm : realms)
            {
                try {
                    final Joiner COLON = Joiner.on(':');

                    final MessageDigest md5 = getMd5();
                    final String ha1 = realm.getHa1();
                    // HA2 hashes the method and url.getPath(), so the query string is left out;
                    // the same path goes into the uri field below, so both sides hash the value
                    // the header reports.
                    final String ha2 = hash(md5, COLON.join(urlConnection.getRequestMethod(), url.getPath()));
                    String nc = null;
                    String cnonce = null;
                    final String joinedResponse;
                    // With qop=auth the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without qop
                    // it falls back to MD5(HA1:nonce:HA2).
                    if (realm.getQop() != null) {
                        // Advances the realm's counter on every request, so the first request
                        // after a challenge sends nc=00000001 and the next sends 00000002.
                        nc = realm.getNextNc();
                        // Eight random bytes become a 16-character hex client nonce, new for each
                        // header.
                        cnonce = buildHexString(getEntropy(rng, 8));
                        joinedResponse = COLON.join(ha1, realm.getNonce(), nc, cnonce, realm.getQop(), ha2);
                    }
                    else {
                        joinedResponse = COLON.join(ha1, realm.getNonce(), ha2);
                    }
                    final String response = hash(md5, joinedResponse);

                    final Response digestResponse = new DigestUtils.Response(realm.getUsername(), realm.getName(), realm.getNonce(), url.getPath(), response);
                    digestResponse.setAlgorithm(realm.getAlgorithm());
                    digestResponse.setOpaque(realm.getOpaque());
                    digestResponse.setQop(realm.getQop());
                    digestResponse.setNc(nc);
                    digestResponse.setCnonce(cnonce);
                    final String fieldValue = digestResponse.toString();

                    // addRequestProperty appends rather than replaces, so a root with two stored
                    // realms gets two Authorization headers.
                    urlConnection.addRequestProperty("Authorization", fieldValue);
                } catch (AuthenticationException e) {
                    // Only getMd5 or hash can throw here; the failure is logged and the loop moves
                    // on to the next realm.
                    Log.wtf("DigestUtils", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. Masking before the shift
     * keeps negative bytes in range: (byte) 0xFF & 0xF0 is 0xF0, shifted gives 15, so "ff".
     */
    private static String buildHexString(byte[] array)
    {
        StringBuilder hexString = new StringBuilder(2 * array.length);
        for (byte value: array) {
            hexString.append(HEX_LOOKUP.charAt((value & 0xF0) >> 4));
            hexString.append(HEX_LOOKUP.charAt(value & 0x0F));
        }
        return hexString.toString();
    }

    private static String getCanonicalRootUrl(URL url)
    {
        StringBuilder rootUrl = new StringBuilder();
        rootUrl.append(url.getProtocol());
        rootUrl.append(':');
        String authority = url.getAuthority();
        if (authority != null) {
            rootUrl.append("//");
            rootUrl.append(authority);
        }
        return rootUrl.toString();
    }

    /**
     * Holds the fields of one Authorization header value; the five constructor fields are required
     * and the rest are optional.
     */
    private static class Response
    {
        private String username;
        private String realm;
        private String nonce;
        private String uri;
        private String response;
        private String algorithm;
        private String cnonce;
        private String opaque;
        private String qop;
        private String nc;

        public Response(String username, String realm, String nonce,
                        String uri, String response)
        {
            this.username = username;
            this.realm = realm;
            this.nonce = nonce;
            this.uri = uri;
            this.response = response;
        }

        public void setAlgorithm(String algorithm)
        {
            this.algorithm = algorithm;
        }

        public void setCnonce(String cnonce)
        {
            this.cnonce = cnonce;
        }

        public void setNc(String nc)
        {
            this.nc = nc;
        }

        public void setOpaque(String opaque)
        {
            this.opaque = opaque;
        }

        public void setQop(String qop)
        {
            this.qop = qop;
        }

        @Override
        public String toString()
        {
            // Required fields are always written in quotes. Optional ones are written only when
            // non-null, and algorithm, qop and nc go without quotes as the Digest format expects
            // for those tokens.
            StringBuilder fieldValue = new StringBuilder(128);
            fieldValue.append("Digest ");
            fieldValue.append("username").append("=\"")
                    .append(username).append("\", ");
            fieldValue.append("realm").append("=\"")
                    .append(realm).append("\", ");
            fieldValue.append("nonce").append("=\"")
                    .append(nonce).append("\", ");
            fieldValue.append("uri").append("=\"")
                    .append(uri).append("\", ");
            fieldValue.append("response").append("=\"")
                    .append(response).append("\"");
            if (algorithm != null) {
                fieldValue.append(", algorithm").append("=")
                        .append(algorithm);
            }
            if (cnonce != null) {
                fieldValue.append(", cnonce").append("=\"")
                        .append(cnonce).append("\"");
            }
            if (opaque != null) {
                fieldValue.append(", opaque").append("=\"")
                        .append(opaque).append("\"");
            }
            if (qop != null) {
                fieldValue.append(", qop").append("=")
                        .append(qop);
            }
            if (nc != null) {
                fieldValue.append(", nc").append("=")
                        .append(nc);
            }
            return fieldValue.toString();
        }
    }

    /**
     * Parsed form of one WWW-Authenticate header; the constructor throws when the header is not a
     * usable MD5 Digest challenge.
     */
    private static class Challenge
    {
        private String realm;
        private String nonce;
        private String algorithm;
        private String opaque;
        private String qop;

        public Challenge(String authenticateField)
                throws AuthenticationException
        {
            String expectedPrefix = "Digest ";
            // The match is case-sensitive and needs exactly "Digest " at the start, so Basic and
            // other schemes throw and the caller tries its next header.
            if (authenticateField == null || !authenticateField.startsWith(expectedPrefix)) {
                throw new AuthenticationException("not a digest challenge");
            }

            HashMap<String,String> authenticateFields = splitAuthFields(authenticateField.substring(expectedPrefix.length()));
            realm = authenticateFields.get("realm");
            if (realm == null) {
                throw new AuthenticationException("no realm");
            }
            nonce = authenticateFields.get("nonce");
            if (nonce == null) {
                throw new AuthenticationException("no nonce");
            }
            algorithm = authenticateFields.get("algorithm");
            // A missing algorithm is accepted, since MD5 is the default. Any other value than
            // exactly "MD5", such as "MD5-sess", is rejected.
            if (algorithm != null && !algorithm.equals("MD5")) {
                throw new AuthenticationException("algorithm not supported");
            }
            opaque = authenticateFields.get("opaque");
            String qopField = authenticateFields.get("qop");
            if (qopField != null) {
                // qop is a comma list; only "auth" is picked. If the server offers only
                // "auth-int", qop stays null and the request uses the form without nc or cnonce.
                for(String qop : Splitter.on(',').trimResults().omitEmptyStrings().split(qopField)) {
                    if (qop.equals("auth")) {
                        this.qop = qop;
                        break;
                    }
                }
            }
        }

        /**
         * Splits the challenge on commas, then each piece on its first '=', and trims quotes,
         * spaces and tabs from key and value. realm="a, b", nonce="x" gives the pieces realm="a,
         * b" and nonce="x". The middle piece has no '=', so it is joined back as realm "a,b",
         * losing the space. A later duplicate key overwrites an earlier one, and a piece without
         * '=' that comes before any key is dropped.
         */
        private static HashMap<String,String> splitAuthFields(String str)
        {
            HashMap<String,String> fields = Maps.newHashMap();

            CharMatcher QUOTE_SPACE_TAB = CharMatcher.anyOf("\"\t ");

            Splitter COMMA_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

            Splitter EQUALS_SPLITTER = Splitter
                    .on('=')
                    .trimResults(QUOTE_SPACE_TAB)
                    .limit(2);

            Iterable<String> authFields = COMMA_SPLITTER.split(str);
            String lastKey = null;
            for (String field : authFields) {
                Iterable<String> fieldSplitterResult = EQUALS_SPLITTER.split(field);
                String[] fieldSplitterArray = Iterables.toArray(fieldSplitterResult, String.class);
                if (fieldSplitterArray.length < 2) {
                    // A piece without '=' continues the previous quoted value that held a comma.
                    if (lastKey != null) {
                        fields.put(lastKey, fields.get(lastKey) + "," + QUOTE_SPACE_TAB.trimFrom(field));
                    }
                    continue;
                }
                // Remembered so that a following piece without '=' can be joined back onto this
                // key's value.
                lastKey = fieldSplitterArray[0];
                fields.put(fieldSplitterArray[0], fieldSplitterArray[1]);
            }

            return fields;
        }

        public String getAlgorithm()
        {
            return algorithm;
        }

        public String getNonce()
        {
            return nonce;
        }

        public String getOpaque()
        {
            return opaque;
        }

        public String getQop()
        {
            return qop;
        }

        public String getRealm()
        {
            return realm;
        }
    }

    /**
     * Stored state for one realm under one root, filled from a challenge and read for each
     * request; ha1 stands in for the password, which is not kept.
     */
    private static class Realm
    {
        private String canonicalRootUrl;
        private String name; // really the "realm" string from Challenge
        private String algorithm;
        private String ha1;
        private String nonce;
        private String opaque;
        private String qop;
        private String username;

        /**
         * Starts at 0 and is incremented before use, so the first value sent is 1; a new challenge
         * creates a new Realm, which restarts the count with the new nonce.
         */
        private int nc;

        public Realm(String canonicalRootUrl, String realm)
        {
            this.canonicalRootUrl = canonicalRootUrl;
            this.name = realm;
        }

        public String getAlgorithm()
        {
            return algorithm;
        }

        public String getCanonicalRootUrl()
        {
            return canonicalRootUrl;
        }

        public String getHa1()
        {
            return ha1;
        }

        public String getName()
        {
            return name;
        }

        public String getNextNc()
        {
            // Writes the counter as four big-endian bytes, giving eight hex digits, for example nc
            // 255 becomes 256 and "00000100".
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(++nc);
            byte[] array = buffer.array();
            return buildHexString(array);
        }

        public String getNonce()
        {
            return nonce;
        }

        public String getOpaque()
        {
            return opaque;
        }

        public String getQop()
        {
            return qop;
        }

        public String getUsername()
        {
            return username;
        }

        public void setAlgorithm(String algorithm)
        {
            this.algorithm = algorithm;
        }

        public void setHa1(String ha1)
        {
            this.ha1 = ha1;
        }

        public void setNonce(String nonce)
        {
            this.nonce = nonce;
        }

        public void setOpaque(String opaque)
        {
            this.opaque = opaque;
        }

        public void setQop(String qop)
        {
            this.qop = qop;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }
    }

    /**
     * Groups the realms of one root URL by realm name.
     */
    private static class CanonicalRoot
    {
        private String url;
        private Map<String,Realm> realms;

        public CanonicalRoot(String url)
        {
            this.realms = new HashMap<String, Realm>();
            this.url = url;
        }

        public Realm addRealm(String realmName)
        {
            Realm realm = new Realm(url, realmName);
            // A realm name seen again replaces the old Realm, discarding its nonce and counter.
            realms.put(realmName, realm);
            return realm;
        }

        public Realm getRealm(String realmName)
        {
            return realms.get(realmName);
        }

        public Collection<Realm> getRealms()
        {
            // Returns the map's live values view, so callers must iterate it while holding the
            // store's lock, as addAuthorizationHeaders does.
            return realms.values();
        }
    }

    /**
     * Two-level lookup from root URL to realm name to Realm; roots are created on first use and
     * never removed.
     */
    private static class SessionStore
    {
        private Map<String,CanonicalRoot> canonicalRoots;

        public SessionStore()
        {
            this.canonicalRoots = new HashMap<String, CanonicalRoot>();
        }

        public Realm addRealm(String canonicalRootUrl, String realmName)
        {
            // Creates the root entry the first time a challenge arrives from that scheme and
            // authority.
            if (!canonicalRoots.containsKey(canonicalRootUrl)) {
                canonicalRoots.put(canonicalRootUrl, new CanonicalRoot(canonicalRootUrl));
            }
            return canonicalRoots.get(canonicalRootUrl).addRealm(realmName);
        }

        public Realm getRealm(String canonicalRootUrl, String realmName)
        {
            CanonicalRoot canonicalRoot = canonicalRoots.get(canonicalRootUrl);
            // Gives null when either the root or the realm name is unknown.
            return (canonicalRoot != null) ? canonicalRoot.getRealm(realmName) : null;
        }

        public Collection<Realm> getRealms(String canonicalRootUrl)
        {
            CanonicalRoot canonicalRoot = canonicalRoots.get(canonicalRootUrl);
            return (canonicalRoot != null) ? canonicalRoot.getRealms() : Collections.<Realm>emptyList();
        }
    }

    private static PasswordAuthentication getCredentials(String realm, URL url)
            throws AuthenticationException
    {
        InetAddress ipInetAddress;
        try {
            // The address is only extra information for the Authenticator; a failed lookup passes
            // null instead of failing.
            ipInetAddress = InetAddress.getByName(url.getHost());
        } catch (UnknownHostException e) {
            ipInetAddress = null;
        }
        int port = url.getPort();
        // A URL without an explicit port reports -1, which is replaced by the scheme's default,
        // for example 443 for https.
        if (port == -1) {
            port = url.getDefaultPort();
        }
        PasswordAuthentication auth = Authenticator.requestPasswordAuthentication(url.getHost(), ipInetAddress, port, url.getProtocol(), realm, "Basic", url, Authenticator.RequestorType.SERVER);
        if (auth == null) {
            // A null reply means no Authenticator is installed or it declined, so this challenge
            // cannot be answered.
            throw new DigestUtils.AuthenticationException("no credentials");
        } else {
            return auth;
        }
    }

    private static byte[] getEntropy(SecureRandom rng, int size)
    {
        byte[] entropy = new byte[size];
        // Fills the whole array from the caller's SecureRandom; size 8 gives the 16-digit cnonce.
        rng.nextBytes(entropy);
        return entropy;
    }

    private static MessageDigest getMd5()
            throws AuthenticationException
    {
        try {
            // A new MessageDigest per call, so concurrent callers never share digest state.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            return messageDigest;
        } catch (NoSuchAlgorithmException e) {
            throw new AuthenticationException("algorithm not supported", e);
        }
    }

    private static String hash(MessageDigest md5, String source)
            throws AuthenticationException
    {
        try {
            // The reset lets one digest instance be reused for HA2 and then the response. The
            // ISO-8859-1 bytes turn characters outside Latin-1 into '?', and the result is always
            // 32 hex digits.
            md5.reset();
            md5.update(source.getBytes("ISO-8859-1"));
            byte[] bytes = md5.digest();

            return buildHexString(bytes);

        } catch (UnsupportedEncodingException e) {
            throw new AuthenticationException("algorithm not supported", e);
        }
    }

    /**
     * Returns true as soon as one header yields a stored realm, leaving any later headers unread;
     * returns false when there is no WWW-Authenticate header or none succeeds.
     */
    public static boolean readAuthenticateHeaders(HttpURLConnection urlConnection)
    {
        Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();

        List<String> authenticateFields = responseHeaders.get("WWW-Authenticate");
        if (authenticateFields == null) {
            return false;
        }

        for (String authenticateField : authenticateFields) {
            try {
                Challenge challenge = new Challenge(authenticateField);

                URL url = urlConnection.getURL();
                PasswordAuthentication credentials = getCredentials(challenge.getRealm(), url);
                MessageDigest md5 = getMd5();

                // HA1 hashes user:realm:password; the password char array is turned into a String
                // only for this hash.
                String ha1 = hash(md5, Joiner.on(':').join(
                        credentials.getUserName(),
                        challenge.getRealm(),
                        new String(credentials.getPassword())
                ));

                synchronized (sessionStore) {
                    // Replaces any earlier Realm with this name, so the new nonce takes effect
                    // with a counter back at zero.
                    Realm realm = sessionStore.addRealm(getCanonicalRootUrl(url), challenge.getRealm());
                    realm.setHa1(ha1);
                    realm.setUsername(credentials.getUserName());
                    realm.setNonce(challenge.getNonce());
                    realm.setAlgorithm(challenge.getAlgorithm());
                    realm.setOpaque(challenge.getOpaque());
                    realm.setQop(challenge.getQop());
                    return true;
                }
            } catch (AuthenticationException e) {
                // Non-Digest headers, missing fields, unsupported algorithms and absent
                // credentials all end here and the next header is tried.
                Log.v("DigestUtils", e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Checked exception used inside this class to stop handling one challenge or one realm without
     * failing the whole request.
     */
    private static class AuthenticationException
            extends Exception
    {
        public AuthenticationException(String message)
        {
            super(message);
        }

        public AuthenticationException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
